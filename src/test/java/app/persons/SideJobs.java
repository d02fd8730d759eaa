/*
 * Shared steps for the persons tests. launchWithCollection creates an account, launches the app,
 * and saves three titles, each with a director and an actor stored through
 * MovieDatabase.savePersons. One person directs two of the titles, which gives the Credits tab a
 * count of two. The other helpers read a screen as text, click a view by its text, and list the
 * window manager's root views by reflection.
 */
package app.persons;

import static harness.App.texts;
import static harness.App.find;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.database.MovieDatabase;
import app.model.Disc;
import app.model.MediaType2;
import app.model.PersonsInfo;
import app.model.SearchFilter;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** The persons jobs' start: a signed-in user whose collection holds three titles with their persons. */
public final class SideJobs {
    private SideJobs() {
    }

    public static MainActivity launchWithCollection(String user) {
        App.createAccount(user);
        MainActivity activity = App.launch();
        // Each row holds the id, title and media type, followed by the persons. Index 3 is saved
        // as the director and every later name as an actor.
        String[][] titles = {
                {"T1", "The Iron Meridian", "Blu-ray", "Ada Quill", "Marcus Vey"},
                {"T2", "Harbour Lights", "DVD", "Ada Quill", "Tomas Hale"},
                {"T3", "Seven Bridges", "Blu-ray", "Ivo Brandt", "Lena Orsk"}};
        for (String[] t : titles) {
            Disc disc = new Disc(t[0]);
            disc.setTitle(t[1]);
            disc.setMediaType(t[2]);
            // The disc is saved first; its persons are then stored under the same id.
            disc.saveToDatabase();
            PersonsInfo persons = new PersonsInfo();
            for (int i = 3; i < t.length; i++) {
                SearchFilter p = new SearchFilter();
                p.setFullName(t[i]);
                p.setRole(i == 3 ? SearchFilter.PersonRole.DIRECTOR : SearchFilter.PersonRole.ACTOR);
                persons.getPersons().add(p);
            }
            // The last argument is the number of persons just added, which is 2 for every row
            // here.
            MovieDatabase.INSTANCE.savePersons(t[0], MediaType2.DISC, persons, persons.getPersons().size());
        }
        return activity;
    }

    public static String screenText(MainActivity activity) {
        // Joins every shown text with " | " so an assertion can search a single string and print
        // it when it fails.
        return String.join(" | ", texts(activity.getCurrentFragment().getView()));
    }

    /** Clicks the nearest clickable view around the one showing the text. */
    public static void click(View root, String text) {
        View v = find(root, text);
        if (v == null)
            throw new AssertionError("no view shows " + text);
        // Climbs until it reaches a clickable view or the top of the view tree, where the parent
        // is no longer a View. In that case the click goes to the root view.
        while (!v.isClickable() && v.getParent() instanceof View)
            v = (View) v.getParent();
        v.performClick();
    }

    /** The content of the window opened last (a popup), as the window manager holds it. */
    public static View latestWindow() {
        List<View> views = windows();
        // Throws IndexOutOfBoundsException when the window manager holds no windows.
        return views.get(views.size() - 1);
    }

    /** The root views of all windows the window manager holds. */
    @SuppressWarnings("unchecked")
    public static List<View> windows() {
        try {
            // Reads the private mViews list of WindowManagerGlobal. The returned ArrayList is a
            // separate list, so later window changes do not alter what the caller iterates; any
            // reflection failure becomes an IllegalStateException.
            Class<?> g = Class.forName("android.view.WindowManagerGlobal");
            Object global = g.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field f = g.getDeclaredField("mViews");
            f.setAccessible(true);
            return new ArrayList<>((List<View>) f.get(global));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
