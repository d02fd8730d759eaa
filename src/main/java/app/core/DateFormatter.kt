package app.core

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import org.w3c.dom.Document
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.text.DateFormat
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.xml.sax.InputSource

/**
 * Date, XML-value, bitmap and device helpers shared by the screens and tasks.
 */
object DateFormatter {

    /** Answer of the purchase and grace-period tasks. */
    fun interface Callback {
        fun onResult(result: Boolean)
    }

    /** A date as "M/d/yyyy", which the service's date parser also reads; "" for none. */
    @JvmStatic
    fun formatDate(timestamp: Long?): String {
        if (timestamp == null) return ""
        return SimpleDateFormat("M/d/yyyy", Locale.US).format(Date(timestamp))
    }

    @JvmStatic
    fun format(timestamp: Long?): String = formatDate(timestamp)

    /** The date of a timestamp, or null when the timestamp is unset. */
    @JvmStatic
    fun formatTimestamp(timestamp: Long?): String? =
        if (MediaUtils.isValidTimestamp(timestamp)) formatDate(timestamp) else null

    /** A date as the service's XML carries it ("M/d/yyyy h:mm:ss a"). */
    @JvmStatic
    fun toDateString(timestamp: Long): String = MediaUtils.formatMillisAsDate(timestamp)

    /** Now, as the side menu shows the last synchronization. */
    @JvmStatic
    fun getTimestamp(): String =
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date())

    /** Month and year of a timestamp, e.g. "March 2024" (section labels). */
    @JvmStatic
    fun getMonthAndYearString(timestamp: Long): String =
        SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(Date(timestamp))

    /** The text without accents, for alphabetical section letters. */
    @JvmStatic
    fun deaccent(text: String?): String {
        if (text == null) return ""
        return Normalizer.normalize(text, Normalizer.Form.NFD).replace("\\p{InCombiningDiacriticalMarks}+".toRegex(), "")
    }

    @JvmStatic
    fun getOrientation(context: Context): Int = context.resources.configuration.orientation

    @JvmStatic
    fun getDeviceOrientation(context: Context?): Int =
        context?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_UNDEFINED

    @JvmStatic
    fun isOnline(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val info = cm.activeNetworkInfo
        return info != null && info.isConnected
    }

    /** The text of the first element named [tag] in an XML reply, or null. */
    @JvmStatic
    fun getXmlValue(xml: String?, tag: String): String? {
        if (xml.isNullOrEmpty()) return null
        return try {
            val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(InputSource(StringReader(xml)))
            val nodes = doc.getElementsByTagName(tag)
            if (nodes.length > 0) nodes.item(0).textContent else null
        } catch (e: Exception) {
            null
        }
    }

    /** A value the app stored under [key] as it was received; "" when none is stored. */
    @JvmStatic
    fun decodeValue(value: String?, key: String): String = value ?: ""

    @JvmStatic
    fun getStringFromXmlDocument(doc: Document): String {
        val writer = StringWriter()
        TransformerFactory.newInstance().newTransformer().transform(DOMSource(doc), StreamResult(writer))
        return writer.toString()
    }

    /** The largest power of two that keeps the decoded image at least [reqWidth] x [reqHeight]. */
    @JvmStatic
    fun calculateSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /** Decodes an image file scaled down to about [width] x [height]; null when it cannot be read. */
    @JvmStatic
    fun loadScaledBitmap(path: String?, width: Int, height: Int): Bitmap? {
        if (path.isNullOrEmpty() || !File(path).exists()) return null
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = calculateSampleSize(options, width, height)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    @JvmStatic
    fun decodeScaledBitmap(path: String?, width: Int, height: Int): Bitmap? = loadScaledBitmap(path, width, height)

    @JvmStatic
    fun decodeScaled(path: String?, width: Int, height: Int): Bitmap? = loadScaledBitmap(path, width, height)

    @JvmStatic
    fun decodeCover(path: String?, width: Int, height: Int): Bitmap? = loadScaledBitmap(path, width, height)

    @JvmStatic
    fun decodeBitmap(path: String?, width: Int, height: Int): Bitmap? = loadScaledBitmap(path, width, height)
}
