/*
 * Searches other users by text and lets the user send friend requests to the results. The search
 * bar is built in code and placed in the action bar each time the options menu is prepared. Its
 * button or the keyboard's search action starts a background search for the field's text. Each
 * search task is recorded in searchTasks, so cancelling the progress dialog marks the current task
 * and its later result is dropped. The inner adapter draws the "users" rows as FoundUser entries,
 * loads avatars as needed, passes add taps to the FriendsManager singleton and shows a spinner
 * while a request is pending; FriendsManager callbacks update the entries and redraw.
 */
package app.friends;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.common.EditTextWithClearButton;

import java.util.ArrayList;
import java.util.HashMap;

import app.api.SocialRequest;
import app.core.CoverImageUtils;
import app.core.FriendsManager;
import app.util.BaseFragment;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.ThemeUtils;

public class SearchFriendsFragment extends BaseFragment implements FriendsManager.FriendsListener {

    //region Variables

    private EditTextWithClearButton searchField = null;
    /**
     * Visible only while the field has text; the text watcher hides it again once the field is
     * emptied.
     */
    private Button searchButton = null;
    /**
     * Shown in place of the list when a search yields no reply rows.
     */
    private TextView promptView = null;
    private ListView resultsList = null;

    /**
     * Shared by the adapter and the avatar tasks. Its bitmaps are recycled and the list emptied
     * before each new result set.
     */
    private ArrayList<FoundUser> foundUsers = new ArrayList<>();
    /**
     * Pixel edge of the square avatar crop, set in onActivityCreated and 0 until then.
     */
    private int avatarSize = 0;
    /**
     * Null until the first results are shown; the FriendsManager callbacks do nothing while it is
     * null.
     */
    private SearchResultsAdapter resultsAdapter = null;
    // Maps each started search to whether the user cancelled it
    private HashMap<AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String,String>>>>, Boolean> searchTasks = new HashMap<>();
    /**
     * The most recently started search; the progress dialog's cancel button marks only this task.
     */
    private AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String,String>>>> currentSearch = null;

    //endregion

    //region Private inner class FoundUser

    private class FoundUser {
        public String name      = "";
        public String userName  = "";
        public String avatarUrl = "";
        public Bitmap avatar    = null;
        public boolean addable  = false;
    }

    //endregion

    //region Private inner class SearchResultsAdapter

