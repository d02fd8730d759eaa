/*
 * Checks the static values the application class sets when this free package starts: the package
 * name it read, the edition it chose from that name with its item limit of 10, the version string
 * and offset that go with it, and screen measurements that must be ordered and positive.
 */
package dk.alvelor.mymoviesforandroidcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.alvelor.mymovies3forandroidfree.R;

@RunWith(RobolectricTestRunner.class)
public class MyMoviesAppTest {
    @Test
    public void startDetectsTheFreeEditionFromThePackageName() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyMoviesApp);
        assertEquals("dk.alvelor.mymovies3forandroidfree", MyMoviesApp.packageName);
        assertEquals(MyMoviesApp.Edition.FREE_LIMITED, MyMoviesApp.edition);
        assertEquals(10, MyMoviesApp.edition.itemLimit);
        assertEquals(R.string.app_version_light, MyMoviesApp.versionStringRes);
        assertEquals(50, MyMoviesApp.versionOffset);
        // The long side is compared with the short side, so the check holds in either orientation.
        assertTrue(MyMoviesApp.screenLongSide >= MyMoviesApp.screenShortSide);
        assertTrue(MyMoviesApp.headerCoverHeight > 0);
    }
}
