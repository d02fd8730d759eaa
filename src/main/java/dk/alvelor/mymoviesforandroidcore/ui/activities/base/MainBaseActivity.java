/*
 * Hosts every screen as a fragment in one container. Screens open through createFragment and
 * showFragmentInternal, and close through popBackIfNotCollection, which stores the closing Screen
 * and its extra args so the screen below can read them with hasPendingFragment and
 * takePendingBundle. The collection, startup and welcome screens act as roots that empty the back
 * stack. The static serverManagerActivity lets a new instance decide whether ServerManager is
 * released and attached again, and lets onDestroy release it only when its holder leaves for good.
 * One ShakeDetector passes each shake to the listeners that screens add, and the accelerometer is
 * dropped when the last listener leaves or the activity pauses.
 */
package dk.alvelor.mymoviesforandroidcore.ui.activities.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.List;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer;
import dk.alvelor.mymoviesforandroidcore.ui.settings.SettingsFragment;
import dk.alvelor.mymoviesforandroidcore.ui.settings.OnlineCollectionSettingsFragment;
import dk.alvelor.mymoviesforandroidcore.ui.settings.ListCustomizationSettingsFragment;
import dk.alvelor.mymoviesforandroidcore.ui.settings.AddWmcPlayerSettingsFragment;
import dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteControlFragment;
import dk.alvelor.mymoviesforandroidcore.ui.remote.RemoteKeyboardFragment;
import dk.alvelor.mymoviesforandroidcore.ui.collection.additem.ReportMissingMovieFragment;
import dk.alvelor.mymoviesforandroidcore.ui.collection.additem.ReportMissingTvSeriesFragment;

import api.request.SyncManager;
import app.homeserver.DownloadsFragment;
import app.homeserver.ItemPropertiesFragment;
import app.homeserver.MonitoringFragment;
import app.homeserver.MovieDiscCopierFragment;
import app.homeserver.MusicDiscCopierFragment;
import app.homeserver.ServerSettingsFragment;
import app.homeserver.VideoConverterFragment;
import app.homeserver.WhsConnectionFragment;
import app.auth.ui.LoginFragment;
import app.auth.ui.LostAccountFragment;
import app.auth.ui.RegisterFragment;
import app.auth.ui.StartupFragment;
import app.auth.ui.WelcomeFragment;
import app.barcodescanner.BarcodeScannerFragment;
import app.barcodescanner.BatchScanResultsFragment;
import app.watchedevents.AddWatchedEventFragment;
import app.watchedevents.WatchedEventsEditorFragment;
import app.categories.AddCategoryFragment;
import app.categories.CategoriesEditorFragment;
import app.collection.CollectionFragment;
import app.contribute.AddMissingDataFieldFragment;
import app.contribute.AddMissingDataListFragment;
import app.core.AppSettings;
import app.core.LocalizedStrings;
import app.core.ServerManager;
import app.core.SupportUrls;
import app.crashlog.CrashLog;
import app.createtitle.CreateTitleFragment;
import app.details.PersonalDataEditorFragment;
import app.editor.loans.LoanInfoEditorFragment;
import app.filter.CollectionFilterFragment;
import app.filter.CollectionFilterListFragment;
import app.filter.PropertyFilterFragment;
import app.friends.BlockedFriendsFragment;
import app.friends.FriendCollectionFragment;
import app.friends.FriendsFragment;
import app.friends.SearchFriendsFragment;
import app.friends.ui.FriendsCollectionsFragment;
import app.friends.ui.PosterSelectFragment;
import app.friends.ui.SelectBackdropFragment;
import app.groups.GroupsFragment;
import app.imagepick.ImagePickFragment;
import app.imagepick.ImdbLookup;
import app.imagepick.ReportMissingDiscFragment;
import app.itemdetails.ItemDetailsFragment;
import app.boxsets.BoxSetsImportFragment;
import app.boxsets.BoxSetsSettingsFragment;
import app.seasonsandepisodes.SeasonsAndEpisodesListFragment;
import app.parental.ParentalControlFragment;
import app.parental.PasscodeFragment;
import app.coverviewer.CoverViewerFragment;
import app.persons.PersonDetailsFragment;
import app.persons.PersonListFragment;
import app.profile.EditProfileFragment;
import app.profile.ProfileFragment;
import app.releases.ReleasesListFragment;
import app.search2.AddingQueueFragment;
import app.search.IntentKeys;
import app.search3.SearchItemFragment;
import app.settings.AddDunePlayerFragment;
import app.settings.AddXbmcPlayerFragment;
import app.settings.CopyCollectionFragment;
import app.settings.CoverSizeSettingsFragment;
import app.settings.CreatePasswordFragment;
import app.settings.InterfaceSettingsFragment;
import app.settings.NewsletterSettingsFragment;
import app.settings.PersonalizationSettingsFragment;
import app.settings.PreferenceKey;
import app.settings.RemoteSettingsFragment;
import app.settings.ShakeSensitivityFragment;
import app.settings.SocialNetworksSettingsFragment;
import app.settings.TraktAuthWebViewFragment;
import app.settings.TraktSettingsFragment;
import app.trailers.TrailersListFragment;
import app.trailers.TrailersSearchFragment;
import app.typeeditor.TypeEditorFragment;
import app.ui.connecteddiscs.ConnectedDiscsFragment;
import app.util.DialogHelper;
import app.util.EditTextFragment;
import app.util.FragmentRouter.Screen;
import app.util.ShakeDetector;
import app.util.TitledScreen;
import app.util.WebViewFragment;
import purchase.PurchaseManager;
import purchasedetails.PurchaseDetailsEditorFragment;
import statistics.StatisticsFragment;
import ui.clearcollection.ClearCollectionSettingsFragment;

