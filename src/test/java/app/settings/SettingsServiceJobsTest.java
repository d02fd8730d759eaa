/*
 * Robolectric tests drive the settings screens of MainActivity through the SettingsUi helpers and
 * check what lands in the ServiceStub user record that account() returns. Each test signs in its
 * own named account, opens Settings from the side menu, clicks rows and presses the toolbar's Save
 * through save(). The service's answers arrive after the click returns, so each outcome is polled
 * with App.waitFor. Dialog flows, such as a password mismatch, the clear confirmation or a coupon,
 * are read from the latest AlertDialog. The Trakt tests fetch the sign-in page themselves and hand
 * its link to the web view's client.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import app.core.AppSettings;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import dk.alvelor.mymoviesforandroidcore.ui.settings.CheckBoxPreferenceWithSummary;
import harness.App;
import servicestub.ServiceStub;

/** The settings jobs that go through the online service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceJobsTest {

    /** The toolbar's Save of the screen shown now. */
    private static void save(MainActivity activity) {
        // The menu is rebuilt and the looper idled before the done item is looked up, so the item
        // matches the screen shown now and its current state.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // performIdentifierAction runs the same handler as a tap on the done item; 0 means no
        // extra flags.
        toolbar.getMenu().performIdentifierAction(R.id.action_bar_btn_done, 0);
        // Work that Save posts, such as a screen change or a dialog, runs here, so the caller can
        // check the result straight away.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Clicks a button of the most recent AlertDialog, for example DialogInterface.BUTTON_POSITIVE;
     * there must be such a dialog or the call fails.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The service's record for this user name; tests read its fields to see what the app sent.
     */
    private static ServiceStub.User account(String name) {
        return App.service().user(name);
    }

    @Test
    public void newsletterChoicesAreReadFromAndSavedToTheService() {
        // Each test uses a distinct account name, so the records in the shared service stay apart.
        MainActivity activity = SettingsUi.launchSignedIn("set-news");
        // Set before Settings is opened, so a checked newsletter box can only come from the
        // service's reply.
        account("set-news").newsletter = true;
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "NewsletterSetting");
        assertEquals(Screen.NEWS_SELLER_SETTINGS, SettingsUi.screenOf(activity));
        // ReleasesSetting shows up only once the screen has loaded, so its presence marks the end
        // of the read.
        assertTrue(App.waitFor(() -> SettingsUi.preference(activity, "ReleasesSetting") != null, 5000));
        // isCheckedInPreferences is checked here, not isChecked, because that is the value the
        // screen took from the service.
        assertTrue(((CheckBoxPreferenceWithSummary) SettingsUi.preference(activity, "NewsletterSetting")).isCheckedInPreferences());

        // clickRow clicks the row's own view instead of calling Preference.performClick, so the
        // checkbox toggles as it would under a finger.
        SettingsUi.clickRow(activity, "ReleasesSetting");
        save(activity);

        // Save must send the toggled release choice, and the newsletter flag must still be true,
        // so the save writes both values.
        assertTrue(App.waitFor(() -> account("set-news").releaseNotification, 5000));
        assertTrue(account("set-news").newsletter);
    }

    /** Once the choices are read, Save stays on the toolbar when the screen's menu is prepared again. */
    @Test
    public void newsletterSaveStaysShownWhenTheMenuIsPreparedAgain() {
        MainActivity activity = SettingsUi.launchSignedIn("set-news-menu");
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "NewsletterSetting");
        assertTrue(App.waitFor(() -> SettingsUi.preference(activity, "ReleasesSetting") != null, 5000));

        // Preparing the menu again after the load must not hide Save; the looper is idled so the
        // rebuilt menu is in place before the check.
        activity.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_bar_btn_done).isVisible());
    }

    @Test
    public void onlineCollectionWithAPasswordIsSavedAndReadBackFromTheService() {
        MainActivity activity = SettingsUi.launchSignedIn("set-online");
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "OnlineCollectionSetting");
        assertEquals(Screen.ONLINE_COLLECTION_SETTINGS, SettingsUi.screenOf(activity));
        // Loaded from the service: the sort summary is set then.
        assertTrue(App.waitFor(() -> SettingsUi.preference(activity, "SortBySetting").getSummary() != null, 5000));

        // The collection is enabled first, then the password row opens its own screen.
        SettingsUi.clickRow(activity, "EnableSetting");
        SettingsUi.clickRow(activity, "PasswordSetting");
        assertEquals(Screen.CREATE_PASSWORD, SettingsUi.screenOf(activity));
        // A confirmation that differs is the code's own message; then the same word twice.
        ((EditText) activity.findViewById(R.id.password)).setText("open-sesame");
        ((EditText) activity.findViewById(R.id.confirmation)).setText("open-sesam");
        // Mismatched words: Save must keep the password screen and show the code's own message
        // instead of going back.
        save(activity);
        assertEquals(activity.getString(R.string.wrong_confirm_password), SettingsUi.dialogMessage());
        // The dialog is dismissed so that dialogMessage(), which returns null for a dialog that is
        // not showing, does not keep reporting it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ((EditText) activity.findViewById(R.id.confirmation)).setText("open-sesame");
        // With both fields the same, Save goes back to the online collection screen without
        // sending anything yet.
        save(activity);
        assertEquals(Screen.ONLINE_COLLECTION_SETTINGS, SettingsUi.screenOf(activity));

        // This second Save, on the collection screen, sends the settings; the password and
        // Active="True" must appear in the XML the service stores.
        save(activity);
        assertTrue(App.waitFor(() -> account("set-online").collectionSettings.contains("Password=\"open-sesame\""), 5000));
        assertTrue(account("set-online").collectionSettings.contains("Active=\"True\""));

        // Opened again, the screen shows what the service holds.
        AppSettings.getInstance().getDefaultPreferences().edit().putBoolean("EnableSetting", false).commit();
        // The local flag was set to false just before, so a checked box after reopening must come
        // from the service's copy.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        SettingsUi.clickPreference(activity, "OnlineCollectionSetting");
        assertTrue(App.waitFor(() -> ((CheckBoxPreferenceWithSummary) SettingsUi.preference(activity, "EnableSetting")).isCheckedInPreferences(), 5000));
        assertTrue(((CheckBoxPreference) SettingsUi.preference(activity, "PasswordSetting")).isChecked());
    }

    /** The second episodes choice as the app saves it is read back whole, and Save is offered. */
    @Test
    public void onlineCollectionSavedWithCollectedEpisodesIsReadBackWholeAndCanBeSavedAgain() {
        MainActivity activity = SettingsUi.launchSignedIn("set-online-episodes");
        // The collection settings are written in the shape the app saves, with both TV series
        // attributes, before the screen is opened.
        account("set-online-episodes").collectionSettings = "<Collection Active=\"True\" Password=\"\" SortBy=\"nvcTitle\" SortOrder=\"ASC\""
                + " ShowCategories=\"True\" TVSeriesEpisodes=\"DisplayEpisodesInCollection\" TVSeriesOnDisc=\"DisplayTVSeries\"/><Groups/>";
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "OnlineCollectionSetting");

        // The list preference takes the TVSeriesOnDisc value only when the reply has been parsed
        // whole, and after that Save must be visible.
        assertTrue(App.waitFor(() -> "DisplayTVSeries".equals(((ListPreference) SettingsUi.preference(activity, "OnlineCollectionTvSeriesOnDiscSetting")).getValue()), 5000));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_bar_btn_done).isVisible());
    }

    @Test
    public void onlineCollectionSortDirectionIsSavedToTheService() {
        MainActivity activity = SettingsUi.launchSignedIn("set-online-order");
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "OnlineCollectionSetting");
        assertTrue(App.waitFor(() -> SettingsUi.preference(activity, "SortBySetting").getSummary() != null, 5000));
        ((ListPreference) SettingsUi.preference(activity, "SortDirectionSetting")).setValue("DESC");
        save(activity);
        assertTrue(App.waitFor(() -> account("set-online-order").collectionSettings.contains("SortOrder=\"DESC\""), 5000));
    }

    @Test
    public void traktSettingsOfAConnectedAccountComeFromTheServiceAndAChangeIsSaved() {
        // The account is created and its Trakt fields are set before launch, so the app's first
        // sync already sees a connected account.
        App.createAccount("set-trakt");
        account("set-trakt").traktConnected = true;
        account("set-trakt").trakt.put("SyncRatingsFromTrakt", "True");
        MainActivity activity = App.launch();
        SettingsUi.openSettings(activity);
        // A sync learns from the service that the account is connected.
        SettingsUi.clickPreference(activity, "SyncSetting");
        // The TraktConnected preference turns true only after the sync has read the service, with
        // up to 10 s allowed.
        assertTrue(App.waitFor(() -> AppSettings.getInstance().getPreferences().getBoolean("TraktConnected", false), 10000));
        // Waits for the sync to go idle so it does not overlap the next steps; the result is not
        // asserted.
        App.waitFor(() -> !api.request.SyncManager.INSTANCE.isBusy(), 10000);

        // Leaving before the settings arrive.
        SettingsUi.clickPreference(activity, "TraktTvIntegrationSetting");
        // Back is pressed right after the click and then a full second passes, so the reply
        // arrives after the screen is gone; it must not bring the screen back.
        activity.onBackPressed();
        App.waitFor(() -> false, 1000);
        assertEquals(Screen.SETTINGS, SettingsUi.screenOf(activity));

        SettingsUi.clickPreference(activity, "TraktTvIntegrationSetting");
        assertEquals(Screen.TRAKT_TV_INTEGRATION_SETTINGS, SettingsUi.screenOf(activity));
        // The checked SyncRatings box comes from the account's trakt map, where
        // SyncRatingsFromTrakt was set to True.
        assertTrue(App.waitFor(() -> ((CheckBoxPreference) SettingsUi.preference(activity, "SyncRatings")).isChecked(), 5000));

        // A click on this box saves at once, with no Save button; the service must then hold
        // SyncMoviesFromTrakt as True.
        SettingsUi.clickPreference(activity, "SyncMovies");
        assertTrue(App.waitFor(() -> "True".equals(account("set-trakt").trakt.get("SyncMoviesFromTrakt")), 5000));
        // The earlier ratings choice must survive the save of the movies choice.
        assertEquals("True", account("set-trakt").trakt.get("SyncRatingsFromTrakt"));
        // The saving progress is modal: Disconnect is reachable once it has closed.
        assertTrue(App.waitFor(() -> !(org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)
                || !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 5000));

        // Disconnect must swap in the Connect button and clear the connected flag on the service.
        SettingsUi.clickPreference(activity, "DisconnectButton");
        assertTrue(App.waitFor(() -> SettingsUi.preference(activity, "ConnectButton") != null, 5000));
        assertFalse(account("set-trakt").traktConnected);
    }

    /**
     * On the Trakt.tv sign-in screen: the service's page it loaded is fetched as the web view
     * would, and the address that page leads to is handed to the screen's web client.
     */
    private static void signInOnTraktPage(MainActivity activity) throws Exception {
        // Precondition: the Connect click has opened the sign-in web view screen.
        assertEquals(Screen.TRAKT_TV_INTEGRATION_WEB_VIEW, SettingsUi.screenOf(activity));
        // The fragment's root view is the WebView itself, hence the cast.
        WebView webView = (WebView) activity.getCurrentFragment().getView();
        // Robolectric's shadow records the address passed to the web view without loading a page,
        // so the test waits for that address to be set.
        assertTrue(App.waitFor(() -> Shadows.shadowOf(webView).getLastLoadedUrl() != null, 5000));
        String page;
        // The page is fetched with a plain URL stream, because the web view under Robolectric
        // renders nothing.
        try (InputStream in = new URL(Shadows.shadowOf(webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The first double-quoted href is taken; on failure the assertion message shows the whole
        // page.
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, link.find());
        // The "&amp;" in the HTML attribute is turned back into "&", and the address goes to the
        // screen's own client, which handles where sign-in leads.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1).replace("&amp;", "&"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectToTraktGoesThroughTheServicePageAndShowsTheConnectedPanel() throws Exception {
        MainActivity activity = SettingsUi.launchSignedIn("set-trakt-auth");
        // With traktRefused set, the first sign-in ends with a refusal and the screen goes back to
        // the integration settings.
        account("set-trakt-auth").traktRefused = true;
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "TraktTvIntegrationSetting");

        SettingsUi.clickPreference(activity, "ConnectButton");
        signInOnTraktPage(activity);
        assertEquals(Screen.TRAKT_TV_INTEGRATION_SETTINGS, SettingsUi.screenOf(activity));
        assertEquals("Trakt.tv refused access to the account.", SettingsUi.dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Refusal is turned off, so the second pass through the page must connect the account and
        // show Disconnect.
        account("set-trakt-auth").traktRefused = false;
        SettingsUi.clickPreference(activity, "ConnectButton");
        signInOnTraktPage(activity);
        assertTrue(App.waitFor(() -> SettingsUi.preference(activity, "DisconnectButton") != null, 5000));
        assertTrue(account("set-trakt-auth").traktConnected);
    }

    @Test
    public void clearCollectionAsksForTheConfirmationThenEmptiesTheServiceCollection() {
        MainActivity activity = SettingsUi.launchSignedIn("set-clear");
        // The title is added straight through the API; the assertion that follows relies on get()
        // having finished when it returns.
        ApiRequest add = new ApiRequest(ServiceCommand.PostAddTitleToCollectionExtended);
        add.addParam("titleid", "9c4d5e60-0003-4000-8000-000000000003");
        add.get();
        assertFalse(account("set-clear").items.isEmpty());
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "ClearCollection");
        assertEquals(Screen.CLEAR_COLLECTION_SETTINGS, SettingsUi.screenOf(activity));
        // Clear stays disabled until the confirmation row is checked.
        assertFalse(SettingsUi.preference(activity, "ClearCollectionSetting").isEnabled());

        SettingsUi.clickRow(activity, "ConfirmClearCollection");
        SettingsUi.clickPreference(activity, "ClearCollectionSetting");
        assertEquals(activity.getString(R.string.dialog_notice_all_titles_would_be_deleted), SettingsUi.dialogMessage());
        // OK on the warning sends the clear request; the success dialog can take up to 10 s to
        // appear.
        press(DialogInterface.BUTTON_POSITIVE);

        String cleared = activity.getString(R.string.collection_was_cleared_successfully);
        assertTrue(App.waitFor(() -> cleared.equals(SettingsUi.dialogMessage()), 10000));
        assertTrue(account("set-clear").items.isEmpty());
        // Another clear needs the box checked again.
        assertFalse(SettingsUi.preference(activity, "ClearCollectionSetting").isEnabled());
        // OK on the success dialog must take the app off the clear collection screen.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(App.waitFor(() -> SettingsUi.screenOf(activity) != Screen.CLEAR_COLLECTION_SETTINGS, 3000));
    }

    @Test
    public void aFriendsCouponIsConfirmedByTheServiceAndAnUnknownOneRefused() {
        // A first account is signed in only to get a coupon code; its activity is not used after
        // this.
        SettingsUi.launchSignedIn("set-friend");
        ApiRequest code = new ApiRequest(ServiceCommand.GetFriendCouponCode);
        // The request makes the service give this account a coupon code, read from its record just
        // after.
        code.get();
        String friendsCode = account("set-friend").couponCode;
        assertFalse(friendsCode.isEmpty());

        // Launching again signs in a second account, which redeems the first account's code.
        MainActivity activity = SettingsUi.launchSignedIn("set-coupon");
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "UseCoupon");
        // An unknown code must come back with the service's own refusal text, which names the
        // code.
        enterCoupon("NOT-A-CODE");
        String refused = "The coupon code NOT-A-CODE is not valid.";
        assertTrue(App.waitFor(() -> refused.equals(SettingsUi.dialogMessage()), 5000));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        SettingsUi.clickPreference(activity, "UseCoupon");
        enterCoupon(friendsCode);
        // The confirmed message is built from the app's format string with "20%", and the
        // preference stored under CUCVS holds "20" without the percent sign.
        String confirmed = String.format(activity.getString(R.string.dialog_coupon_confirmed), "20%");
        assertTrue(App.waitFor(() -> confirmed.equals(SettingsUi.dialogMessage()), 5000));
        assertEquals("20", AppSettings.getInstance().getPreferences().getString("CUCVS", null));
    }

    @Test
    public void copyCollectionSignsInToTheOtherAccountAndTheServiceCopiesItsTitles() {
        // The source account gets one title, so a copy into the target account can be checked by
        // that title's id.
        SettingsUi.launchSignedIn("set-source");
        ApiRequest add = new ApiRequest(ServiceCommand.PostAddTitleToCollectionExtended);
        add.addParam("titleid", "9c4d5e60-0004-4000-8000-000000000004");
        add.get();

        MainActivity activity = SettingsUi.launchSignedIn("set-target");
        SettingsUi.openSettings(activity);
        SettingsUi.clickPreference(activity, "CopyCollectionSetting");
        // The copy screen can take up to 10 s to show, so it is polled instead of read once.
        assertTrue(App.waitFor(() -> SettingsUi.screenOf(activity) == Screen.COPY_COLLECTION, 10000));

        // The copy screen's log-in button leads to the login screen, where the source account's
        // name and password are typed.
        activity.findViewById(R.id.log_in).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Screen.LOGIN, SettingsUi.screenOf(activity));
        ((EditText) activity.findViewById(R.id.username)).setText("set-source");
        EditText password = activity.findViewById(R.id.password);
        password.setText("secret");
        // The Done action on the password field submits the form as the keyboard's Done key would.
        password.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);

        String copied = activity.getString(R.string.dialog_collection_copied_successfully);
        assertTrue(App.waitFor(() -> copied.equals(SettingsUi.dialogMessage()), 10000));
        // The target's record on the service must now hold the source's title.
        assertTrue(account("set-target").items.containsKey("9c4d5e60-0004-4000-8000-000000000004"));
    }

    /**
     * The coupon dialog's text field is reached through the dialog's decor view, so it is found by
     * type rather than by id.
     */
    private static void enterCoupon(String code) {
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(input);
        EditText field = findEditText(input.getWindow().getDecorView());
        field.setText(code);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A depth-first search that returns the first EditText in child order, or null when the tree
     * has none.
     */
    private static EditText findEditText(android.view.View v) {
        if (v instanceof EditText)
            return (EditText) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }
}
