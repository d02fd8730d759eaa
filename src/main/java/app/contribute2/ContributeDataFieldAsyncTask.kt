/*
 * Sends a user's contribution for one missing field of a movie or disc item to the server on a
 * background thread. doInBackground picks the route from the field. Covers, poster and backdrop
 * first upload image files under random UUID names with UploadFileV2, then send a request that
 * names those UUIDs. Every other field is written as a Contribution XML document and posted with
 * the movie or disc command. The chosen route's return value is kept in resultMessage, and
 * errorMessage may be filled from the response's "message" entry. onPostExecute shows a non-empty
 * resultMessage as an error; otherwise it passes errorMessage to the fragment's
 * showContributionResult.
 */
package app.contribute2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.AsyncTask
import android.text.TextUtils
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.contribute.AddMissingDataFieldFragment
import app.contribute.AddMissingDataRequest
import app.core.DateFormatter
import app.model.AudioTrack
import app.model.Country
import app.model.Language
import app.model.MediaType2
import app.model.MovieField
import app.model.Subtitle
import app.xml.GenericApiResponseParser
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * The fragment is held weakly, so each UI step in onPreExecute and onPostExecute does nothing once
 * it has been collected. The contributionData properties are used by position here, not by their
 * names: country, language and format are read as image file paths, subtitle is sent as the user
 * message, and title and sourceName carry the field values.
 */
