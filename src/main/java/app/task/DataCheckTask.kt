/*
 * Asks the server on a background thread for the change dates of one collection item and compares
 * them with the dates stored on that item, then hands a DataCheckResult to an optional listener on
 * the main thread. doInBackground chooses a service command and its parameters from the item's
 * type. Discs send their title id; movies and series send their own id with language code and
 * country; episodes send their parent series' id. The date strings that come back are parsed with
 * MediaUtils.parseDate and compared one by one, and the first difference sets isChanged and ends
 * the check. An Exception thrown on the way becomes the result's message.
 */
package app.task

import android.os.AsyncTask
import android.text.TextUtils
import api.request.ApiRequest
import api.request.ServiceCommand
import app.core.MediaUtils
import app.model.Disc
import app.model.BaseCollectionItem as Item
import app.model.ItemColumn
import app.model.MediaType2
import app.model.MovieItem as Movie
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.xml.GenericApiResponseParser

class DataCheckTask(
    private val item: Item,
    private val listener: DataCheckCallback?
) : AsyncTask<Unit, Unit, DataCheckTask.DataCheckResult>() {

    /**
     * Outcome of one check: message carries error text from deserializing, from the request or
     * from a caught exception, and isChanged becomes true only after a stored date differs from
     * the server's.
     */
    class DataCheckResult {
        var message: String? = null
        var isChanged: Boolean = false
        var isForced: Boolean = false
            private set
    }

    /**
     * Each branch returns as soon as it sets message from deserialize or sets isChanged. A result
     * that reaches the final return with a null message and isChanged false means every compared
     * date matched.
     */
    override fun doInBackground(vararg params: Unit): DataCheckResult {
        val result = DataCheckResult()

        try {
            when (this.item.itemType) {
                MediaType2.DISC -> {
                    val request = ApiRequest(ServiceCommand.CheckDiscTitleDates).apply {
                        // The disc's server id travels as titleid; the series and episode branches
                        // use seriesid instead.
                        addParam("titleid", this@DataCheckTask.item.idOnServer)
                    }

                    request.get()

                    if (request.hasError()) {
                        // deserialize is given the list of columns for this item type and returns
                        // a text. When that text is non-empty it becomes the message and the check
                        // stops before any date is compared.
                        val errorMessage =
                            this@DataCheckTask.item.deserialize(
                                arrayListOf(
                                    ItemColumn.DATA_CHANGED,
                                    ItemColumn.COVERS_CHANGED,
                                    ItemColumn.COVERS_LOCKED,
                                    ItemColumn.LANGUAGE_DATA_CHANGED,
                                    ItemColumn.DATA_LOCKED
                                )
                            )

                        if (!TextUtils.isEmpty(errorMessage)) {
                            result.message = errorMessage
                            return result
                        }

                        // The cast is unchecked, so the parser must really hold a map of date
                        // strings. A key missing from the map gives null, and that null is passed
                        // to parseDate as it is.
                        val timestamps =
                            (request.responseHandler as GenericApiResponseParser<HashMap<String, String>>).value
                        val databaseDate = MediaUtils.parseDate(timestamps["DataChanged"])
                        val databaseCoversDate = MediaUtils.parseDate(timestamps["CoverChanged"])

                        val disc = this@DataCheckTask.item as Disc
                        // Kotlin's != calls equals, so the values are compared by content. Two
                        // nulls count as equal and do not set isChanged.
                        if (disc.timestamp != databaseDate || disc.coverInfo.mediaId != databaseCoversDate) {
                            result.isChanged = true
                            return result
                        }
                    } else {
                        result.message = request.getErrorMessage()
                    }
                }

                MediaType2.MOVIE -> {
                    val request = ApiRequest(ServiceCommand.CheckMovieDates)
                    request.addParam("movieid", this.item.idOnServer)
                    // The item is cast to Movie for each field. An item whose type says MOVIE but
                    // whose class is not Movie throws ClassCastException, which is caught below
                    // and reported through message.
                    request.addParam("languagecode", (this.item as Movie).settingsLanguage.code)
                    request.addParam("country", (this.item as Movie).settingsCountry.innerName)
                    request.get()

                    if (request.hasError()) {
                        val errorMessage = this.item.deserialize(
                            arrayListOf(
                                ItemColumn.DATA_CHANGED,
                                ItemColumn.COUNTRY_DATA_CHANGED,
                                ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED,
                                ItemColumn.LANGUAGE_DATA_CHANGED,
                                ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED
                            )
                        )

                        if (!TextUtils.isEmpty(errorMessage)) {
                            result.message = errorMessage
                            return result
                        }

                        val timestamps =
                            (request.responseHandler as GenericApiResponseParser<HashMap<String, String>>).value
                        val globalChanged = MediaUtils.parseDate(timestamps["GlobalChanged"])
                        val countryChanged = MediaUtils.parseDate(timestamps["CountryChanged"])
                        val neutralCountryChanged = MediaUtils.parseDate(timestamps["NeutralCountryChanged"])
                        val languageChanged = MediaUtils.parseDate(timestamps["LanguageChanged"])
                        val englishLanguageChanged = MediaUtils.parseDate(timestamps["EnglishLanguageChanged"])

                        // The five dates are joined with ||, so comparison stops at the first
                        // mismatch. For example, if only languageDataChanged differs, the English
                        // date is never read.
                        if ((this.item as Movie).timestamp != globalChanged
                            || (this.item as Movie).countryDataChanged != countryChanged
                            || (this.item as Movie).countryNeutralDataChanged != neutralCountryChanged
                            || (this.item as Movie).languageDataChanged != languageChanged
                            || (this.item as Movie).languageEnglishDataChanged != englishLanguageChanged
                        ) {
                            result.isChanged = true
                            return result
                        }
                    } else result.message = request.getErrorMessage()
                }

                MediaType2.TV_SERIES -> {
                    val request = ApiRequest(ServiceCommand.CheckTVSeriesDates)
                    request.addParam("seriesid", this.item.idOnServer)
                    // Series use the same parameter names as movies, but the series command and
                    // the seriesid key. The neutral-country field on TvSeries is named
                    // neutralCountryDataChanged, not countryNeutralDataChanged as on Movie.
                    request.addParam("languagecode", (this.item as TvSeries).settingsLanguage.code)
                    request.addParam("country", (this.item as TvSeries).settingsCountry.innerName)
                    request.get()

                    if (request.hasError()) {
                        val errorMessage = this.item.deserialize(
                            arrayListOf(
                                ItemColumn.DATA_CHANGED,
                                ItemColumn.COUNTRY_DATA_CHANGED,
                                ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED,
                                ItemColumn.LANGUAGE_DATA_CHANGED,
                                ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED
                            )
                        )

                        if (!TextUtils.isEmpty(errorMessage)) {
                            result.message = errorMessage
                            return result
                        }

                        val timestamps =
                            (request.responseHandler as GenericApiResponseParser<HashMap<String, String>>).value
                        val globalChanged = MediaUtils.parseDate(timestamps["GlobalChanged"])
                        val countryChanged = MediaUtils.parseDate(timestamps["CountryChanged"])
                        val neutralCountryChanged = MediaUtils.parseDate(timestamps["NeutralCountryChanged"])
                        val languageChanged = MediaUtils.parseDate(timestamps["LanguageChanged"])
                        val englishLanguageChanged = MediaUtils.parseDate(timestamps["EnglishLanguageChanged"])

                        if ((this.item as TvSeries).timestamp != globalChanged
                            || (this.item as TvSeries).countryDataChanged != countryChanged
                            || (this.item as TvSeries).neutralCountryDataChanged != neutralCountryChanged
                            || (this.item as TvSeries).languageDataChanged != languageChanged
                            || (this.item as TvSeries).languageEnglishDataChanged != englishLanguageChanged
                        ) {
                            result.isChanged = true
                            return result
                        }
                    } else result.message = request.getErrorMessage()
                }

                MediaType2.TV_SERIES_EPISODE -> {
                    // Episodes reuse the series command, so the dates returned belong to the
                    // parent series and are compared against the episode's own stored fields.
                    val request = ApiRequest(ServiceCommand.CheckTVSeriesDates)
                    val serieId: String? = (this.item as TvSeriesEpisode).serieItemIdOnServer
                    // A null parent series id is sent as an empty string rather than being left
                    // out.
                    request.addParam("seriesid", serieId ?: "")
                    request.addParam(
                        "languagecode",
                        (this.item as TvSeriesEpisode).settingsLanguage.code
                    )
                    request.addParam(
                        "country",
                        (this.item as TvSeriesEpisode).settingsCountry.innerName
                    )
                    request.get()

                    if (request.hasError()) {
                        val errorMessage = this.item.deserialize(
                            arrayListOf(
                                ItemColumn.DATA_CHANGED,
                                ItemColumn.COUNTRY_DATA_CHANGED,
                                ItemColumn.COUNTRY_NEUTRAL_DATA_CHANGED,
                                ItemColumn.LANGUAGE_DATA_CHANGED,
                                ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED
                            )
                        )

                        if (!TextUtils.isEmpty(errorMessage)) {
                            result.message = errorMessage
                            return result
                        }

                        val timestamps =
                            (request.responseHandler as GenericApiResponseParser<HashMap<String, String>>).value
                        val globalChanged = MediaUtils.parseDate(timestamps["GlobalChanged"])
                        val countryChanged = MediaUtils.parseDate(timestamps["CountryChanged"])
                        val neutralCountryChanged = MediaUtils.parseDate(timestamps["NeutralCountryChanged"])
                        val languageChanged = MediaUtils.parseDate(timestamps["LanguageChanged"])
                        val englishLanguageChanged = MediaUtils.parseDate(timestamps["EnglishLanguageChanged"])

                        // An episode keeps no neutral-country date, so that one is not compared.
                        if ((this.item as TvSeriesEpisode).timestamp != globalChanged
                            || (this.item as TvSeriesEpisode).countryDataChanged != countryChanged
                            || (this.item as TvSeriesEpisode).languageDataChanged != languageChanged
                            || (this.item as TvSeriesEpisode).languageEnglishDataChanged != englishLanguageChanged
                        ) {
                            result.isChanged = true
                            return result
                        }
                    } else result.message = request.getErrorMessage()
                }

                else -> TODO("Not implemented for ${this.item.itemType}")
            }
        } catch (e: Exception) {
            // e.message may itself be null, in which case the result leaves with neither a message
            // nor isChanged set.
            result.message = e.message
        }

        return result
    }

    /**
     * AsyncTask runs this on the main thread after doInBackground returns. With a null listener
     * the result is dropped.
     */
    override fun onPostExecute(result: DataCheckResult) {
        super.onPostExecute(result)
        this.listener?.onResult(result)
    }

    /**
     * Being a fun interface, the callback can be passed as a Kotlin lambda.
     */
    fun interface DataCheckCallback {
        fun onResult(result: DataCheckResult)
    }
}