/**
 * The single activity of the app: a toolbar, the side menu and one container in which every
 * screen is shown as a fragment. A screen that closes leaves its result (its extra args) here
 * until the screen below takes it.
 */
public abstract class MainBaseActivity extends AppCompatActivity implements Drawer.DrawerListener {
    /**
     * The subclass must set this through setLayoutResId before this class's onCreate reaches
     * setContentView. The layout must contain toolbar, drawer_layout, drawer and
     * fragment_container, which onCreate and showFragmentInternal look up.
     */
    private int layoutResId;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private Drawer drawer;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * At most one dialog is kept. dismissProgress nulls it, so the next showProgressMessage builds
     * a fresh one.
     */
    private ProgressDialog progressDialog;
    /**
     * Optional. While it is set, onActivityResult passes every result on to it.
     */
    private CallbackManager facebookCallbackManager;

    /**
     * The result of the last screen closed through popBackIfNotCollection. Both fields stay until
     * takePendingBundle clears them, and the next close overwrites them.
     */
    private Screen pendingScreen = null;
    private Bundle pendingBundle = null;
    /**
     * True only while popBackStackImmediate runs inside popBackIfNotCollection. Screens that
     * resume during that pop see it and schedule their own transactions instead of executing them,
     * because the FragmentManager refuses to execute transactions while it is already executing
     * one.
     */
    private boolean popping = false;
    /** The activity that holds ServerManager, the one shown: a restart creates the new activity before the old one is destroyed, a turn hands it on without a new attach. */
    private static MainBaseActivity serverManagerActivity;
    private Fragment registeredFragment = null;

    /**
     * Can be null when the system has no such service, so every use below checks it.
     */
    private SensorManager sensorManager;
    /**
     * It is passed to registerListener, so it is the SensorEventListener itself. It relays shakes
     * through the lambda that onCreate sets.
     */
    private final ShakeDetector shakeDetector = new ShakeDetector();
    private final List<ShakeDetector.OnShakeListener> shakeListeners = new ArrayList<>();

