/*
 * Checks two screens on a fresh install without any titles. One test opens the collection and
 * waits for its empty-collection text, then checks that the latest dialog, if any was shown,
 * contains no error text. The other opens the filter list and then the filter editor in filter
 * mode, and reads the hint offered in its name field. The private helpers walk the visible view
 * tree to gather texts or find the first EditText.
 */
package app.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.filter.CollectionFilterFragment;
import app.util.FragmentRouter;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** The collection screen on a fresh install, and the filter editor it leads to. */
@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {

    @Test
    public void aFreshCollectionLoadsThroughTheDefaultFilterAndShowsItsEmptyText() {
        // A fresh launch has no titles stored, so the collection can show only its empty text.
        MainActivity activity = App.launch();
        activity.showFragment(FragmentRouter.Screen.COLLECTION_VIEW);
        String empty = activity.getString(R.string.no_titles_loaded_on_device);
        // Up to 10 seconds are allowed for the collection load to finish and the empty text to
        // appear.
        assertTrue(App.waitFor(() -> hasText(activity.getCurrentFragment().getView(), empty), 10000));
        // the collection query (FilterManager's SQL for the default filter) ran without an error
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog at all counts as no error, so texts stays empty and the assertion passes.
        String texts = dialog == null ? "" : allTexts(dialog.getWindow().getDecorView());
        // The collected texts are the failure message, so a failing run shows what the dialog
        // said.
        assertTrue(texts, !texts.contains("Error"));
    }

    @Test
    public void aNewFilterIsOfferedTheNextGeneratedName() {
        MainActivity activity = App.launch();
        // The filter list is shown first so the editor opens on top of it.
        activity.showFragment(FragmentRouter.Screen.COLLECTION_FILTER_LIST);
        Bundle args = new Bundle();
        // The editor's mode is passed as the enum's ordinal under the "mode" key.
        args.putInt("mode", CollectionFilterFragment.FilterMode.FILTER.ordinal());
        activity.showFragmentWithArgs(FragmentRouter.Screen.CREATE_COLLECTION_LIST_FILTER, args);
        // The condition never holds, so this is a pause for the fragment transaction to finish.
        App.waitFor(() -> false, 300);

        assertTrue(activity.getCurrentFragment() instanceof CollectionFilterFragment);
        EditText name = findEditText(activity.getCurrentFragment().getView());
        assertNotNull(name);
        // The hint is the menu's filter label followed by " 1", the first generated name on a
        // fresh install.
        assertEquals(activity.getString(R.string.menu_Filter) + " 1", String.valueOf(name.getHint()));
    }

    private static boolean hasText(View view, String text) {
        // A view that is still null, as before the fragment has its view, counts as not showing
        // the text.
        return view != null && allTexts(view).contains(text);
    }

    private static String allTexts(View view) {
        StringBuilder sb = new StringBuilder();
        // Texts are appended in depth-first order, each followed by a newline.
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A hidden view's whole subtree is skipped, so texts of unused recycled rows are not
        // collected.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // EditText and Button are TextViews too, so their texts are collected as well.
        if (view instanceof TextView)
            sb.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), sb);
    }

    /** The first EditText whose row is shown (recycled rows hide the views they do not use). */
    private static EditText findEditText(View view) {
        // Hidden views and their children are skipped, as in collect.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }
}
