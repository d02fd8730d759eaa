/*
 * Shows a social profile, either the signed-in user's own or, when the arguments carry
 * FRIEND_USERNAME, a friend's, with name, avatar and disc title, series and movie counts. Each
 * onResume runs refreshProfile, which fills the name lines at once from the login name's prefix
 * and then fetches the rest through SocialRequest on a background task, filling the views on the
 * UI thread. A toolbar action view built in onPrepareOptionsMenu opens the edit screen for the own
 * profile or deletes the friendship for a friend's. That action stays disabled and grey until
 * profileLoaded is set by a successful fetch. A completed deletion leaves a non-null resultBundle,
 * returned by getExtraArgs, before the fragment pops back.
 */
package app.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;

import app.core.AppSettings;

import app.core.CoverImageUtils;

import app.api.SocialRequest;

import app.util.BaseFragment;
import app.util.ErrorDialog;
import app.util.FragmentRouter;
import app.util.ThemeUtils;

import java.util.HashMap;

public class ProfileFragment extends BaseFragment {

    /**
     * Set by onPrepareOptionsMenu; while it is null, the loading code skips enabling or greying
     * the action view.
     */
    private MenuItem menuItem = null;
    /**
     * Replaced with a fresh layout each time the options menu is prepared; actionLabel is the text
     * child of whichever layout is current.
     */
    private LinearLayout actionLayout = null;
    private TextView actionLabel = null;
    private ImageView avatarView = null;
    private TextView fullNameView = null;
    private TextView usernameView = null;

    private TextView discTitlesView = null;
    private TextView seriesCountView = null;
    private TextView moviesCountView = null;


    /**
     * Pixel size read in onActivityCreated and used as both crop width and height for the
     * downloaded avatar; zero until then.
     */
    private int avatarSize = 0;
    /**
     * Filled from the fetched Avatar attribute and passed on to the edit screen; empty until a
     * fetch returns one.
     */
    private String avatarUrl = "";
    private String fullName = "";

    /**
     * Empty means the profile shown is the signed-in user's; a non-empty value switches the
     * fragment to friend mode, with a delete action, a red label and this name as the login name.
     */
    private String friendUsername = "";
    /**
     * Sent as the key parameter when cancelling the friendship.
     */
    private String friendKey = "";

    /**
     * Stays null unless a friendship cancel succeeds; a new empty Bundle then signals that result
     * through getExtraArgs.
     */
    private Bundle resultBundle = null;

    /**
     * Makes the GO_TO_CREATE_USER_IMMEDIATELY redirect happen once across repeated onResume calls,
     * so coming back from the edit screen does not open it again.
     */
    private boolean createUserRedirected = false;

    /**
     * True only after the latest fetch succeeded; reset at the start of each refresh and read
     * whenever a new action view is made.
     */
    private boolean profileLoaded = false;

