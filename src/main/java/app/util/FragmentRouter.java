/*
 * Applies per-screen activity setup when a titled fragment resumes: the action bar title, drawer
 * selection, requested orientation and navigation icon, then any pending parental-control passcode
 * result, which may open settings. Fragments call configureActivity from onResume. It acts only
 * when the fragment is one of three known base types attached to a MainBaseActivity. The Screen
 * enum names each destination and is what fragments report through getScreen. It keys the drawer
 * selection and pending-fragment checks, and yields fragment tags and ordinal lookups.
 */
package app.util;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer;

import app.core.AppSettings;

import app.collection.CollectionFragment;

import app.parental.PasscodeFragment;

import app.settings.AddPlayerBaseFragment;

public class FragmentRouter {

    public static void configureActivity(TitledScreen fragment) {
        // A screen that opts out through isNavigationSkipped leaves the activity untouched,
        // including any pending passcode result.
        if (fragment.isNavigationSkipped())
            return;

        FragmentActivity fragmentActivity = null;

        // TitledScreen has no getActivity, so the activity comes from whichever of these three
        // types the fragment is. Any other implementer leaves it null, and the method then does
        // nothing.
        if (fragment instanceof BaseFragment)
            fragmentActivity = ((BaseFragment) fragment).getActivity();
        else if (fragment instanceof SimpleBaseFragment)
            fragmentActivity = ((SimpleBaseFragment) fragment).getActivity();
        else if (fragment instanceof AddPlayerBaseFragment)
            fragmentActivity = ((AddPlayerBaseFragment) fragment).getActivity();

        if (fragmentActivity instanceof MainBaseActivity) {
            MainBaseActivity mainBaseActivity = (MainBaseActivity) fragmentActivity;
            // The multiple-item details screen keeps the title already shown. Otherwise a title
            // resource of 0 becomes an empty title, because getString(0) would throw
            // Resources.NotFoundException.
            if (fragment.getScreen() != Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS)
                mainBaseActivity.getSupportActionBar().setTitle(fragment.getTitleResId() != 0 ? mainBaseActivity.getString(fragment.getTitleResId()) : "");
            mainBaseActivity.getDrawer().setSelectedItem(fragment.getScreen(), true);

            switch (fragment.getScreen()) {
                case STARTUP:
                case LOGIN:
                case LOST_ACCOUNT:
                case REGISTER:
                    // Account screens may rotate freely on tablets but are locked to portrait on
                    // phones. All four show a back arrow.
                    if (mainBaseActivity.getResources().getBoolean(R.bool.isTablet))
                        mainBaseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else
                        mainBaseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    mainBaseActivity.updateDrawerToggle(Drawer.NavigationIcon.BACK_ARROW);
                    break;
                case COLLECTION_VIEW:
                    // Tablets always rotate; on phones the collection follows the rotation
                    // setting.
                    if (mainBaseActivity.getResources().getBoolean(R.bool.isTablet))
                        mainBaseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else if (AppSettings.getInstance().isRotationEnabled())
                        mainBaseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    else
                        mainBaseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    // The cast assumes any fragment reporting COLLECTION_VIEW is a
                    // CollectionFragment. With items selected the icon becomes a back arrow;
                    // otherwise it is the drawer hamburger.
                    if (((CollectionFragment) fragment).hasSelectedItems())
                        mainBaseActivity.updateDrawerToggle(Drawer.NavigationIcon.BACK_ARROW);
                    else
                        mainBaseActivity.updateDrawerToggle(Drawer.NavigationIcon.HAMBURGER);
                    break;
                case REMOTE:
                    // The remote is portrait-only on every device, tablets included.
                    mainBaseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mainBaseActivity.updateDrawerToggle(Drawer.NavigationIcon.BACK_ARROW);
                    break;
                default:
                    // Every other screen may rotate and shows a back arrow.
                    mainBaseActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    mainBaseActivity.updateDrawerToggle(Drawer.NavigationIcon.BACK_ARROW);
                    break;
            }

            // Runs on every configured resume, so a passcode result is handled by whichever screen
            // is configured next.
            handleParentalControlResult(mainBaseActivity);

        }
    }

    /**
     * Handles the result as passed when PasscodeFragment exits
     *
     * @param mainBaseActivity
     */
    private static void handleParentalControlResult(MainBaseActivity mainBaseActivity) {
        // Only a pending result from the passcode screen is examined. A missing success or tag
        // value defaults to false or null.
        if (mainBaseActivity.hasPendingFragment(Screen.PARENTAL_CONTROL_PASSCODE)) {
            Bundle args = mainBaseActivity.getPendingResult();
            boolean success = args.getBoolean(PasscodeFragment.ResultKey.Success.name(), false);
            String tag = args.getString(PasscodeFragment.ResultKey.Tag.name(), null);

            // Only a successful result tagged for settings is acted on. takePendingBundle is
            // called only on this path, and the bypass flag is set before settings is shown.
            if (success && !TextUtils.isEmpty(tag)) {
                if (tag.equals("TAG_PARENTAL_CONTROL_PASSCODE_FOR_SETTINGS")) {
                    mainBaseActivity.takePendingBundle();
                    AppSettings.getInstance().setParentalControlsBypassed(true);
                    // Posted: this runs from a resume inside the passcode screen's back-stack pop.
                    mainBaseActivity.getWindow().getDecorView().post(() -> mainBaseActivity.showFragment(Screen.SETTINGS));
                }
            }
        }
    }

