package app.util

/**
 * Null-safe string checks shared by the sync, details and list code.
 */
object StringUtils {

    /** Both null, or equal (optionally ignoring case). */
    @JvmStatic
    fun equals(a: String?, b: String?, ignoreCase: Boolean): Boolean {
        if (a == null || b == null) return a == b
        return a.equals(b, ignoreCase)
    }

    @JvmStatic
    fun contains(text: String?, part: String?): Boolean {
        if (text == null || part == null) return false
        return text.contains(part)
    }

    /** A number written with a dot or a comma as decimal separator, or null. */
    @JvmStatic
    fun parseNumber(text: String?): Number? {
        if (text.isNullOrBlank()) return null
        return text.trim().replace(',', '.').toDoubleOrNull()
    }

    /** An id the online pages can be opened with: not empty and not an unset marker. */
    @JvmStatic
    fun isValidId(id: String?): Boolean = !id.isNullOrBlank() && id != "0" && id != "-1"

    @JvmStatic
    fun isBarcode(text: String?): Boolean = app.core.BarcodeUtils.isBarcode(text)
}
