package app.settings;

import static harness.App.find;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import app.util.TitledScreen;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** Steps the settings jobs share: a signed-in start, the side menu's Settings, rows and dialogs. */
public final class SettingsUi {
    private SettingsUi() {
    }

    /** An account on the service's stand-in, signed in before the app starts. */
    public static MainActivity launchSignedIn(String user) {
        App.createAccount(user);
        return App.launch();
    }

    public static Screen screenOf(MainActivity activity) {
        Fragment f = activity.getCurrentFragment();
        return f instanceof TitledScreen ? ((TitledScreen) f).getScreen() : null;
    }

    /** The side menu's Settings. */
    public static void openSettings(MainActivity activity) {
        activity.findViewById(R.id.drawer_item_settings).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the settings row with this key on the screen shown now. */
    public static void clickPreference(MainActivity activity, String key) {
        Preference p = preference(activity, key);
        if (p == null)
            throw new AssertionError("no preference " + key + " on " + screenOf(activity));
        p.performClick();
        ShadowLooper.idleMainLooper();
    }

    @SuppressWarnings("unchecked")
    public static <T extends Preference> T preference(MainActivity activity, String key) {
        return (T) ((PreferenceFragmentCompat) activity.getCurrentFragment()).findPreference(key);
    }

    /** Scrolls to the row of this setting and clicks the row's own view, as a finger does. */
    public static void clickRow(MainActivity activity, String key) {
        ((PreferenceFragmentCompat) activity.getCurrentFragment()).scrollToPreference(key);
        App.waitFor(() -> false, 100);
        String text = String.valueOf(preference(activity, key).getTitle());
        View v = find(activity.getCurrentFragment().getView(), text);
        if (v == null)
            throw new AssertionError("no row shows " + text);
        while (!v.isClickable() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The message of the dialog shown last, or null when none is showing. */
    public static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : String.valueOf(message.getText());
    }
}
