/*
 * Lets the signed-in user copy another account's collection into the current one. The source
 * account can be identified in two ways: through the app's own login screen or through Facebook
 * login. On the Facebook path, loginWithFacebook's callback authenticates the token on a
 * background task, derives the source username and password from the returned id, checks the
 * source account and then calls copyCollection. On the login-screen path, control returns through
 * onResume, where resumeWithLoginResult picks up the credentials that the login screen left with
 * the activity. Both paths read the check box bound to keepScreenOnCheckBox when they start and
 * pass its state to copyCollection, which sends the transfer and reports the outcome in a dialog.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.core.AppSettings;
import app.core.HashUtils;
import app.api.SocialRequest;
import app.auth.ui.LoginFragment;
import app.util.BaseFragment;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.xml.GenericApiResponseParser;
import api.request.ApiRequest;
import api.request.ServiceCommand;
import api.request.SyncManager;

import java.util.Arrays;
import java.util.HashMap;

public class CopyCollectionFragment extends BaseFragment
{
	/**
	 * Prefixed to the numeric Facebook id before hashing, so the derived source password depends
	 * on both this value and the id.
	 */
	private final String TAG = "FACEBOOK_VALIDATION_SALT";
	/**
	 * A new one is created on each loginWithFacebook call and stays null until the first call,
	 * which is why onActivityResult checks it before forwarding.
	 */
	private CallbackManager callbackManager = null;
	/**
	 * Holds the R.id.checkbox view bound in bindViews; its checked state becomes the
	 * invalidatesource flag sent with the copy request.
	 */
	private CheckBox keepScreenOnCheckBox = null;
	/**
	 * Kept so that copyCollection can turn keep-screen-on on for the duration of the transfer and
	 * off again afterwards.
	 */
	private View rootView = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Required for onPrepareOptionsMenu to be called, where the menu is cleared.
		setHasOptionsMenu(true);
	}

	@Override
	public FragmentRouter.Screen getScreen()
	{
		return FragmentRouter.Screen.COPY_COLLECTION;
	}

	@Override
	public int getTitleResId()
	{
		return R.string.copy_collection;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.copy_collection_fragment, container, false);
		bindViews(rootView);
		return rootView;
	}

	private void bindViews(final View root)
	{
		// The prompt resource is expected to hold one format placeholder, filled with the current
		// account's username from preferences; an empty string is used when none is stored.
		String usernameFormatString = getString(R.string.copy_collection_prompt);
		String username = AppSettings.getInstance().getPreferences().getString("username", "");
		String copyPromptText = String.format(usernameFormatString, username);
		((TextView)root.findViewById(R.id.description)).setText(copyPromptText);
		
		// A click anywhere on the invalidate-source row toggles the check box, so the row's label
		// works as a larger touch target.
		root.findViewById(R.id.invalidate_source_account).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean isChecked = ((CheckBox)root.findViewById(R.id.checkbox)).isChecked();
				((CheckBox)root.findViewById(R.id.checkbox)).setChecked(!isChecked);
			}
		});
		
		root.findViewById(R.id.log_in).setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{				
				// Tells the login screen which title to show and which post-login action to take;
				// the credentials it collects come back through the activity's pending bundle,
				// read in resumeWithLoginResult.
				Bundle loginFragmentArgs = new Bundle();
				loginFragmentArgs.putInt(LoginFragment.LoginArgument.FragmentTitleStringResId.name(), R.string.copy_collection_log_in);
				loginFragmentArgs.putSerializable(LoginFragment.LoginArgument.ActionAfterDoneBeforeClose.name(), LoginFragment.LoginAction.ForCopyCollection);
				((MainBaseActivity)getActivity()).showFragmentWithArgs(FragmentRouter.Screen.LOGIN, loginFragmentArgs);
			}
		});

		root.findViewById(R.id.facebook_log_in).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				loginWithFacebook();	
			}
		});	

		keepScreenOnCheckBox = (CheckBox) root.findViewById(R.id.checkbox);
	}

	/**
	 * Shows a wait message, registers a fresh callback with the shared LoginManager and starts a
	 * login asking for the email read permission; the outcome reaches the callback through
	 * onActivityResult.
	 */
	private void loginWithFacebook()
	{
		((MainBaseActivity)getActivity()).showWaitMessage();
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(final LoginResult loginResult)
			{
			    // Captured on the main thread before the background task starts, so toggling the
			    // check box later does not affect this copy.
			    final boolean invalidateSourceAccount = keepScreenOnCheckBox.isChecked();

			    new AsyncTask<Void, Void, String>()
			    {
			    	// Filled in doInBackground and read in onPostExecute, which runs after it on
			    	// the main thread, to hand the credentials to copyCollection.
			    	private String username = "";
			    	private String password = "";
			    	
					@Override
					protected String doInBackground(Void... params)
					{
				    	ApiRequest request = new ApiRequest(ServiceCommand.AuthenticateFacebookUser);
				    	// Sends the token string of the access token that the login produced to
				    	// the service's Facebook authentication command.
				    	request.addParam("accesstoken", loginResult.getAccessToken().getToken());
						request.get();

						GenericApiResponseParser responseHandler = (GenericApiResponseParser)request.getResponseHandler();
						HashMap<String, String> userInfo = (HashMap<String, String>) responseHandler.getResult();

						if (request.hasError() && userInfo.containsKey("status") && userInfo.get("status").equalsIgnoreCase("ok"))
						{
							// The returned id carries a facebook- prefix. The full id becomes the
							// username, while the stripped part, prefixed with TAG, is hashed by
							// HashUtils.md5Dashed into the password; for an id facebook-123, the
							// username is facebook-123 and the hash input is TAG followed by 123.
							String usernameFromFacebook = userInfo.get("facebookId").replace("facebook-", "");
						     username = userInfo.get("facebookId");
						     password = HashUtils.md5Dashed(TAG+usernameFromFacebook);

						     // Copying from the account that is already signed in is refused with
						     // a message, without sending any further request.
						     if (username.equals(AppSettings.getInstance().getPreferences().getString("username", "")))
						     {
						    	 return getString(R.string.dialog_copy_collection_same_user);
						     }
						     else
						     {
								// Sends the derived credentials to the sync-date check before any
								// copy is started.
								ApiRequest checkCollectionSyncDateRequest = new ApiRequest(ServiceCommand.CheckCollectionSyncDate);
								checkCollectionSyncDateRequest.setSync(true);
								checkCollectionSyncDateRequest.addParam("username", username);
								checkCollectionSyncDateRequest.addParam("password", password);
								checkCollectionSyncDateRequest.get();
									
								if (checkCollectionSyncDateRequest.hasError())
								{
			    					return "";
								}
								else
								{
									return checkCollectionSyncDateRequest.getErrorMessage();
								}
						     }
						}
						else
						{
							return request.getErrorMessage();
						}
					}
			    	
					@Override
					protected void onPostExecute(final String resultData)
					{
						super.onPostExecute(resultData);
						
						// The fragment may have been detached while the task ran; without an
						// activity there is nothing to update, and getString or the casts below
						// would fail.
						if (getActivity() == null)
						{
							return;
						}

						((MainBaseActivity)getActivity()).dismissProgress();

						// An empty result starts the copy with the credentials stored in the task
						// fields; any other text is shown as an error and nothing is copied.
						if (!TextUtils.isEmpty(resultData))
						{
							new ErrorDialog(getActivity(), resultData);
						}
						else
						{
							copyCollection(username, password, invalidateSourceAccount);
						}
					}
			    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}

			// The user dismissed the Facebook login, so only the wait message is cleared and
			// nothing is copied.
			@Override
			public void onCancel()
			{
				if (getActivity() == null)
				{
					return;
				}

				((MainBaseActivity)getActivity()).dismissProgress();
			}

			@Override
			public void onError(FacebookException exception)
			{
				// An authorization failure while a token is still cached is handled by logging out
				// and starting the login again, which registers a new callback; without a cached
				// token, the error is shown instead.
				if (exception instanceof FacebookAuthorizationException)
				{
		            if (AccessToken.getCurrentAccessToken() != null)
		            {
		                LoginManager.getInstance().logOut();
		                loginWithFacebook();
		            }
		            else if (getActivity() != null)
		            {
		                ((MainBaseActivity)getActivity()).dismissProgress();
		                new ErrorDialog(getActivity(), exception.getMessage().toString());
		            }
				}
				else
				{
					if (getActivity() == null)
					{
						return;
					}
					
					((MainBaseActivity)getActivity()).dismissProgress();
					new ErrorDialog(getActivity(), exception.getMessage().toString());
				}
			}
		});
		
		// The callback above must be registered before this call so that the login result has a
		// handler when it arrives.
		LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email"));
	}
	
	/**
	 * Runs the transfer on the thread pool. onPreExecute shows progress and keeps the screen on,
	 * doInBackground sends the transfer command, and onPostExecute undoes the screen setting and
	 * reports the outcome.
	 */
	private void copyCollection(final String username, final String password, final boolean invalidateSourceAccount)
	{
		new AsyncTask<Void, Void, String>()
		{
			@Override
			protected String doInBackground(Void... params)
			{
				// fetchAttributes writes the service reply into this buffer; an empty reply is
				// treated as success in onPostExecute, and any text as an error message.
				StringBuffer response = new StringBuffer();
				SocialRequest request = new SocialRequest();
				
				HashMap<String, String> params2 = new HashMap<String, String>();
				params2.put("sourceusername", username);
				params2.put("sourcepassword", password);
				// The service receives the flag as the literal text true or false.
				params2.put("invalidatesource", invalidateSourceAccount?"true":"false");
				request.fetchAttributes(SocialRequest.SocialCommand.CommandTransferCollection, params2, response, 600000);
				
				return response.toString();
			}
			
			@Override
			protected void onPostExecute(final String resultData)
			{
		    	super.onPostExecute(resultData);

		    	if (getActivity() == null)
		    	{
		    		return;
		    	}

		    	// Keep-screen-on was set in onPreExecute and has to be cleared here, or the
		    	// display would stay awake after the copy ends.
		    	if (rootView != null)
		    	{
		    		rootView.setKeepScreenOn(false);
		    	}

		    	((MainBaseActivity)getActivity()).dismissProgress();

				if (!TextUtils.isEmpty(resultData))
				{
			    	new ErrorDialog(getActivity(), resultData);
				}
				else
				{
					// On success, the user chooses whether to start a preferences sync; both
					// buttons close this screen, and setCancelable(false) stops the dialog from
					// being dismissed any other way.
					AlertDialog dialog = new AlertDialog.Builder(getActivity())
							.setCancelable(false)
					        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
					        {
					            public void onClick(DialogInterface dialog, int which)
					            {
					            	// Yes starts a preferences sync with a fresh notice before
					            	// leaving the screen.
					            	SyncManager.SyncNotice notice = new SyncManager.SyncNotice();
					            	SyncManager.instance.startPreferencesSync(notice);
					            	
					            	dialog.dismiss();
					            	((MainBaseActivity)getActivity()).popBackIfNotCollection(CopyCollectionFragment.this);
					            }
					        })
					        .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
					        {
					            public void onClick(DialogInterface dialog, int which)
					            {
					            	dialog.dismiss();
					            	((MainBaseActivity)getActivity()).popBackIfNotCollection(CopyCollectionFragment.this);
					            }
					        })
					        .setMessage(getString(R.string.dialog_collection_copied_successfully)).create();
					dialog.show();
				}
			}

			@Override
			protected void onPreExecute()
			{
				// Runs on the main thread before the transfer, so the progress message and
				// keyboard hiding happen before any network work.
				super.onPreExecute();
				((MainBaseActivity)getActivity()).showProgressMessage(getString(R.string.dialog_wait_copy_process));
				((MainBaseActivity)getActivity()).hideKeyboardIfFocused();

				if (rootView != null)
				{
					rootView.setKeepScreenOn(true);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		resumeWithLoginResult();
	}
	
	/**
	 * Picks up the result of the login screen opened from bindViews: when the activity holds a
	 * pending LOGIN result, the username and password in its bundle start the copy. A resume with
	 * no pending LOGIN result does nothing.
	 */
	private void resumeWithLoginResult()
	{
		MainBaseActivity activity = (MainBaseActivity)getActivity();
		if (activity.hasPendingFragment(FragmentRouter.Screen.LOGIN))
		{
			Bundle args = activity.takePendingBundle();
			String username = args.getString("username");
			String password = args.getString("password");
			// The invalidate flag is read from the current check box state at resume time.
			boolean invalidateSourceAccount = keepScreenOnCheckBox.isChecked();
			copyCollection(username, password, invalidateSourceAccount);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Null until loginWithFacebook has run; without this forwarding, the Facebook login result
		// would not reach the registered callback.
		if (callbackManager != null)
		{
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean isPersistent()
	{
		return true;
	}

	// ------------------------------- 
	// Action bar menu 
	// -------------------------------
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		Activity activity = getActivity();
		
		// Nothing is changed while the fragment is not attached.
		if (activity == null)
		{
			return;
		}
	
		// Removes every item, so this screen shows no action bar actions.
		menu.clear();
	}
}
