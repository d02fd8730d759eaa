package app.search3;

import static harness.App.texts;
import static harness.App.find;
import static harness.App.first;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import api.request.SyncManager;
import app.database.MovieDatabase;
import app.util.FragmentRouter.Screen;
import app.util.TitledScreen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** The adding jobs' start: a signed-in user on the collection screen, and what a user does on the adding screens. */
public final class AddingJobs {
    private AddingJobs() {
    }

    public static MainActivity launchSignedIn(String user) {
        App.createAccount(user);
        MainActivity activity = App.launch();
        App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && !MovieDatabase.INSTANCE.hasLookupProvider(), 5000);
        return activity;
    }

    /** The app's adding is over: its queue is empty and no sync runs on into the next test. */
    public static boolean addingEnded() {
        return MovieDatabase.INSTANCE.countItemsToAdd() == 0 && !SyncManager.INSTANCE.isBusy();
    }

    public static Screen screenOf(MainActivity activity) {
        Fragment f = activity.getCurrentFragment();
        return f instanceof TitledScreen ? ((TitledScreen) f).getScreen() : null;
    }

    public static boolean waitForScreen(MainActivity activity, Screen screen) {
        return App.waitFor(() -> screenOf(activity) == screen, 8000);
    }

    /** The collection's add button, then one of the two buttons it opens. */
    public static void clickAdd(MainActivity activity, int which) {
        App.waitFor(() -> activity.findViewById(R.id.fab_add_item) != null, 5000);
        activity.findViewById(R.id.fab_add_item).performClick();
        App.waitFor(() -> false, 300);
        activity.findViewById(which).performClick();
    }

    /** Clicks the nearest clickable view around the one showing the text. */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null)
            throw new AssertionError("no view shows " + text + " in " + texts(root));
        while (!v.isClickable() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
    }

    /** The texts of the dialog shown last, or "" when none is showing. */
    public static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : String.join(" | ", texts(d.getWindow().getDecorView()));
    }

    public static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }

    public static EditText editText(View root) {
        return first(root, EditText.class);
    }
}
