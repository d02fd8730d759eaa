package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import com.google.firebase.messaging.RemoteMessage;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import app.core.AppSettings;
import app.util.FragmentRouter;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.fcm.PushNotificationsService;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;
import messaging.TokenRegistrationTask;

/**
 * The profile, push message and device token jobs of issue 13 from the app's start against the
 * service's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    private static void createUser(String user) {
        App.service();
        ApiRequest create = new ApiRequest(ServiceCommand.CreateUser);
        create.addParam("username", user);
        create.addParam("password", "pw");
        create.addParam("name", "Name " + user);
        create.addParam("email", user + "@mail.example");
        create.get();
        assertNotNull(App.service().user(user));
    }

    private static MainActivity launchAs(String user) {
        AppSettings.getInstance().setCredentials(user, "pw");
        return App.launch();
    }

    private static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theProfileShowsTheSignedInUser() {
        createUser("prof-ann");
        MainActivity activity = launchAs("prof-ann");
        activity.showFragment(FragmentRouter.Screen.PROFILE);
        App.waitFor(() -> activity.getCurrentFragment() instanceof app.profile.ProfileFragment, 5000);
        View root = activity.getCurrentFragment().getView();
        assertEquals("prof-ann", String.valueOf(((TextView) root.findViewById(R.id.username)).getText()));
        assertTrue(App.waitFor(() -> "Name prof-ann".equals(String.valueOf(((TextView) root.findViewById(R.id.fullname)).getText())), 20000));
    }

    @Test
    public void editTheProfilesDisplayName() {
        createUser("edit-ann");
        MainActivity activity = launchAs("edit-ann");
        activity.showFragment(FragmentRouter.Screen.EDIT_PROFILE);
        App.waitFor(() -> activity.getCurrentFragment() instanceof app.profile.EditProfileFragment, 5000);
        View root = activity.getCurrentFragment().getView();
        ((TextView) root.findViewById(R.id.full_name)).setText("Ann Edited");
        activity.invalidateOptionsMenu();
        String submit = activity.getString(R.string.submit);
        assertTrue(App.waitFor(() -> findText(activity.getWindow().getDecorView(), submit) != null, 5000));
        ((View) findText(activity.getWindow().getDecorView(), submit).getParent()).performClick();
        assertTrue(App.waitFor(() -> "Ann Edited".equals(App.service().user("edit-ann").name), 20000));
    }

    @Test
    public void theDeviceTokenIsRegisteredWithTheService() {
        createUser("tok-ann");
        launchAs("tok-ann");
        new TokenRegistrationTask("token-42").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(App.waitFor(() -> App.service().user("tok-ann").devices.containsKey("token-42"), 20000));
        assertTrue(App.waitFor(() -> "token-42".equals(AppSettings.getInstance().getPreferences().getString("FirebaseDeviceToken", "")), 5000));
    }

    @Test
    public void aPushMessageShowsANotification() {
        App.launch();
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "New friend");
        data.putString("gcm.n.body", "ben approved your request");
        PushNotificationsService service = Robolectric.buildService(PushNotificationsService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, Shadows.shadowOf(nm).size());
        assertEquals("ben approved your request", Shadows.shadowOf(Shadows.shadowOf(nm).getAllNotifications().get(0)).getContentText());
    }
}
