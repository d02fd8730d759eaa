/*
 * STAND-IN for the app store's in-app billing service (Google Play Billing / Amazon IAP).
 * The real store cannot be reached from this project. This plain stand-in answers as the store
 * does for a user who has paid nothing: the unlimited product is offered at a price, a purchase
 * flow ends without payment and no earlier purchase is found. Only a test may set [paid].
 */
package purchase.store

/** One purchase as the store reports it. */
class StorePurchase(
    val orderId: String,
    val purchaseTime: Long,
    val signature: String,
    val sku: String,
    val token: String,
    val packageName: String,
    val monthly: Boolean
)

object BillingStore {

    /** The product that lifts the free edition's limits. */
    const val UNLIMITED_SKU = "unlimited"

    /** The product's price in millionths of the currency unit, and the currency. */
    const val PRICE_MICROS = 4_990_000L
    const val CURRENCY = "USD"

    /** False: nothing is paid. Nothing here sets it; a test alone may, by reflection. */
    private var paid = false

    private var purchases = ArrayList<StorePurchase>()

    /** Connects to the store and calls back once it is ready. */
    fun connect(onReady: () -> Unit) = onReady()

    /** Runs the store's purchase flow: the purchase, or null when it was not paid. */
    fun launchPurchase(sku: String, packageName: String): StorePurchase? {
        if (!paid) return null
        val now = System.currentTimeMillis()
        val purchase = StorePurchase("GPA.stand-in-$now", now, "", sku, "token-$now", packageName, false)
        purchases.add(purchase)
        return purchase
    }

    /** The purchases the store holds for this user. */
    fun queryPurchases(): List<StorePurchase> = if (paid) ArrayList(purchases) else emptyList()
}