    private class SearchResultsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return foundUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return foundUsers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id.
            return position;
        }

        /**
         * Shared by all rows; the user name comes from the button's tag. The request goes out as a
         * one-element list, and the row's pending state is read back from FriendsManager on the
         * next redraw.
         */
        private View.OnClickListener addFriendListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = (String) v.getTag();
                ArrayList<String> users = new ArrayList<>();
                users.add(userName);
                FriendsManager.getInstance().sendFriendRequests(users);
            }
        };

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is given, so every view in it is reset below.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.search_friends_list_item, null);
            }

            TextView name = (TextView) row.findViewById(R.id.name);
            TextView userName = (TextView) row.findViewById(R.id.username);
            RelativeLayout addFriendBtn = (RelativeLayout) row.findViewById(R.id.add_friend_button);
            ImageView addFriendBtnIcon = (ImageView) row.findViewById(R.id.add_friend_button_icon);
            ImageView avatar = (ImageView) row.findViewById(R.id.avatar);
            RelativeLayout addingProgress = (RelativeLayout) row.findViewById(R.id.adding_progress_container);

            name.setText(foundUsers.get(position).name);
            userName.setText(foundUsers.get(position).userName);

            // A row that can't be added gets a null listener, because a recycled row would
            // otherwise keep the listener from an earlier addable user and still send requests. It
            // also gets the inactive icon.
            if (foundUsers.get(position).addable) {
                addFriendBtn.setOnClickListener(addFriendListener);
                addFriendBtn.setTag(foundUsers.get(position).userName);
                addFriendBtnIcon.setImageDrawable(ThemeUtils.getThemeDrawable(getActivity(), R.attr.add_friend_button_icon_drawable));
            } else {
                addFriendBtn.setOnClickListener(null);
                addFriendBtnIcon.setImageDrawable(ThemeUtils.getThemeDrawable(getActivity(), R.attr.add_friend_button_icon_inactive_drawable));
            }

            if (foundUsers.get(position).avatar != null) {
                avatar.setImageBitmap(foundUsers.get(position).avatar);
            } else if (!TextUtils.isEmpty(foundUsers.get(position).avatarUrl)) {
                // Cleared so a recycled row doesn't show the previous user's avatar while this one
                // downloads.
                avatar.setImageBitmap(null);
                // Captured so the result can be checked against whoever holds this position when
                // the download ends.
                final FoundUser boundUser = foundUsers.get(position);
                final String avatarUrl = foundUsers.get(position).avatarUrl;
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
                        // With the fragment detached there is nowhere to store the bitmap, so it
                        // is recycled.
                        if (getActivity() == null) {
                            if (avatar != null && !avatar.isRecycled()) {
                                avatar.recycle();
                            }
                            return;
                        }
                        // position was fixed when the row was bound, and a new search may have
                        // cleared the list since. The bitmap is stored only if the same user is
                        // still at that position; otherwise it is recycled.
                        if (foundUsers.size() > position && foundUsers.get(position) == boundUser) {
                            foundUsers.get(position).avatar = avatar;
                        } else {
                            if (avatar != null && !avatar.isRecycled()) {
                                avatar.recycle();
                            }
                            return;
                        }
                        // A failed download is not redrawn, since the redraw would only start
                        // it again.
                        if (resultsAdapter != null && avatar != null) {
                            resultsAdapter.notifyDataSetChanged();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                avatar.setImageBitmap(null);
            }

            // Decided on every bind from FriendsManager, so a redraw after a callback swaps the
            // button and the spinner.
            if  (FriendsManager.getInstance().isRequestPending(foundUsers.get(position).userName)) {
                addFriendBtn.setVisibility(View.GONE);
                addingProgress.setVisibility(View.VISIBLE);
            } else {
                addFriendBtn.setVisibility(View.VISIBLE);
                addingProgress.setVisibility(View.GONE);
            }

            return row;
        }
    }

    //endregion

    //region Private services

    private void clearAvatars() {
        if (foundUsers == null) {
            return;
        }
        for (FoundUser user : foundUsers) {
            if (user.avatar != null && !user.avatar.isRecycled()) {
                user.avatar.recycle();
                user.avatar = null;
            }
        }
        foundUsers.clear();

    }

    /**
     * Builds the action view: a full-width container that centres a horizontal bar, with the field
     * taking whatever width the button leaves. Each call replaces searchField and searchButton, so
     * the listeners and startSearch always use the newest pair.
     */
    private View buildSearchBar() {
        RelativeLayout barContainer = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams barContainerLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight 1 and FILL let the container take the width it is given.
        barContainerLp.weight = 1.0f;
        barContainerLp.gravity = Gravity.FILL;
        barContainer.setLayoutParams(barContainerLp);

        LinearLayout searchBar = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams searchBarLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchBarLp.addRule(RelativeLayout.CENTER_IN_PARENT);
        searchBar.setOrientation(LinearLayout.HORIZONTAL);
        searchBar.setGravity(Gravity.CENTER_VERTICAL);
        searchBar.setLayoutParams(searchBarLp);
        barContainer.addView(searchBar);

        searchField = new EditTextWithClearButton(getActivity());
        // A width of 0 with weight 1 makes the field take all the width the button leaves.
        LinearLayout.LayoutParams searchFieldLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchFieldLp.weight = 1.0f;

        int margin = (int) getActivity().getResources().getDimension(R.dimen.lists_divider_vertical_padding);
        searchFieldLp.setMargins(0, 0, margin, 0);

        searchField.setLayoutParams(searchFieldLp);
        searchField.setClearButtonColor(ThemeUtils.getThemeColor(getActivity(), R.attr.toolbarColor));

        // A tap on the clear button brings the keyboard back, so typing can resume.
        searchField.setClearClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainBaseActivity) getActivity()).showKeyboard(searchField.getEditText());
            }
        });

        // Makes the keyboard offer a search action, which the listener below handles.
        searchField.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An empty field starts no search and hides the button. The search action is
                // consumed either way; any other action returns false and gets its default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(searchField.getEditText().getText())) {
                        searchButton.setVisibility(View.GONE);
                    } else {
                        startSearch();
                    }
                    return true;
                }
                return false;
            }
        });

        searchField.getEditText().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intentionally empty
            }
        });

        searchBar.addView(searchField);

        searchButton = new Button(getActivity(), null);
        LinearLayout.LayoutParams searchBtnLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The same margin as the field, so both keep the same gap on their right.
        margin = (int) getActivity().getResources().getDimension(R.dimen.lists_divider_vertical_padding);
        searchBtnLp.setMargins(0, 0, margin, 0);

        searchButton.setLayoutParams(searchBtnLp);
        searchButton.setGravity(Gravity.CENTER);
        searchButton.setBackground(null);
        // Starts hidden; the text watcher shows it once the field has text.
        searchButton.setVisibility(View.GONE);
        searchButton.setText(R.string.menu_Search);
        searchButton.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color));

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same check as the keyboard's search action.
                if (TextUtils.isEmpty(searchField.getEditText().getText())) {
                    searchButton.setVisibility(View.GONE);
                } else {
                    startSearch();
                }
            }
        });

        searchBar.addView(searchButton);

        searchField.setTextWatcher(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Typing "a" shows the button, and deleting it hides the button again.
                searchButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        return barContainer;
    }

    //endregion

    //region UI machinery

    private void bindViews(View v) {
        promptView = (TextView) v.findViewById(R.id.search_friends_list_prompt);
        resultsList = (ListView) v.findViewById(R.id.search_friends_list);
    }

    /**
     * Detaching the adapter as well keeps the hidden list from holding entries.
     */
    private void showEmptyPrompt() {
        promptView.setVisibility(View.VISIBLE);
        resultsList.setVisibility(View.GONE);
        resultsList.setAdapter(null);
    }

    /**
     * Shows a progress dialog with a cancel button, then starts a search task that is recorded as
     * not cancelled.
     */
    private void startSearch() {
        ((MainBaseActivity) getActivity()).showProgress(getString(R.string.wait), getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getActivity() == null) {
                    return;
                }
                ((MainBaseActivity) getActivity()).dismissProgress();
                // Marks the current search only while it is still in the map. A finished task has
                // already removed itself, so a late cancel marks nothing.
                if (searchTasks == null) {
                    return;
                }
                if (searchTasks.containsKey(currentSearch)) {
                    searchTasks.put(currentSearch, true);
                }
            }
        });

        currentSearch = new AsyncTask<Void, Void, HashMap<String, ArrayList<HashMap<String,String>>>>() {
            private StringBuffer errorMessage = new StringBuffer();
            // Read on the main thread in onPreExecute, because views must not be touched from the
            // background thread.
            private String queryString = "";

            @Override
            protected HashMap<String, ArrayList<HashMap<String, String>>> doInBackground(Void... params) {
                // An empty query sends no request; the null result makes showResults show the
                // empty prompt.
                if (TextUtils.isEmpty(queryString)) {
                    return null;
                }
                SocialRequest request = new SocialRequest();
                HashMap<String, String> requestData = new HashMap<>();
                requestData.put("searchstring", queryString);
                HashMap<String, ArrayList<HashMap<String,String>>> response = request.fetchElements(SocialRequest.SocialCommand.CommandSearchUsers, requestData, errorMessage, 30000);
                return response;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                queryString = String.valueOf(searchField.getEditText().getText());
            }

            @Override
            protected void onPostExecute(HashMap<String, ArrayList<HashMap<String, String>>> response) {
                super.onPostExecute(response);

                // A cancelled task is removed and its result ignored, and the screen stays as it
                // was; the cancel handler has already dismissed the progress dialog. Every
                // finished task is removed, so the map holds only searches still running.
                if (searchTasks != null && searchTasks.containsKey(this) && searchTasks.get(this)) {
                    searchTasks.remove(this);
                    return;
                } else if (searchTasks != null) {
                    searchTasks.remove(this);
                }

                // With the fragment detached there is nothing to update.
                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).dismissProgress();
                // On error the dialog is shown and the previous results stay on screen.
                if (!TextUtils.isEmpty(errorMessage.toString())) {
                    new ErrorDialog(getActivity(), errorMessage.toString());
                    return;
                }
                showResults(response);
            }
        };
        // Recorded before execute, so a cancel tap that comes while the search runs finds the task
        // in the map.
        searchTasks.put(currentSearch, false);
        currentSearch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Replaces the results with a new reply. The adapter is detached and the old bitmaps recycled
     * first; a null or empty reply shows the prompt instead.
     */
    private void showResults(HashMap<String, ArrayList<HashMap<String,String>>> response) {
        resultsList.setAdapter(null);
        clearAvatars();
        if (response == null || response.size() == 0) {
            showEmptyPrompt();
            return;
        }

        ArrayList<HashMap<String, String>> rows = response.get("users");

        for (HashMap<String, String> row : rows) {
            FoundUser user = new FoundUser();
            if (row.containsKey("AddAble")) {
                // Compared case-insensitively, so "TRUE" counts; any other value leaves the user
                // not addable.
                user.addable = row.get("AddAble").toLowerCase().equals("true");
            }
            if (row.containsKey("Name")) {
                user.name = row.get("Name");
            }
            if (row.containsKey("UserName")) {
                user.userName = row.get("UserName");
            }
            if (row.containsKey("Avatar")) {
                user.avatarUrl = row.get("Avatar");
            }
            // Every row is kept, whatever its AddAble value.
            foundUsers.add(user);
        }

        // The keyboard is hidden once results arrive, so they can be seen.
        if (searchField != null) {
            ((MainBaseActivity) getActivity()).hideKeyboardFor(searchField.getEditText());
        }

        promptView.setVisibility(View.GONE);
        resultsList.setVisibility(View.VISIBLE);
        resultsAdapter = new SearchResultsAdapter();
        resultsList.setAdapter(resultsAdapter);
    }

    //endregion

    //region Implementation of FriendsManager.FriendsListener

    @Override
    public void onFriendRequestChanged(String userName) {
        // The redraw makes each row re-read its pending state from FriendsManager.
        if (getActivity() == null || resultsAdapter == null) {
            return;
        }
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Marks the first result with that user name as no longer addable, which turns its button
     * inactive, then redraws.
     */
    @Override
    public void onFriendRequestSent(String userName) {
        if (foundUsers == null || resultsAdapter == null) {
            return;
        }
        for (FoundUser user : foundUsers) {
            if (user.userName.equals(userName)) {
                user.addable = false;
                break;
            }
        }
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the failure message and redraws, so the row re-reads its pending state from
     * FriendsManager.
     */
    @Override
    public void onFriendRequestFailed(String userName, String message) {
        if (getActivity() == null || resultsAdapter == null) {
            return;
        }
        new ErrorDialog(getActivity(), message);
        resultsAdapter.notifyDataSetChanged();
    }

    //endregion

    //region Fragment lifecycle

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDimension returns pixels as a float, and the cast truncates it.
        avatarSize = (int) getResources().getDimension(R.dimen.list_item_avatar_size);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onPrepareOptionsMenu is called, where the search bar is built.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_friends_fragment, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the result bitmaps and drops the listeners held by the search field.
        clearAvatars();
        if (searchField != null) {
            searchField.clearListeners();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so FriendsManager callbacks arrive only while the fragment is
        // resumed.
        FriendsManager.getInstance().removeListener(this);
        // Hides the keyboard when the user leaves the screen.
        if (searchField != null) {
            ((MainBaseActivity) getActivity()).hideKeyboardFor(searchField.getEditText());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        FriendsManager.getInstance().addListener(this);
    }

    //endregion

    //region Options menu

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt from scratch on every prepare with a new search bar, and the new
        // field doesn't take over the old field's text.
        menu.clear();

        View v = buildSearchBar();

        MenuItem searchBar = menu.add(Menu.NONE, R.id.action_bar_view_for_add_friends_fragment, Menu.NONE, getActivity().getString(R.string.menu_Search));
        searchBar.setActionView(v).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Expanded and focused at once so that typing can start right away; showSoftInput brings
        // up the keyboard.
        searchBar.expandActionView();
        searchField.getEditText().requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        EditText editText = searchField.getEditText();
        // Posting defers the call to a later turn of the main thread's message queue, after the
        // current menu pass has finished.
        editText.post(() -> imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT));
    }

    //endregion

    //region BaseFragment overrides

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.SEARCH_FRIENDS;
    }

    @Override
    public int getTitleResId() {
        return R.string.empty_string;
    }

    //endregion
}
