/*
 * Takes every XML file in the layout source folder and turns its name into an R.layout id by
 * reflection. Each layout is inflated against a FrameLayout parent without attaching it, then
 * measured at an exact 1080 by 1920. Failures are collected with their innermost cause rather than
 * stopping at the first one, so a single run reports every broken layout.
 */
package layouts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;

/**
 * Every layout of src/main/res/layout inflates in the app's themed activity (so each custom view it
 * names exists and has its XML constructor) and survives a measure pass.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {
    @Test
    public void everyAppLayoutInflatesAndMeasures() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        LayoutInflater inflater = activity.getLayoutInflater();

        // The path is relative to the working directory, so the test must run from the module
        // folder; elsewhere listFiles returns null.
        File[] files = new File("src/main/res/layout").listFiles();
        // Also fails if 200 or fewer files are found.
        assertTrue("no layouts found", files != null && files.length > 200);
        List<String> failures = new ArrayList<>();
        for (File file : files) {
            // For example, "row_item.xml" becomes the field name "row_item".
            String name = file.getName().replace(".xml", "");
            try {
                // A file with no matching R.layout field throws NoSuchFieldException here, and it
                // is recorded like any other failure.
                int id = R.layout.class.getField(name).getInt(null);
                // Passing a parent with attachToRoot false lets the root's layout_ attributes be
                // applied without adding the view anywhere.
                View view = inflater.inflate(id, new FrameLayout(activity), false);
                view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            } catch (Throwable t) {
                Throwable cause = t;
                // Walks to the innermost cause, which usually holds the view constructor's own
                // error. The self-reference check stops the walk at a throwable that is its own
                // cause.
                while (cause.getCause() != null && cause.getCause() != cause) {
                    cause = cause.getCause();
                }
                failures.add(name + ": " + cause);
            }
        }
        // Comparing against an empty string makes JUnit print every failing layout, one per line,
        // in the failure message.
        assertEquals("", String.join("\n", failures));
    }
}
