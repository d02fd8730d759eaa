package app.itemdetails;

import static harness.App.texts;
import static app.itemdetails.DetailsScreen.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** Reporting incorrect data for a title from the foot of its details. */
@RunWith(RobolectricTestRunner.class)
public class DetailsReportTest {

    @After
    public void leaveApp() {
        leave();
    }

    /** Scrolls the details list to its footer and taps "Report incorrect data". */
    private static void tapReport(ItemDetailsFragment details) {
        RecyclerView rv = recycler(details);
        for (int i = rv.getAdapter().getItemCount() - 1; i >= 0; i--) {
            rv.scrollToPosition(i);
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            View button = h == null ? null : h.itemView.findViewById(R.id.report_incorrect_data);
            if (button != null) {
                button.performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no report button in " + listText(details));
    }

    /**
     * Opens Iron's details and its report form. While the stored change dates differ from the service's, the title
     * update is asked first (the details screen's load saves them empty); then the stored actor count (below the
     * most) is warned of: each is answered Yes.
     */
    private static AlertDialog openTheReportForm(MainActivity activity) {
        tapReport(open(activity, IRON_BLURAY));
        String update = activity.getString(R.string.ask_update_title), actors = activity.getString(R.string.not_all_actors_warning);
        App.waitFor(() -> alert() != null && alert().isShowing() && (texts(alert().getWindow().getDecorView()).contains(update)
                || texts(alert().getWindow().getDecorView()).contains(actors)), 8000);
        if (texts(alert().getWindow().getDecorView()).contains(update))
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitAlert(actors).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return awaitAlert(activity.getString(R.string.report_incorrect_title));
    }

    @Test
    public void aReportTypedForATitleReachesTheServiceAndIsThanked() {
        MainActivity activity = launchSynced("reporter", IRON_BLURAY);
        AlertDialog report = openTheReportForm(activity);
        EditText text = all(report.getWindow().getDecorView(), EditText.class).get(0);
        // The code's own check: Done stays disabled while the text is empty.
        assertFalse(report.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        text.setText("The running time is wrong");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitAlert(activity.getString(R.string.would_you_like_to_include_evidence_image)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        awaitAlert(activity.getString(R.string.thank_for_report_promt));
        for (Dialog shown : ShadowDialog.getShownDialogs())
            assertFalse(shown.isShowing() && texts(shown.getWindow().getDecorView()).contains(activity.getString(R.string.please_wait)));
        assertTrue(App.service().user("reporter").received.toString(), App.service().user("reporter").received.stream().anyMatch(r ->
                r.startsWith("ReportDiscTitleIncorrectData:") && r.contains(IRON_BLURAY) && r.contains("The running time is wrong")));
    }

    /** The screen is recreated (a turn) while the report is on its way: the app goes on, and the report reaches the service. */
    @Test
    public void aReportStillOnItsWayWhenTheScreenIsRecreatedReachesTheService() {
        MainActivity activity = launchSynced("turning-reporter", IRON_BLURAY);
        AlertDialog report = openTheReportForm(activity);
        all(report.getWindow().getDecorView(), EditText.class).get(0).setText("The edition is wrong");
        report.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        awaitAlert(activity.getString(R.string.would_you_like_to_include_evidence_image)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        activity.recreate();
        assertTrue(App.waitFor(() -> App.service().user("turning-reporter").received.stream().anyMatch(r ->
                r.startsWith("ReportDiscTitleIncorrectData:") && r.contains("The edition is wrong")), 8000));
        settle();
    }
}
