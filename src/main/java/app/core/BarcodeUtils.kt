package app.core

/**
 * Barcode checks for typed and scanned disc barcodes (UPC and EAN, 8 to 14 digits).
 */
object BarcodeUtils {

    /** Only digits, of a UPC/EAN length. */
    @JvmStatic
    fun isBarcode(text: String?): Boolean {
        if (text == null) return false
        val s = text.trim()
        return s.length in intArrayOf(8, 12, 13, 14) && s.all { it in '0'..'9' }
    }

    /** A UPC/EAN barcode whose last digit is the right check digit. */
    @JvmStatic
    fun isValidBarcode(text: String?): Boolean {
        if (!isBarcode(text)) return false
        val s = text!!.trim()
        var sum = 0
        // Weights 3 and 1 alternate from the digit left of the check digit.
        for (i in 0 until s.length - 1) {
            val digit = s[s.length - 2 - i] - '0'
            sum += if (i % 2 == 0) digit * 3 else digit
        }
        return (10 - sum % 10) % 10 == s.last() - '0'
    }
}
