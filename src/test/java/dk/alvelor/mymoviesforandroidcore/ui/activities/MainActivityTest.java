package dk.alvelor.mymoviesforandroidcore.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.auth.ui.StartupFragment;
import app.core.AppSettings;
import app.util.FragmentRouter;
import app.util.TitledScreen;
import dk.alvelor.mymovies3forandroidfree.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheStartupScreenBesideTheSideMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        Fragment first = activity.getCurrentFragment();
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
        assertEquals(FragmentRouter.Screen.SETTINGS, ((TitledScreen) shown).getScreen());
    }
}
