/*
 * Static helpers through which the details tests act as a user. They own titles on the stub
 * service, sync them into the app, open a title's details, find and tap its rows, toolbar items,
 * menus and dialogs, and wait for background work. launchSynced must run first in a test; it keeps
 * the activity in launched so that leave can finish it at the test's end. Row lookups go through
 * recycler, which picks the details list whose adapter item matches the fragment's current item.
 * findRow and listText then scroll to each adapter position and force a 480 by 800 layout so that
 * row is bound before it is read.
 */
package app.itemdetails;

import static harness.App.texts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import api.request.ApiRequest;
import api.request.ServiceCommand;
import api.request.SyncManager;
import app.collection.CollectionFragment;
import app.core.AppSettings;
import app.customization.DetailField;
import app.customization.DetailsCustomization;
import app.customization.ItemDetailsAdapter;
import app.database.MovieDatabase;
import app.util.FragmentRouter;
import app.util.TitledScreen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;
import servicestub.ServiceStub;

/** What the details tests do as a user: own titles online, sync, open one, tap its rows and menus. */
public final class DetailsScreen {
    /**
     * Title ids that tests post to the service to own them, then pass to open to show their
     * details.
     */
    public static final String IRON_BLURAY = "9c4d5e60-0001-4000-8000-000000000001";
    public static final String HARBOUR_DVD = "9c4d5e60-0003-4000-8000-000000000003";
    static final String NIGHT_SHIFT_DVD = "9c4d5e60-0006-4000-8000-000000000006";

    private DetailsScreen() {
    }

    /**
     * The activity of the running test, set by launchSynced and cleared by leave; being static, it
     * holds at most one activity at a time.
     */
    private static MainActivity launched;

    /**
     * The user leaves the app at a test's end. The app's singletons outlive a test within one class, so
     * a finishing activity keeps its screens from answering the next test's sync callbacks.
     */
    public static void leave() {
        // Nothing is finished when the test never launched the app.
        if (launched != null)
            launched.finish();
        launched = null;
    }

    /** A user whose online collection holds the given titles, signed in, synced from the side menu, on the collection list. */
    public static MainActivity launchSynced(String user, String... titleIds) {
        ServiceStub service = App.createAccount(user);
        // The collection's view type is set before launch, so the app starts with the list view.
        AppSettings.getInstance().setCollectionViewType(CollectionFragment.CollectionViewType.LIST);
        for (String id : titleIds) {
            // Not setSync: a "sync" request is sent without the signed-in user's credentials.
            ApiRequest add = new ApiRequest(ServiceCommand.PostAddTitleToCollectionExtended);
            add.addParam("titleid", id);
            add.addParam("addmovies", "true");
            // Each id is posted as an Owned title with addmovies set to true; a failed post stops
            // the test with the request's error text.
            add.post("<PersonalData><Group>Owned</Group></PersonalData>");
            assertTrue(add.getError(), add.isSuccessful());
        }
        // The app starts only after the online collection is filled, so the sync below pulls every
        // title in it.
        MainActivity activity = App.launch();
        launched = activity;
        activity.findViewById(R.id.drawer_item_synchronized).performClick();
        // First waits up to 2 seconds for the sync to start, ignoring a timeout. Without this, the
        // idle check below could pass before the sync had begun.
        App.waitFor(() -> SyncManager.instance.isBusy(), 2000);
        // At least one id is needed, as titleIds[0] is read; only that first title is checked to
        // be known locally.
        assertTrue(App.waitFor(() -> !SyncManager.instance.isBusy() && MovieDatabase.instance.isItemKnown(titleIds[0]).getValue() == Boolean.TRUE, 30000));
        activity.showFragment(FragmentRouter.Screen.COLLECTION_VIEW);
        // The collection's listener must hold at least as many titles as were given. On failure
        // the message includes the screen text, the fragment and the listener's titles.
        assertTrue("collection after sync: " + screenText(activity) + " " + activity.getCurrentFragment() + " " + (MovieDatabase.INSTANCE.dbListener == null ? "no listener" : MovieDatabase.INSTANCE.dbListener.getTitles()),
                App.waitFor(() -> MovieDatabase.INSTANCE.dbListener != null && MovieDatabase.INSTANCE.dbListener.getTitles().size() >= titleIds.length, 10000));
        return activity;
    }

    static ServiceStub.Owned online(String user, String id) {
        // The stub's record of the title for that user, looked up by the id in lower case, so
        // callers may pass ids in any case.
        return App.service().user(user).items.get(id.toLowerCase());
    }

