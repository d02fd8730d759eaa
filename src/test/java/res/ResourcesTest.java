/*
 * Robolectric tests check three things: that the app starts in the theme saved in default
 * preferences, that themed attributes resolve, and that resource ids or names used in code still
 * point at real resources. The theme test launches the activity twice. The theme preference is
 * written between the two launches, so the second launch must read the choice at start-up. The
 * other two tests only read the application's resources.
 */
package res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.util.TypedValue;

import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.Country;
import app.model.Language;
import app.model.MediaFormat;
import app.model.OwnershipStatus;
import app.util.ThemeUtils;
import dk.alvelor.mymovies3forandroidfree.R;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** The app's theme applies at start, themed attrs resolve, numeric ids keep their resources. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Passing true for resolveRefs follows a reference down to its final value, so value.data
     * holds the ARGB colour. The assert makes a missing attribute fail instead of returning an
     * empty TypedValue's data.
     */
    private static int themeColor(MainActivity activity, int attr) {
        TypedValue value = new TypedValue();
        assertTrue(activity.getTheme().resolveAttribute(attr, value, true));
        return value.data;
    }

    @Test
    public void appStartsInTheChosenThemeAndThemeUtilsReadsItsAttrs() {
        // No theme preference has been written yet, so this launch gets the black theme, whose
        // primary text colour is opaque white, 0xFFFFFFFF.
        MainActivity black = App.launch();
        assertEquals(0xFFFFFFFF, themeColor(black, R.attr.text_1Color));
        assertEquals(0xFFFFFFFF, ThemeUtils.getThemeColor(black, R.attr.text_1Color));
        assertNotNull(ThemeUtils.getThemeDrawable(black, R.attr.ic_stop_sync_drawable));
        // This id is kept so it can be compared with the white theme's disc icon below.
        int blackDisc = ThemeUtils.getThemeResourceId(black, R.attr.ic_disc);

        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before the next launch reads it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("ApplicationTheme", "White").commit();
        MainActivity white = App.launch();
        assertEquals(0xFF000000, themeColor(white, R.attr.text_1Color));
        assertEquals(0xFF000000, ThemeUtils.getThemeColor(white, R.attr.text_1Color));
        int whiteDisc = ThemeUtils.getThemeResourceId(white, R.attr.ic_disc);
        assertEquals("drawable", white.getResources().getResourceTypeName(whiteDisc));
        // Different ids show the attribute resolves per theme rather than to one shared drawable.
        assertNotEquals(blackDisc, whiteDisc);
    }

    @Test
    public void numericIdsWrittenInTheCodeResolveToTheirDrawables() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("flag_united_states", res.getResourceEntryName(Country.UNITED_STATES.flagResId));
        // These integer literals stop matching once resource ids are renumbered, so they are
        // pinned to their entry names.
        assertEquals("media_icon_amazon_instant_video", res.getResourceEntryName(2131230882)); // MediaIconHelper
        assertEquals("ic_add_to_collection_disabled", res.getResourceEntryName(2131230814)); // ItemMenuManager

        for (Country c : Country.values()) assertDrawable(res, c.flagResId);
        for (Language l : Language.values()) assertDrawable(res, l.flagResId);
        for (MediaFormat f : MediaFormat.values()) assertDrawable(res, f.getIconResId());
        for (OwnershipStatus s : OwnershipStatus.values()) {
            assertDrawable(res, s.getBlackThemeIcon());
            assertDrawable(res, s.getWhiteThemeIcon());
            // A value of -1 marks a status with no icon, so it is skipped.
            if (s.getIconRes() != -1) assertDrawable(res, s.getIconRes());
        }
    }

    private static void assertDrawable(Resources res, int id) {
        // The resource name serves as the failure message, so a failing assertion names the id
        // that is wrong.
        assertEquals(res.getResourceName(id), "drawable", res.getResourceTypeName(id));
        assertNotNull(res.getDrawable(id, null));
    }

    @Test
    public void namesBuiltAtRunTimeExist() {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        String pkg = context.getPackageName();
        // Ratings: DialogHelper and ParentalRatingEditView fall back to the United States names
        // and throw when those are missing too; LocalizedStrings falls back to Default.
        for (int i = 0; i <= 8; i++) {
            // Levels 0 to 8 inclusive, for both prefixes and both regions, give 36 lookups.
            // getIdentifier returns 0 when a name is absent.
            for (String prefix : new String[] {"parent_rating_", "serie_parent_rating_"}) {
                assertNotEquals(prefix + "UnitedStates" + i, 0, res.getIdentifier(prefix + "UnitedStates" + i, "string", pkg));
                assertNotEquals(prefix + "Default" + i, 0, res.getIdentifier(prefix + "Default" + i, "string", pkg));
            }
        }
        // Genres look up their name without " ,-./" and throw when it is missing.
        assertEquals("Sci-Fi", context.getString(res.getIdentifier("SciFi", "string", pkg)));
        // The scanner's overlays decode their logos from raw resources.
        for (String logo : new String[] {"scandit_logo", "scandit_logo2x", "scandit_logo3x", "scandit_tracking_logo",
                "flashlight_turn_on_icon", "flashlight_turn_off_icon_pressed", "camera_swap_icon"}) {
            // decodeResource returns null for data it cannot decode, so this also checks that each
            // raw file is an image.
            assertNotNull(logo, BitmapFactory.decodeResource(res, res.getIdentifier(logo, "raw", pkg)));
        }
        // Bitmaps the code decodes from drawables.
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.onelinelogo));
        // A null result here means the drawable is not a decodable bitmap.
        assertNotNull(BitmapFactory.decodeResource(res, R.drawable.bg_blu_ray_300x420));
        // Strings the code formats carry their placeholders.
        assertEquals("1 of 2", context.getString(R.string.number_of_number, 1, 2));
    }
}
