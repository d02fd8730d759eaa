/*
 * Exercises browsing the collection in Robolectric on a tall screen. Titles are seeded through
 * CollectionScreen.launchWithTitles, then the tests type into the toolbar search, pick and rename
 * groups, and send accelerometer readings for the random-title shake. Steps expected to reload the
 * list are wrapped in reloadAfter. Results are read through listedTitles and shown, mostly under
 * App.waitFor limits. The sensor helpers add an accelerometer before launch and later feed
 * readings straight to the listeners registered on the activity.
 */
package app.collection;

import static app.collection.CollectionScreen.launchWithTitles;
import static app.collection.CollectionScreen.listedTitles;
import static app.collection.CollectionScreen.reloadAfter;
import static app.collection.CollectionScreen.shown;
import static app.collection.CollectionScreen.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

import app.collection.CollectionFragment.CollectionViewType;
import app.core.AppSettings;
import app.groups.GroupConfigManager;
import app.groups.GroupListAdapter;
import app.groups.GroupsFragment;
import app.itemdetails.ItemDetailsFragment;
import app.model.OwnershipStatus;
import app.settings.PreferenceKey;
import app.settings.SettingsUi;
import app.util.FragmentRouter.Screen;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** Live search, choosing a group, and shaking for a random title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CollectionBrowseTest {

    @Test
    public void typingInTheSearchFieldNarrowsTheList() {
        MainActivity activity = launchWithTitles("searcher", CollectionViewType.LIST, "Alien", "Aliens", "Brazil");
        EditText field = openSearch(activity);

        // Keys are appended one at a time, as typing would. After "Alie", both Alien and Aliens
        // still match while Brazil drops out.
        reloadAfter(() -> {
            for (String key : new String[]{"A", "l", "i", "e"})
                field.append(key);
        });
        assertTrue(App.waitFor(() -> listedTitles().equals(List.of("Alien", "Aliens")), 5000));
        assertTrue(App.waitFor(() -> !shown(activity).contains("Brazil") && shown(activity).contains("Aliens"), 3000));

        // With "Aliens" only one title matches, and this is asserted at once with no wait.
        reloadAfter(() -> field.append("ns"));
        assertEquals(List.of("Aliens"), listedTitles());
    }

    @Test
    public void afterResetAFreshSearchStillNarrowsTheList() {
        MainActivity activity = launchWithTitles("resetter", CollectionViewType.LIST, "Alien", "Aliens", "Brazil");
        EditText field = openSearch(activity);
        // "Zz" matches no title, which leaves the empty list with its reset button.
        reloadAfter(() -> field.append("Zz"));
        assertTrue(App.waitFor(() -> listedTitles().isEmpty(), 5000));

        // The empty list's Reset clears the search, and the next search is heard again.
        reloadAfter(() -> activity.findViewById(R.id.reset_filter_button).performClick());
        assertTrue(App.waitFor(() -> listedTitles().size() == 3, 5000));
        EditText again = openSearch(activity);
        reloadAfter(() -> again.append("B"));
        assertTrue(App.waitFor(() -> listedTitles().equals(List.of("Brazil")), 5000));
    }

    @Test
    public void aChosenGroupShowsOnlyItsTitles() {
        // The seeding callback gives the i-th title the i-th group, so Alien is owned for keeps
        // and Brazil is rented.
        OwnershipStatus[] groups = {OwnershipStatus.OWNED_FOR_KEEPS, OwnershipStatus.RENTED};
        MainActivity activity = launchWithTitles("grouper", CollectionViewType.LIST,
                (i, disc) -> disc.getPeople().setGroup(groups[i]), "Alien", "Brazil");

        tapMenu(activity, R.id.menu_item_groups);
        assertTrue(activity.getCurrentFragment() instanceof GroupsFragment);
        // Group rows are found by their OwnershipStatus tag once the list is drawn. Clicking
        // RENTED returns to the collection showing only Brazil.
        App.waitFor(() -> activity.getCurrentFragment().getView().findViewWithTag(OwnershipStatus.RENTED) != null, 2000);
        reloadAfter(() -> activity.getCurrentFragment().getView().findViewWithTag(OwnershipStatus.RENTED).performClick());
        assertTrue(activity.getCurrentFragment() instanceof CollectionFragment);
        assertEquals(List.of("Brazil"), listedTitles());

        // A group without titles: the empty list says which group hides them.
        tapMenu(activity, R.id.menu_item_groups);
        App.waitFor(() -> activity.getCurrentFragment().getView().findViewWithTag(OwnershipStatus.WISHED) != null, 2000);
        // No seeded title is WISHED, so the list is empty, and the shown text must quote the
        // group's configured name.
        reloadAfter(() -> activity.getCurrentFragment().getView().findViewWithTag(OwnershipStatus.WISHED).performClick());
        assertEquals(List.of(), listedTitles());
        String wished = GroupConfigManager.INSTANCE.getConfiguredName(activity, OwnershipStatus.WISHED);
        assertTrue(shown(activity).toString(), App.waitFor(() -> shown(activity).toString().contains("'" + wished + "'"), 3000));
    }

    @Test
    public void aOneLetterGroupNameTypedWhileConfiguringIsKept() {
        MainActivity activity = launchWithTitles("renamer", CollectionViewType.LIST, "Alien");
        tapMenu(activity, R.id.menu_item_groups);
        assertTrue(activity.getCurrentFragment() instanceof GroupsFragment);
        // The toolbar's settings button puts the groups list into editing, which makes each row's
        // name field visible.
        CollectionScreen.tapToolbar(activity, R.id.action_bar_btn_settings);
        View groups = activity.getCurrentFragment().getView();
        assertTrue(App.waitFor(() -> groups.findViewWithTag(OwnershipStatus.WISHED) != null
                && groups.findViewWithTag(OwnershipStatus.WISHED).findViewById(R.id.group_name_edit_text).getVisibility() == View.VISIBLE, 2000));

        // the list is laid out and shown; one letter typed is the whole new name
        ((EditText) groups.findViewWithTag(OwnershipStatus.WISHED).findViewById(R.id.group_name_edit_text)).append("W");
        // The adapter must hold the typed label and mark the group as changed, and the toolbar
        // then offers the done action.
        GroupListAdapter adapter = (GroupListAdapter) ((RecyclerView) groups.findViewById(R.id.list)).getAdapter();
        assertEquals("W", adapter.getGroupStates().get(OwnershipStatus.WISHED).getLabel());
        assertTrue(adapter.getChangedGroups().contains(OwnershipStatus.WISHED));
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_bar_btn_done) != null);
    }

    /** Opens the toolbar's search as a tap on it does; returns its text field. */
    private static EditText openSearch(MainActivity activity) {
        // setIconified(false) expands the SearchView, and its first EditText descendant is the
        // field the tests type into.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_bar_btn_search).getActionView();
        search.setIconified(false);
        return App.firstOf(search, EditText.class);
    }

    /** The device's accelerometer, added before the app starts listening. */
    private static Sensor addAccelerometer() {
        // The sensor is added to the application's SensorManager before launch, so it exists when
        // the app registers for accelerometer readings.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        return accelerometer;
    }

    /** One reading of the accelerometer with each axis at this value (m/s²). */
    private static void shake(MainActivity activity, Sensor accelerometer, float value) {
        // The reading goes only to listeners registered on the activity's SensorManager. The
        // assertion fails if the app registered none.
        SensorManager activitySensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        assertFalse(shadowOf(activitySensors).getListeners().isEmpty());
        shadowOf(activitySensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{value, value, value}).build());
    }

    @Test
    public void shakingOpensARandomTitle() {
        Sensor accelerometer = addAccelerometer();
        MainActivity activity = launchWithTitles("shaker", CollectionViewType.LIST, "Alien", "Brazil");
        // With default settings, a reading of 40 on each axis counts as a shake, and either seeded
        // title may open.
        shake(activity, accelerometer, 40f);
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof ItemDetailsFragment, 5000));
        assertTrue(App.waitFor(() -> shown(activity).contains("Alien") || shown(activity).contains("Brazil"), 5000));
    }

    @Test
    public void aShakeOpensATitleOnlyAboveTheSensitivitySetInSettings() {
        Sensor accelerometer = addAccelerometer();
        MainActivity activity = launchWithTitles("steady", CollectionViewType.LIST, "Alien", "Brazil");
        SettingsUi.openSettings(activity);
        // The third tap on Version shows the debug options, where the sensitivity row stands.
        for (int i = 0; i < 3; i++)
            SettingsUi.clickPreference(activity, "Version");
        SettingsUi.clickPreference(activity, "ShakeToOpenRandomSensitivitySetting");
        assertEquals(Screen.SHAKE_EVENT_ADJUSTING, SettingsUi.screenOf(activity));
        EditTextPreference threshold = SettingsUi.preference(activity, "ShakeThresholdSetting");
        // The value passes through the preference's change listener first, as a user edit would,
        // and is stored only if the listener accepts it. The stored float must then be exactly 5.
        if (threshold.callChangeListener("5"))
            threshold.setText("5");
        assertEquals(5f, AppSettings.getInstance().getPreferences().getFloat(PreferenceKey.SHAKE_EVENT_GRAVITY_CHANGE_THRESHOLD.name(), 0f), 0f);
        // Two backs leave the sensitivity screen and then the settings, returning to the
        // collection.
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof CollectionFragment, 3000));

        // About 4.4 g, then about 7 g.
        shake(activity, accelerometer, 25f);
        // Against the threshold of 5, the first reading opens nothing within a second, and the
        // second opens the details screen.
        assertFalse(App.waitFor(() -> activity.getCurrentFragment() instanceof ItemDetailsFragment, 1000));
        shake(activity, accelerometer, 40f);
        assertTrue(App.waitFor(() -> activity.getCurrentFragment() instanceof ItemDetailsFragment, 5000));
    }
}
