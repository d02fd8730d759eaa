/*
 * Drives the account screens of MainActivity in Robolectric. Each test launches the app through
 * the harness and clicks or types on the startup, login, registration, lost-password and settings
 * screens. It then checks three things: the fragment shown, the user name saved in the
 * preferences, and the users the harness's service holds. Service replies arrive asynchronously,
 * so results are awaited with App.waitFor under time limits, while pure screen changes only need
 * ShadowLooper.idleMainLooper. Several tests register first, clear the saved credentials and
 * launch again so they start signed out.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.auth.ui.LoginFragment;
import app.auth.ui.RegisterFragment;
import app.auth.ui.StartupFragment;
import app.auth.ui.WelcomeFragment;
import app.collection.CollectionFragment;
import app.core.AppSettings;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/**
 * The account jobs of the online service, each from the app's start against the
 * service's stand-in: register, log in, the service's and the code's own error messages, the
 * temporary user, lost password, Facebook sign-in and log out.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Returns null when there is no latest dialog, when it is no longer showing, or when it has no
     * message view. Otherwise it returns the message text the tests compare with service and app
     * messages.
     */
    private static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing()) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }

    /**
     * Reads the saved user name straight from the preferences with an empty default, so it tells
     * which account the app now holds.
     */
    private static String signedInUser() {
        return AppSettings.getInstance().getPreferences().getString("username", "");
    }

    private static void setText(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Runs pending main-looper work so the fragment transaction happens. If the shown fragment is
     * not LoginFragment, it fails and names that fragment.
     */
    private static LoginFragment openLogin(MainActivity activity) {
        activity.findViewById(R.id.log_in).performClick();
        ShadowLooper.idleMainLooper();
        Fragment shown = activity.getCurrentFragment();
        assertTrue(String.valueOf(shown), shown instanceof LoginFragment);
        return (LoginFragment) shown;
    }

    /**
     * Submits the way the keyboard's Done key on the password field does, not through a button.
     */
    private static void submit(LoginFragment login) {
        ((EditText) login.getView().findViewById(R.id.password)).onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    private static void register(MainActivity activity, String user, String password) {
        activity.findViewById(R.id.register).performClick();
        ShadowLooper.idleMainLooper();
        RegisterFragment form = (RegisterFragment) activity.getCurrentFragment();
        View root = form.getView();
        setText(root, R.id.register_username, user);
        setText(root, R.id.register_password, password);
        setText(root, R.id.register_confirm_password, password);
        setText(root, R.id.register_full_name, "Full " + user);
        setText(root, R.id.register_email, user + "@mail.example");
        setText(root, R.id.register_confirm_email, user + "@mail.example");
        form.attemptRegister();
    }

    @Test
    public void registerCreatesTheAccountSignsInAndTheWelcomePagesLeadToTheCollection() {
        MainActivity activity = App.launch();
        assertTrue(activity.getCurrentFragment() instanceof StartupFragment);

        register(activity, "reg-anna", "pw1");

        // Reaching the welcome pages marks a successful registration. After that, the service must
        // hold the user under the form's full name and the app must have saved the name.
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof WelcomeFragment, 20000));
        assertNotNull(App.service().user("reg-anna"));
        assertEquals("Full reg-anna", App.service().user("reg-anna").name);
        assertEquals("reg-anna", signedInUser());

        // Skipping the guide leaves the welcome pages for the collection.
        activity.getCurrentFragment().getView().findViewById(R.id.skip_guide_button).performClick();
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof CollectionFragment, 10000));
    }

    @Test
    public void registeringATakenNameShowsTheServicesError() {
        MainActivity first = App.launch();
        register(first, "reg-taken", "pw");
        assertTrue(App.waitFor(() -> "reg-taken".equals(signedInUser()), 20000));

        // Clearing the credentials makes the next launch start signed out, so the same name can be
        // registered a second time.
        AppSettings.getInstance().setCredentials("", "");
        MainActivity activity = App.launch();
        register(activity, "reg-taken", "other");
        // This waitFor result is not asserted, so the assertion below reports the dialog text that
        // was actually shown.
        App.waitFor(() -> "The user name reg-taken is already taken.".equals(dialogText()), 20000);
        assertEquals("The user name reg-taken is already taken.", dialogText());
        // The first password is unchanged, so the refused registration altered nothing on the
        // service.
        assertEquals("pw", App.service().user("reg-taken").password);
    }

    @Test
    public void logInWithAnExistingAccount() {
        MainActivity activity = App.launch();
        register(activity, "login-ben", "secret");
        assertTrue(App.waitFor(() -> "login-ben".equals(signedInUser()), 20000));
        AppSettings.getInstance().setCredentials("", "");

        MainActivity again = App.launch();
        LoginFragment login = openLogin(again);
        setText(login.getView(), R.id.username, "login-ben");
        setText(login.getView(), R.id.password, "secret");
        submit(login);

        assertTrue(App.waitFor(() -> again.getCurrentFragment() instanceof WelcomeFragment, 20000));
        assertEquals("login-ben", signedInUser());
    }

    @Test
    public void wrongPasswordShowsTheServicesErrorAndAnEmptyNameTheCodesOwnMessage() {
        MainActivity activity = App.launch();
        LoginFragment login = openLogin(activity);

        // With both fields empty, the app's own fill_all_fields message must appear after only
        // idling the main looper, with no wait for the service.
        submit(login);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.fill_all_fields), dialogText());
        // Dismissing it matters because dialogText returns null for a dialog that is not showing,
        // so the next check sees only the new dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        setText(login.getView(), R.id.username, "nobody-here");
        setText(login.getView(), R.id.password, "wrong");
        submit(login);
        App.waitFor(() -> "Wrong user name or password.".equals(dialogText()), 20000);
        assertEquals("Wrong user name or password.", dialogText());
        // The failed login leaves no saved user name and keeps the login screen.
        assertEquals("", signedInUser());
        assertTrue(activity.getCurrentFragment() instanceof LoginFragment);
    }

    @Test
    public void tryWithoutAnAccountMakesATemporaryUser() {
        MainActivity activity = App.launch();
        View link = activity.findViewById(R.id.try_without_user_account);
        // The link must be visible before the click. The confirmation dialog's positive button
        // accepts the temporary account.
        assertEquals(View.VISIBLE, link.getVisibility());
        link.performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Temporary account names start with tmp-, and the service must know the generated name.
        assertTrue(App.waitFor(() -> signedInUser().startsWith("tmp-"), 20000));
        assertNotNull(App.service().user(signedInUser()));
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof WelcomeFragment, 10000));
    }

    @Test
    public void lostPasswordAsksTheServiceWhichKnowsOnlyRegisteredAddresses() {
        MainActivity first = App.launch();
        register(first, "lost-carl", "pw");
        assertTrue(App.waitFor(() -> "lost-carl".equals(signedInUser()), 20000));
        AppSettings.getInstance().setCredentials("", "");

        MainActivity activity = App.launch();
        activity.findViewById(R.id.lost_account).performClick();
        ShadowLooper.idleMainLooper();
        EditText email = activity.getCurrentFragment().getView().findViewById(R.id.email);

        // An address no registered user gave brings back the service's refusal, which names the
        // address.
        email.setText("unknown@mail.example");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        App.waitFor(() -> "No account uses the e-mail address unknown@mail.example.".equals(dialogText()), 20000);
        assertEquals("No account uses the e-mail address unknown@mail.example.", dialogText());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // This is the address register built for lost-carl, so the app's sent_password_success
        // message follows.
        email.setText("lost-carl@mail.example");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(App.waitFor(() -> activity.getString(R.string.sent_password_success).equals(dialogText()), 20000));
    }

    @Test
    public void facebookSignInThroughTheStandIn() {
        // The account number set in this system property shows up in the saved name facebook-4711.
        // The finally block clears the property so no later test sees it.
        System.setProperty(com.facebook.login.LoginManager.ACCOUNT_PROPERTY, "4711");
        try {
            MainActivity activity = App.launch();
            activity.findViewById(R.id.facebook_log_in).performClick();

            assertTrue(App.waitFor(() -> "facebook-4711".equals(signedInUser()), 20000));
            assertNotNull(App.service().user("facebook-4711"));
            assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof WelcomeFragment, 10000));
        } finally {
            System.clearProperty(com.facebook.login.LoginManager.ACCOUNT_PROPERTY);
        }
    }

    @Test
    public void logOutFromSettingsForgetsTheAccount() {
        MainActivity first = App.launch();
        register(first, "out-dora", "pw");
        assertTrue(App.waitFor(() -> "out-dora".equals(signedInUser()), 20000));

        // The credentials were not cleared, so this launch starts with out-dora signed in.
        MainActivity activity = App.launch();
        activity.findViewById(R.id.drawer_item_settings).performClick();
        ShadowLooper.idleMainLooper();
        // The log-out row is found by its preference key. Clicking it opens a confirmation dialog,
        // and its positive button signs out.
        Preference logout = ((PreferenceFragmentCompat) activity.getCurrentFragment()).findPreference("LogoutSetting");
        logout.performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("", signedInUser());
    }

    @Test
    public void aThemeChosenOnTheWelcomePagesOpensThemAgainAfterTheRestart() {
        MainActivity activity = App.launch();
        register(activity, "theme-eva", "pw");
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof WelcomeFragment, 20000));
        ViewPager pager = activity.findViewById(R.id.pager);
        // Page 3 of the welcome pager holds the theme choices, and clicking white starts a new
        // MainActivity.
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        pager.findViewById(R.id.white).performClick();

        // The intent the activity fired is built into a fresh activity, which must reopen the
        // welcome pages on the same page.
        Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(String.valueOf(restarted.getCurrentFragment()), restarted.getCurrentFragment() instanceof WelcomeFragment);
        assertEquals(3, ((ViewPager) restarted.findViewById(R.id.pager)).getCurrentItem());
        // The next start opens the collection again.
        assertTrue(App.launch().getCurrentFragment() instanceof CollectionFragment);
    }
}
