package purchase

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import app.core.AppSettings
import app.core.DateFormatter
import app.database.MovieDatabase
import app.purchase.GracePeriodCreateTask
import app.purchase.ProductPurchasedTask
import app.purchase.RegisterPurchaseTask
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import purchase.store.BillingStore
import purchase.store.StorePurchase
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.Currency

/**
 * The edition's licence: what the installed edition allows, what the user bought (through the
 * store, kept in the private preferences), grace periods the service granted, and the free
 * edition's item limit. The store behind it is [BillingStore].
 */
object PurchaseManager {

    @JvmField
    val instance: PurchaseManager = this

    @JvmStatic
    fun getInstance(): PurchaseManager = this

    private const val FREE_PACKAGE = "dk.alvelor.mymovies3forandroidfree"

    // Preference keys of the stored store purchase (read back by RegisterPurchaseTask) and of
    // the service's answers.
    private const val ORDER_ID = "CCHPOI"
    private const val PURCHASE_TIME = "CCHPPT"
    private const val SIGNATURE = "CCHPS"
    private const val SKU = "CCHPSK"
    private const val TOKEN = "CCHPT"
    private const val PACKAGE = "CCHPPN"
    private const val REGISTERED = "PPWR"
    private const val CONFIRMED_BY_SERVICE = "PPCS"
    private const val GRACE_PERIOD_END = "CGPE"
    private const val MANUAL_GRACE_PERIOD_END = "CMGPE"
    private const val COUPON_VALUE = "CUCVS"

    private val prefs get() = AppSettings.getInstance().preferences

    // ---- Edition ----

    @get:JvmName("freeBuild")
    val isFreeBuild: Boolean
        get() = MyMoviesApp.edition.isLimited

    fun isFreeBuild(): Boolean = MyMoviesApp.edition.isLimited

    fun isPaidBuild(): Boolean = !MyMoviesApp.edition.isLimited

    fun isAmazonBuild(): Boolean = MyMoviesApp.edition.isAmazon

    // ---- Purchases ----

    private fun storedSku(): String = prefs.getString(SKU, "") ?: ""

    /** A store purchase is recorded on this device. */
    fun hasGooglePlayPurchase(): Boolean = prefs.getString(ORDER_ID, "").orEmpty().isNotEmpty() && !storedSku().contains("monthly")

    fun hasMonthlyGooglePlayPurchase(): Boolean = prefs.getString(ORDER_ID, "").orEmpty().isNotEmpty() && storedSku().contains("monthly")

    /** The paid edition, or a purchase the service registered or confirmed. */
    fun isUnlocked(): Boolean {
        if (isPaidBuild()) return true
        if (prefs.getBoolean(CONFIRMED_BY_SERVICE, false)) return true
        return (hasGooglePlayPurchase() || hasMonthlyGooglePlayPurchase()) && prefs.getBoolean(REGISTERED, false)
    }

    /** A grace period the service granted (automatic or manual) has not yet ended. */
    fun isInGracePeriod(): Boolean {
        val now = System.currentTimeMillis()
        return prefs.getLong(GRACE_PERIOD_END, -1) > now || prefs.getLong(MANUAL_GRACE_PERIOD_END, -1) > now
    }

    /** The free edition's limits apply: a free build, nothing bought, no grace period running. */
    val isFreeLimited: Boolean
        get() = isFreeBuild() && !isUnlocked() && !isInGracePeriod()

    fun isPurchaseRequired(): Boolean = isFreeLimited

    /** The unlimited upgrade is on offer (free build, not bought): the buy and coupon rows show. */
    fun hasUnlimitedAccess(): Boolean = isFreeBuild() && !isUnlocked()

    val isAdFree: Boolean
        get() = hasUnlimitedAccess()

    /** A coupon the service confirmed gives a discount. */
    fun isPromoActive(): Boolean = couponPercent() > 0

    private fun couponPercent(): Int =
        DateFormatter.decodeValue(prefs.getString(COUPON_VALUE, ""), COUPON_VALUE).trim().toIntOrNull() ?: 0

    /** The free edition reached its item limit, so adding needs the upgrade. */
    @get:JvmName("eligibleForUpgrade")
    val isEligibleForUpgrade: Boolean
        get() = isEligibleForUpgrade()

    fun isEligibleForUpgrade(): Boolean {
        if (!isFreeLimited) return false
        val count = try {
            MovieDatabase.instance.countItems(true).first
        } catch (e: Exception) {
            0
        }
        return count >= MyMoviesApp.freeItemsLimit
    }

    /** The unlimited product's price as the store offers it, less a confirmed coupon's discount. */
    val price: String
        get() {
            val format = NumberFormat.getCurrencyInstance()
            format.currency = Currency.getInstance(BillingStore.CURRENCY)
            val micros = BillingStore.PRICE_MICROS * (100 - couponPercent()) / 100
            return format.format(micros / 1_000_000.0)
        }

    fun isFreeAppInstalled(activity: Activity): Boolean {
        return try {
            activity.packageManager.getPackageInfo(FREE_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    // ---- Store ----

    private fun store(purchase: StorePurchase) {
        prefs.edit()
            .putString(ORDER_ID, purchase.orderId)
            .putString(PURCHASE_TIME, purchase.purchaseTime.toString())
            .putString(SIGNATURE, purchase.signature)
            .putString(SKU, purchase.sku)
            .putString(TOKEN, purchase.token)
            .putString(PACKAGE, purchase.packageName)
            .commit()
    }

    /** Connects to the store, keeps any purchase it reports, then calls back. */
    fun startBilling(context: Context, callback: () -> Unit) {
        BillingStore.connect {
            BillingStore.queryPurchases().firstOrNull()?.let { store(it) }
            reportPendingPurchase()
            callback()
        }
    }

    /** Sends a stored purchase the service has not registered yet. */
    fun reportPendingPurchase() {
        if (prefs.getString(ORDER_ID, "").orEmpty().isNotEmpty() && !prefs.getBoolean(REGISTERED, false)) {
            RegisterPurchaseTask().execute()
        }
    }

    /** Runs the store's purchase flow for the unlimited product; [callback] gets whether it was paid. */
    fun purchase(activity: Activity, mainActivity: MainBaseActivity?, callback: ((Boolean) -> Unit)?) {
        BillingStore.connect {
            val purchase = BillingStore.launchPurchase(BillingStore.UNLIMITED_SKU, MyMoviesApp.packageName)
            mainActivity?.dismissProgress()
            if (purchase != null) {
                store(purchase)
                reportPendingPurchase()
            }
            logMessage("purchase " + (if (purchase != null) "paid" else "not paid"))
            callback?.invoke(purchase != null)
        }
    }

    /**
     * "Already purchased": takes a purchase the store still holds, else asks the service whether
     * this account bought the product, else asks the service for a manual grace period.
     */
    fun restorePurchases(activity: MainBaseActivity) {
        val fromStore = BillingStore.queryPurchases().firstOrNull()
        if (fromStore != null) {
            store(fromStore)
            reportPendingPurchase()
            activity.refreshDrawer()
            return
        }
        val activityRef = WeakReference(activity)
        ProductPurchasedTask { purchased ->
            if (purchased) {
                prefs.edit().putBoolean(CONFIRMED_BY_SERVICE, true).commit()
                activityRef.get()?.refreshDrawer()
            } else if (activityRef.get() != null) {
                GracePeriodCreateTask(activityRef) { activityRef.get()?.refreshDrawer() }.execute()
            }
        }.execute()
    }

    fun logMessage(message: String) {
        Log.i("PurchaseManager", message)
    }
}
