/*
 * Collects a new password twice and returns it to the screen that opened this one. The Save action
 * compares the two fields. On a match, it stores the text in password and closes the screen, and
 * getExtraArgs then hands the text out under the password key. On a mismatch, a dialog is shown
 * and the fields are left as typed.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.util.BaseFragment;
import app.util.FragmentRouter;
import app.util.ThemeUtils;

public class CreatePasswordFragment extends BaseFragment
{
	/**
	 * Stays empty until Save succeeds, so getExtraArgs returns an empty string if the screen is
	 * left any other way.
	 */
	private String password = "";

	@Override
	public FragmentRouter.Screen getScreen()
	{
		return FragmentRouter.Screen.CREATE_PASSWORD;
	}

	@Override
	public int getTitleResId()
	{
		return R.string.create_password;
	}

	@Override
	public Bundle getExtraArgs()
	{
		// A new bundle is built on each call from the current value of password.
		Bundle result = new Bundle();
		result.putString("password", password);
		return result;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Required for onPrepareOptionsMenu to be called, where the Save action is added.
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.create_password, container, false);
		return v;
	}
	
    @Override
	public void onPause()
    {
		// The keyboard is hidden on pause and shown for the password field on resume, so it
		// follows the screen's visibility.
		super.onPause();
		((MainBaseActivity)getActivity()).hideKeyboardIfFocused(); 
	}

	@Override
    public void onResume()
    {
    	super.onResume();
    	
    	((MainBaseActivity)getActivity()).showKeyboard((EditText)getActivity().findViewById(R.id.password));
    }

	//-------------------------------
	// Action bar menu
	//-------------------------------
     
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		// Replaces any existing items with a single Save action that is always shown in the action
		// bar.
		menu.clear();
		menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.save)).setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_done_drawable)).setOnMenuItemClickListener(new SaveMenuItemListener()).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
     

	private class SaveMenuItemListener implements MenuItem.OnMenuItemClickListener
	{
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			EditText passwordEditText = (EditText)CreatePasswordFragment.this.getActivity().findViewById(R.id.password);
			EditText confirmEditText = (EditText)getActivity().findViewById(R.id.confirmation);
			
			// Compares the exact text, so leading or trailing spaces count, and two empty fields
			// match and save an empty password.
			if (!passwordEditText.getText().toString().equals(confirmEditText.getText().toString()))
			{
				showPasswordMismatchDialog();
			}
			else
			{
				password = passwordEditText.getText().toString();
				((MainBaseActivity)getActivity()).popBackIfNotCollection(CreatePasswordFragment.this);
			}

			// Returns true in both branches, marking the click as handled.
			return true;
		}
	
	}

	private void showPasswordMismatchDialog()
	{
		new AlertDialog.Builder(getActivity())
				  .setTitle(R.string.create_password)
				  .setMessage(R.string.wrong_confirm_password)
				  .setCancelable(true)
				  .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener()
				  {
					public void onClick(DialogInterface dialog, int id)
					{
						// Cancelling only closes the dialog; both fields keep their text so the
						// user can correct them.
						dialog.cancel();
					}
				  }).create().show();
	}
}
