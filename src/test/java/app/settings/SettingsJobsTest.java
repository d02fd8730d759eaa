/*
 * Robolectric tests of the settings screens. Each test reaches its screen through showFragment,
 * the side menu or the SettingsUi helpers, presses preferences or rows, and checks the result in
 * AppSettings, shared preferences, drawer views, dialogs or started intents. The main looper is
 * idled after UI actions, so that posted transactions and listeners have run before the asserts;
 * App.waitFor is used where the result may come later. Parental-control tests first seed a passkey
 * and the control flags, then check that navigation is routed through the passcode screen.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.core.AppSettings;
import app.database.MovieDatabase;
import app.license.LicenseManager;
import app.model.CoverInfo;
import app.parental.PasscodeFragment;
import app.util.FragmentRouter.Screen;
import app.util.ThemeUtils;
import app.util.TitledScreen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;
import purchase.PurchaseManager;
import social.SocialShare;

/** The settings jobs, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    private static Screen screenOf(MainActivity activity) {
        // Gives null when the current fragment is not a TitledScreen, so the asserts against a
        // Screen then fail instead of throwing.
        Fragment f = activity.getCurrentFragment();
        return f instanceof TitledScreen ? ((TitledScreen) f).getScreen() : null;
    }

    @Test
    public void coverSizeChosenInItsScreenIsStoredAndReadBack() {
        MainActivity activity = App.launch();
        activity.showFragment(Screen.COVER_SIZE_SETTINGS);
        // Runs the posted fragment transaction so that the settings screen is current before it is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(Screen.COVER_SIZE_SETTINGS, screenOf(activity));

        // The preference's key is the full-size option's label.
        Preference fullSize = ((PreferenceFragmentCompat) activity.getCurrentFragment()).findPreference(CoverInfo.CoverSize.FULL_SIZE.getLabel());
        fullSize.performClick();

        // The stored cover type is polled for up to 3 s rather than read at once.
        assertTrue(App.waitFor(() -> AppSettings.getInstance().getCoversType() == CoverInfo.CoverSize.FULL_SIZE, 3000));
    }

    @Test
    public void choosingTheWhiteThemeRestartsTheActivityInIt() {
        MainActivity activity = App.launch();
        activity.showFragment(Screen.INTERFACE_CUSTOMIZATION_SETTINGS);
        ShadowLooper.idleMainLooper();

        // As the list dialog does: ask the change listener, then store the value.
        ListPreference theme = ((PreferenceFragmentCompat) activity.getCurrentFragment()).findPreference("ApplicationTheme");
        // The value is stored only if the change listener accepts it.
        if (theme.callChangeListener("White"))
            theme.setValue("White");

        // Accepting the theme finishes this activity, and the restart intent is the next activity
        // it started.
        assertTrue(activity.isFinishing());
        Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
        // A new activity is built from that intent, so the theme is read from a fresh start.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals(AppSettings.ThemeOption.WHITE, AppSettings.getInstance().getApplicationTheme());
        // With the white theme, text_1Color resolves to opaque black.
        assertEquals(0xFF000000, ThemeUtils.getThemeColor(restarted, R.attr.text_1Color));
    }

    @Test
    public void buyUnlimitedFromTheSideMenuStaysUnpaidAndKeepsTheFreeLimit() {
        MainActivity activity = App.launch();
        View buy = activity.findViewById(R.id.drawer_item_buy_unlimited);
        assertEquals(View.VISIBLE, buy.getVisibility());

        buy.performClick();
        ShadowLooper.idleMainLooper();

        // Clicking buy records no Play purchase, so the app stays free and the buy item stays
        // visible.
        assertFalse(PurchaseManager.getInstance().hasGooglePlayPurchase());
        assertTrue(LicenseManager.isFreeVersion());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_item_buy_unlimited).getVisibility());
    }

    @Test
    public void aNewParentalPasscodeIsEnteredTwiceAndStored() {
        MainActivity activity = App.launch();
        Bundle create = new Bundle();
        // The mode is passed as a serializable enum under its key's name.
        create.putSerializable(PasscodeFragment.ArgumentKey.Mode.name(), PasscodeFragment.Mode.CreatePasscode);
        activity.showFragmentWithArgs(Screen.PARENTAL_CONTROL_PASSCODE, create);
        ShadowLooper.idleMainLooper();

        // Four digits, then the same four again on the flipper's second page.
        ((EditText) activity.findViewById(R.id.passcode)).setText("24682468");
        ShadowLooper.idleMainLooper();

        // Only the first four digits are kept as the passkey: "2468" out of the eight typed.
        assertEquals("2468", AppSettings.getInstance().getPreferences().getString("key_parental_controls_passkey", null));
    }

    @Test
    public void settingsDisallowedByParentalControlAskTheCodeAndOnlyTheRightOneLetsIn() {
        MainActivity activity = App.launch();
        // The passkey is committed synchronously, so it exists before the settings click.
        AppSettings.getInstance().getPreferences().edit().putString("key_parental_controls_passkey", "1357").commit();
        // Controls on and active, settings disallowed (the parental control screen's two boxes).
        AppSettings.getInstance().setParentalControlsEnabled(true);
        AppSettings.getInstance().setParentalControlsActive(true);
        // The disallow flag goes to the default preferences, not to the store that holds the
        // passkey.
        AppSettings.getInstance().getDefaultPreferences().edit().putBoolean("key_disallow_settings", true).commit();

        activity.findViewById(R.id.drawer_item_settings).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Screen.PARENTAL_CONTROL_PASSCODE, screenOf(activity));

        EditText input = activity.findViewById(R.id.passcode);
        // A wrong code keeps the passcode screen and shows the error view.
        input.setText("1111");
        ShadowLooper.idleMainLooper();
        assertEquals(Screen.PARENTAL_CONTROL_PASSCODE, screenOf(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());

        input.setText("1357");
        // Only the stored code moves on, to the settings screen.
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.SETTINGS, 3000));
    }

    @Test
    public void theRightPasscodeOpensParentalControlsAndClearCollectionFromTheirRows() {
        MainActivity activity = App.launch();
        AppSettings.getInstance().getPreferences().edit().putString("key_parental_controls_passkey", "1357").commit();
        AppSettings.getInstance().setParentalControlsEnabled(true);
        // With collection editing disallowed, Clear Collection below is guarded by the code as
        // well.
        AppSettings.getInstance().getDefaultPreferences().edit().putBoolean("key_disallow_collection_editing", true).commit();
        SettingsUi.openSettings(activity);

        // Opening the parental-control settings themselves asks for the code.
        SettingsUi.clickPreference(activity, "ParentalControlsSetting");
        assertEquals(Screen.PARENTAL_CONTROL_PASSCODE, screenOf(activity));
        ((EditText) activity.findViewById(R.id.passcode)).setText("1111");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error).getVisibility());
        ((EditText) activity.findViewById(R.id.passcode)).setText("1357");
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.PARENTAL_CONTROL_SETTINGS, 3000));

        // Going back returns to the settings list, where the Clear Collection row is pressed.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        SettingsUi.clickPreference(activity, "ClearCollection");
        assertEquals(Screen.PARENTAL_CONTROL_PASSCODE, screenOf(activity));
        ((EditText) activity.findViewById(R.id.passcode)).setText("1357");
        assertTrue(App.waitFor(() -> screenOf(activity) == Screen.CLEAR_COLLECTION_SETTINGS, 3000));
    }

    /** Picks an entry in a list setting's dialog, as a finger does. */
    private static void choose(MainActivity activity, String key, String label) {
        SettingsUi.clickPreference(activity, key);
        // Takes the dialog opened by the click as an AppCompat AlertDialog and searches its list
        // for the label.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // The row view is built by the adapter itself, and the item click fires as a
                // finger's would. An unmatched label falls through to the AssertionError.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError(label + " is not offered for " + key);
    }

    @Test
    public void listCustomizationOffersOnlyFreeFieldsAndKeepsTheChoice() {
        MainActivity activity = App.launch();
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "InterfaceCustomizationSetting");
        SettingsUi.clickPreference(activity, "ListCustomizationSetting");
        assertEquals(Screen.LIST_CUSTOMIZATION_SETTINGS, screenOf(activity));

        // "Year" is held by the lower row, so the upper row is not offered it.
        ListPreference upper = SettingsUi.preference(activity, "UpperRow1");
        upper.performClick();
        ShadowLooper.idleMainLooper();
        // -1 means "Year" is not among the values the list offers.
        assertEquals(-1, upper.findIndexOfValue("Year"));
        // The dialog is dismissed so that the next choose call picks up its own dialog.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();

        choose(activity, "UpperRow1", "Country");
        // The choice is stored in the default preferences and shown as the row's summary.
        assertEquals("Country", AppSettings.getInstance().getDefaultPreferences().getString("UpperRow1", null));
        assertEquals("Country", String.valueOf(upper.getSummary()));
    }

    @Test
    public void interfaceWallBackgroundRowIsStoredInTheAppSettings() {
        MainActivity activity = App.launch();
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "InterfaceCustomizationSetting");
        assertFalse(AppSettings.getInstance().isWallDisplayGraphicalBackground());

        // A row click toggles the wall background setting from off to on.
        SettingsUi.clickRow(activity, "DisplayWallBackgroundSetting");

        assertTrue(AppSettings.getInstance().isWallDisplayGraphicalBackground());
    }

    @Test
    public void interfaceCountRowsTurnTheSideMenusCountersOnAndOffAtOnce() {
        MainActivity activity = SettingsUi.launchSignedIn("counts");
        // The counters read the database, so its listener must exist first.
        assertTrue(App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null, 5000));
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "InterfaceCustomizationSetting");

        SettingsUi.clickRow(activity, "ShowPersonsCountSetting");
        TextView persons = activity.findViewById(R.id.drawer_item_persons_counter);
        assertEquals(View.VISIBLE, persons.getVisibility());
        // The persons counter shows the first value of countPersons.
        assertEquals(String.valueOf(MovieDatabase.INSTANCE.countPersons().getFirst()), persons.getText().toString());

        SettingsUi.clickRow(activity, "ShowTitlesCountSetting");
        // Turning the titles count off leaves the collection counter INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.drawer_item_collection_counter).getVisibility());
    }

    @Test
    public void aNewUserSeesRemoteControlOffUntilTickedAndUnratedTitlesAllowed() {
        MainActivity activity = App.launch();
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "RemoteControlSetting");
        // Remote control starts unticked for a new user.
        assertFalse(((CheckBoxPreference) SettingsUi.preference(activity, "key_remote_enable")).isChecked());

        // Ticking remote control makes its side-menu item visible.
        SettingsUi.clickRow(activity, "key_remote_enable");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drawer_item_remote).getVisibility());

        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        SettingsUi.clickPreference(activity, "ParentalControlsSetting");
        // Unrated titles are allowed by default.
        assertTrue(((CheckBoxPreference) SettingsUi.preference(activity, "key_parental_controls_allow_unrated")).isChecked());
    }

    @Test
    public void personalizationPromptChoiceShowsInTheSettingsSummary() {
        MainActivity activity = App.launch();
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "PromptForPersonalization");
        assertEquals(Screen.PROMPT_FOR_PERSONALIZATION_SETTINGS, screenOf(activity));

        SettingsUi.clickRow(activity, "PersonalizationEnabled");
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();

        assertEquals(Screen.SETTINGS, screenOf(activity));
        // Back on the settings list, the personalization row's summary reads "enabled".
        assertEquals(activity.getString(R.string.enabled), String.valueOf(SettingsUi.preference(activity, "PromptForPersonalization").getSummary()));
    }

    @Test
    public void socialNetworksAskMeIsShownAndAskedWhenATitleIsAdded() {
        MainActivity activity = App.launch();
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "SocialNetworksSetting");
        assertEquals(Screen.SOCIAL_NETWORKS_SETTINGS, screenOf(activity));

        // The list's preference key is the enum constant's name.
        choose(activity, SettingKey.ADD_TITLE_SOCIAL_SETTING.name(), activity.getString(R.string.ask_me));
        assertEquals(activity.getString(R.string.ask_me), String.valueOf(SettingsUi.preference(activity, SettingKey.ADD_TITLE_SOCIAL_SETTING.name()).getSummary()));

        // The item id matches no title; the ask dialog is still expected.
        SocialShare.INSTANCE.share(activity, SocialShare.ShareEvent.ADDED_ITEM, "no-such-item");
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.ask_post_add_title), SettingsUi.dialogMessage());
    }

    @Test
    public void eMailCollectionSharesTheExportedFilesThroughTheFileProvider() {
        MainActivity activity = App.launch();
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "EMailCollectionSetting");

        Intent[] chooser = new Intent[1];
        // A one-element array holds the intent so that the lambda can set it; the test polls for
        // up to 10 s until an activity is started.
        assertTrue(App.waitFor(() -> (chooser[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null, 10000));
        // The started intent is a chooser wrapping the send intent in EXTRA_INTENT.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        java.util.ArrayList<android.net.Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        // A content scheme means the files are shared as provider URIs, not as file paths.
        assertEquals("content", files.get(0).getScheme());
        // The path segment is the failure message, so a wrong name shows up in the report.
        assertTrue(files.get(0).getLastPathSegment(), files.get(0).getLastPathSegment().endsWith("My Movies.csv"));
    }

    @Test
    public void aRepeatedPasscodeThatDiffersShowsTryAgainAndStoresNothing() {
        MainActivity activity = App.launch();
        Bundle create = new Bundle();
        create.putSerializable(PasscodeFragment.ArgumentKey.Mode.name(), PasscodeFragment.Mode.CreatePasscode);
        activity.showFragmentWithArgs(Screen.PARENTAL_CONTROL_PASSCODE, create);
        ShadowLooper.idleMainLooper();

        ((EditText) activity.findViewById(R.id.passcode)).setText("12341243");
        ShadowLooper.idleMainLooper();

        android.widget.TextView error = activity.findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.try_again), String.valueOf(error.getText()));
        // After the mismatch, no passkey is stored.
        assertEquals(null, AppSettings.getInstance().getPreferences().getString("key_parental_controls_passkey", null));
    }

    /** The sync header's row is no cancel button: tapped while no sync runs, the next sync is not cancelled. */
    @Test
    public void tappingTheSyncHeaderWhileIdleStopsNoSync() {
        MainActivity activity = App.launch();
        SettingsUi.openSettings(activity);
        SettingsUi.clickRow(activity, "SyncCategory");
        // Tapping the header row while no sync runs leaves the sync manager not stopped.
        assertFalse(api.request.SyncManager.INSTANCE.isStopped());
    }
}
