/*
 * Shows the user's friends and incoming friend requests in a sectioned list, and lets the user
 * approve, ignore, block, resend or cancel requests and invite new friends by SMS or email. Each
 * onResume calls loadFriends, which fetches the friend and request lists in a background task.
 * populateList turns those lists into FriendItem objects, putting visible rows in the shared
 * friends list and blocked or ignored requests in hiddenFriends. FriendsAdapter renders friends
 * and downloads avatars as rows are first shown. Every request action runs a SocialRequest on the
 * thread pool and, where it changes the list, reloads it. The invite flow keeps a coupon and its
 * fetch time in preferences, and onActivityResult removes the coupon once an SMS or email invite
 * returns.
 */
package app.friends;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.api.SocialRequest;
import api.request.ApiRequest;
import api.request.ServiceCommand;
import app.core.AppSettings;
import app.core.SupportUrls;
import app.util.BaseFragment;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.ThemeUtils;
import app.core.CoverImageUtils;
import app.xml.GenericApiResponseParser;
import purchase.PurchaseManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FriendsFragment extends BaseFragment {
	
	private ListView friendsList = null;
	/**
	 * Visible rows in display order: visible requests first, then confirmed friends sorted by
	 * display name. FriendsAdapter reads positions straight from this list, and populateList
	 * rebuilds it and then installs a new adapter.
	 */
	private final ArrayList<FriendItem> friends = new ArrayList<FriendItem>();
	/**
	 * Blocked or ignored requests. They are never displayed here and are only counted to decide
	 * whether the black-list menu item is visible.
	 */
	private final ArrayList<FriendItem> hiddenFriends = new ArrayList<FriendItem>();
	/**
	 * Pixel size used to crop downloaded avatars, read from a dimension resource in
	 * onActivityCreated; it stays 0 until then.
	 */
	private int avatarSize = 0;
	/**
	 * Set by populateList; the avatar download tasks use it to redraw the list once a bitmap
	 * arrives.
	 */
	private FriendsAdapter adapter = null;
	
	/**
	 * Recreated by each onPrepareOptionsMenu and null until the menu is first prepared, which is
	 * why populateList checks it before toggling visibility.
	 */
	private MenuItem blackListMenuItem = null;

	
	/**
	 * Recycles every avatar bitmap in both lists that is not yet recycled, then drops the items.
	 * The adapter should be detached first, as populateList does, because rows still bound to
	 * these items would otherwise draw recycled bitmaps.
	 */
	private void clearItems() {
		for (FriendItem item : friends) {
			if (null != item.avatar && !item.avatar.isRecycled()) {
				item.avatar.recycle();
				item.avatar = null;
			}
		}
		friends.clear();
		
		for (FriendItem item : hiddenFriends) {
			if (null != item.avatar && !item.avatar.isRecycled()) {
				item.avatar.recycle();
				item.avatar = null;
			}
		}
		hiddenFriends.clear();
	}
	
	/**
	 * Opens the black-list screen through the hosting activity; the cast assumes the fragment is
	 * hosted by a MainBaseActivity.
	 */
	private class BlackListMenuListener implements MenuItem.OnMenuItemClickListener {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			MainBaseActivity ma = (MainBaseActivity) getActivity();
			ma.showFragment(FragmentRouter.Screen.FRIENDS_BLACK_LIST);
			return true;
		}
	}
	
	/**
	 * Sends the approve command for the request's key in the background. On return, any error text
	 * in the buffer is shown in an ErrorDialog; otherwise the whole list is reloaded so it
	 * reflects the server's new state.
	 */
	private void approveFriend(final FriendItem friend) {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			// fetchAttributes writes failure text into this buffer; onPostExecute treats an empty
			// buffer as success.
			private final StringBuffer error = new StringBuffer();
			
			@Override
			protected Void doInBackground(Void... params) {
				
				SocialRequest socialRequest = new SocialRequest();
				HashMap<String, String> requestParams = new HashMap<String, String>();
				requestParams.put("key", friend.friendKey);
				socialRequest.fetchAttributes(SocialRequest.SocialCommand.CommandApproveFriend, requestParams, error, 30 * 1000);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// The fragment may have been detached while the request ran; without this check
				// getActivity() would be null in the calls below.
				if (getActivity() == null) {
					return;
				}
				((MainBaseActivity) getActivity()).dismissProgress();
				if (!TextUtils.isEmpty(error.toString())) {
					new ErrorDialog(getActivity(), error.toString());
					
					return;
				}
				loadFriends();
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Decides which invite dialog to show. Purchase-required and Amazon builds get the plain
	 * recommendation without a coupon. Otherwise a stored coupon is shown as is. Without one, a
	 * new coupon is fetched if no fetch was ever recorded or the last one is more than 24 hours
	 * old; else the dialog says a coupon was already sent.
	 */
	private void showRecommendFlow() {
		boolean purchaseRequired = PurchaseManager.instance.isPurchaseRequired();
		if(purchaseRequired || PurchaseManager.instance.isAmazonBuild()) {
			showRecommendDialog(false, "");
			return;
		}
		String friendInviteCoupon = AppSettings.getInstance().getPreferences().getString("FRIEND_INVITE_COUPON", "");
		
		long couponGettingDate = AppSettings.getInstance().getPreferences().getLong("FRIEND_INVITE_COUPON_GETTING_DATE", -1);
		// -1 marks that no coupon fetch has been recorded.
		boolean performCouponGet = couponGettingDate == -1;
		// refresh coupon every 24H
		if (System.currentTimeMillis() - couponGettingDate > 1000 * 60 * 60 * 24) {
			// Example: a fetch 25 hours ago gives a difference of 90,000,000 ms, above the limit
			// of 86,400,000, so a fetch is forced. With the -1 default the difference is always
			// above the limit as well.
			performCouponGet = true;
		}
		// A stored coupon takes precedence even when its fetch time is older than 24 hours; the
		// age only matters once onActivityResult has removed the coupon.
		if (!TextUtils.isEmpty(friendInviteCoupon)) {
			showRecommendDialog(true, friendInviteCoupon);
			
		} else if (performCouponGet) {
			fetchInviteCoupon();
			
		} else {
			showRecommendDialog(true, "");
		}
	}

	
	/**
	 * Binds the list view and its tap handling. A tap on a confirmed friend opens that friend's
	 * collection, passing the name, user name, key and avatar URL as arguments. Any other row
	 * opens the pending-request dialog, and that includes request rows, because populateList never
	 * sets isConfirmed for requests.
	 */
	private void initList(View rootView) {
		friendsList = (ListView) rootView.findViewById(R.id.friends_list);
		friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Guards against a tap that arrives after a reload has shortened the list.
				if (friends.size() <= position) {
					return;
				}
				
				FriendItem item = friends.get(position);
				if (item.isConfirmed) {
					Bundle args = new Bundle();
					args.putString("USERNAME", item.userName);
					args.putString("NAME", item.name);
					args.putString("FRIEND_KEY", item.friendKey);
					args.putString("AVATAR_URL", item.avatarUrl);
					((MainBaseActivity) getActivity()).showFragmentWithArgs(FragmentRouter.Screen.FRIEND_COLLECTION, args);
				} else {
					showPendingRequestDialog(item);
				}
			}
		});
	}

	
	/**
	 * Fetches a friend coupon code in the background while a wait message is shown. When the
	 * request's hasError reports true, the CouponCode element of the parsed response is read. A
	 * non-empty code is saved with the current time and shown. An empty code, or hasError
	 * reporting false, shows the dialog with the already-sent message.
	 */
	private void fetchInviteCoupon() {
		AsyncTask<Void, Void, ApiRequest> task = new AsyncTask<Void, Void, ApiRequest>() {

			@Override
			protected ApiRequest doInBackground(Void... params) {
				ApiRequest request = new ApiRequest(ServiceCommand.GetFriendCouponCode);
				request.get();
				return request;
			}
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				((MainBaseActivity) getActivity()).showWaitMessage();
			}
			
			
			
			@Override
			protected void onPostExecute(ApiRequest result) {
				super.onPostExecute(result);
				
				// Also skips an activity that is finishing, so no dialog is opened on a closing
				// screen.
				if (getActivity() == null || getActivity().isFinishing()) {
					return;
				}
				
				((MainBaseActivity) getActivity()).dismissProgress();
				if (result.hasError()) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> responseElements = (HashMap<String, String>) ((GenericApiResponseParser) result.getResponseHandler()).getElements();
					String couponCode = responseElements.containsKey("CouponCode") ? responseElements.get("CouponCode") : "";
					if (TextUtils.isEmpty(couponCode)) {
						showRecommendDialog(true, "");
					} else {
						// Saving the fetch time restarts the 24-hour window that showRecommendFlow
						// checks.
						AppSettings.getInstance().getPreferences().edit().putString("FRIEND_INVITE_COUPON", couponCode)
						.putLong("FRIEND_INVITE_COUPON_GETTING_DATE", System.currentTimeMillis())
						.apply();
						showRecommendDialog(true, couponCode);
					}
				} else {
					showRecommendDialog(true, "");
				}
				
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	
	/**
	 * Builds the invite dialog from a layout with SMS and email buttons. The message has three
	 * cases: the plain recommendation when showCoupon is false, the already-sent notice when the
	 * coupon is empty, and the coupon notice otherwise. The coupon string is passed unchanged to
	 * whichever invite sender is tapped.
	 */
	private void showRecommendDialog(boolean showCoupon, String inviteFriendCoupone) {
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_recommend_to_friend_by, null);
		
		Button smsButton = (Button) view.findViewById(R.id.sms);
		Button emailButton = (Button) view.findViewById(R.id.email);
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		if (showCoupon) {
			if (TextUtils.isEmpty(inviteFriendCoupone)) {
				dlg.setMessage(R.string.dialog_message_you_have_already_send_coupone_to_friend);
			} else {
				dlg.setMessage(R.string.dialog_message_we_include_coupon_for_your_friend);
			}
		} else {
			dlg.setMessage(R.string.recommend_to_friend_by);
		}
		dlg.setView(view);
		
		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});
		
		// The dialog is created before the button listeners are set, so each listener can dismiss
		// it after starting its invite.
		final AlertDialog dialog = dlg.create();
		
		smsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendSmsInvite(inviteFriendCoupone);
				dialog.dismiss();
			}
		});
		
		emailButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendEmailInvite(inviteFriendCoupone);
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	
	/**
	 * Runs from the add menu item. It offers either searching for a friend or the recommend flow,
	 * and dismisses itself after either choice.
	 */
	private void showSearchOrRecommendDialog() {
		final LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_search_or_recommend_friend, null);
		
		Button searchButton = (Button) view.findViewById(R.id.search_for_friend);
		Button recommendButton = (Button) view.findViewById(R.id.recommend_to_friend);
		AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
		dlg.setView(view);
		dlg.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
			}
		});
		final AlertDialog dialog = dlg.create();
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MainBaseActivity ma = (MainBaseActivity) getActivity();
				ma.showFragment(FragmentRouter.Screen.SEARCH_FRIENDS);
				dialog.dismiss();
			}
		});
		
		recommendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showRecommendFlow();
				dialog.dismiss();
			}
		});
		
		
		dialog.show();
	}
	
	
	/**
	 * The adapter is detached as well as the view hidden, so no rows stay bound to the items that
	 * were just cleared.
	 */
	private void hideList() {
		friendsList.setVisibility(View.GONE);
		friendsList.setAdapter(null);
	}
	
	/**
	 * Opened from a request row's ignore button. The message uses the name, or the user name when
	 * the name is empty. Ignore and block each send their command for the request key in the
	 * background and reload the list on success. On that reload, populateList moves the request
	 * into hiddenFriends when the server marks it Ignored or Blocked.
	 */
	private void showIgnoreOrBlockDialog(final FriendItem friend) {
		
		String name = "";
		if (TextUtils.isEmpty(friend.name)) {
			name = friend.userName;
		} else {
			name = friend.name;
		}
		
		new AlertDialog.Builder(getActivity())
		.setMessage(getString(R.string.user) + " " + name)
		.setCancelable(true)
		.setPositiveButton(getString(R.string.ignore), new DialogInterface.OnClickListener() {
			@Override			
			public void onClick(DialogInterface dialog, int which){		
				
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

					private final StringBuffer error = new StringBuffer();
					
					@Override
					protected Void doInBackground(Void... params) {
						SocialRequest socialRequest = new SocialRequest();
						HashMap<String, String> requestParams = new HashMap<String, String>();
						requestParams.put("key", friend.friendKey);
						socialRequest.fetchAttributes(SocialRequest.SocialCommand.CommandIgnoreFriendRequest, requestParams, error, 30 * 1000);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (getActivity() == null) {
							return;
						}
						if (!TextUtils.isEmpty(error.toString())) {
							new ErrorDialog(getActivity(), error.toString());
							return;
						}
						loadFriends();
					}
				};
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				// The dialog is cancelled right away; the task's result arrives later in
				// onPostExecute.
				dialog.cancel();
			}
		})
		.setNeutralButton(getString(R.string.block), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					
					private final StringBuffer error = new StringBuffer();
					
					@Override
					protected Void doInBackground(Void... params) {
						SocialRequest socialRequest = new SocialRequest();
						HashMap<String, String> requestParams = new HashMap<String, String>();
						requestParams.put("key", friend.friendKey);
						socialRequest.fetchAttributes(SocialRequest.SocialCommand.CommandBlockFriendRequest, requestParams, error, 30 * 1000);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (getActivity() == null) {
							return;
						}
						if (!TextUtils.isEmpty(error.toString())) {
							new ErrorDialog(getActivity(), error.toString());
							return;
						}
						loadFriends();
					}
				};
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				dialog.cancel();
			}
		}).create().show();
	}
	
	/**
	 * Shown for a tapped row that is not confirmed. Resend sends the request again and only
	 * reports errors, without reloading the list. Cancel sends the cancel command and reloads the
	 * list on success.
	 */
	private void showPendingRequestDialog(final FriendItem friend) {
		new AlertDialog.Builder(getActivity())
		.setMessage(R.string.not_confirmed_friend_dialog_message)
		.setCancelable(true)
		.setPositiveButton(getString(R.string.resend_friend_request), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					
					private final StringBuffer error = new StringBuffer();
					
					@Override
					protected Void doInBackground(Void... params) {
						SocialRequest socialRequest = new SocialRequest();
						HashMap<String, String> requestParams = new HashMap<String, String>();
						requestParams.put("key", friend.friendKey);
						socialRequest.fetchAttributes(SocialRequest.SocialCommand.CommandResendFriendRequest, requestParams, error, 30 * 1000);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						if (!TextUtils.isEmpty(error.toString())) {
							new ErrorDialog(getActivity(), error.toString());
							return;
						}
					}
				};
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				dialog.cancel();
			}
		}).setNeutralButton(getString(R.string.cancel_friend_request), new DialogInterface.OnClickListener() {
			
			
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					
					private final StringBuffer error = new StringBuffer();
					
					@Override
					protected Void doInBackground(Void... params) {
						SocialRequest socialRequest = new SocialRequest();
						HashMap<String, String> requestParams = new HashMap<String, String>();
						requestParams.put("key", friend.friendKey);
						socialRequest.fetchAttributes(SocialRequest.SocialCommand.CommandCancelFriendRequest, requestParams, error, 30 * 1000);
						return null;
					}
					
					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						
						if (getActivity() == null) {
							return;
						}
						
						if (!TextUtils.isEmpty(error.toString())) {
							new ErrorDialog(getActivity(), error.toString());
							return;
						}
						loadFriends();
					}
				};
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				dialog.cancel();
			}
		}).create().show();
	}
	
	/**
	 * Builds an email invite: the formatted invitation text, a blank line, the store link for the
	 * current build, and the coupon paragraph when a coupon is given. Subject and body are
	 * URI-encoded into a mailto URI for ACTION_SENDTO and offered through a chooser. Request code
	 * 222 lets onActivityResult recognise the return.
	 */
	private void sendEmailInvite(String inviteFriendCoupone) {
		String subject = String.format(getString(R.string.invitation_text_part_1), getString(R.string.app_version_light));
		String text = String.format(getString(R.string.invitation_text_part_1), getString(R.string.app_version_light));
		String storeUrl;
		// Amazon builds link to the Amazon free edition's store page; all other builds link to the
		// free legacy edition.
		if (PurchaseManager.instance.isAmazonBuild()) {
			storeUrl  = SupportUrls.instance.storeUrl(MyMoviesApp.Edition.AMAZON_FREE, true);
		} else {
			storeUrl = SupportUrls.instance.storeUrl(MyMoviesApp.Edition.FREE_LEGACY, true);
		}
		text = text + "\n\n" + storeUrl;
		if (!TextUtils.isEmpty(inviteFriendCoupone)) {
			text = text + "\n\n" + String.format(getString(R.string.invitation_text_part_2), 50, "25%", inviteFriendCoupone);	
		}	
		
		Uri data = Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(text));
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(data);
		startActivityForResult(Intent.createChooser(intent, getString(R.string.recommend_to_friend)), 222);
	}
	
	/**
	 * Builds the same text as the email body and sends it through an sms: view intent with the
	 * sms_body extra. Request code 111 is matched in onActivityResult.
	 */
	private void sendSmsInvite(String inviteFriendCoupone) {
		String text = String.format(getString(R.string.invitation_text_part_1), getString(R.string.app_version_light));
		
		String storeUrl;
		if (PurchaseManager.instance.isAmazonBuild()) {
			storeUrl  = SupportUrls.instance.storeUrl(MyMoviesApp.Edition.AMAZON_FREE, true);
		} else {
			storeUrl = SupportUrls.instance.storeUrl(MyMoviesApp.Edition.FREE_LEGACY, true);
		}
		
		text = text + "\n\n" + storeUrl;
		if (!TextUtils.isEmpty(inviteFriendCoupone)) {
			text = text + "\n\n" + String.format(getString(R.string.invitation_text_part_2), 50, "25%", inviteFriendCoupone);	
		}	
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:"));     
		i.putExtra("sms_body", text);     
		startActivityForResult(i, 111); 
	}
	
	/**
	 * Shows a wait message, fetches the friends and requests lists in the background and hands
	 * them to populateList on the main thread. It is called from onResume and after the actions
	 * that change the list. An error skips populateList, so the previous rows stay on screen.
	 */
	private void loadFriends() {
		((MainBaseActivity)getActivity()).showWaitMessage();
		
		AsyncTask<Void, Void, HashMap<java.lang.String,java.util.ArrayList<java.util.HashMap<java.lang.String,java.lang.String>>>> task = new AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String,String>>>>() {

			private final StringBuffer error = new StringBuffer();
			
			@Override
			protected HashMap<String, ArrayList<HashMap<String, String>>> doInBackground(Void... params) {
				SocialRequest socialRequest = new SocialRequest();
				HashMap<String, String> requestParams = new HashMap<String, String>();
				// The result maps section names to lists of attribute maps; populateList reads its
				// friends and requests keys.
				return socialRequest.fetchElements(SocialRequest.SocialCommand.CommandGetFriends, requestParams, error, 30 * 1000);
			}
			
			@Override
			protected void onPostExecute(	HashMap<String, ArrayList<HashMap<String, String>>> result) {
				super.onPostExecute(result);
				
				if (getActivity() == null) {
					return;
				}
				
				((MainBaseActivity) getActivity()).dismissProgress();
				if (!TextUtils.isEmpty(error.toString())) {
					new ErrorDialog(getActivity(), error.toString());
					return;
				}
				
				populateList(result);
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Rebuilds both lists from the server result. Requests come first in friends: the first
	 * visible request is flagged to start the requests section, and blocked or ignored ones go to
	 * hiddenFriends. Confirmed entries are then sorted and appended. A new adapter is installed,
	 * and the black-list item's visibility follows hiddenFriends.
	 */
	private void populateList(HashMap<String, ArrayList<HashMap<String, String>>> resultData) {
		
		// Detached before clearItems recycles the bitmaps, so the list draws no recycled avatar in
		// between.
		friendsList.setAdapter(null);
		clearItems();
		// A null or empty result hides the list and leaves the black-list item as it was.
		if (resultData == null || resultData.size() == 0) {
			hideList();
			return;
		}
		
		// Confirmed friends are collected separately and appended after the requests once they are
		// sorted.
		List<FriendItem> confirmed = new LinkedList<FriendItem>();
		
		for(HashMap<String, String> item : resultData.get("friends")) {
			FriendItem friend = new FriendItem();
			if (item.containsKey("Confirmed")) {
				// Only the text true, in any letter case, counts; a missing or different value
				// keeps the default false.
				friend.isConfirmed = item.get("Confirmed").toLowerCase().equals("true");
			}
			if (item.containsKey("Name")) {
				// Trimmed, so a name of only whitespace counts as empty and the user name is shown
				// instead.
				friend.name = item.get("Name").trim();
			}
			if (item.containsKey("UserName")) {
				friend.userName = item.get("UserName");
			}
			if (item.containsKey("Avatar")) {
				friend.avatarUrl = item.get("Avatar");
			}
			if (item.containsKey("ConfirmKey")) {
				friend.friendKey = item.get("ConfirmKey"); 
			}
			confirmed.add(friend);
		}
		
		// Uses FriendItem.compareTo, a case-insensitive order on the name, or on the user name
		// when the name is empty.
		Collections.sort(confirmed);
		
		boolean isRequestSectionStarted = false;
		for(HashMap<String, String> item : resultData.get("requests")) {
			FriendItem friend = new FriendItem();
			friend.isRequest = true;
			
			if (item.containsKey("Blocked")) {
				friend.isBlocked = item.get("Blocked").toLowerCase().equals("true");
			}
			
			if (item.containsKey("Ignored")) {
				friend.isIgnored = item.get("Ignored").toLowerCase().equals("true");
			}
			
			if (item.containsKey("Name")) {
				friend.name = item.get("Name").trim();
			}
			if (item.containsKey("UserName")) {
				friend.userName = item.get("UserName");
			}
			if (item.containsKey("Avatar")) {
				friend.avatarUrl = item.get("Avatar");
			}
			
			if (item.containsKey("ConfirmKey")) {
				friend.friendKey = item.get("ConfirmKey");
			}
			
			if (!friend.isBlocked && !friend.isIgnored) {
				// Only the first request that ends up in friends gets the section flag.
				if (!isRequestSectionStarted) {
					friend.isSectionStart = true;
					isRequestSectionStarted = true;
				}
				friends.add(friend);
			} else {
				hiddenFriends.add(friend);
			}
		}
		
		// Starts as a space, so the first confirmed item opens a section unless its display text
		// is also blank. Example: sorted Alex, anna, bob give A, A, B, so Alex and bob start
		// sections and anna does not. Names beginning with different digits each start a section,
		// and the adapter titles all of them #.
		char prevChar = ' ';
		for(FriendItem item : confirmed) {
			String name = item.name.length() != 0 ? item.name : item.userName;
			if (TextUtils.isEmpty(name)) {
				// Blank display text becomes a single space so that charAt(0) cannot fail.
				name = " ";
			}
			String nickName = name.toUpperCase();
			if (prevChar != nickName.charAt(0)) {
				item.isSectionStart = true;
				prevChar = nickName.charAt(0);
			} else {
				item.isSectionStart = false;
			}
			friends.add(item);
		}
		
		friendsList.setVisibility(View.VISIBLE);
		adapter = new FriendsAdapter();
		friendsList.setAdapter(adapter);
		
		// The item is null until the options menu has been prepared; onPrepareOptionsMenu then
		// applies the same visibility rule itself.
		if (blackListMenuItem != null) {
			if (hiddenFriends.size() > 0) {
				blackListMenuItem.setVisible(true);
			} else {
				blackListMenuItem.setVisible(false);
			}
		}
		
		
	}
	
	/**
	 * Renders friends by position, reusing recycled row views. Each row shows the name and user
	 * name, a not-confirmed status, an optional section header, and approve and ignore buttons for
	 * requests. It also shows a divider unless the next row starts a section, and the avatar,
	 * which is downloaded on first display.
	 */
	private class FriendsAdapter extends BaseAdapter {
		
		/**
		 * These listeners are shared by all rows and read their FriendItem from the clicked view's
		 * tag, which getView sets for each row.
		 */
		private final View.OnClickListener approveClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				approveFriend((FriendItem) v.getTag());
			}
		};
		
		private final View.OnClickListener ignoreClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showIgnoreOrBlockDialog((FriendItem) v.getTag());
			}
		};

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View rowView = null;
	        if (convertView == null) {
	          LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	          rowView = inflater.inflate(R.layout.friends_list_item, parent, false);
	        } else {
	          rowView = convertView;
	        }
	        
	        TextView name = (TextView) rowView.findViewById(R.id.name);
	        TextView username = (TextView) rowView.findViewById(R.id.username);
	        TextView friendStatus = (TextView) rowView.findViewById(R.id.friend_status);
	        View divider = rowView.findViewById(R.id.divider);
	        ImageView avatar = (ImageView) rowView.findViewById(R.id.avatar);
	        

	        RelativeLayout sectionTitleContainer = (RelativeLayout) rowView.findViewById(R.id.section_title_container);
	        TextView sectionTitle = (TextView) rowView.findViewById(R.id.section_title);
	        
	        LinearLayout requestButtonsRoot = (LinearLayout) rowView.findViewById(R.id.request_buttons_container);
	        
	        RelativeLayout statusContainer = (RelativeLayout) rowView.findViewById(R.id.friend_status_container);
	        RelativeLayout confirmButton = (RelativeLayout) rowView.findViewById(R.id.confirm_friendship_button);
	        RelativeLayout ignoreButton = (RelativeLayout) rowView.findViewById(R.id.ignore_block_friendship_button);
	        
	        // With no name, the user name takes the main line and the second line is emptied,
	        // because a reused row may still hold old text.
	        if (TextUtils.isEmpty(friends.get(position).name)) {
	        	name.setText(friends.get(position).userName);
	        	username.setText("");
	        	
	        } else {
	        	name.setText(friends.get(position).name);
	        	username.setText(friends.get(position).userName);
	        }
	        
	        if (!friends.get(position).isConfirmed) {
	        	friendStatus.setText(R.string.not_confirmed);
	        } else {
	        	friendStatus.setText("");
	        }
	        
	        
	        if (friends.get(position).isSectionStart) {
	        	if (friends.get(position).isRequest) {
	        		sectionTitle.setText(R.string.friend_requests);
	        	} else if (TextUtils.isEmpty(friends.get(position).name)) {
		        	sectionTitle.setText(String.valueOf(Character.valueOf(friends.get(position).userName.charAt(0))).toUpperCase());
	        	} else {
		        	// The header is the upper-cased first character of the name, or # when that
		        	// character is a digit. Example: a name starting with 3 gives #, and alice
		        	// gives A.
		        	if (TextUtils.isDigitsOnly(String.valueOf(friends.get(position).name.charAt(0)))) {
		        		sectionTitle.setText("#");
		        	} else {
		        		sectionTitle.setText(String.valueOf(Character.valueOf(friends.get(position).name.charAt(0))).toUpperCase());
		        	}
	        	}
	        	sectionTitleContainer.setVisibility(View.VISIBLE);
	        } else {
	        	sectionTitleContainer.setVisibility(View.GONE);
	        }
	        
	        // status
	        if(friends.get(position).isRequest) {
	        	// Request rows swap the status area for the buttons and tag both buttons with the
	        	// item. Other rows clear the tags and listeners, so a reused view cannot act on a
	        	// stale item.
	        	statusContainer.setVisibility(View.GONE);
	        	requestButtonsRoot.setVisibility(View.VISIBLE);
	        	
	        	confirmButton.setTag(friends.get(position));
	        	ignoreButton.setTag(friends.get(position));
	        	
	        	confirmButton.setOnClickListener(approveClickListener);
	        	ignoreButton.setOnClickListener(ignoreClickListener);	        	
	        	
	        } else {
	        	statusContainer.setVisibility(View.VISIBLE);
	        	requestButtonsRoot.setVisibility(View.GONE);
	        	
	        	confirmButton.setTag(null);
	        	ignoreButton.setTag(null);
	        	
	        	confirmButton.setOnClickListener(null);
	        	ignoreButton.setOnClickListener(null);
	        }
	        
	        
	        // Reset first because a reused row may have had its divider hidden; the last row
	        // always keeps its divider.
	        divider.setVisibility(View.VISIBLE);
	        if (friends.size() > position + 1) {
	        	if (friends.get(position + 1).isSectionStart) {
	        		divider.setVisibility(View.GONE);
	        	}
	        }
	        

	        // A cached bitmap is shown directly. Otherwise the image is cleared and a download
	        // starts. Each time the row is displayed before that download finishes, another
	        // download is started.
	        if(null != friends.get(position).avatar) {
	        	avatar.setImageBitmap(friends.get(position).avatar);
	        } else {
	        	if (!TextUtils.isEmpty(friends.get(position).avatarUrl)) {
			        avatar.setImageBitmap(null);
			        final String avatarUrl = friends.get(position).avatarUrl;
			        final FriendItem friendItem = friends.get(position);
			        AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {

						@Override
						protected Bitmap doInBackground(Void... params) {
							Bitmap result = null;
							if (!TextUtils.isEmpty(avatarUrl)) {
								// avatar size
								result = CoverImageUtils.downloadAndCrop(avatarUrl, true, avatarSize, avatarSize);
							}
							return result;
						}
						
						@Override
						protected void onPostExecute(Bitmap result) {
							super.onPostExecute(result);
							
							// If the fragment is detached, or the item left the list while the
							// download ran, the bitmap is recycled instead of stored, because
							// nothing else would free it.
							if (getActivity() == null) {
								if (null != result && !result.isRecycled()) {
									result.recycle();
								}
								return;
							}
							
							// contains compares identity, since FriendItem does not override
							// equals. After a reload the old item is not found, so its bitmap is
							// recycled instead of being stored on a dropped object.
							if (friends.contains(friendItem)) {
								friendItem.avatar = result;
								// A failed download is not redrawn, since the redraw would only
								// start it again.
								if (adapter != null && result != null) {
									adapter.notifyDataSetChanged();
								}
							} else {
								if (null != result && !result.isRecycled()) {
									result.recycle();
								}
							}
						}
					};
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        	} else {
	        		avatar.setImageBitmap(null);
	        	}
	        }
			return rowView;
		}

		@Override
		public int getCount() {
			// Counts only the visible rows; hiddenFriends is never shown.
			return friends.size();
		}

		@Override
		public Object getItem(int position) {
			return friends.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids do not stay stable across reloads.
			return position;
		}
		
	}
	
	/**
	 * Holds the data for one row. Requests set isRequest and may be blocked or ignored, while
	 * isConfirmed comes from the server for friends. The avatar bitmap belongs to the item and is
	 * recycled by clearItems, or by a download that finds the item gone.
	 */
	private class FriendItem implements Comparable<FriendItem> {
		public boolean isSectionStart = false;
		public boolean isRequest = false;
		public boolean isBlocked = false;
		public boolean isIgnored = false;
		public String name = "";
		public String userName = "";
		public String avatarUrl = "";
		public Bitmap avatar = null;
		public boolean isConfirmed = false;
		public String friendKey = "";

		@Override
		public int compareTo(FriendItem another) {
			String left = name.length() != 0 ? name : userName;
			String right = another.name.length() != 0 ? another.name : another.userName;
			return left.toUpperCase().compareTo(right.toUpperCase());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs before onResume starts the first load, so avatar downloads crop to the real size.
		avatarSize = (int) getResources().getDimension(R.dimen.list_item_avatar_size);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onPrepareOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.friends_fragment, container, false);
		initList(rootView);
		return rootView;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees every avatar bitmap still held by either list when the fragment is destroyed.
		clearItems();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (getActivity() == null) {
			return;
		}
		// The menu is rebuilt from scratch each time, which also replaces the blackListMenuItem
		// reference.
		menu.clear();
		
		blackListMenuItem = menu.add(Menu.NONE, R.id.action_bar_btn_black_list, 0, getActivity().getString(R.string.black_list));
		blackListMenuItem.setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_friends_black_list_drawable))
		.setOnMenuItemClickListener(new BlackListMenuListener())
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);  
		// Shown only when hiddenFriends is non-empty. populateList updates it after each load.
		blackListMenuItem.setVisible(hiddenFriends.size() > 0);
		
		MenuItem addMenuItem = menu.add(Menu.NONE, R.id.action_bar_btn_add, 0, getActivity().getString(R.string.menu_Add));
		addMenuItem.setIcon(ThemeUtils.getThemeDrawable(getActivity(), R.attr.ic_search_friends_drawable)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				showSearchOrRecommendDialog();
				return true;
			}
		})
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so the list reflects any changes made while the fragment was
		// paused.
		loadFriends();
	}

	@Override
	public FragmentRouter.Screen getScreen() {
		return FragmentRouter.Screen.FRIENDS;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public int getTitleResId() {
		return R.string.friends;
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs whether the invite was sent or cancelled. With the coupon gone and its fetch time
		// kept, showRecommendFlow shows the already-sent notice until 24 hours after that fetch,
		// and then fetches a new coupon.
		if (requestCode == 111 || requestCode == 222) {
			AppSettings.getInstance().getPreferences().edit().remove("FRIEND_INVITE_COUPON").apply();
		}
	}

}