    /** Opens the title with the given id as a tap on its collection row does. */
    static ItemDetailsFragment open(MainActivity activity, String id) {
        // The result of this wait is ignored; if the collection is still not current, the cast on
        // the next line fails instead.
        App.waitFor(() -> activity.getCurrentFragment() instanceof CollectionFragment, 3000);
        ((CollectionFragment) activity.getCurrentFragment()).onItemClicked(id);
        assertTrue(App.waitFor(() -> screenOf(activity) == FragmentRouter.Screen.MULTIPLE_COLLECTION_ITEMS_DETAILS, 3000));
        ItemDetailsFragment details = (ItemDetailsFragment) activity.getCurrentFragment();
        // On failure the message shows the item, the screen text, the pager's page and child
        // counts and the toolbar ids, to tell apart why no list appeared.
        assertTrue("details not shown: item " + details.getCurrentItem() + " " + screenText(activity) + " pager " + (findPager(details.getView()) == null ? "none" : findPager(details.getView()).getAdapter().getCount() + " children " + findPager(details.getView()).getChildCount())  + " menu " + menuIds(activity),
                App.waitFor(() -> details.getCurrentItem() != null && recycler(details) != null, 8000));
        // settle gives pending work 300 ms before the fragment is returned.
        settle();
        return details;
    }

    /** Waits until the details screen the app opened shows the title with the given id. */
    static ItemDetailsFragment awaitDetails(MainActivity activity, String id) {
        // Unlike open, this does not start the navigation; it only waits, and it matches the id
        // ignoring case.
        assertTrue("details of " + id + " not shown: " + screenText(activity), App.waitFor(() -> activity.getCurrentFragment() instanceof ItemDetailsFragment
                && ((ItemDetailsFragment) activity.getCurrentFragment()).getCurrentItem() != null
                && id.equalsIgnoreCase(((ItemDetailsFragment) activity.getCurrentFragment()).getCurrentItem().getIdOnServer())
                && recycler((ItemDetailsFragment) activity.getCurrentFragment()) != null, 8000));
        settle();
        return (ItemDetailsFragment) activity.getCurrentFragment();
    }

    static List<String> menuIds(MainActivity activity) {
        List<String> out = new ArrayList<>();
        android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++)
            out.add(menu.getItem(i).getItemId() == 0 ? "0" : activity.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
        return out;
    }

    static androidx.viewpager.widget.ViewPager findPager(View view) {
        // The first pager found in depth-first order from the given view, or null when there is
        // none.
        List<androidx.viewpager.widget.ViewPager> p = all(view, androidx.viewpager.widget.ViewPager.class);
        return p.isEmpty() ? null : p.get(0);
    }

    static FragmentRouter.Screen screenOf(MainActivity activity) {
        Fragment f = activity.getCurrentFragment();
        // Null when the current fragment does not implement TitledScreen, so comparisons with a
        // screen simply fail.
        return f instanceof TitledScreen ? ((TitledScreen) f).getScreen() : null;
    }

    static void settle() {
        // With a condition that never holds, the wait lasts its whole 300 ms timeout; the result
        // is ignored.
        App.waitFor(() -> false, 300);
    }

    /** Waits until the personal-data or collection task the app started has ended. */
    static void awaitSync() {
        // As in launchSynced: it waits up to 1.5 seconds for the task to start, ignoring a
        // timeout, so a task not yet begun is not taken as finished.
        App.waitFor(() -> SyncManager.instance.isBusy(), 1500);
        assertTrue(App.waitFor(() -> !SyncManager.instance.isBusy(), 20000));
        settle();
    }

    /** The details list of the page the pager shows. */
    static RecyclerView recycler(ItemDetailsFragment details) {
        // Null until the fragment has a view and an item, so a wait on a non-null result waits for
        // both.
        if (details.getView() == null || details.getCurrentItem() == null)
            return null;
        // The pager can hold lists for other pages too; matching the adapter's item to the current
        // item's server id picks the shown page.
        for (RecyclerView rv : all(details.getView(), RecyclerView.class))
            if (rv.getAdapter() instanceof ItemDetailsAdapter
                    && ((ItemDetailsAdapter) rv.getAdapter()).getItem().getIdOnServer().equals(details.getCurrentItem().getIdOnServer()))
                return rv;
        return null;
    }

