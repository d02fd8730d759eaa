/*
 * Covers viewing and editing the profile, uploading an avatar, registering a device token and
 * showing a push notification, checking results against the user records App.service() holds.
 * createUser has to run first: it creates the account through a CreateUser request and asserts
 * that the service holds it. launchAs then stores the same credentials before launching, so the
 * app starts signed in. The editor tests open EDIT_PROFILE, fill fields and press the action bar's
 * Submit, which submitButton finds by its label. The password test redirects the service URL
 * system property for one request and restores it in a finally block.
 */
package app.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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
 * The profile, push message and device token jobs from the app's start against the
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
        // The assertion right after expects the user to exist at once, so get() has to complete
        // the request before returning.
        create.get();
        assertNotNull(App.service().user(user));
    }

    private static MainActivity launchAs(String user) {
        // The credentials are stored before launch, so the launched activity starts as this user.
        AppSettings.getInstance().setCredentials(user, "pw");
        return App.launch();
    }

    private static void openEditProfile(MainActivity activity) {
        activity.showFragment(FragmentRouter.Screen.EDIT_PROFILE);
        App.waitFor(() -> activity.getCurrentFragment() instanceof app.profile.EditProfileFragment, 5000);
    }

    /** The editor's Submit in the action bar, once the menu shows it. */
    private static View submitButton(MainActivity activity) {
        // The options menu is rebuilt so the editor's Submit item is present; the label is then
        // searched for in the whole window.
        activity.invalidateOptionsMenu();
        String submit = activity.getString(R.string.submit);
        assertTrue(App.waitFor(() -> findText(activity.getWindow().getDecorView(), submit) != null, 5000));
        // The text view's parent is returned, because the parent is the view that takes the click
        // for the action item.
        return (View) findText(activity.getWindow().getDecorView(), submit).getParent();
    }

    /**
     * Depth-first search that returns the first match in child order. contentEquals needs the
     * whole text to match, so a label merely containing the text is skipped.
     */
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
        // The username is shown at once, but the full name only arrives from the service, hence
        // the wait of up to 20 seconds.
        assertTrue(App.waitFor(() -> "Name prof-ann".equals(String.valueOf(((TextView) root.findViewById(R.id.fullname)).getText())), 20000));
    }

    @Test
    public void editTheProfilesDisplayName() {
        createUser("edit-ann");
        MainActivity activity = launchAs("edit-ann");
        openEditProfile(activity);
        View root = activity.getCurrentFragment().getView();
        ((TextView) root.findViewById(R.id.full_name)).setText("Ann Edited");
        submitButton(activity).performClick();
        // Success is checked on the service's stored record rather than on the screen.
        assertTrue(App.waitFor(() -> "Ann Edited".equals(App.service().user("edit-ann").name), 20000));
    }

    @Test
    public void aPasswordChangeThatNeverReachedTheServiceKeepsTheStoredPassword() {
        createUser("pass-ann");
        MainActivity activity = launchAs("pass-ann");
        openEditProfile(activity);
        View root = activity.getCurrentFragment().getView();
        ((TextView) root.findViewById(R.id.password)).setText("pw");
        ((TextView) root.findViewById(R.id.new_password)).setText("pw2");
        ((TextView) root.findViewById(R.id.confirm_password)).setText("pw2");
        View submit = submitButton(activity);
        // The network is down when the change is sent.
        String url = System.getProperty("mymovies.service.url");
        // Every request made while the property points here goes to a local address instead of the
        // configured service.
        System.setProperty("mymovies.service.url", "http://127.0.0.1:9/");
        try {
            submit.performClick();
            // The wait ends when the stored password changes or when a dialog other than a
            // progress dialog is showing. Because the password is asserted unchanged afterwards,
            // only the dialog branch lets the test pass.
            assertTrue(App.waitFor(() -> !"pw".equals(AppSettings.getInstance().getPreferences().getString("password", ""))
                    || (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)), 60000));
        } finally {
            // Restored even if the wait fails, so later tests reach the service again.
            System.setProperty("mymovies.service.url", url);
        }
        assertEquals("pw", AppSettings.getInstance().getPreferences().getString("password", ""));
        assertEquals("pw", App.service().user("pass-ann").password);
        // After the failed change the editor stays current instead of navigating away.
        assertTrue(activity.getCurrentFragment() instanceof app.profile.EditProfileFragment);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anAvatarFromThePhotoLibraryIsUploadedAndShownInTheSideMenu() throws Exception {
        createUser("ava-ann");
        // A photo as a camera leaves it: a JPEG file in the library.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "7.jpg");
        Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            red.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Robolectric.setupContentProvider(harness.Gallery.class, "media");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = launchAs("ava-ann");
        openEditProfile(activity);
        activity.getCurrentFragment().getView().findViewById(R.id.change_avatar_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A fixed 100 ms pause so the pick activity has been started before it is read.
        App.waitFor(() -> false, 100);
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Delivers RESULT_OK with the image URI, as the library would after a choice.
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        submitButton(activity).performClick();
        // The upload counts as done once the service holds a non-empty avatar for the user.
        assertTrue(App.waitFor(() -> !App.service().user("ava-ann").avatar.isEmpty(), 20000));

        // The side menu shows the uploaded picture. (Robolectric's MediaStore.Images.Media.getBitmap,
        // which the upload reads, hands back a blank 100x100 bitmap, so its colour is not the photo's.)
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(activity.getDrawer(), false);
        ImageView avatar = activity.getDrawer().findViewById(R.id.avatar);
        // Only checks that a bitmap drawable is shown, since its pixels are not the photo's.
        assertTrue(App.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable, 20000));
    }

    @Test
    public void theDeviceTokenIsRegisteredWithTheService() {
        createUser("tok-ann");
        launchAs("tok-ann");
        // Runs the registration task on the thread pool with a fixed token. The test waits for the
        // service's device map and for the stored FirebaseDeviceToken preference to hold it.
        new TokenRegistrationTask("token-42").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        assertTrue(App.waitFor(() -> App.service().user("tok-ann").devices.containsKey("token-42"), 20000));
        assertTrue(App.waitFor(() -> "token-42".equals(AppSettings.getInstance().getPreferences().getString("FirebaseDeviceToken", "")), 5000));
    }

    @Test
    public void aPushMessageShowsANotification() {
        // No account is needed; the app only has to be running when the message arrives.
        App.launch();
        Bundle data = new Bundle();
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "New friend");
        data.putString("gcm.n.body", "ben approved your request");
        // The service is built and created by Robolectric, and the message is handed to
        // onMessageReceived directly, with no connection to Firebase.
        PushNotificationsService service = Robolectric.buildService(PushNotificationsService.class).create().get();
        service.onMessageReceived(new RemoteMessage(data));
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted, and its content text is the message body.
        assertEquals(1, Shadows.shadowOf(nm).size());
        assertEquals("ben approved your request", Shadows.shadowOf(Shadows.shadowOf(nm).getAllNotifications().get(0)).getContentText());
        // Android 8 and later show only a notification on a channel the app created.
        assertNotNull(nm.getNotificationChannel(Shadows.shadowOf(nm).getAllNotifications().get(0).getChannelId()));
    }
}
