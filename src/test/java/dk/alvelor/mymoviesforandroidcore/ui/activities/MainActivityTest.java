/*
 * Starts MainActivity under Robolectric and checks what the side menu and toolbar lead to. The
 * checks cover the first screen shown, a drawer item routing to its screen, the drawer state for a
 * user with no account, the up arrow of a non-root screen, and the support page's mail link on a
 * device with no mail app. Some tests build the activity directly; others use App.launch, which
 * also points the app at the local service stub first. After each click the main looper is idled,
 * so posted fragment transactions are committed before anything is asserted.
 */
package dk.alvelor.mymoviesforandroidcore.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.auth.ui.StartupFragment;
import app.collection.CollectionFragment;
import app.core.AppSettings;
import app.util.FragmentRouter;
import app.util.TitledScreen;
import dk.alvelor.mymovies3forandroidfree.R;
import harness.App;
import purchase.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheStartupScreenBesideTheSideMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() leaves posted work queued; idling runs it so the startup fragment is in place.
        ShadowLooper.idleMainLooper();

        Fragment first = activity.getCurrentFragment();
        // The message prints the fragment found, or "null", when the check fails.
        assertTrue(String.valueOf(first), first instanceof StartupFragment);
        assertNotNull(activity.findViewById(R.id.drawer_item_collection));
        assertNotNull(activity.getSupportActionBar());
    }

    @Test
    public void sideMenuItemOpensItsScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.drawer_item_settings).performClick();
        ShadowLooper.idleMainLooper();

        Fragment shown = activity.getCurrentFragment();
        // Each routed screen reports its FragmentRouter.Screen through TitledScreen; a fragment
        // that does not implement it fails here with a ClassCastException.
        assertEquals(FragmentRouter.Screen.SETTINGS, ((TitledScreen) shown).getScreen());
    }

    @Test
    public void sideMenuShowsANewUsersStateFromTheStart() {
        MainActivity activity = App.launch();

        // No account is created in this test, so the drawer is in a first start's state: these
        // three items are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_item_title_add_queue).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_item_remote).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_item_server).getVisibility());
        TextView buy = activity.findViewById(R.id.drawer_item_buy_unlimited_text);
        // The label is compared with the exact formatted string, so it must include the price
        // PurchaseManager reports.
        assertEquals(activity.getString(R.string.buy_unlimited, PurchaseManager.getInstance().getPrice()), buy.getText().toString());
    }

    @Test
    public void anotherScreensUpArrowGoesBackToTheCollection() {
        // Stores an account's credentials before launch, so the start leads to the collection that
        // the up arrow returns to.
        App.createAccount("up-arrow");
        MainActivity activity = App.launch();
        activity.findViewById(R.id.drawer_item_settings).performClick();
        ShadowLooper.idleMainLooper();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // A non-root screen must not show the drawer toggle's arrow icon. The first visible
        // ImageButton in the toolbar is taken as the up button.
        assertFalse(toolbar.getNavigationIcon() instanceof DrawerArrowDrawable);
        ImageButton up = App.first(toolbar, ImageButton.class);
        assertNotNull(up);
        up.performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(String.valueOf(activity.getCurrentFragment()), activity.getCurrentFragment() instanceof CollectionFragment);
    }

    @Test
    public void theSupportPagesMailLinkWithoutAMailAppLeavesThePageOpen() {
        MainActivity activity = App.launch();
        activity.findViewById(R.id.help_and_support).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(FragmentRouter.Screen.SHOW_URL, ((TitledScreen) activity.getCurrentFragment()).getScreen());

        // No app on the device handles mail; the user taps the page's mail link.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The page fragment's root view is the WebView itself.
        WebView page = (WebView) activity.getCurrentFragment().getView();
        // Calls the page's WebViewClient directly with a mailto URL, as a tapped link would.
        // Because checkActivities(true) is set, an intent no installed app can handle makes
        // startActivity throw, so this checks the page survives that case.
        Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:support@mail.example");
        ShadowLooper.idleMainLooper();

        assertEquals(FragmentRouter.Screen.SHOW_URL, ((TitledScreen) activity.getCurrentFragment()).getScreen());
    }
}
