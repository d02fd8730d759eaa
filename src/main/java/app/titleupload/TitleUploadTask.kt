/*
 * Uploads a locally edited disc title to the server in the background, then reloads the title from
 * the server into local storage. TitleUploadTask is an AsyncTask: onPreExecute shows a wait
 * message, doInBackground runs uploadDisc, and onPostExecute dismisses the progress and reports on
 * the UI. uploadDisc resizes the optional covers into temp files and serializes the disc to XML
 * with buildDiscXml. It uploads the XML and covers under random ids, links them with one more
 * request, and then reloads the title. The outcome reaches onPostExecute only through the result
 * field, which onPostExecute treats as success when it is null or empty.
 */
package app.titleupload

import android.app.AlertDialog
import android.os.AsyncTask
import android.text.TextUtils
import android.util.Xml
import androidx.fragment.app.Fragment
import app.core.AppSettings
import app.core.CoverImageUtils
import app.database.MovieDatabase
import app.database.StorageManager
import app.model.Disc
import app.model.VideoStandard
import app.settings.SettingKey
import app.settings.SettingsDefaults
import api.request.ApiRequest
import api.request.ServiceCommand
import api.request.SyncManager
import app.xml.GenericApiResponseParser
import dk.alvelor.mymovies3forandroidfree.R
import dk.alvelor.mymoviesforandroidcore.MyMoviesApp
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import org.xmlpull.v1.XmlSerializer
import java.io.File
import java.io.StringWriter
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/**
 * Holds the fragment only weakly, so a closed screen can still be collected while the upload runs;
 * frontCoverUrl and backCoverUrl are passed to the image resizer and may be null or empty to skip
 * that cover.
 */
