package app.license

import purchase.PurchaseManager

/**
 * The licence the collection is kept under: the free version holds only the free edition's
 * number of items.
 */
object LicenseManager {

    /** The free edition's limits apply (see PurchaseManager.isFreeLimited). */
    @JvmStatic
    fun isFreeVersion(): Boolean = PurchaseManager.isFreeLimited
}