class ContributeDataFieldAsyncTask(
    private val fragmentWeakRef: WeakReference<AddMissingDataFieldFragment>,
    private val itemIdOnServer: String,
    private val itemCountry: Country,
    private val itemLanguage: Language,
    private val itemCollectionType: MediaType2,
    private val missingDataField: MovieField,
    private val contributionData: AddMissingDataRequest
) : AsyncTask<Unit, Unit, Unit>() {
    /**
     * Set once in doInBackground from the chosen route; onPostExecute shows a non-empty value as
     * an error instead of reporting the contribution result.
     */
    private var resultMessage: String? = null
    /**
     * Filled only from the "message" entry of a string-map response in uploadCovers,
     * addDiscMissingData and addMovieMissingData, and otherwise stays null when it reaches
     * showContributionResult.
     */
    private var errorMessage: String? = null

    /**
     * Two requests run in turn: the image at contributionData.country is posted under a fresh UUID
     * name, and ContributeMovieImage then refers to that same UUID so the server can tie the file
     * to elementid.
     */
    private fun uploadBackdrop(): String? {
        val imageUploadFileName = UUID.randomUUID().toString()

        val uploadFileRequest = ApiRequest(ServiceCommand.UploadFileV2)
        uploadFileRequest.addParam("filename", imageUploadFileName)
        val imageFile = File(contributionData.country)
        uploadFileRequest.postFile(imageFile)
        if (!uploadFileRequest.hasError()) {
            return uploadFileRequest.errorMessage
        } else {
            val request = ApiRequest(ServiceCommand.ContributeMovieImage)

            request.addParam("elementid", itemIdOnServer)
            request.addParam("usermessage", contributionData.subtitle ?: "")
            request.addParam("type", "MovieBackdrop")
            request.addParam("filename", imageUploadFileName)
            // Null title or sourceName is sent as an empty parameter rather than left out.
            request.addParam("subtype", contributionData.title ?: "")
            request.addParam("alignment", contributionData.sourceName ?: "")
            request.get()

            if (!request.hasError()) {
                return request.errorMessage
            }
        }
        return null
    }

    /**
     * Before each upload, saveScaledImage shrinks and re-saves the image in place, so the posted
     * file is the rescaled JPEG rather than the original picture. Front and back covers are always
     * attempted, while evidence is attempted only when a path is given.
     */
    private fun uploadCovers(): String? {
        saveScaledImage(contributionData.country)
        val frontCoverImageUploadFileName = UUID.randomUUID().toString()
        var backCoverImageUploadFileName = ""
        // Stays empty when there is no evidence path, so the final request then sends an empty
        // evidenceimage value.
        var evidenceImageUploadFileName = ""

        // upload front cover
        val frontCoverUploadFileRequest = ApiRequest(ServiceCommand.UploadFileV2)
        frontCoverUploadFileRequest.addParam("filename", frontCoverImageUploadFileName)
        val frontCoverImageFile = File(contributionData.country)
        frontCoverUploadFileRequest.postFile(frontCoverImageFile)
        if (!frontCoverUploadFileRequest.hasError()) {
            return frontCoverUploadFileRequest.errorMessage
        }

        // upload back cover
        saveScaledImage(contributionData.language)

        backCoverImageUploadFileName = UUID.randomUUID().toString()
        val backCoverUploadFileRequest = ApiRequest(ServiceCommand.UploadFileV2)
        backCoverUploadFileRequest.addParam("filename", backCoverImageUploadFileName)
        val backCoverImageFile = File(contributionData.language)
        backCoverUploadFileRequest.postFile(backCoverImageFile)
        if (!backCoverUploadFileRequest.hasError()) {
            return backCoverUploadFileRequest.errorMessage
        }

        // upload evidence
        if (!TextUtils.isEmpty(contributionData.format)) {
            saveScaledImage(contributionData.format)

            evidenceImageUploadFileName = UUID.randomUUID().toString()
            val evidenceUploadFileRequest = ApiRequest(ServiceCommand.UploadFileV2)
            evidenceUploadFileRequest.addParam("filename", evidenceImageUploadFileName)
            val evidenceFile = File(contributionData.format)
            evidenceUploadFileRequest.postFile(evidenceFile)
            if (!evidenceUploadFileRequest.hasError()) {
                return evidenceUploadFileRequest.errorMessage
            }
        }

        // Links the UUID names from the uploads above to the title, so it has to run after all of
        // them.
        val request = ApiRequest(ServiceCommand.ContributeDiscTitleCovers)
        request.addParam("titleid", itemIdOnServer)
        request.addParam("frontcoverfile", frontCoverImageUploadFileName)
        request.addParam("backcoverfile", backCoverImageUploadFileName)
        request.addParam("evidenceimage", evidenceImageUploadFileName)
        request.addParam("usermessage", contributionData.subtitle ?: "")
        request.get()

        if (request.hasError()) {
            // The cast assumes the handler parsed the response into a string map; a missing
            // "message" key leaves errorMessage null.
            val responseHandler = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
            errorMessage = responseHandler.data["message"]
            // Whatever loadItemDetails returns becomes resultMessage, so a non-empty value is
            // shown as an error in onPostExecute.
            return SyncManager.loadItemDetails(itemIdOnServer)
        }
        return request.errorMessage
    }

    /**
     * The disc variant identifies the item only by titleid, with the XML from buildContributionXml
     * as the body; unlike the movie variant, it sends no country or language.
     */
    private fun addDiscMissingData(): String? {
        val request = ApiRequest(ServiceCommand.PostAddDiscTitleMissingDataExtended)
        request.addParam("titleid", itemIdOnServer)
        request.postString(buildContributionXml())
        if (request.hasError()) {
            val responseHandler = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
            errorMessage = responseHandler.data["message"]
            return SyncManager.loadItemDetails(itemIdOnServer)
        }
        return request.errorMessage
    }

    /**
     * The movie variant also sends the item's country inner name and language code, and reloads
     * the details with that same country and language.
     */
    private fun addMovieMissingData(): String? {
        val request = ApiRequest(ServiceCommand.PostAddMovieMissingDataExtended)
        request.addParam("movieid", itemIdOnServer)
        request.addParam("country", itemCountry.mInnerName)
        request.addParam("languagecode", itemLanguage.code)
        request.postString(buildContributionXml())
        if (request.hasError()) {
            val responseHandler = request.responseHandler as GenericApiResponseParser<HashMap<String, String>>
            errorMessage = responseHandler.data["message"]
            return SyncManager.loadMovieDetails(itemIdOnServer, itemCountry, itemLanguage)
        }
        return request.errorMessage
    }

    /**
     * Follows the same two steps as uploadBackdrop, but with type MoviePoster and title sent as
     * languagecode. Unlike uploadCovers, it posts the image without rescaling it first.
     */
    private fun uploadPoster(): String? {
        val imageUploadFileName = UUID.randomUUID().toString()

        val uploadFileRequest = ApiRequest(ServiceCommand.UploadFileV2)
        uploadFileRequest.addParam("filename", imageUploadFileName)
        val imageFile = File(contributionData.country)
        uploadFileRequest.postFile(imageFile)
        if (!uploadFileRequest.hasError()) {
            return uploadFileRequest.errorMessage
        } else {
            val request = ApiRequest(ServiceCommand.ContributeMovieImage)

            request.addParam("elementid", itemIdOnServer)
            request.addParam("usermessage", contributionData.subtitle ?: "")
            request.addParam("type", "MoviePoster")
            request.addParam("filename", imageUploadFileName)
            request.addParam("languagecode", contributionData.title ?: "")
            request.get()

            if (!request.hasError()) {
                return request.errorMessage
            }
        }
        return null
    }

    /**
     * Each entry in items is cast to AudioTrack. A track is written only when its kind and codec
     * are defined, and a channel layout is required only when the codec lists channel options. For
     * example, a codec with an empty channels list and an UNDEFINED layout is still written.
     */
    private fun appendAudioTracks(doc: Document, dataValueElement: Element) {
        contributionData.items.forEach {
            val audioTrack = it as AudioTrack
            if (audioTrack.kind != AudioTrack.AudioKind.UNDEFINED &&
                audioTrack.type != AudioTrack.AudioCodec.UNDEFINED &&
                (audioTrack.type.channels.size <= 0 || audioTrack.channels != AudioTrack.ChannelLayout.UNDEFINED)
            ) {
                val audioTrackElement = doc.createElement("AudioTrack")
                // Language tracks write the language's innerName with its first letter
                // upper-cased, for example "english" becomes "English"; other kinds write the
                // kind's label. An empty innerName makes substring throw, which
                // buildContributionXml catches before returning "".
                if (audioTrack.kind == AudioTrack.AudioKind.LANGUAGE) {
                    audioTrackElement.setAttribute(
                        "Language", audioTrack.language.innerName.substring(0, 1).toUpperCase() + audioTrack.language.innerName.substring(
                            1
                        )
                    )
                    audioTrackElement.setAttribute("Type", audioTrack.type.label)
                    audioTrackElement.setAttribute("Channels", audioTrack.channels.label)
                } else {
                    audioTrackElement.setAttribute("Language", audioTrack.kind.label)
                    audioTrackElement.setAttribute("Type", audioTrack.type.label)
                    audioTrackElement.setAttribute("Channels", audioTrack.channels.label)
                }

                dataValueElement.appendChild(audioTrackElement)
            }
        }
    }

    /**
     * Each string in tags becomes one Movie element with an ID attribute, in list order, with
     * duplicates kept.
     */
    private fun appendMovies(doc: Document, dataValueElement: Element) {
        contributionData.tags.forEach {
            val movieElement = doc.createElement("Movie")
            movieElement.setAttribute("ID", it)
            dataValueElement.appendChild(movieElement)
        }
    }

    /**
     * Each entry in contributors is cast to Subtitle. Language subtitles get the same first-letter
     * capitalisation as audio tracks, and other kinds write their label.
     */
    private fun appendSubtitles(doc: Document, dataValueElement: Element) {
        contributionData.contributors.forEach {
            val subtitle = it as Subtitle
            // The return leaves only this lambda, so an UNDEFINED subtitle is skipped on its own
            // and the subtitles after it are still written.
            if (subtitle.kind != Subtitle.Kind.UNDEFINED) {
                val subtitleElement = doc.createElement("Subtitle")
                if (subtitle.kind == Subtitle.Kind.LANGUAGE) {
                    subtitleElement.setAttribute(
                        "Language",
                        subtitle.language.innerName.substring(0, 1).toUpperCase() + subtitle.language.innerName.substring(1)
                    )
                } else {
                    subtitleElement.setAttribute("Language", subtitle.kind.label)
                }
                dataValueElement.appendChild(subtitleElement)
            } else {
                return@forEach
            }
        }
    }

    /**
     * Builds one Contribution root whose children come in a fixed order: DataType, DataValue,
     * DataType2, DataValue2, UserMessage and Client. Any exception thrown while building or
     * serialising it leaves the result as "".
     */
    private fun buildContributionXml(): String {
        var xmlString = ""
        try {
            val dbf = DocumentBuilderFactory.newInstance()
            val db = dbf.newDocumentBuilder()
            val doc = db.newDocument()
            val contributionElement = doc.createElement("Contribution")
            doc.appendChild(contributionElement)

            val dataTypeElement = doc.createElement("DataType")
            dataTypeElement.textContent = missingDataField.key
            contributionElement.appendChild(dataTypeElement)

            val dataValueElement = doc.createElement("DataValue")
            // Structured children are written only when the guarding string is non-empty;
            // subtitles are guarded by sourceName, while audio tracks and movies are guarded by
            // title. Otherwise title goes in as plain text, so AUDIO_TRACKS with an empty title
            // writes no AudioTrack elements.
            if (missingDataField == MovieField.AUDIO_TRACKS && !TextUtils.isEmpty(contributionData.title)) {
                appendAudioTracks(doc, dataValueElement)
            } else if (missingDataField == MovieField.SUBTITLES && !TextUtils.isEmpty(contributionData.sourceName)) {
                appendSubtitles(doc, dataValueElement)
            } else if (missingDataField == MovieField.MOVIES && !TextUtils.isEmpty(contributionData.title)) {
                appendMovies(doc, dataValueElement)
            } else {
                dataValueElement.textContent = contributionData.title
            }
            contributionElement.appendChild(dataValueElement)

            val dataType2Element = doc.createElement("DataType2")
            // The field's notPresentKey is paired with sourceName in the DataType2 and DataValue2
            // elements.
            dataType2Element.textContent = missingDataField.notPresentKey
            contributionElement.appendChild(dataType2Element)

            val dataValue2Element = doc.createElement("DataValue2")
            dataValue2Element.textContent = contributionData.sourceName ?: ""
            contributionElement.appendChild(dataValue2Element)

            val userMessageElement = doc.createElement("UserMessage")
            userMessageElement.textContent = contributionData.subtitle ?: ""
            contributionElement.appendChild(userMessageElement)

            val clientElement = doc.createElement("Client")
            // The store id and version name are joined by a single space.
            clientElement.textContent = "${MyMoviesApp.edition.storeId} ${MyMoviesApp.versionName}"
            contributionElement.appendChild(clientElement)

            xmlString = DateFormatter.getStringFromXmlDocument(doc)
        } catch (e: Exception) {
            // on failure an empty string is returned
        }
        return xmlString
    }

    /**
     * Fits the bitmap inside the report width and height while keeping its aspect ratio, first by
     * width and then by height, and never enlarges it. With limits of 800x600, an image of
     * 1000x2000 becomes 800x1600 after the width step, then floor(800*600/1600)=300, giving
     * 300x600. The input bitmap is recycled here, so callers must not use it afterwards.
     */
    private fun scaleBitmap(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null

        val sw = MyMoviesApp.reportWidthPx
        val sh = MyMoviesApp.reportHeightPx
        var bw = bitmap.width
        var bh = bitmap.height
        if (bw > sw) {
            bh = Math.floor(bh.toDouble() * sw.toFloat() / bw.toFloat()).toInt()
            bw = sw
        }
        if (bh > sh) {
            bw = Math.floor(bw.toDouble() * (sh.toFloat() / bh)).toInt()
            bh = sh
        }

        // A new bitmap is always drawn, even when the size is unchanged, and bitmap filtering
        // smooths the downscale.
        val bitmapRs = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmapRs)
        val paint = Paint()
        paint.isFilterBitmap = true
        val dst = Rect(0, 0, bw, bh)
        canvas.drawBitmap(bitmap, null, dst, paint)

        bitmap.recycle()
        return bitmapRs
    }

    /**
     * Decodes the file with the report size as a hint, scales it, and overwrites the same path as
     * a quality-85 JPEG. Exceptions are swallowed, so the upload then goes ahead with whatever
     * file is at that path.
     */
    private fun saveScaledImage(imageFile: String?) {
        try {
            val decoded = DateFormatter.decodeBitmap(imageFile, MyMoviesApp.reportWidthPx, MyMoviesApp.reportHeightPx)
            val bitmap = scaleBitmap(decoded)
            decoded?.recycle()

            if (bitmap != null) {
                val outStream = FileOutputStream(imageFile)
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream)
                bitmap.recycle()
                outStream.close()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Image fields take their own route whatever the collection type. Other fields depend on the
     * type, and any type other than MOVIE or DISC yields a message naming it, which onPostExecute
     * shows as an error.
     */
    override fun doInBackground(vararg params: Unit) {
        when (missingDataField) {
            MovieField.COVERS -> {
                resultMessage = uploadCovers()
            }
            MovieField.POSTER -> {
                resultMessage = uploadPoster()
            }
            MovieField.BACKDROP -> {
                resultMessage = uploadBackdrop()
            }
            else -> {
                when (itemCollectionType) {
                    MediaType2.MOVIE -> {
                        resultMessage = addMovieMissingData()
                    }
                    MediaType2.DISC -> {
                        resultMessage = addDiscMissingData()
                    }
                    else -> {
                        resultMessage = "ContributeDataFieldAsyncTask.doInBackground not implemented for $itemCollectionType"
                    }
                }
            }
        }

    }

    /**
     * The progress display is dismissed first, pairing with showWaitMessage in onPreExecute, and
     * is followed by either the error or the contribution result.
     */
    override fun onPostExecute(result: Unit?) {
        fragmentWeakRef.get()?.activity.let {
            if (it is MainBaseActivity) it.dismissProgress()
        }
        if (!TextUtils.isEmpty(resultMessage)) {
            fragmentWeakRef.get()?.activity.let {
                if (it is MainBaseActivity) it.showErrorMessage(resultMessage)
            }
        } else {
            fragmentWeakRef.get()?.showContributionResult(errorMessage)
        }
    }

    /**
     * Runs on the UI thread before doInBackground, showing a wait message that onPostExecute
     * dismisses.
     */
    override fun onPreExecute() {
        fragmentWeakRef.get()?.activity.let {
            if (it is MainBaseActivity) it.showWaitMessage()
        }
    }
}
