package app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.provider.MediaStore
import android.text.TextUtils
import app.database.StorageManager
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object MediaUtils {

    /** Lets Kotlin callers write MediaUtils.instance like the Java ones' INSTANCE. */
    @JvmField
    val instance: MediaUtils = this

    fun isValidDate(dateString: String?): Boolean {
        if (dateString.isNullOrEmpty()) return false
        if (dateString.contains("9999")) return false
        if (dateString.contains("1753")) return false
        if (dateString.contains("1900")) return false
        if (dateString.contains("1/1/1970")) return false
        if (dateString.contains("1-1-1970")) return false
        if ("1/1/1753 12:00:00 AM" == dateString) return false
        if ("null".equals(dateString, ignoreCase = true)) return false
        if ("-1" == dateString) return false
        return true
    }

    fun saveRotatedImage(
        sourceImageFilePath: String?,
        destinationImageFilePath: String
    ): String? {
        try {
            // Get correct orientation from the camera exif
            val exif = ExifInterface(sourceImageFilePath!!)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )
            var angle = 0f
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> angle = 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> angle = 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> angle = 270f
            }

            // Check if we need to rotate the original image
            if (angle != 0f) {
                // Create bitmap from the orignal image
                val bitmap = BitmapFactory.decodeFile(sourceImageFilePath)
                if (bitmap != null) {
                    // Rotate original bitmap
                    val matrix = Matrix()
                    matrix.postRotate(angle)
                    val rotated = Bitmap.createBitmap(
                        bitmap!!, 0, 0, bitmap.width,
                        bitmap.height, matrix, true
                    )
                    bitmap.recycle()
                    if (rotated != null) {
                        // Save the rotated bitmap
                        FileOutputStream(destinationImageFilePath).use { out ->
                            rotated!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
                            out.flush()
                        }
                        rotated!!.recycle()
                    }
                }
            } else {
                // Create bitmap from the orignal image
                val bitmap = BitmapFactory.decodeFile(sourceImageFilePath)
                if (bitmap != null) {
                    // Save the original bitmap
                    FileOutputStream(destinationImageFilePath).use { out ->
                        bitmap!!.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out.flush()
                    }
                    bitmap!!.recycle()
                } else {
                    return "Unable to decode image"
                }
            }
        } catch (ex: Exception) {
            return ex.message ?: ex.toString()
        }

        return null
    }

    fun getFullScreenHeight(context: Context): Int {
        // Check if the device has a navigation bar at the bottom of the screen
        val resourceId = context.resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val navigationBarHeight = if (resourceId > 0) context.resources.getDimensionPixelSize(resourceId) else 0

        val height = context.resources.displayMetrics.heightPixels + navigationBarHeight
        return height
    }

    /**
     * Parses a date string in "MM/dd/yyyy hh:mm:ss a", "MM-dd-yyyy" or "MM/dd/yyyy" format to
     * epoch milliseconds.
     *
     * @param serverZone The time zone to parse the string in, or null to use the device default.
     */
    fun parseDate(dateStr: String?, serverZone: TimeZone?): Long? {
        if (!isValidDate(dateStr)) return null

        // Try "MM/dd/yyyy hh:mm:ss a" format (e.g., "08/01/2025 09:34:00 PM")
        val mysqlFormat = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US)
        if (serverZone != null) mysqlFormat.timeZone = serverZone
        try {
            return mysqlFormat.parse(dateStr)!!.time
        } catch (ex: Exception) {
            // Continue to next format
        }

        // Try MM-dd-yyyy format
        val legacyFormat1 = SimpleDateFormat("MM-dd-yyyy", Locale.US)
        if (serverZone != null) legacyFormat1.timeZone = serverZone
        try {
            return legacyFormat1.parse(dateStr)!!.time
        } catch (ex: Exception) {
            // Continue to next format
        }

        // Try MM/dd/yyyy format
        val legacyFormat2 = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        if (serverZone != null) legacyFormat2.timeZone = serverZone
        try {
            return legacyFormat2.parse(dateStr)!!.time
        } catch (ex: Exception) {
            return null
        }
    }

    /** Parses in the device default time zone. */
    fun parseDate(dateStr: String?): Long? = parseDate(dateStr, null)

    /**
     * Returns true when [millis] is a usable epoch timestamp rather than an unset sentinel.
     *
     * @return true  when the value is a valid timestamp that should be displayed
     *         false when null / 0 / −1 / Long.MIN_VALUE / ≤ −3e12 ms
     */
    fun isTs(millis: Long?): Boolean = isValidTimestamp(millis)

    fun isValidTimestamp(millis: Long?): Boolean {
        if (millis == null) return false
        if (millis <= -3_000_000_000_000L) return false
        return millis != 0L && millis != -1L && millis != Long.MIN_VALUE
    }

    /** Current time as a "yyyy-MM-dd HH:mm:ss.SSS" string. */
    fun currentTimestamp(): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(java.util.Date())

    fun formatMillisAsDate(dateInMillis: Long?): String {
        // If null, return a default date string
        if (dateInMillis == null) {
            return "1/1/1970 12:00:00 AM" // Default date in the desired format
        }

        // Initialize a calendar instance
        val cal = Calendar.getInstance()

        // Set the calendar time to the given dateInMillis
        cal.timeInMillis = dateInMillis

        // Format the date in the "M/d/yyyy h:mm:ss a" format
        val sdf = SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US)
        return sdf.format(cal.time)
    }

    /**
     * Get the start of today as milliseconds since the epoch
     */
    fun getStartOfToday(): Long = startOfToday()

    fun startOfToday(): Long{
        // Initialize a calendar instance
        val cal = Calendar.getInstance()
        // Set time to 00:00:00.000
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Get the timestamp in milliseconds
        return cal.timeInMillis
    }

    /**
     * Get the current date as a string
     */
    fun currentDateString(): String {
        val cal = Calendar.getInstance()
        return "${cal.get(Calendar.DAY_OF_MONTH)}.${cal.get(Calendar.MONTH) + 1}.${cal.get(Calendar.YEAR)}"
    }

    /**
     * When selecting an image file from the Camera or Gallery
     */
    fun getImagePath(activity: Activity?, intent: Intent?): String? = getImagePathFromIntent(activity, intent)

    /** Copies an image file to [destPath]; false when it cannot be copied. */
    fun copyImage(sourcePath: String, destPath: String): Boolean {
        return try {
            java.io.File(sourcePath).copyTo(java.io.File(destPath), overwrite = true)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun getImagePathFromIntent(activity: Activity?, intent: Intent?) : String? {
        try {
            val packageUri = intent!!.data
            val filePathColumn =
                arrayOf<String?>(MediaStore.Images.Media.DATA)

            val cursor: Cursor? = activity!!.getContentResolver().query(
                packageUri!!, filePathColumn, null, null, null
            )
            val sourceImageFilePath = cursor!!.use {
                it.moveToFirst()

                val columnIndex: Int = it.getColumnIndex(filePathColumn[0])
                it.getString(columnIndex)
            }

            val destinationImageFilePath = StorageManager.getCameraFolder() + File.separator + UUID.randomUUID() + ".jpg"
            val errorMessage = saveRotatedImage(sourceImageFilePath, destinationImageFilePath)

            if (!TextUtils.isEmpty(errorMessage)) {
                val baseActivity = activity as? MainBaseActivity
                baseActivity?.showErrorMessage(String.format(baseActivity.getString(R.string.error_taking_image_from_camera), destinationImageFilePath))
                return null
            }
            return destinationImageFilePath
        } catch (ex: Exception) {
            val baseActivity = activity as? MainBaseActivity
            baseActivity?.showErrorMessage(String.format(baseActivity.getString(R.string.error_taking_image_from_camera), ex.message))
        }
        return null
    }
}
