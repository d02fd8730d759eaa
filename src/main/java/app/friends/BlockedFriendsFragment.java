/*
 * Lists the users the server reports as blocked or ignored, and lets each one be approved again.
 * Every resume fetches the friend list in the background. The reply's "requests" rows become
 * BlockedFriend entries, keeping only those flagged blocked or ignored, and the inner adapter
 * draws them. Tapping a row's unblock button sends an approve request with that entry's confirm
 * key and, on success, reloads the whole list. Avatars are downloaded per row as needed and cached
 * on the entry; clearAvatars recycles them before each rebuild and when the fragment is destroyed.
 */
package app.friends;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.SocialRequest;
import app.core.CoverImageUtils;
import app.util.BaseFragment;
import app.util.ErrorDialog;
import app.util.FragmentRouter;

public class BlockedFriendsFragment extends BaseFragment {

    /**
     * Bound in onCreateView through bindViews, and null until then.
     */
    private ListView blockedList = null;
    /**
     * Shared by the adapter and the avatar tasks. It is cleared and refilled on each load, so an
     * entry or position is valid only until the next reload.
     */
    private ArrayList<BlockedFriend> friends = new ArrayList<>();

    /**
     * Pixel edge of the square avatar crop. It is set in onActivityCreated and stays 0 until then.
     */
    private int avatarSize = 0;

    /**
     * Replaced on every rebuild; finished avatar downloads redraw the list through it.
     */
    private BlockedFriendsAdapter adapter = null;

    /**
     * One list row, filled from one server row; a field missing from that row keeps the default
     * shown here. avatar stays null until its download succeeds.
     */
    private class BlockedFriend {
        public boolean blocked   = false;
        public boolean ignored   = false;
        public String name       = "";
        public String userName   = "";
        public String avatarUrl  = "";
        public Bitmap avatar     = null;
        public String confirmKey = "";
    }


