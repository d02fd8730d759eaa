/*
 * Checks the licence rules of the free package through PurchaseManager and LicenseManager. The
 * purchase state comes from two sources: preference keys in AppSettings, and BillingStore's static
 * paid flag, which only setStorePaid changes, through reflection. Preferences are written with
 * commit(), so the next check reads the new value synchronously. The @After step puts the store
 * back to unpaid, so a paid purchase from one test does not leak into the next.
 */
package purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import app.core.AppSettings;
import app.license.LicenseManager;
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp;
import purchase.store.BillingStore;

/** Licence and grace-period rules of the free edition (the app under test is the free package). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {

    /** The store stand-in answers unpaid; only this test turns it to paid. */
    private static void setStorePaid(boolean paid) throws Exception {
        // "paid" must stay a private static boolean field of BillingStore; the null receiver in
        // setBoolean works only because the field is static.
        java.lang.reflect.Field field = BillingStore.class.getDeclaredField("paid");
        field.setAccessible(true);
        field.setBoolean(null, paid);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, including a failed one.
        setStorePaid(false);
    }

    @Test
    public void freeEditionIsLimitedAndOffersTheUpgrade() {
        assertEquals(MyMoviesApp.Edition.FREE_LIMITED, MyMoviesApp.edition);
        assertTrue(PurchaseManager.getInstance().isFreeLimited());
        assertTrue(LicenseManager.isFreeVersion());
        assertFalse(PurchaseManager.getInstance().isUnlocked());
        assertTrue(PurchaseManager.getInstance().hasUnlimitedAccess());
        assertEquals(10, MyMoviesApp.freeItemsLimit);
    }

    @Test
    public void buyingFromTheStoreStandInStaysUnpaid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Boolean> paid = new AtomicReference<>();
        // The callback is a Kotlin function type, so the lambda returns Unit.INSTANCE. The result
        // is read right after purchase returns, so the callback must have run before then.
        PurchaseManager.getInstance().purchase(activity, null, result -> { paid.set(result); return kotlin.Unit.INSTANCE; });
        assertEquals(Boolean.FALSE, paid.get());
        assertFalse(PurchaseManager.getInstance().hasGooglePlayPurchase());
        assertTrue(LicenseManager.isFreeVersion());
    }

    @Test
    public void aGracePeriodLiftsTheLimitUntilItEnds() {
        long now = System.currentTimeMillis();
        // "CGPE" holds an end time in epoch milliseconds. now + 86,400,000 ms is one day ahead,
        // which lifts the limit; now - 1000 is one second past, which brings it back.
        AppSettings.getInstance().getPreferences().edit().putLong("CGPE", now + 86_400_000L).commit();
        assertFalse(LicenseManager.isFreeVersion());
        // While that time is ahead, no upgrade is offered.
        assertFalse(PurchaseManager.getInstance().isEligibleForUpgrade());

        AppSettings.getInstance().getPreferences().edit().putLong("CGPE", now - 1000L).commit();
        assertTrue(LicenseManager.isFreeVersion());
    }

    @Test
    public void aPaidPurchaseIsStoredAndUnlocksOnceTheServiceRegisteredIt() throws Exception {
        setStorePaid(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<Boolean> paid = new AtomicReference<>();
        PurchaseManager.getInstance().purchase(activity, null, result -> { paid.set(result); return kotlin.Unit.INSTANCE; });
        assertEquals(Boolean.TRUE, paid.get());
        assertTrue(PurchaseManager.getInstance().hasGooglePlayPurchase());

        // After the paid purchase, the test writes "PPWR" itself before checking isUnlocked; this
        // is the step the test's name gives to the service.
        AppSettings.getInstance().getPreferences().edit().putBoolean("PPWR", true).commit();
        assertTrue(PurchaseManager.getInstance().isUnlocked());
        assertFalse(LicenseManager.isFreeVersion());
        assertFalse(PurchaseManager.getInstance().hasUnlimitedAccess());
    }

    @Test
    public void theUpgradeIsDueOnceTheFreeCollectionHoldsItsLimit() {
        app.settings.SettingsUi.launchSignedIn("upgrade-user");
        // Waits up to 5 s for the database listener after sign-in; the wait's result is not
        // asserted.
        harness.App.waitFor(() -> app.database.MovieDatabase.INSTANCE.dbListener != null, 5000);
        // Eligibility is checked before each save, so it must stay false with 0 to 9 titles saved.
        // It must turn true only once the 10th is saved, on the line after the loop.
        for (int i = 0; i < MyMoviesApp.freeItemsLimit; i++) {
            assertFalse(PurchaseManager.getInstance().isEligibleForUpgrade());
            app.model.Disc disc = new app.model.Disc("U" + i);
            disc.setTitle("Title " + i);
            disc.setMediaType("DVD");
            disc.saveToDatabase();
        }
        assertTrue(PurchaseManager.getInstance().isEligibleForUpgrade());
    }
}