    protected void setLayoutResId(int layoutResId) {
        this.layoutResId = layoutResId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the views inflate
        // with it. Any option other than WHITE gives the black theme.
        setTheme(AppSettings.getInstance().getApplicationTheme() == AppSettings.ThemeOption.WHITE ? R.style.ThemeWhite : R.style.ThemeBlack);
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar that getSupportActionBar and the drawer toggle below
        // work on.
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.drawer);
        // The drawer keeps this activity and reports menu clicks back through the DrawerListener
        // methods. It also listens to sync events. Each listener added here is removed again in
        // onDestroy.
        drawer.setActivityHolder(this);
        drawer.setListener(this);
        SyncManager.getInstance().addListener(drawer);
        // The side menu's title count follows each load of the collection (its ChangeListener side).
        app.database.MovieDatabase.instance.addListener(drawer);
        // ServerManager is released before it is attached again; a turn keeps its players and remotes.
        if (serverManagerActivity == null || !serverManagerActivity.isChangingConfigurations()) {
            ServerManager.getInstance().releaseAll();
            ServerManager.getInstance().attach(this);
        }
        // Assigned only after the check above, which must still see the previous instance.
        serverManagerActivity = this;
        // The side menu shows the user's state from the start, not only after the first sync.
        drawer.refreshAll();
        // Shown before the toggle is made, so the toggle keeps the theme's up arrow for other screens.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Registered as a drawer listener so its icon follows the drawer as it slides open or
        // shut.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(drawerToggle);
        // The side menu lazy-loads the user's avatar the first time it opens.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                drawer.loadAvatar();
            }
        });
        // Takes effect when updateDrawerToggle has swapped the hamburger for the up arrow. A tap
        // on the arrow then acts as Back.
        drawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());
        // Matches the icon to whether the drawer is open or closed right now.
        drawerToggle.syncState();

        shakeDetector.setOnShakeListener(() -> {
            // A copy is iterated, so a listener that adds or removes listeners in onShake does not
            // disturb the loop.
            for (ShakeDetector.OnShakeListener listener : new ArrayList<>(shakeListeners))
                listener.onShake();
        });
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        // Only a fresh start picks a first screen. After recreation the FragmentManager restores
        // the fragments that were shown.
        if (savedInstanceState == null) {
            // A stored user name means a signed-in user: the collection opens, else the startup screen.
            if (TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("username", ""))) {
                showFragment(Screen.STARTUP);
            } else if (AppSettings.getInstance().getDefaultPreferences().getBoolean(PreferenceKey.RECREATING_ACTIVITY_FROM_WELCOME_PAGE_TO_CHANGE_THEME.name(), false)) {
                // A theme chosen on the welcome pages restarted the activity: the guide opens again on its theme page.
                AppSettings.getInstance().getDefaultPreferences().edit().remove(PreferenceKey.RECREATING_ACTIVITY_FROM_WELCOME_PAGE_TO_CHANGE_THEME.name()).commit();
                Bundle args = new Bundle();
                args.putInt(WelcomeFragment.WelcomeArgument.GoToPagePosition.name(), 3);
                showFragmentWithArgs(Screen.WELCOME, args);
            } else {
                Bundle args = new Bundle();
                // Only this launch path sets ApplicationJustLaunched. A collection opened from the
                // side menu gets an empty Bundle.
                args.putBoolean(CollectionFragment.ArgumentKey.ApplicationJustLaunched.name(), true);
                showFragmentWithArgs(Screen.COLLECTION_VIEW, args);
                // A signed-in start registers this device's push token (only when it changed).
                messaging.FcmTokenManager.INSTANCE.fetchToken();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The accelerometer is registered only when some screen wants shakes. Listeners that
        // arrive later are covered by addSensorListener.
        if (sensorManager != null && !shakeListeners.isEmpty())
            sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        // Unregistered on every pause so the sensor is not read in the background. onResume
        // registers it again if listeners remain.
        if (sensorManager != null)
            sensorManager.unregisterListener(shakeDetector);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate, so the singletons stop calling into this
        // finished activity through its drawer.
        drawer.clearActivity();
        SyncManager.getInstance().removeListener(drawer);
        app.database.MovieDatabase.instance.removeListener(drawer);
        // A rotation keeps ServerManager for the next instance, so only the holder leaving for
        // good releases it. After restartActivity, the old instance is destroyed after its
        // successor took over, so it is no longer the holder and leaves ServerManager alone.
        if (serverManagerActivity == this && !isChangingConfigurations()) {
            ServerManager.getInstance().releaseAll();
            serverManagerActivity = null;
        }
        // A dialog still showing when the activity goes would leak its window.
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (facebookCallbackManager != null)
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the hamburger shows, the toggle takes the home item and opens or closes the
        // drawer. Otherwise the item passes on.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // An open side menu is only closed, and Back does nothing more.
        if (drawerLayout.isDrawerOpen(drawer)) {
            drawerLayout.closeDrawer(drawer);
            return;
        }
        Fragment current = getCurrentFragment();
        // A titled screen with a back entry is closed through popBackIfNotCollection so that its
        // result is kept.
        if (current instanceof TitledScreen && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            popBackIfNotCollection(current);
            return;
        }
        // In other cases the default Back runs: it pops a non-titled screen's entry, and with an
        // empty back stack it finishes the activity.
        super.onBackPressed();
    }

    // Screens
    // ---------------------------------------------------------------------------------------------

    /**
     * Creates the fragment that reports the given screen
     */
    protected Fragment createFragment(Screen screen, Bundle args) {
        // Each call builds a new instance. A Screen without a case falls to default and returns
        // null, which showFragmentInternal treats as nothing to show.
        switch (screen) {
            case STARTUP: return new StartupFragment();
            case WELCOME: return new WelcomeFragment();
            case LOGIN: return new LoginFragment();
            case REGISTER: return new RegisterFragment();
            case LOST_ACCOUNT: return new LostAccountFragment();
            case COLLECTION_VIEW: return new CollectionFragment();
            case MULTIPLE_COLLECTION_ITEMS_DETAILS: return new ItemDetailsFragment();
            case PERSONAL_DATA_EDITOR: return new PersonalDataEditorFragment();
            case COLLECTION_FILTER_LIST: return new CollectionFilterListFragment();
            case CREATE_COLLECTION_LIST_FILTER: return new CollectionFilterFragment();
            case COLLECTION_LIST_FILTER_PROPERTY_VALUE: return new PropertyFilterFragment();
            case GROUPS: return new GroupsFragment();
            case SEARCH_ITEM: return new SearchItemFragment();
            case SEARCH_MOVIE: return new IntentKeys();
            case ADDING_QUEUE: return new AddingQueueFragment();
            case BARCODE_SCANNER: return new BarcodeScannerFragment();
            case BATCH_SCAN_RESULTS: return new BatchScanResultsFragment();
            case CUSTOM_DISC_TITLE: return new CreateTitleFragment();
            case REPORT_MISSING_DISC_TITLE: return new ReportMissingDiscFragment();
            case REPORT_MISSING_MOVIE: return new ReportMissingMovieFragment();
            case REPORT_MISSING_TV_SERIES: return new ReportMissingTvSeriesFragment();
            case PICK_TWO_IMAGES: return new ImagePickFragment();
            case ADD_MISSING_DATA_FIELD: return new AddMissingDataFieldFragment();
            case GET_IMDB_ID: return new ImdbLookup();
            case ADD_MISSING_DATA_LIST: return new AddMissingDataListFragment();
            case BOX_SETS_SETTINGS: return new BoxSetsSettingsFragment();
            case BOX_SETS_IMPORT: return new BoxSetsImportFragment();
            case WATCHED_EVENTS_EDITOR: return new WatchedEventsEditorFragment();
            case ADD_WATCHED_EVENT: return new AddWatchedEventFragment();
            case CATEGORIES_EDITOR: return new CategoriesEditorFragment();
            case ADD_CATEGORY: return new AddCategoryFragment();
            case MOVIE_AND_SERIES_TYPE_EDITOR: return new TypeEditorFragment();
            case PURCHASE_DETAILS_EDITOR: return new PurchaseDetailsEditorFragment();
            case LOAN_INFO_EDITOR: return new LoanInfoEditorFragment();
            case COVER_VIEWER: return new CoverViewerFragment();
            case CONNECTED_DISCS: return new ConnectedDiscsFragment();
            case SEASONS_AND_EPISODES_LIST: return new SeasonsAndEpisodesListFragment();
            case SELECT_POSTER: return new PosterSelectFragment();
            case SELECT_BACKDROP: return new SelectBackdropFragment();
            case EDIT_TEXT: return new EditTextFragment();
            case SHOW_URL: return new WebViewFragment();
            case PERSONS: return new PersonListFragment();
            case PERSON_DETAILS: return new PersonDetailsFragment();
            case RELEASES: return new ReleasesListFragment();
            case TRAILERS: return new TrailersListFragment();
            case TRAILERS_SEARCH_IN_SERVICE: return new TrailersSearchFragment();
            case STATISTICS: return new StatisticsFragment();
            case FRIENDS: return new FriendsFragment();
            case FRIENDS_BLACK_LIST: return new BlockedFriendsFragment();
            case SEARCH_FRIENDS: return new SearchFriendsFragment();
            case FRIEND_COLLECTION: return new FriendCollectionFragment();
            case IN_FRIENDS_COLLECTIONS: return new FriendsCollectionsFragment();
            case PROFILE: return new ProfileFragment();
            case EDIT_PROFILE: return new EditProfileFragment();
            case SETTINGS: return new SettingsFragment();
            case ONLINE_COLLECTION_SETTINGS: return new OnlineCollectionSettingsFragment();
            case LIST_CUSTOMIZATION_SETTINGS: return new ListCustomizationSettingsFragment();
            case INTERFACE_CUSTOMIZATION_SETTINGS: return new InterfaceSettingsFragment();
            case COVER_SIZE_SETTINGS: return new CoverSizeSettingsFragment();
            case PROMPT_FOR_PERSONALIZATION_SETTINGS: return new PersonalizationSettingsFragment();
            case NEWS_SELLER_SETTINGS: return new NewsletterSettingsFragment();
            case SOCIAL_NETWORKS_SETTINGS: return new SocialNetworksSettingsFragment();
            case TRAKT_TV_INTEGRATION_SETTINGS: return new TraktSettingsFragment();
            case TRAKT_TV_INTEGRATION_WEB_VIEW: return new TraktAuthWebViewFragment();
            case SHAKE_EVENT_ADJUSTING: return new ShakeSensitivityFragment();
            case COPY_COLLECTION: return new CopyCollectionFragment();
            case CREATE_PASSWORD: return new CreatePasswordFragment();
            case CLEAR_COLLECTION_SETTINGS: return new ClearCollectionSettingsFragment();
            case PARENTAL_CONTROL_SETTINGS: return new ParentalControlFragment();
            case PARENTAL_CONTROL_PASSCODE: return new PasscodeFragment();
            case REMOTE: return new RemoteControlFragment();
            case REMOTE_SETTINGS: return new RemoteSettingsFragment();
            case ADD_WMC_PLAYER_SETTINGS: return new AddWmcPlayerSettingsFragment();
            case ADD_DUNE_PLAYER_SETTINGS: return new AddDunePlayerFragment();
            case ADD_XBMC_PLAYER_SETTINGS: return new AddXbmcPlayerFragment();
            case REMOTE_MOUSE_AND_KEYBOARD: return new RemoteKeyboardFragment();
            // Shares its class with ADD_DUNE_PLAYER_SETTINGS and differs only by the true passed
            // to the constructor.
            case ADD_DUNE_BRIDGE_PLAYER_SETTINGS: return new AddDunePlayerFragment(true);
            case WHS: return new ServerSettingsFragment();
            case WHS_CONNECTION: return new WhsConnectionFragment();
            case DOWNLOADS: return new DownloadsFragment(true);
            case MOVIE_DISC_COPIER: return new MovieDiscCopierFragment(true);
            case MUSIC_DISC_COPIER: return new MusicDiscCopierFragment(true);
            case MONITORING: return new MonitoringFragment(true);
            case VIDEO_CONVERTER: return new VideoConverterFragment(true);
            case SERVER_ITEM_PROPERTIES: return new ItemPropertiesFragment();
            default: return null;
        }
    }

    public void showFragment(Screen screen) {
        // Every plain open gets its own empty Bundle.
        showFragmentWithArgs(screen, new Bundle());
    }

    /**
     * Shows the screen with the given arguments. The collection is the root: showing it clears
     * the back stack, every other screen is stacked above the current one.
     */
    public void showFragmentWithArgs(Screen screen, Bundle args) {
        // The screen's own tag names both the fragment and its back stack entry.
        showFragmentInternal(screen, args, screen.getFragmentTag());
    }

    /**
     * Shows the screen under the given fragment tag. The collection is the root: showing it clears
     * the back stack, every other screen is stacked above the current one.
     */
    public void showFragmentInternal(Screen screen, Bundle args, String tag) {
        // A null args becomes an empty Bundle, so the fragment's arguments are never null.
        if (args == null)
            args = new Bundle();
        Fragment fragment = createFragment(screen, args);
        // An unmapped screen is ignored: the keyboard, drawer and back stack stay as they were.
        if (fragment == null)
            return;
        fragment.setArguments(args);
        // The keyboard is hidden and the drawer closed before the switch, so neither stays over
        // the new screen.
        hideKeyboardIfFocused();
        if (drawerLayout != null)
            drawerLayout.closeDrawers();

        FragmentManager fm = getSupportFragmentManager();
        // For example, opening COLLECTION_VIEW while details and an editor are stacked pops both
        // entries. The collection then replaces the container's fragment with no back entry, so
        // Back from it finishes the activity.
        boolean root = screen == Screen.COLLECTION_VIEW || screen == Screen.STARTUP || screen == Screen.WELCOME;
        if (root)
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction()
                .replace(R.id.fragment_container, fragment, tag);
        // When nothing is current yet, as for the first screen shown, no back entry is added, so
        // Back cannot pop to an empty container.
        if (!root && getCurrentFragment() != null)
            transaction.addToBackStack(tag);
        // commitAllowingStateLoss lets a screen open after onSaveInstanceState instead of
        // throwing. The change may then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
        // A screen opened while the one below resumes from a closing (Parental controls after the
        // passcode) is shown once that pop has finished.
        if (!popping)
            fm.executePendingTransactions();
    }

    /**
     * True when a screen of the given kind is shown or waits in the back stack
     */
    public boolean isScreenInStack(Screen screen) {
        // Only fragments that implement TitledScreen are compared, and the first match ends the
        // search.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TitledScreen && ((TitledScreen) fragment).getScreen() == screen)
                return true;
        }
        return false;
    }

    /**
     * A page shown inside another screen (a friend's collection inside the profile) registers here
     * and counts as the current screen while it is added.
     */
    public void registerFragment(Fragment fragment) {
        // Only one page is kept, and a later call replaces it.
        registeredFragment = fragment;
    }

    public Fragment getCurrentFragment() {
        // Nothing resets registeredFragment, so the isAdded check is what retires a removed page
        // and lets the container's fragment count again.
        if (registeredFragment != null && registeredFragment.isAdded())
            return registeredFragment;
        return getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Closes the given screen and keeps its extra args as the result for the screen below. The
     * collection itself is never closed this way.
     */
    public void popBackIfNotCollection(Fragment fragment) {
        // A fragment that is not a TitledScreen has no Screen or extra args to hand on, so nothing
        // is closed.
        if (!(fragment instanceof TitledScreen))
            return;
        TitledScreen screen = (TitledScreen) fragment;
        if (screen.getScreen() == Screen.COLLECTION_VIEW)
            return;
        // The result is stored before the pop. The screen below resumes during
        // popBackStackImmediate and can already find the result there.
        pendingScreen = screen.getScreen();
        pendingBundle = screen.getExtraArgs();
        hideKeyboardIfFocused();
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            // A screen that closes itself while it resumes from another one's closing (the filter
            // list after the filter editor) is popped once that pop has finished.
            if (popping) {
                fm.popBackStack();
            } else {
                // popping stays true for the length of the synchronous pop. The finally resets it
                // even when the pop throws; otherwise later screens would never execute their
                // transactions at once.
                popping = true;
                try {
                    fm.popBackStackImmediate();
                } finally {
                    popping = false;
                }
            }
        } else {
            // With no back entry to pop, the screen is removed directly. The container then has no
            // fragment until another screen is shown.
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    /**
     * True when the last closed screen was the given one and its result has not been taken yet
     */
    public boolean hasPendingFragment(Screen screen) {
        // Compares only the Screen. The answer stays true until takePendingBundle clears it or
        // another close replaces it.
        return pendingScreen == screen;
    }

    public Bundle getPendingResult() {
        // Reads without clearing, unlike takePendingBundle, and returns null once the result has
        // been taken.
        return pendingBundle;
    }

    /**
     * Returns the result of the last closed screen once; later calls give null
     */
    public Bundle takePendingBundle() {
        // For example, after screen A closes, the first call returns A's args and makes
        // hasPendingFragment(A) false. A second call returns null.
        Bundle bundle = pendingBundle;
        pendingBundle = null;
        pendingScreen = null;
        return bundle;
    }

    // Drawer and toolbar
    // ---------------------------------------------------------------------------------------------

    public Drawer getDrawer() {
        return drawer;
    }

    public void refreshDrawer() {
        drawer.refreshAll();
    }

    public void updateDrawerToggle(Drawer.NavigationIcon icon) {
        // Any icon other than HAMBURGER shows the up arrow, whose tap onCreate routes to
        // onBackPressed.
        boolean hamburger = icon == Drawer.NavigationIcon.HAMBURGER;
        drawerToggle.setDrawerIndicatorEnabled(hamburger);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Redraws the toggle's icon after the change.
        drawerToggle.syncState();
    }

    public void closeDrawerLocked() {
        // Closing and then locking shut keeps the menu closed, and a swipe cannot open it until
        // unlockDrawer.
        drawerLayout.closeDrawers();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    public void showToolbar() {
        toolbar.setVisibility(View.VISIBLE);
    }

    public void hideToolbar() {
        toolbar.setVisibility(View.GONE);
    }

    public boolean isToolbarHidden() {
        // GONE and INVISIBLE both count as hidden.
        return toolbar.getVisibility() != View.VISIBLE;
    }

    /**
     * The cover viewer uses the whole screen while it is in front: the toolbar gives way to it.
     */
    public void detachFrameFromToolbar() {
        hideToolbar();
    }

    public void attachFrameBelowToolbar() {
        showToolbar();
    }

    /**
     * A screen shown above another one (an editor over the details) pauses or comes back: the
     * keyboard it opened goes, the side menu stays shut while it is in front, and its menu is
     * rebuilt.
     */
    public void onChildFragmentPaused() {
        hideKeyboardIfFocused();
    }

    public void onChildFragmentResumed() {
        drawerLayout.closeDrawers();
    }

    public void afterChildFragmentResumed() {
        invalidateOptionsMenu();
    }

    public void restartActivity() {
        // The same intent starts a new instance with no saved state, so its onCreate picks the
        // first screen again. Because this instance is not changing configurations, the new one
        // also releases and reattaches ServerManager.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    // Messages and progress
    // ---------------------------------------------------------------------------------------------

    public void showWaitMessage() {
        showProgressMessage(getString(R.string.please_wait));
    }

    public void showProgressMessage(String message) {
        // Skipped while finishing, when the window may already be going away.
        if (isFinishing())
            return;
        // The dialog is reused, so a second call only replaces the message of the one already
        // showing. Back cannot cancel it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * A progress message with a button that cancels what it waits for
     */
    public void showProgress(String message, String cancelText, DialogInterface.OnClickListener onCancel) {
        // Any current dialog is dismissed first. Otherwise showProgressMessage would reuse it and
        // the cancel button would be missing; the new dialog takes that reuse path instead.
        dismissProgress();
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        // A tap on the negative button calls onCancel and closes the dialog.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelText, onCancel);
        showProgressMessage(message);
    }

    public void dismissProgress() {
        // Works with no dialog or one already hidden. Clearing the field makes the next message
        // build a new dialog.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        progressDialog = null;
    }

    public void showErrorMessage(String message) {
        showTitledMessage(getString(R.string.error), message);
    }

    /**
     * The dismiss listener runs however the dialog goes: OK, Back or a touch outside.
     */
    public void showErrorWithDismiss(String message, DialogInterface.OnDismissListener onDismiss) {
        if (isFinishing())
            return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    public void showTitledMessage(String title, String message) {
        if (isFinishing())
            return;
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public void showYesNoDialog(String message, DialogInterface.OnClickListener onYes) {
        if (isFinishing())
            return;
        // No has a null listener, so it only closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.yes, onYes)
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void showInfoDialog(String message) {
        DialogHelper.showInfoDialog(this, message, getString(R.string.ok));
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    // Keyboard
    // ---------------------------------------------------------------------------------------------

    public void showKeyboard(View view) {
        if (view == null)
            return;
        // Focus is requested first, because showSoftInput acts on the view that has focus.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard without forcing it, so the system may decline.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideKeyboardFor(View view) {
        if (view == null)
            return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view only supplies its window token, so any view in this window closes the keyboard.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void hideKeyboardIfFocused() {
        // getCurrentFocus is null when nothing has focus, and hideKeyboardFor then does nothing.
        hideKeyboardFor(getCurrentFocus());
    }

    // Shake
    // ---------------------------------------------------------------------------------------------

    public void addSensorListener(ShakeDetector.OnShakeListener listener) {
        // Duplicates are ignored, so a screen that adds itself on each resume is still called once
        // per shake.
        if (!shakeListeners.contains(listener))
            shakeListeners.add(listener);
        // Registers at once, whatever the lifecycle state, so a screen that asks after onResume
        // still gets shakes.
        if (sensorManager != null)
            sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    public void removeSensorListener(ShakeDetector.OnShakeListener listener) {
        shakeListeners.remove(listener);
        // The sensor stays on until the last listener leaves.
        if (shakeListeners.isEmpty() && sensorManager != null)
            sensorManager.unregisterListener(shakeDetector);
    }

    // Facebook
    // ---------------------------------------------------------------------------------------------

    public void setFacebookCallbackManager(CallbackManager callbackManager) {
        // Holds one manager. A later call replaces it, and null stops the forwarding in
        // onActivityResult.
        facebookCallbackManager = callbackManager;
    }

    public CallbackManager getFacebookCallbackManager() {
        return facebookCallbackManager;
    }

    // Crash log
    // ---------------------------------------------------------------------------------------------

    /**
     * Offers to send the crash log that the crash handler wrote on an earlier run
     */
    public void checkCrashReport() {
        // Send and Cancel each settle the log, which is sent or deleted. If the dialog is
        // dismissed with Back, neither runs, and the log is offered again on the next call.
        if (!CrashLog.INSTANCE.hasCrashLog())
            return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.crash_report_title)
                .setMessage(R.string.crash_report_message)
                .setPositiveButton(R.string.send, (dialog, which) -> CrashLog.INSTANCE.sendCrashLog())
                .setNegativeButton(R.string.cancel, (dialog, which) -> CrashLog.INSTANCE.deleteCrashLog())
                .show();
    }

    // Drawer.DrawerListener
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCollection() {
        // Opens the collection as a root without the ApplicationJustLaunched flag, clearing every
        // stacked screen.
        showFragment(Screen.COLLECTION_VIEW);
    }

    @Override
    public void onSettings() {
        // Settings disallowed by parental control ask for the passcode first, as elsewhere.
        boolean disallowed = AppSettings.getInstance().getDefaultPreferences().getBoolean("key_disallow_settings", false);
        // The passcode is asked only when settings are disallowed and isParentalControlsBlocking
        // is false. In every other case settings open directly.
        if (disallowed && !AppSettings.getInstance().isParentalControlsBlocking()) {
            Bundle args = new Bundle();
            args.putSerializable(PasscodeFragment.ArgumentKey.Mode.name(), PasscodeFragment.Mode.CheckPasscode);
            args.putString(PasscodeFragment.ArgumentKey.Tag.name(), "TAG_PARENTAL_CONTROL_PASSCODE_FOR_SETTINGS");
            showFragmentWithArgs(Screen.PARENTAL_CONTROL_PASSCODE, args);
        } else {
            showFragment(Screen.SETTINGS);
        }
    }

    @Override
    public void onEditProfile() {
        showFragment(Screen.PROFILE);
    }

    @Override
    public void onAddQueue() {
        showFragment(Screen.ADDING_QUEUE);
    }

    @Override
    public void onPersons() {
        showFragment(Screen.PERSONS);
    }

    @Override
    public void onReleases() {
        showFragment(Screen.RELEASES);
    }

    @Override
    public void onServer() {
        showFragment(Screen.WHS);
    }

    @Override
    public void onHelp() {
        Bundle args = new Bundle();
        // The help address is built from the language and the current theme's colour name, then
        // shown inside the app by the SHOW_URL screen.
        args.putString("URL_TO_SHOW", SupportUrls.INSTANCE.supportUrl(LocalizedStrings.INSTANCE.getLanguage2(), AppSettings.getInstance().getCurrentApplicationTheme().mUrlColorName));
        showFragmentWithArgs(Screen.SHOW_URL, args);
    }

    @Override
    public void onTrailers() {
        showFragment(Screen.TRAILERS);
    }

    @Override
    public void onStatistics() {
        showFragment(Screen.STATISTICS);
    }

    @Override
    public void onFriends() {
        showFragment(Screen.FRIENDS);
    }

    @Override
    public void onRemote() {
        showFragment(Screen.REMOTE);
    }

    @Override
    public void onSyncRequested() {
        // The menu closes before the sync starts, and USER_CLICKED marks the request as coming
        // from this menu.
        drawerLayout.closeDrawers();
        SyncManager.getInstance().startCollectionSync(new SyncManager.SyncRequest(SyncManager.SyncTrigger.USER_CLICKED));
    }

    @Override
    public void onSyncCancelRequested() {
        // Stops every running sync, not only one started from the menu.
        SyncManager.getInstance().stopAllSync();
    }

    @Override
    public void onBuyUnlimited() {
        // Unlike the other menu items, purchase and restore open no screen here, and
        // PurchaseManager drives them from this activity.
        PurchaseManager.getInstance().purchase(this, this, null);
    }

    @Override
    public void onAlreadyPurchased() {
        PurchaseManager.getInstance().restorePurchases(this);
    }
}
