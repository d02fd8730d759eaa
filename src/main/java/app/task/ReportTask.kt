/*
 * Sends a user's report of incorrect data for one item, optionally backed by an evidence image,
 * and passes an error text or null to an optional callback on the main thread. When evidencePath
 * is non-empty, the image is decoded, re-encoded as JPEG into the temp folder under a random UUID
 * name, and uploaded under that UUID. The same UUID is then added as evidenceimages to the report
 * request. Each item type chooses its command and parameter names: discs use titleid, movies use
 * movieid, and series and episodes share one command told apart by a type value.
 */
package app.task

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.text.TextUtils
import api.request.ApiRequest
import api.request.ServiceCommand
import app.database.StorageManager
import app.model.BaseCollectionItem as Item
import app.model.MediaType2
import app.model.MovieItem as Movie
import app.model.TvSeries
import app.model.TvSeriesEpisode
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID

class ReportTask(
    private val item: Item,
    private val description: String,
    private val evidencePath: String?,
    private val callback: ReportCallback?
) : AsyncTask<Unit, Unit, String?>() {

    override fun doInBackground(vararg params: Unit): String? {
        // An empty imageId marks a report without evidence; the later TextUtils.isEmpty checks on
        // it decide whether evidenceimages is added.
        var imageId = ""

        if (!TextUtils.isEmpty(this.evidencePath)) {
            // The UUID serves both as the temp file's name and as the id the server receives. For
            // example, "<uuid>.jpg" is written and uploaded with filename "<uuid>".
            imageId = UUID.randomUUID().toString()

            val downsampledPath: String
            try {
                downsampledPath = StorageManager.getTempFolder() + File.separator + imageId + ".jpg"

                val options = BitmapFactory.Options()
                // With inJustDecodeBounds false, decodeStream returns a full pixel bitmap rather
                // than only the image's dimensions.
                options.inJustDecodeBounds = false
                // use closes the input stream even when decoding throws. If the file cannot be
                // decoded, decodeStream returns null and bitmap!! below throws, and that
                // exception's message is returned.
                val bitmap = FileInputStream(this.evidencePath).use { BitmapFactory.decodeStream(it, null, options) }

                val outputStream = FileOutputStream(downsampledPath)
                // JPEG quality 85 out of 100, and use closes the output file once compress has
                // finished.
                outputStream.use { bitmap!!.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                // Recycling frees the bitmap's pixel memory once it has been written, since it is
                // not used again.
                if (bitmap.isRecycled == false) {
                    bitmap.recycle()
                }
            } catch (e: Exception) {
                // Any failure while reading or writing the image returns its message, and no
                // report is sent.
                return e.message
            }

            // UPLOAD
            val request = ApiRequest(ServiceCommand.UploadFileV2).apply {
                addParam("filename", imageId)
                // The temp file path built above is posted as the upload's body, under the UUID
                // given as filename.
                postFile(File(downsampledPath))
            }

            if (!request.hasError()) {
                return request.getErrorMessage()
            }
        }

        when (this.item.itemType) {
            MediaType2.DISC -> {
                val request = ApiRequest(ServiceCommand.ReportDiscTitleIncorrectData).apply {
                    addParam("titleid", this@ReportTask.item.idOnServer)
                    addParam("description", this@ReportTask.description)

                    if (!TextUtils.isEmpty(imageId)) {
                        addParam("evidenceimages", imageId)
                    }
                }

                request.get()

                return if (!request.hasError()) {
                    request.getErrorMessage()
                }
                else null
            }

            MediaType2.MOVIE -> {
                val request = ApiRequest(ServiceCommand.ReportMovieElementIncorrectData).apply {
                    // The literal type value is what the server receives for this item; the series
                    // branches send TVSerie and TVEpisode.
                    addParam("type", "Movie")
                    addParam("movieid", this@ReportTask.item.idOnServer)
                    addParam("country", (this@ReportTask.item as Movie).settingsCountry.innerName)
                    // The report sends the language's innerName, whereas DataCheckTask sends the
                    // language's code.
                    addParam("language", (this@ReportTask.item as Movie).settingsLanguage.innerName)
                    addParam("description", this@ReportTask.description)

                    if (!TextUtils.isEmpty(imageId)) {
                        addParam("evidenceimages", imageId)
                    }
                }

                request.get()
                return if (!request.hasError()) {
                    request.getErrorMessage()
                }
                else null
            }

            MediaType2.TV_SERIES -> {
                val request = ApiRequest(ServiceCommand.ReportTVElementIncorrectData).apply {
                    // Series and episodes share ReportTVElementIncorrectData and use id rather
                    // than a type-specific key, so this type value is what separates them.
                    addParam("type", "TVSerie")
                    addParam("id", this@ReportTask.item.idOnServer)
                    addParam("country", (this@ReportTask.item as TvSeries).settingsCountry.innerName)
                    addParam("language", (this@ReportTask.item as TvSeries).settingsLanguage.innerName)
                    addParam("description", this@ReportTask.description)

                    if (!TextUtils.isEmpty(imageId)) {
                        addParam("evidenceimages", imageId)
                    }
                }

                request.get()
                return if (!request.hasError()) request.getErrorMessage()
                else null
            }

            MediaType2.TV_SERIES_EPISODE -> {
                val request = ApiRequest(ServiceCommand.ReportTVElementIncorrectData).apply {
                    addParam("type", "TVEpisode")
                    addParam("id", this@ReportTask.item.idOnServer)
                    addParam("country", (this@ReportTask.item as TvSeriesEpisode).settingsCountry.innerName)
                    addParam("language", (this@ReportTask.item as TvSeriesEpisode).settingsLanguage.innerName)
                    addParam("description", this@ReportTask.description)

                    if (!TextUtils.isEmpty(imageId)) {
                        addParam("evidenceimages", imageId)
                    }
                }

                request.get()
                return if (!request.hasError()) request.getErrorMessage()
                else null
            }

            else -> TODO("Not implemented for ${this.item.itemType}")
        }
    }

    /**
     * Runs on the main thread after doInBackground. Null means no error text, and a null callback
     * drops the result.
     */
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        this.callback?.onResult(result)
    }

    /**
     * A fun interface, so callers may pass a lambda.
     */
    fun interface ReportCallback {
        fun onResult(result: String?)
    }
}