    /**
     * Shows the wait message, then fetches the friend list off the main thread and hands the reply
     * to showBlockedFriends on the main thread.
     */
    private void loadBlockedFriends() {
        ((MainBaseActivity) getActivity()).showWaitMessage();

        // Runs on the thread pool executor, so it runs in parallel with other AsyncTasks instead
        // of queuing behind them on the serial default executor.
        new AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String,String>>>>() {
            // Filled by the request when it fails; any non-empty text marks the reply as an error.
            private StringBuffer errorMessage = new StringBuffer();

            @Override
            protected HashMap<String, ArrayList<HashMap<String, String>>> doInBackground(Void... params) {
                SocialRequest request = new SocialRequest();
                HashMap<String, String> requestData = new HashMap<>();
                HashMap<String, ArrayList<HashMap<String,String>>> response = request.fetchElements(SocialRequest.SocialCommand.CommandGetFriends, requestData, errorMessage, 30000);
                return response;
            }

            @Override
            protected void onPostExecute(HashMap<String, ArrayList<HashMap<String, String>>> response) {
                super.onPostExecute(response);
                // The fragment may have been detached while the request ran; in that case nothing
                // is shown.
                if (getActivity() == null) {
                    return;
                }
                ((MainBaseActivity) getActivity()).dismissProgress();
                // On error the reply is emptied after the dialog opens, so showBlockedFriends
                // takes its empty path and asks the activity to pop this screen.
                if (!TextUtils.isEmpty(errorMessage.toString())) {
                    new ErrorDialog(getActivity(), errorMessage.toString());
                    response.clear();
                }
                showBlockedFriends(response);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the approve command in the background with the friend's confirm key. On failure an
     * error dialog is shown and the list is left as it is; on success the list is reloaded, so it
     * reflects the server's new state.
     */
    private void approveFriend(final BlockedFriend friend) {
        new AsyncTask<Void, Void, Void>() {
            private StringBuffer errorMessage = new StringBuffer();

            @Override
            protected Void doInBackground(Void... params) {
                SocialRequest request = new SocialRequest();
                HashMap<String, String> requestData = new HashMap<>();
                requestData.put("key", friend.confirmKey);
                request.fetchAttributes(SocialRequest.SocialCommand.CommandApproveFriend, requestData, errorMessage, 30000);
                return null;
            }

            @Override
            protected void onPostExecute(Void response) {
                super.onPostExecute(response);
                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgress();
                if (!TextUtils.isEmpty(errorMessage.toString())) {
                    new ErrorDialog(getActivity(), errorMessage.toString());
                    return;
                }
                loadBlockedFriends();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds the list from a server reply. The adapter is detached and the old entries recycled
     * first, so the list never draws an entry whose bitmap is already recycled.
     */
    private void showBlockedFriends(HashMap<String, ArrayList<HashMap<String,String>>> response) {
        blockedList.setAdapter(null);
        clearAvatars();
        if (response == null || response.size() == 0) {
            ((MainBaseActivity) getActivity()).popBackIfNotCollection(this);
            return;
        }

        // Each row is a map of string fields keyed by field name.
        ArrayList<HashMap<String, String>> rows = response.get("requests");

        for (HashMap<String, String> row : rows) {
            BlockedFriend friend = new BlockedFriend();
            if (row.containsKey("Blocked")) {
                // Compared case-insensitively, so "True" and "TRUE" count as true; any other
                // value, such as "1", counts as false.
                friend.blocked = row.get("Blocked").toLowerCase().equals("true");
            }
            if (row.containsKey("Ignored")) {
                friend.ignored = row.get("Ignored").toLowerCase().equals("true");
            }
            if (row.containsKey("Name")) {
                // Trimmed, so a name made only of spaces becomes empty and the adapter falls back
                // to the user name.
                friend.name = row.get("Name").trim();
            }
            if (row.containsKey("UserName")) {
                friend.userName = row.get("UserName");
            }
            if (row.containsKey("Avatar")) {
                friend.avatarUrl = row.get("Avatar");
            }
            if (row.containsKey("ConfirmKey")) {
                friend.confirmKey = row.get("ConfirmKey");
            }
            // A row with both flags false is dropped.
            if (friend.blocked || friend.ignored) {
                friends.add(friend);
            } else {
                continue;
            }
        }

        // Nothing blocked or ignored is left to show, so the activity is asked to pop this screen.
        if (friends.size() == 0) {
            ((MainBaseActivity) getActivity()).popBackIfNotCollection(this);
        }

        blockedList.setVisibility(View.VISIBLE);
        adapter = new BlockedFriendsAdapter();
        blockedList.setAdapter(adapter);
    }

    /**
     * Recycles each cached avatar that isn't already recycled, then empties the list. Entries
     * without an avatar are simply removed.
     */
    private void clearAvatars() {
        if (friends != null) {
            for (BlockedFriend friend : friends) {
                if (friend.avatar != null && !friend.avatar.isRecycled()) {
                    friend.avatar.recycle();
                    friend.avatar = null;
                }
            }
            friends.clear();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDimension returns pixels as a float, and the cast truncates it, so 72.5 becomes 72.
        avatarSize = (int) getResources().getDimension(R.dimen.list_item_avatar_size);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu is called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.friends_black_list_fragment, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the bitmaps held by the entries once the fragment is gone.
        clearAvatars();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume keeps the list current after the user returns from another
        // screen.
        loadBlockedFriends();
    }

    private void bindViews(View view) {
        blockedList = (ListView) view.findViewById(R.id.blocked_and_ignored_friends_list);
    }

    /**
     * Draws the friends list directly. Its positions index into that list, so a new adapter is set
     * whenever the list is rebuilt.
     */
    private class BlockedFriendsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return friends.size();
        }

        @Override
        public Object getItem(int position) {
            return friends.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across reloads.
            return position;
        }

        /**
         * One listener is shared by all rows; the friend to approve comes from the tag that
         * getView sets on the button.
         */
        private View.OnClickListener unblockListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlockedFriend friend = (BlockedFriend) v.getTag();
                approveFriend(friend);
            }
        };

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is given, so every view in it is reset below.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.friends_black_list_item, null);
            }

            TextView name             = (TextView) row.findViewById(R.id.name);
            TextView userName         = (TextView) row.findViewById(R.id.username);
            ImageView avatar          = (ImageView) row.findViewById(R.id.avatar);
            RelativeLayout unblockBtn = (RelativeLayout) row.findViewById(R.id.friend_unblock_button);

            // With no display name, the user name takes the name slot and the second line is
            // blanked. For example, name "" and user name "u42" shows only "u42".
            if (TextUtils.isEmpty(friends.get(position).name)) {
                name.setText(friends.get(position).userName);
                userName.setText("");
            } else {
                name.setText(friends.get(position).name);
                userName.setText(friends.get(position).userName);
            }

            // Tagged with the entry itself, so the shared listener knows whom to approve.
            unblockBtn.setTag(friends.get(position));
            unblockBtn.setOnClickListener(unblockListener);

            if (friends.get(position).avatar != null) {
                avatar.setImageBitmap(friends.get(position).avatar);
            } else if (!TextUtils.isEmpty(friends.get(position).avatarUrl)) {
                // Cleared so a recycled row doesn't show the previous user's avatar while this one
                // downloads.
                avatar.setImageBitmap(null);
                // Captured now because the list may be rebuilt before the download finishes.
                final BlockedFriend friend = friends.get(position);
                final String avatarUrl = friends.get(position).avatarUrl;
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        // Crops the downloaded image to an avatarSize square.
                        Bitmap avatar = (!TextUtils.isEmpty(avatarUrl) ? CoverImageUtils.downloadAndCrop(avatarUrl, true, avatarSize, avatarSize) : null);
                        return avatar;
                    }

                    @Override
                    protected void onPostExecute(Bitmap avatar) {
                        super.onPostExecute(avatar);
                        // With the fragment detached there is no list to store the bitmap in, so
                        // the bitmap is recycled.
                        if (getActivity() == null) {
                            if (avatar != null && !avatar.isRecycled()) {
                                avatar.recycle();
                            }
                            return;
                        }
                        // The friend was fixed when the row was bound, and a reload may have
                        // replaced the list since. A result for a friend no longer listed, or one
                        // that already has an avatar, is recycled instead of stored.
                        if (friends.contains(friend) && friend.avatar == null) {
                            if (avatar == null) {
                                // A download that yields no bitmap is not started again.
                                friend.avatarUrl = "";
                            }
                            friend.avatar = avatar;
                        } else {
                            if (avatar != null && !avatar.isRecycled()) {
                                avatar.recycle();
                            }
                            return;
                        }
                        // The redraw shows the new avatar. After a failed download the row has no
                        // avatar and an empty url, so it gets an empty image instead of a new
                        // download.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                // With neither an avatar nor a url, the image is cleared so a recycled row shows
                // nothing.
                avatar.setImageBitmap(null);
            }

            return row;
        }
    }

    //region Overrides

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.FRIENDS_BLACK_LIST;
    }

    @Override
    public int getTitleResId() {
        return R.string.black_list;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // This screen offers no menu items, so the menu is left empty.
        menu.clear();
    }

    //endregion
}