    /**
     * Ordinals follow declaration order, and fromOrdinal depends on that. Reordering or inserting
     * constants changes which screen an int maps to.
     */
    public static enum Screen {
        UNDEFINED,
        COLLECTION_VIEW,
        PERSONS,
        RELEASES,
        TRAILERS,
        GET_IMDB_ID,
        REMOTE,
        WHS,
        SETTINGS,
        PERSON_DETAILS,
        ONLINE_COLLECTION_SETTINGS,
        INTERFACE_CUSTOMIZATION_SETTINGS,
        LIST_CUSTOMIZATION_SETTINGS,
        BOX_SETS_SETTINGS,
        PROMPT_FOR_PERSONALIZATION_SETTINGS,
        CLEAR_COLLECTION_SETTINGS,
        PARENTAL_CONTROL_SETTINGS,
        PARENTAL_CONTROL_PASSCODE,
        NEWS_SELLER_SETTINGS,
        REMOTE_SETTINGS,
        TRAKT_TV_INTEGRATION_SETTINGS,
        CREATE_PASSWORD,
        SOCIAL_NETWORKS_SETTINGS,
        ADD_WMC_PLAYER_SETTINGS,
        ADD_DUNE_PLAYER_SETTINGS,
        ADD_XBMC_PLAYER_SETTINGS,
        ADD_DUNE_BRIDGE_PLAYER_SETTINGS,
        MULTIPLE_COLLECTION_ITEMS_DETAILS,
        DOWNLOADS,
        MOVIE_DISC_COPIER,
        MUSIC_DISC_COPIER,
        MONITORING,
        VIDEO_CONVERTER,
        SERVER_ITEM_PROPERTIES,
        LOAN_INFO_EDITOR,
        SEARCH_ITEM,
        CUSTOM_DISC_TITLE,
        REPORT_MISSING_DISC_TITLE,
        REPORT_MISSING_MOVIE,
        REPORT_MISSING_TV_SERIES,
        ADD_MISSING_DATA_LIST,
        WATCHED_EVENTS_EDITOR,
        CATEGORIES_EDITOR,
        ADD_CATEGORY,
        MOVIE_AND_SERIES_TYPE_EDITOR,
        EDIT_TEXT,
        REMOTE_MOUSE_AND_KEYBOARD,
        REMOTE_MOUSE_AND_KEYBOARD_SETTINGS,
        COVER_SIZE_SETTINGS,
        CONNECTED_DISCS,
        BARCODE_SCANNER,
        BATCH_SCAN_RESULTS,
        COLLECTION_FILTER_LIST,
        CREATE_COLLECTION_LIST_FILTER,
        COLLECTION_LIST_FILTER_PROPERTY_VALUE,
        SHOW_URL,
        ADD_WATCHED_EVENT,
        BOX_SETS_IMPORT,
        FRIENDS,
        STATISTICS,
        PROFILE,
        EDIT_PROFILE,
        SEARCH_FRIENDS,
        FRIENDS_BLACK_LIST,
        FRIEND_COLLECTION,
        IN_FRIENDS_COLLECTIONS,
        ADD_MISSING_DATA_FIELD,
        SELECT_POSTER,
        SELECT_BACKDROP,
        PERSONAL_DATA_EDITOR,
        ADDING_QUEUE,
        PICK_TWO_IMAGES,
        COPY_COLLECTION,
        LOGIN,
        LOST_ACCOUNT,
        TRAKT_TV_INTEGRATION_WEB_VIEW,
        TRAILERS_SEARCH_IN_SERVICE,
        SEASONS_AND_EPISODES_LIST,
        COVER_VIEWER,
        STARTUP,
        SPLASH,
        WELCOME,
        REGISTER,
        PURCHASE_DETAILS_EDITOR,
        GROUPS,
        WHS_CONNECTION,
        SHAKE_EVENT_ADJUSTING,
        SEARCH_MOVIE;

        /**
         * Returns the screen with the given ordinal, or UNDEFINED if there is none
         *
         * @param ordinal
         * @return
         */
        public static Screen fromOrdinal(int ordinal) {
            // Linear scan over all constants. For example, 1 gives COLLECTION_VIEW, while -1 or
            // any value past the last constant falls through to UNDEFINED.
            for (Screen s : values()) {
                if (s.ordinal() == ordinal)
                    return s;
            }

            return UNDEFINED;
        }

        public String getFragmentTag() {
            // The tag is the prefix plus the constant name, e.g. SETTINGS gives
            // "fragment_SETTINGS".
            return "fragment_" + name();
        }
    }

}