    /**
     * Builds the toolbar action: a horizontal row holding the label and a trailing spacer. A click
     * on the own profile opens EDIT_PROFILE with the current avatar URL and full name; on a
     * friend's profile it first asks for confirmation, and only the positive button calls
     * cancelFriendship. Assigns actionLayout and actionLabel as side effects.
     */
    private LinearLayout createActionView() {
        actionLayout = new LinearLayout(getActivity());
        actionLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        actionLayout.setLayoutParams(layoutParams);
        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(friendUsername)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("AVATAR_IMAGE_URL", avatarUrl);
                    bundle.putString("FULL_NAME", fullName);
                    ((MainBaseActivity) getActivity()).showFragmentWithArgs(FragmentRouter.Screen.EDIT_PROFILE, bundle);
                } else {
                    // The dialog can be cancelled, and the no button has no listener, so both
                    // simply dismiss it without changes.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.are_you_sure)).setCancelable(true)
                            .setNegativeButton(getString(R.string.no), null)
                            .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    cancelFriendship();
                                }
                            }).create().show();
                }
            }
        });

        TextView label = new TextView(getActivity());
        label.setGravity(Gravity.CENTER);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        label.setLayoutParams(layoutParams);
        actionLabel = label;
        // Own profile shows edit, a friend's shows delete; the check below may override this for
        // anonymous users.
        actionLabel.setText(TextUtils.isEmpty(friendUsername) ? R.string.edit : R.string.delete);
        String username = AppSettings.getInstance().getPreferences().getString("username", "");
        // "tmp-" usernames belong to anonymous users without an account
        if (TextUtils.isEmpty(friendUsername) && username.startsWith("tmp-")) {
            actionLabel.setText(R.string.create_account);
        }

        Space space = new Space(getActivity());
        // The spacer's width is the collection item content margin, keeping the label off the
        // toolbar edge.
        space.setLayoutParams(new LinearLayout.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), ViewGroup.LayoutParams.MATCH_PARENT));

        actionLayout.addView(label);
        actionLayout.addView(space);

        return actionLayout;
    }

    /**
     * Shows the wait message, then sends the cancel command with friendKey on the thread pool
     * executor, passing 30000 as the timeout argument. A non-empty response buffer is treated as
     * error text and shown in an ErrorDialog; an empty one counts as success, sets resultBundle
     * and pops this fragment back.
     */
    private void cancelFriendship() {
        ((MainBaseActivity) getActivity()).showWaitMessage();
        new AsyncTask<Void, Void, Void>() {

            StringBuffer response = new StringBuffer();

            @Override
            protected Void doInBackground(Void... params) {
                SocialRequest request = new SocialRequest();

                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("key", friendKey);

                request.fetchAttributes(SocialRequest.SocialCommand.CommandCancelFriendship, hashMap, response, 30000);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // The fragment may have been detached while the request ran; with no activity the
                // result is dropped without dismissing progress or showing anything.
                if (getActivity() == null) return;
                if (!TextUtils.isEmpty(response.toString())) {
                    ((MainBaseActivity) getActivity()).dismissProgress();
                    new ErrorDialog(getActivity(), response.toString());
                } else {
                    // Set before popping back, so getExtraArgs returns non-null from here on.
                    resultBundle = new Bundle();
                    ((MainBaseActivity) getActivity()).dismissProgress();
                    ((MainBaseActivity) getActivity()).popBackIfNotCollection(ProfileFragment.this);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only looks up views; it runs from onCreateView, so these fields are null before the view
     * exists.
     */
    private void bindViews(View rootView) {
        avatarView = (ImageView) rootView.findViewById(R.id.avatar);
        fullNameView = (TextView) rootView.findViewById(R.id.fullname);
        usernameView = (TextView) rootView.findViewById(R.id.username);

        discTitlesView = (TextView) rootView.findViewById(R.id.disc_titles_value);
        seriesCountView = (TextView) rootView.findViewById(R.id.tv_series_value);
        moviesCountView = (TextView) rootView.findViewById(R.id.movies_value);


    }

    /**
     * Picks the login name (friendUsername, or the stored username for the own profile) and sets
     * the name lines synchronously from its prefix. It then greys out the action and fetches
     * CommandCheckUserCollection for that user in the background.
     */
    private void refreshProfile() {
        String loginName = TextUtils.isEmpty(friendUsername) ? AppSettings.getInstance().getPreferences().getString("username", "") : friendUsername;

        // For example, a stored username of facebook-123 on the own profile shows the stored
        // facebook name, while a friend named facebook-123 shows facebook-123 itself as the full
        // name; in both cases the username line is hidden.
        if (loginName.startsWith("facebook-")) {
            fullName = TextUtils.isEmpty(friendUsername) ? AppSettings.getInstance().getPreferences().getString("facebook name", "") : friendUsername;
            fullNameView.setText(fullName);
            usernameView.setVisibility(View.GONE);
        } else if (loginName.startsWith("tmp-")) {
            fullNameView.setText(getString(R.string.anonymous));
            usernameView.setText(getString(R.string.no_user_account));
            usernameView.setVisibility(View.VISIBLE);
        } else {
            usernameView.setText(loginName);
            usernameView.setVisibility(View.VISIBLE);
        }

        // Cleared before the fetch so a menu rebuilt while loading gets a disabled action.
        profileLoaded = false;
        if (menuItem != null && actionLayout != null) {
            actionLayout.setEnabled(false);
            actionLabel.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_2Color));
        }

        new AsyncTask<Void, Void, HashMap<String, String>>() {

            // Collects error text from the request; left empty after the call means success.
            StringBuffer response = new StringBuffer();
            private Bitmap avatarBitmap = null;

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                SocialRequest request = new SocialRequest();

                HashMap<String, String> input = new HashMap<String, String>();
                input.put("user", loginName);

                // info may be null; every read of it below checks for that.
                HashMap<String, String> info = request.fetchAttributes(SocialRequest.SocialCommand.CommandCheckUserCollection, input, response, 30000);
                if (info != null && info.containsKey("Avatar") && !TextUtils.isEmpty(info.get("Avatar"))) {
                    // Downloaded here, off the UI thread, and cropped to an avatarSize square; the
                    // bitmap is only applied in onPostExecute.
                    avatarUrl = info.get("Avatar");
                    avatarBitmap = CoverImageUtils.downloadAndCrop(avatarUrl, true, avatarSize, avatarSize);
                }
                return info;
            }

            @Override
            protected void onPostExecute(final HashMap<String, String> info) {
                super.onPostExecute(info);
                if (getActivity() == null) return;
                // Error path: shows the message, hides the full name, puts a dash in all three
                // counts and keeps the action disabled, so profileLoaded stays false.
                if (response != null && !TextUtils.isEmpty(response.toString())) {
                    new ErrorDialog(getActivity(), response.toString());

                    if (fullNameView != null) {
                        fullNameView.setVisibility(View.GONE);
                    }

                    if (discTitlesView != null) {
                        discTitlesView.setText("-");
                    }


                    if (seriesCountView != null) {
                        seriesCountView.setText("-");
                    }

                    if (moviesCountView != null) {
                        moviesCountView.setText("-");
                    }

                    if (menuItem != null && actionLayout != null) {
                        actionLayout.setEnabled(false);
                        actionLabel.setTextColor(ThemeUtils.getThemeColor(getActivity(), R.attr.text_2Color));
                    }
                } else {
                    // Success path, taken whenever response is empty, even if info is null; each
                    // missing or empty attribute falls back to a dash.
                    profileLoaded = true;
                    if (menuItem != null && actionLayout != null) {
                        actionLayout.setEnabled(true);
                        // Own profile uses the primary text color; friend mode uses red for the
                        // delete action.
                        actionLabel.setTextColor(TextUtils.isEmpty(friendUsername) ? ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color) : getResources().getColor(R.color.red));
                    }

                    // tmp- users keep the anonymous name set synchronously before the fetch.
                    if (fullNameView != null && !loginName.startsWith("tmp-")) {
                        if (info != null && info.containsKey("Name") && !TextUtils.isEmpty(info.get("Name"))) {
                            fullNameView.setVisibility(View.VISIBLE);
                            fullName = info.get("Name");
                            fullNameView.setText(fullName);
                        } else {
                            fullNameView.setVisibility(View.GONE);
                        }
                    }

                    if (discTitlesView != null) {
                        // For example, a TitleCount of 42 shows 42, while an absent key or an
                        // empty string shows a dash.
                        if (info != null && info.containsKey("TitleCount") && !TextUtils.isEmpty(info.get("TitleCount"))) {
                            discTitlesView.setText(info.get("TitleCount"));
                        } else {
                            discTitlesView.setText("-");
                        }
                    }


                    if (seriesCountView != null) {
                        if (info != null && info.containsKey("SeriesCount") && !TextUtils.isEmpty(info.get("SeriesCount"))) {
                            seriesCountView.setText(info.get("SeriesCount"));
                        } else {
                            seriesCountView.setText("-");
                        }
                    }

                    if (moviesCountView != null) {
                        if (info != null && info.containsKey("MovieCount") && !TextUtils.isEmpty(info.get("MovieCount"))) {
                            moviesCountView.setText(info.get("MovieCount"));
                        } else {
                            moviesCountView.setText("-");
                        }
                    }

                    // Recycles the old bitmap before setting the new one; when no avatar was
                    // fetched the previous image stays.
                    if (avatarBitmap != null && avatarView != null) {
                        CoverImageUtils.recycleImageView(avatarView);
                        avatarView.setImageBitmap(avatarBitmap);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs before onResume, so avatarSize is set before the first refresh uses it for
        // cropping.
        avatarSize = (int) getResources().getDimension(R.dimen.profile_avatar_size);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Friend mode is decided once here; FRIEND_KEY is read only when FRIEND_USERNAME is
        // present.
        if (getArguments() != null && getArguments().containsKey("FRIEND_USERNAME")) {
            friendUsername = getArguments().getString("FRIEND_USERNAME");
            friendKey = getArguments().getString("FRIEND_KEY");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Frees the avatar bitmap while the image view still exists.
        CoverImageUtils.recycleImageView(avatarView);
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first keeps a single item each time the menu is prepared again.
        menu.clear();
        menuItem = menu.add(Menu.NONE, R.id.menu_item, 0, "");
        LinearLayout actionLayout = createActionView();
        // Always shown in the toolbar, with the custom row as its action view.
        menuItem.setActionView(actionLayout).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.expandActionView();

        // A new action view is disabled and greyed, like during loading, until the profile has loaded.
        actionLayout.setEnabled(profileLoaded);
        actionLabel.setTextColor(!profileLoaded ? ThemeUtils.getThemeColor(getActivity(), R.attr.text_2Color) : (TextUtils.isEmpty(friendUsername) ? ThemeUtils.getThemeColor(getActivity(), R.attr.text_1Color) : getResources().getColor(R.color.red)));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so returning from the edit screen or elsewhere reloads the
        // data.
        refreshProfile();
        // The redirect bundle carries only what is known so far: the fetch just started is
        // asynchronous, so on the first resume avatarUrl is still empty.
        if (getArguments() != null && getArguments().getBoolean("GO_TO_CREATE_USER_IMMEDIATELY", false) && !createUserRedirected) {
            createUserRedirected = true;
            Bundle bundle = new Bundle();
            bundle.putString("AVATAR_IMAGE_URL", avatarUrl);
            bundle.putString("FULL_NAME", fullName);
            ((MainBaseActivity) getActivity()).showFragmentWithArgs(FragmentRouter.Screen.EDIT_PROFILE, bundle);
        }
    }

    @Override
    public FragmentRouter.Screen getScreen() {
        return FragmentRouter.Screen.PROFILE;
    }

    @Override
    public Bundle getExtraArgs() {
        // Null unless the friendship was cancelled.
        return resultBundle;
    }

    @Override
    public int getTitleResId() {
        return R.string.profile;
    }


}