internal class TitleUploadTask(
    val fragmentWeakRef: WeakReference<Fragment>,
    val disc: Disc,
    private val frontCoverUrl: String?,
    private val backCoverUrl: String?,
) : AsyncTask<Unit, Unit, Unit>() {
    /**
     * Map parsed from the UploadPersonalTitleDataAndCovers response; it supplies SynchronizedDate
     * and, for new titles, titleId.
     */
    private var responseMap: HashMap<String, String>? = null
    /**
     * Written by uploadDisc on the background thread and read by onPostExecute; it holds an error
     * text or the cover download outcome, and stays null when nothing set it.
     */
    private var result: String? = null

    /**
     * Serializes the disc into a Title element with empty namespaces. Barcode, CollectionNumber,
     * Group, Type, Country, LocalTitle and Discs are written unconditionally, while optional
     * elements are omitted when empty, undefined or outside their range. Any exception thrown
     * while building yields an empty string, and uploadDisc posts that string as it is.
     */
    private fun buildDiscXml(disc: Disc): String {
        val xmlSerializer: XmlSerializer = Xml.newSerializer()
        val writer = StringWriter()
        try {
            xmlSerializer.setOutput(writer)
            xmlSerializer.startDocument("UTF-8", true)
            xmlSerializer.startTag("", "Title")
            xmlSerializer.startTag("", "Barcode")
            // A missing barcode is replaced by a fixed all-zero value so the element is never
            // empty.
            xmlSerializer.text(disc.barcode ?: "000000000000")
            xmlSerializer.endTag("", "Barcode")
            xmlSerializer.startTag("", "CollectionNumber")
            xmlSerializer.text(disc.people.collectionNumber.toString())
            xmlSerializer.endTag("", "CollectionNumber")
            xmlSerializer.startTag("", "Group")
            xmlSerializer.text(disc.people.group.name)
            xmlSerializer.endTag("", "Group")
            xmlSerializer.startTag("", "Type")
            xmlSerializer.text(disc.discItemType.label)
            xmlSerializer.endTag("", "Type")
            xmlSerializer.startTag("", "Country")
            xmlSerializer.text(disc.releaseCountry.mInnerName)
            xmlSerializer.endTag("", "Country")
            xmlSerializer.startTag("", "LocalTitle")
            // A null sortTitle gives an empty LocalTitle element rather than omitting it.
            xmlSerializer.text(disc.sortTitle ?: "")
            xmlSerializer.endTag("", "LocalTitle")
            if (!TextUtils.isEmpty(disc.originalTitle)) {
                xmlSerializer.startTag("", "OriginalTitle")
                xmlSerializer.text(disc.originalTitle)
                xmlSerializer.endTag("", "OriginalTitle")
            }
            if (!TextUtils.isEmpty(disc.tagline)) {
                xmlSerializer.startTag("", "SortTitle")
                xmlSerializer.text(disc.tagline)
                xmlSerializer.endTag("", "SortTitle")
            }
            if (!TextUtils.isEmpty(disc.edition)) {
                xmlSerializer.startTag("", "Edition")
                xmlSerializer.text(disc.edition)
                xmlSerializer.endTag("", "Edition")
            }
            if (!TextUtils.isEmpty(disc.aspectRatio)) {
                xmlSerializer.startTag("", "AspectRatio")
                xmlSerializer.text(disc.aspectRatio)
                xmlSerializer.endTag("", "AspectRatio")
            }
            if (disc.videoStandard != VideoStandard.UNDEFINED) {
                xmlSerializer.startTag("", "VideoStandard")
                xmlSerializer.text(disc.videoStandard.value)
                xmlSerializer.endTag("", "VideoStandard")
            }
            // Zero or negative years are left out.
            if (disc.productionYear > 0) {
                xmlSerializer.startTag("", "ProductionYear")
                xmlSerializer.text(disc.productionYear.toString())
                xmlSerializer.endTag("", "ProductionYear")
            }

            if (disc.releaseDate != null) {
                // Locale.US keeps the AM/PM marker and digits in English whatever the device
                // locale is; hour and minute are not zero-padded while seconds are, so 2:07:09 in
                // the afternoon renders as 2:7:09 PM.
                val simpleDateFormat = SimpleDateFormat("M/d/yyyy h:m:ss a", Locale.US).format(disc.releaseDate)
                xmlSerializer.startTag("", "ReleaseDate")
                xmlSerializer.text(simpleDateFormat)
                xmlSerializer.endTag("", "ReleaseDate")
            }
            // Unlike the year, a zero count is still written here; only negative counts are
            // skipped.
            if (disc.count >= 0) {
                xmlSerializer.startTag("", "RunningTime")
                xmlSerializer.text(disc.count.toString())
                xmlSerializer.endTag("", "RunningTime")
            }
            if (!TextUtils.isEmpty(disc.description)) {
                xmlSerializer.startTag("", "Description")
                // CDATA lets free text with markup characters pass without entity escaping.
                xmlSerializer.cdsect(disc.description)
                xmlSerializer.endTag("", "Description")
            }
            if (!TextUtils.isEmpty(disc.extraFeatures)) {
                xmlSerializer.startTag("", "ExtraFeatures")
                xmlSerializer.cdsect(disc.extraFeatures)
                xmlSerializer.endTag("", "ExtraFeatures")
            }
            // A negative rating value is skipped; zero is sent.
            if (disc.parentalRating.value >= 0) {
                xmlSerializer.startTag("", "ParentalRating")
                xmlSerializer.startTag("", "Value")
                xmlSerializer.text(disc.parentalRating.value.toString())
                xmlSerializer.endTag("", "Value")
                xmlSerializer.endTag("", "ParentalRating")
            }
            if (!TextUtils.isEmpty(disc.imdbId)) {
                xmlSerializer.startTag("", "IMDB")
                xmlSerializer.text(disc.imdbId)
                xmlSerializer.endTag("", "IMDB")
            }
            xmlSerializer.startTag("", "Discs")
            // Only the number of physical discs is sent. Each one gets a Disc element with a
            // generated Name, so 3 discs give Disc 1, Disc 2 and Disc 3, and 0 discs give an empty
            // Discs element.
            val physicalDiscsCount: Int = disc.getPhysicalDiscs().size
            var index = 1
            if (1 <= physicalDiscsCount) {
                do {
                    val nextIndex = index + 1
                    xmlSerializer.startTag("", "Disc")
                    xmlSerializer.startTag("", "Name")
                    xmlSerializer.text("Disc $index")
                    xmlSerializer.endTag("", "Name")
                    xmlSerializer.endTag("", "Disc")
                    // The loop ends after writing the element whose number equals the count; the
                    // guard above keeps it from running when the count is 0.
                    if (index == physicalDiscsCount) {
                        break
                    }
                    index = nextIndex
                } while (true)
            }
            xmlSerializer.endTag("", "Discs")
            xmlSerializer.endTag("", "Title")
            xmlSerializer.endDocument()
            return writer.toString()
        } catch (_: Exception) {
            return ""
        }
    }

    /**
     * Runs on the background thread and performs every network step in order, stopping at the
     * first failure with its message stored in result. Files go up first under random UUID names,
     * then a second command ties the XML and covers together by those names, and finally the title
     * is reloaded and stored locally.
     */
    protected fun uploadDisc(vararg params: Unit) {
        var resizeError: String?

        // Variable to hold front cover path
        val frontCoverId: String?
        val frontCoverPath: String?
        if (!TextUtils.isEmpty(frontCoverUrl)) {
            // The same random id names the temp file and is later sent as frontcoverfile, so the
            // two must stay one value.
            frontCoverId = UUID.randomUUID().toString()
            frontCoverPath = StorageManager.getTempFolder() + File.separator + frontCoverId + ".jpg"
            // A non-empty return is treated as an error message and aborts before anything is
            // sent.
            val resizeResult = CoverImageUtils.resizeImageFile(
                frontCoverUrl,
                frontCoverPath,
                MyMoviesApp.reportWidthPx,
                MyMoviesApp.reportHeightPx
            )
            if (!TextUtils.isEmpty(resizeResult)) {
                result = resizeResult
                return
            }
        } else {
            frontCoverId = null
            frontCoverPath = null
        }

        // Variable to hold back cover path
        var backCoverPath: String? = null
        var backCoverId: String? = null
        if (!TextUtils.isEmpty(backCoverUrl)) {
            // Same scheme as the front cover, with its own UUID so the two temp files and server
            // names differ.
            backCoverId = UUID.randomUUID().toString()
            backCoverPath = StorageManager.getTempFolder() + File.separator + backCoverId + ".jpg"
            resizeError = CoverImageUtils.resizeImageFile(
                backCoverUrl,
                backCoverPath,
                MyMoviesApp.reportWidthPx,
                MyMoviesApp.reportHeightPx
            )
            if (!TextUtils.isEmpty(resizeError)) {
                result = resizeError
                return
            }
        }

        // Here we're uploading the XML file
        val fileNameId: String = UUID.randomUUID().toString()

        // The XML is posted under a fresh UUID that the linking command later passes as filename;
        // an empty string from buildDiscXml is still posted.
        val xmlData: String = this@TitleUploadTask.buildDiscXml(this@TitleUploadTask.disc)
        var apiRequest = ApiRequest(ServiceCommand.UploadFileV2)
        apiRequest.addParam("filename", fileNameId)
        apiRequest.postString(xmlData)
        if (!apiRequest.isSuccessful()) {
            result = apiRequest.errorMessage

            return
        }


        // Here we're getting the front cover file and uploading it
        var coverRequest: ApiRequest
        // frontCoverPath is non-empty only when frontCoverId was set above, which makes the
        // non-null assertions hold.
        if (!TextUtils.isEmpty(frontCoverPath)) {
            val frontCoverFile = File(frontCoverPath!!)
            coverRequest = ApiRequest(ServiceCommand.UploadFileV2)
            coverRequest.addParam("filename", frontCoverId!!)
            coverRequest.postFile(frontCoverFile)
            if (!coverRequest.isSuccessful()) {
                result = coverRequest.errorMessage

                return
            }
        }


        // Here we're getting the back cover file and uploading it
        if (!TextUtils.isEmpty(backCoverPath)) {
            // backCoverPath and backCoverId are assigned together, so a non-empty path implies a
            // set id.
            val backCoverFile = File(backCoverPath!!)
            coverRequest = ApiRequest(ServiceCommand.UploadFileV2)
            coverRequest.addParam("filename", backCoverId!!)
            coverRequest.postFile(backCoverFile)
            if (!coverRequest.isSuccessful()) {
                result = coverRequest.errorMessage

                return
            }
        }


        // Now we're doing the request to store specific disc data as per file name id
        val authenticatedApiRequest =
            ApiRequest(ServiceCommand.UploadPersonalTitleDataAndCovers)
        authenticatedApiRequest.addParam("filename", fileNameId)
        // "none" is sent for any side whose cover was not uploaded.
        authenticatedApiRequest.addParam("frontcoverfile", frontCoverId ?: "none")
        authenticatedApiRequest.addParam("backcoverfile", backCoverId ?: "none")
        // Only titles that already have a server id send titleid; for the others, the id is read
        // from titleId in the response below.
        if (!TextUtils.isEmpty(this@TitleUploadTask.disc.idOnServer)) {
            authenticatedApiRequest.addParam("titleid", this@TitleUploadTask.disc.idOnServer)
        }
        authenticatedApiRequest.get()
        if (!authenticatedApiRequest.isSuccessful()) {
            result = authenticatedApiRequest.errorMessage

            return
        }
        val handler = authenticatedApiRequest.getResponseHandler()
        // The cast assumes a map parser as the response handler; if the parsed map is null, no
        // date is stored and titleId is null.
        val parsed = (handler as GenericApiResponseParser<HashMap<String, String>>).getResult()
        this.responseMap = parsed
        if (parsed != null && parsed.containsKey("SynchronizedDate")) {
            AppSettings.getInstance().setSynchronizedDate(parsed["SynchronizedDate"])
        }
        // Stays the result only when the reload succeeds but its parser yields no disc; a failed
        // request replaces it with that request's error.
        var errorMessage: String? = "Error parsing XML response of LoadDiscTitleAndPersonalDataById command."
        if (TextUtils.isEmpty(this@TitleUploadTask.disc.idOnServer)) {
            // A newly created title: its id comes from the upload response
            val titleId = this.responseMap?.get("titleId")
            // The actor limit is stored as a string setting that defaults to the page size; it is
            // converted to Int before it is sent and copied onto the credits.
            val actorsCount = AppSettings.getInstance().defaultPreferences
                .getString(
                    SettingKey.ACTORS_COUNT.name,
                    SettingsDefaults.getPageSize().toString()
                )
            val actorsLimit = (actorsCount ?: SettingsDefaults.getPageSize().toString()).toInt()
            val discParamsDownloadApiRequest =
                ApiRequest(ServiceCommand.LoadDiscTitleAndPersonalDataById)
            // A missing titleId is sent as an empty id.
            discParamsDownloadApiRequest.addParam("titleid", titleId ?: "")
            discParamsDownloadApiRequest.addParam("loadtype", "CreateTitle")
            discParamsDownloadApiRequest.addParam("actorlimit", actorsLimit.toString())
            discParamsDownloadApiRequest.get()
            if (discParamsDownloadApiRequest.isSuccessful()) {
                val downloadedDisc =
                    (discParamsDownloadApiRequest.getResponseHandler() as GenericApiResponseParser<Disc?>).getResult()
                if (downloadedDisc != null) {
                    // The limit is copied onto the credits so that the stored disc keeps the
                    // number of actors that was requested.
                    downloadedDisc.credits.actorLimit = actorsLimit

                    // Here we're saving the downloaded disc to the database
                    val dbError = downloadedDisc.databaseValue
                    // A null databaseValue counts as success; any other value ends the task with
                    // that value as the result.
                    if (dbError == null) {
                        // Old covers stored under the server id are deleted before fresh ones are
                        // downloaded, and the download's outcome becomes the result.
                        val coversError = StorageManager.deleteCovers(downloadedDisc.idOnServer)
                        if (coversError == null) {
                            result = SyncManager.instance.downloadCovers(downloadedDisc)
                            return
                        } else {
                            result = coversError
                            return
                        }
                    } else {
                        result = dbError
                        return
                    }
                }
            } else {
                errorMessage = discParamsDownloadApiRequest.errorMessage
            }
        } else {
            // Existing titles get the same reload as above, keyed by the disc's own server id
            // instead of the response.
            MovieDatabase.instance.getDiscTitle(this@TitleUploadTask.disc.idOnServer)
            val actorsCount = AppSettings.getInstance().defaultPreferences
                .getString(
                    SettingKey.ACTORS_COUNT.name,
                    SettingsDefaults.getPageSize().toString()
                )
            val fetchedLimit = (actorsCount ?: SettingsDefaults.getPageSize().toString()).toInt()
            val discParamsApiRequest = ApiRequest(ServiceCommand.LoadDiscTitleAndPersonalDataById)
            discParamsApiRequest.addParam("titleid", this@TitleUploadTask.disc.idOnServer)
            discParamsApiRequest.addParam("loadtype", "CreateTitle")
            discParamsApiRequest.addParam("actorlimit", fetchedLimit.toString())
            discParamsApiRequest.get()
            if (discParamsApiRequest.isSuccessful()) {
                val fetchedDisc =
                    (discParamsApiRequest.getResponseHandler() as GenericApiResponseParser<Disc?>).getResult()
                if (fetchedDisc != null) {
                    fetchedDisc.credits.actorLimit = fetchedLimit
                    val dbError = fetchedDisc.databaseValue
                    if (dbError == null) {
                        val coversError = StorageManager.deleteCovers(fetchedDisc.idOnServer)
                        if (coversError == null) {
                            result = SyncManager.instance.downloadCovers(fetchedDisc)
                            return
                        } else {
                            result = coversError
                            return
                        }
                    } else {
                        result = dbError
                        return
                    }
                }
            } else {
                errorMessage = discParamsApiRequest.errorMessage
            }
        }
        // Reached only when a reload request failed or returned no disc.
        result = errorMessage
    }

    /**
     * Runs on the UI thread after uploadDisc. If the fragment was collected or its activity is not
     * a MainBaseActivity, nothing is shown and the progress is not dismissed.
     */
    override fun onPostExecute(taskResult: Unit?) {

        super.onPostExecute(taskResult)

        val fragmentActivity = fragmentWeakRef.get()?.activity
        val mainBaseActivity = fragmentActivity as? MainBaseActivity
        if (mainBaseActivity != null) {
            mainBaseActivity.dismissProgress()
            // The database's repairing flag is set before any dialog or navigation.
            MovieDatabase.instance.setRepairing(true)

            // Tested on the disc that was passed in. New titles get a dialog showing result, or
            // the success text with sortTitle when result is null or empty. Existing titles return
            // without any message, even when result holds an error.
            if (TextUtils.isEmpty(this.disc.idOnServer)) {
                AlertDialog.Builder(mainBaseActivity)
                    .setMessage(
                        if (!TextUtils.isEmpty(result)) result else String.format(
                            mainBaseActivity.getString(R.string.title_was_created_successfully),
                            this.disc.sortTitle
                        )
                    )
                    .setCancelable(false)
                    .setPositiveButton(
                        R.string.ok,
                        { dialog, _ ->
                            dialog.dismiss()
                            // The fragment is looked up again when OK is tapped, since it may have
                            // been collected while the dialog was open.
                            mainBaseActivity.popBackIfNotCollection(fragmentWeakRef.get())
                        },
                    )
                    .create()
                    .show()
            } else {
                mainBaseActivity.popBackIfNotCollection(fragmentWeakRef.get())
            }
        }
    }

    /**
     * AsyncTask runs this off the UI thread; all network and database work happens in uploadDisc,
     * which leaves its outcome in result.
     */
    override fun doInBackground(vararg params: Unit) {
        this@TitleUploadTask.uploadDisc(*params)
    }

    /**
     * Runs on the UI thread before doInBackground; the wait message appears only when the
     * fragment's activity is a MainBaseActivity.
     */
    override fun onPreExecute() {
        super.onPreExecute()
        val fragmentActivity = fragmentWeakRef.get()?.activity
        val baseActivity = fragmentActivity as? MainBaseActivity
        baseActivity?.showWaitMessage()
    }

}