    /** Scrolls the details list to the row of the field and taps it; opens the personal-data rows first if they are folded. */
    static void tapField(ItemDetailsFragment details, DetailsCustomization.DetailsField field) {
        fieldRow(details, field).performClick();
        settle();
    }

    /** The row of the field; opens the personal-data rows first if they are folded. */
    static View fieldRow(ItemDetailsFragment details, DetailsCustomization.DetailsField field) {
        // First looks among the rows as they are; the personal-data section is unfolded only when
        // the field is not found.
        View row = findRow(details, field);
        if (row == null) {
            // The section header is matched by tag identity with the section constant.
            View more = findRow(details, DetailsCustomization.DetailsSection.PERSONAL_DATA);
            if (more != null) {
                more.performClick();
                settle();
            }
            row = findRow(details, field);
        }
        assertTrue("no row " + field, row != null);
        return row;
    }

    /**
     * Scans every adapter position in order. Each position is scrolled to and laid out at 480 by
     * 800 so its holder is bound; positions still unbound are skipped. A view matches when its tag
     * is the given object itself, or is a DetailField whose field type is that object. The first
     * match in adapter order, then depth-first within the row, is returned; otherwise null.
     */
    static View findRow(ItemDetailsFragment details, Object tag) {
        RecyclerView rv = recycler(details);
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h == null)
                continue;
            for (View v : all(h.itemView, View.class)) {
                Object t = v.getTag();
                if (t == tag || (t instanceof DetailField && ((DetailField) t).getFieldType() == tag))
                    return v;
            }
        }
        return null;
    }

    /**
     * Depth-first, parent before children, with the given view itself included when it has the
     * type.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(view))
            out.add(type.cast(view));
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return out;
    }

    /** All texts the details list holds, scrolling through it. */
    static String listText(ItemDetailsFragment details) {
        RecyclerView rv = recycler(details);
        StringBuilder sb = new StringBuilder();
        // Same scroll-and-layout pass as findRow, adding one line of texts for each row it can
        // bind.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            if (h != null)
                sb.append(texts(h.itemView)).append('\n');
        }
        return sb.toString();
    }

    static String screenText(MainActivity activity) {
        Fragment f = activity.getCurrentFragment();
        // Empty when there is no current fragment or it has no view yet, so callers can use
        // contains without a null check.
        return f == null || f.getView() == null ? "" : texts(f.getView()).toString();
    }

    /** Taps a toolbar action of the current screen. */
    static void tapToolbar(MainActivity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Fails with the item's resource name when the current toolbar menu lacks it.
        assertTrue("no toolbar item " + activity.getResources().getResourceEntryName(itemId), toolbar.getMenu().findItem(itemId) != null);
        // Runs the item's action as a tap would, without needing the item to be laid out in the
        // toolbar.
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** Opens the toolbar's overflow popup and taps the entry with the given id. */
    static void tapMenu(MainActivity activity, int entryId) {
        tapToolbar(activity, R.id.action_bar_btn_overflow_menu);
        // The overflow popup is read as the latest PopupWindow recorded by Robolectric's
        // application shadow.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(entryId).performClick();
        settle();
    }

    static AlertDialog alert() {
        // The most recent AlertDialog, which may already be closed; callers check isShowing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Waits for the app's dialog that shows the given text and returns it. */
    static AlertDialog awaitAlert(String text) {
        // Waits up to 8 seconds; on failure the message shows the latest dialog's text or "none".
        assertTrue("no dialog with '" + text + "'; latest: " + (alert() == null ? "none" : texts(alert().getWindow().getDecorView())),
                App.waitFor(() -> alert() != null && alert().isShowing() && texts(alert().getWindow().getDecorView()).contains(text), 8000));
        return alert();
    }

    static Dialog dialog() {
        // The most recent dialog of any kind, not only AlertDialogs.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Looks for a TextView whose text equals the given text exactly. It climbs to the nearest
     * clickable ancestor and clicks that; with no clickable ancestor it stops at the topmost view.
     * It throws, showing the root's texts, when no text matches.
     */
    static void clickText(View root, String text) {
        for (TextView tv : all(root, TextView.class))
            if (text.contentEquals(tv.getText())) {
                View v = tv;
                while (v != null && !v.isClickable() && v.getParent() instanceof View)
                    v = (View) v.getParent();
                v.performClick();
                settle();
                return;
            }
        throw new AssertionError("no '" + text + "' in " + texts(root));
    }
}
