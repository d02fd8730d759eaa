package app.search3;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import app.core.AppSettings;
import app.database.MovieDatabase;
import app.util.FragmentRouter.Screen;
import app.util.TitledScreen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** Issue 10's start: a signed-in user on the collection screen, and what a user does on the adding screens. */
public final class AddingJobs {
    private AddingJobs() {
    }

    public static MainActivity launchSignedIn(String user) {
        App.service();
        ApiRequest create = new ApiRequest(ServiceCommand.CreateUser);
        create.setSync(true);
        create.addParam("username", user);
        create.addParam("password", "secret");
        create.get();
        AppSettings.getInstance().setCredentials(user, "secret");
        MainActivity activity = App.launch();
        App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && !MovieDatabase.INSTANCE.hasLookupProvider(), 5000);
        return activity;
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

    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE)
            return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    public static View find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE)
            return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null)
                    return v;
            }
        return null;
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

    public static <T extends View> T first(View root, Class<T> type) {
        return find(root, type, true);
    }

    /** The first view of the type, shown or not. */
    public static <T extends View> T firstOf(View root, Class<T> type) {
        return find(root, type, false);
    }

    private static <T extends View> T find(View root, Class<T> type, boolean shown) {
        if (root == null || shown && root.getVisibility() != View.VISIBLE)
            return null;
        if (type.isInstance(root))
            return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), type, shown);
                if (v != null)
                    return v;
            }
        return null;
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
