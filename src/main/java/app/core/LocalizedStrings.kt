/*
 * Holds app-wide UI strings in one singleton. Each property starts as a fallback placeholder,
 * usually the resource key name, and is replaced by translated text once loadStrings runs with a
 * Context. The setters are private, so callers only read these values and only loadStrings writes
 * them. loadStrings also fills two lookup maps: display names per OwnershipStatus, and per-Country
 * rating labels for indices 0 through 8. The rating lookup tries a country-specific resource, then
 * a Default resource, then falls back to the bare number. language2 picks a locale id from the
 * loaded locale string, then the system locale, then the app settings fallback.
 */
package app.core

import android.content.Context
import android.text.TextUtils
import app.model.Country
import app.model.Language
import app.model.OwnershipStatus
import dk.alvelor.mymovies3forandroidfree.R
import java.util.Locale

/**
 * A Kotlin object has one shared instance, so values loaded by one loadStrings call are seen by
 * every reader; anything read before that call gets the placeholder defaults.
 */
object LocalizedStrings {

    /**
     * Until loadStrings runs this holds the resource key name, not user-facing text; most
     * properties below follow the same pattern.
     */
    var errorConnectionFailedPrompt: String = "error_connection_failed_prompt"
        private set

    var invalidServerResponse: String = "invalid_server_response"
        private set

    /**
     * Stays empty until loadStrings reads R.string.locale; language2 treats empty as not loaded
     * and falls back.
     */
    private var localeName = ""

    var tvSerieLabel: String = "TVSerie"
        private set

    var movieTitleLabel: String = "MovieTitle"
        private set

    var movieLabel: String = "Movie"
        private set

    var notSpecified: String = "not_specified"
        private set

    var storageWritePermissionsProblem: String = "problem_storage_write_permissions"
        private set
    var loadMoviePosterFailed: String = "load_movie_poster_failed"
        private set
    var loadSeriePosterFailed: String = "load_serie_poster_failed"
        private set
    var unknownTitle: String = "unknown_title"
        private set
    var errorLabel: String = "error"
        private set
    var loadCoverFailed: String = "load_cover_failed"
        private set
    var storageProblem: String = "problem_storage"
        private set
    var storageFullProblem: String = "problem_storage_full"
        private set
    /**
     * Uses positional placeholders, so a translation can reorder them; with this default,
     * String.format(xToYFormat, "1", "5") gives "1 to 5".
     */
    var xToYFormat: String = "%1\$s to %2\$s"
        private set
    var notAssigned: String = "not_assigned"
        private set
    var unrated: String = "unrated"
        private set
    var january: String = "January"
        private set
    var february: String = "February"
        private set
    var march: String = "March"
        private set
    var april: String = "April"
        private set
    var may: String = "May"
        private set
    var june: String = "June"
        private set
    var july: String = "July"
        private set
    var august: String = "August"
        private set
    var september: String = "September"
        private set
    var october: String = "October"
        private set
    var november: String = "November"
        private set
    var december: String = "December"
        private set
    var notWatched: String = "not_watched"
        private set
    var inFuture: String = "in_future"
        private set
    var thisDay: String = "this_day"
        private set
    var yesterday: String = "yesterday"
        private set
    var pastWeek: String = "past_week"
        private set
    var past2Weeks: String = "past_2_weeks"
        private set
    var pastMonth: String = "past_month"
        private set
    var past3Months: String = "past_3_months"
        private set
    var typeDvd: String = "type_dvd"
        private set
    var typeHdDvd: String = "type_hd_dvd"
        private set
    var typeBluRay: String = "type_blu_ray"
        private set
    var type4kUltraHd: String = "type_4k_ultra_hd"
        private set
    var typeLaserDisc: String = "type_laser_disc"
        private set
    var aired: String = "aired"
        private set
    var errorConnectionWmcFailedPrompt: String = "error_connection_wmc_failed_prompt"
        private set
    var errorConnectionDuneFailedPrompt: String = "error_connection_dune_failed_prompt"
        private set
    var unknownError: String = "unknown_error"
        private set
    var requireWmc: String = "require_wmc"
        private set
    var updateRequired: String = "require_wmc_update"
        private set
    /**
     * Unlike most defaults here, this is literal display text rather than a key name.
     */
    var remainingMinutes: String = "min."
        private set
    var errorConnectionWhsFailedPrompt: String = "error_connection_whs_failed_prompt_2"
        private set
    var asLabel: String = "as"
        private set

    var directorRole: String = "directorRole"
        private set

    var writerRole: String = "writer_role"
        private set

    var producerRole: String = "producer_role"
        private set

    var cinematographyRole: String = "cinematography_role"
        private set

    var editorRole: String = "editor_role"
        private set

    var musicRole: String = "music_role"
        private set

    var soundRole: String = "sound_role"
        private set

    var artRole: String = "art_role"
        private set

    /**
     * Empty until loadStrings runs; it gets one entry per OwnershipStatus value, and a later call
     * overwrites the existing entries.
     */
    val contentGroupNames: HashMap<OwnershipStatus, String> = HashMap<OwnershipStatus, String>()

    /**
     * Resolved on every read, so it reflects whatever localeName currently holds.
     */
    val language2: String
        get() {
            var language2 = localeName

            // TextUtils.isEmpty is true for both null and "", so the system-locale path is taken
            // before loadStrings has run.
            if (TextUtils.isEmpty(language2)) {
                // Maps the system language code, for example "de", to a Language value.
                val lang1 = Language.fromCode(Locale.getDefault().language)

                // A recognized language supplies its own localeId; an unrecognized code drops to
                // the app-wide fallback.
                if (lang1 != Language.UNDEFINED) {
                    language2 = lang1!!.localeId
                } else {
                    // Used when neither the loaded locale string nor the system language gives a
                    // known Language.
                    language2 = AppSettings.fallbackLanguage.localeId
                }
            }
            // The result is either the loaded locale string as is or a Language localeId.
            return language2
        }

    // Ratings

    /** Country -> index -> label */
    val otherRatingLabels: HashMap<Country, HashMap<Int, String>> =
        HashMap<Country, HashMap<Int, String>>()

    /**
     * Same Country to index to label shape as otherRatingLabels, but built from the
     * serie_parent_rating_ resource names.
     */
    val tvSerieRatingLabels: HashMap<Country, HashMap<Int, String>> =
        HashMap<Country, HashMap<Int, String>>()

    /** The type label the collection list shows for a TV series / a movie. */
    fun getTvSeriesTypeName(): String = tvSerieLabel

    /**
     * Returns the placeholder "Movie" if called before loadStrings.
     */
    fun getMovieTypeName(): String = movieLabel

    /**
     * Must be called with a Context before localized text is shown; it can be called again and
     * overwrites every property and map entry.
     */
    fun loadStrings(context: Context) {
        errorConnectionFailedPrompt = context.getString(R.string.error_connection_failed_prompt)
        invalidServerResponse = context.getString(R.string.invalid_server_response)
        // Feeds language2, which otherwise guesses from the system locale.
        localeName = context.getString(R.string.locale)
        tvSerieLabel = context.getString(R.string.TVSerie)
        movieTitleLabel = context.getString(R.string.MovieTitle)
        movieLabel = context.getString(R.string.Movie)
        notSpecified = context.getString(R.string.not_specified)
        loadMoviePosterFailed = context.getString(R.string.load_movie_poster_failed)
        loadSeriePosterFailed = context.getString(R.string.load_serie_poster_failed)
        unknownTitle = context.getString(R.string.unknown_title)
        errorLabel = context.getString(R.string.error)
        loadCoverFailed = context.getString(R.string.load_cover_failed)
        storageWritePermissionsProblem = context
            .getString(R.string.problem_storage_write_permissions)
        storageProblem = context.getString(R.string.problem_storage)
        storageFullProblem = context.getString(R.string.problem_storage_full)
        xToYFormat = context.getString(R.string.x_to_y)
        notAssigned = context.getString(R.string.not_assigned)
        unrated = context.getString(R.string.unrated)
        january = context.getString(R.string.January)
        february = context.getString(R.string.February)
        march = context.getString(R.string.March)
        april = context.getString(R.string.April)
        may = context.getString(R.string.May)
        june = context.getString(R.string.June)
        july = context.getString(R.string.July)
        august = context.getString(R.string.August)
        september = context.getString(R.string.September)
        october = context.getString(R.string.October)
        november = context.getString(R.string.November)
        december = context.getString(R.string.December)
        notWatched = context.getString(R.string.not_watched)
        inFuture = context.getString(R.string.in_future)
        thisDay = context.getString(R.string.this_day)
        yesterday = context.getString(R.string.yesterday)
        pastWeek = context.getString(R.string.past_week)
        past2Weeks = context.getString(R.string.past_2_weeks)
        pastMonth = context.getString(R.string.past_month)
        past3Months = context.getString(R.string.past_3_months)
        typeDvd = context.getString(R.string.type_dvd)
        typeHdDvd = context.getString(R.string.type_hd_dvd)
        typeBluRay = context.getString(R.string.type_blu_ray)
        type4kUltraHd = context.getString(R.string.type_4k_ultra_hd)
        typeLaserDisc = context.getString(R.string.type_laser_disc)
        aired = context.getString(R.string.aired)
        errorConnectionWmcFailedPrompt = context
            .getString(R.string.error_connection_wmc_failed_prompt)
        errorConnectionDuneFailedPrompt = context
            .getString(R.string.error_connection_dune_failed_prompt)
        unknownError = context.getString(R.string.unknown_error)
        requireWmc = context.getString(R.string.require_wmc)
        updateRequired = context.getString(R.string.require_wmc_update)
        remainingMinutes = context.getString(R.string.remaining_minutes)
        errorConnectionWhsFailedPrompt = context
            .getString(R.string.error_connection_whs_failed_prompt_2)
        // Backticks are needed because as is a Kotlin keyword.
        asLabel = context.getString(R.string.`as`)

        // Crew roles
        directorRole = context.getString(R.string.directorRole)
        writerRole = context.getString(R.string.writer_role)
        producerRole = context.getString(R.string.producer_role)
        cinematographyRole = context.getString(R.string.cinematography_role)
        editorRole = context.getString(R.string.editor_role)
        musicRole = context.getString(R.string.music_role)
        soundRole = context.getString(R.string.sound_role)
        artRole = context.getString(R.string.art_role)

        // Content groups
        val statuses = OwnershipStatus.values()

        // Covers every OwnershipStatus value, so each status has a name after loading.
        for (group in statuses) {
            // Custom groups share a title resource, so the index is appended to tell them apart; a
            // title of "Custom" with customIndex 2 gives "Custom 2".
            if (group.isCustom) {
                contentGroupNames.put(group, context.getString(group.titleRes) + " " + group.customIndex)
            } else {
                contentGroupNames.put(group, context.getString(group.titleRes))
            }
        }

        // Country ratings
        val countries = Country.values()

        // Both maps are built fresh for each country and stored with put, so a repeated call
        // replaces the previous maps instead of merging into them.
        for (country in countries) {
            val tvSerieRatings = HashMap<Int, String>()
            val otherRatings = HashMap<Int, String>()

            // Inclusive range, so each country gets nine labels, keyed 0 through 8.
            for (rating in 0..8) {
                val parentRatingIdentifierTvSerie: Int
                // getIdentifier returns 0 when no string resource has that name, so this checks
                // for a country-specific label; for rating 3 the name is serie_parent_rating_ plus
                // normalizedName plus "3".
                if (context.getResources().getIdentifier(
                        "serie_parent_rating_" + country.normalizedName + rating, "string",
                        context.getPackageName()
                    ) != 0
                ) {
                    // The same lookup is repeated to get the identifier that the check just found
                    // to be non-zero.
                    parentRatingIdentifierTvSerie = context.getResources().getIdentifier(
                        "serie_parent_rating_" + country
                            .normalizedName + rating,
                        "string",
                        context.packageName
                    )
                } else {
                    // Used when the country has no specific label; this identifier can also be 0
                    // if no Default resource exists for this index.
                    parentRatingIdentifierTvSerie = context.getResources()
                        .getIdentifier(
                            "serie_parent_rating_Default$rating", "string",
                            context.getPackageName()
                        )
                }

                var tvSerieRating: String

                // Reads the text only when one of the two lookups found a resource.
                if (parentRatingIdentifierTvSerie != 0) {
                    tvSerieRating = context.getResources()
                        .getString(parentRatingIdentifierTvSerie)
                } else {
                    // Neither resource exists, so the index itself becomes the label; rating 3
                    // shows as "3".
                    tvSerieRating = "" + rating
                }

                // Every index 0 to 8 gets an entry, whichever branch supplied it.
                tvSerieRatings.put(rating, tvSerieRating)

                // Same country, then Default, then number chain as above, but using the
                // parent_rating_ prefix for the non-series labels.
                val parentRatingIdentifier: Int

                if (context.getResources().getIdentifier(
                        "parent_rating_" + country.normalizedName + rating, "string",
                        context.getPackageName()
                    ) != 0
                ) {
                    // Repeats the lookup that the condition just confirmed to be non-zero.
                    parentRatingIdentifier = context.getResources().getIdentifier(
                        "parent_rating_" + country
                            .normalizedName + rating,
                        "string",
                        context.getPackageName()
                    )
                } else {
                    // This can also return 0 when no Default resource exists for this index.
                    parentRatingIdentifier = context.getResources().getIdentifier(
                        "parent_rating_Default$rating", "string",
                        context.getPackageName()
                    )
                }

                var rating2: String

                // A 0 identifier means neither the country nor the Default resource exists.
                if (parentRatingIdentifier != 0) {
                    rating2 = context.getResources().getString(parentRatingIdentifier)
                } else {
                    // The numeric fallback keeps the map complete, so readers always find a label
                    // for indices 0 to 8.
                    rating2 = "" + rating
                }

                // The key is the loop index, so the label for rating n sits under n.
                otherRatings.put(rating, rating2)
            }
            // Replaces any map from an earlier loadStrings call for this country.
            otherRatingLabels.put(country, otherRatings)
            // Written together with otherRatingLabels, so after loading both maps hold every
            // Country value.
            tvSerieRatingLabels.put(country, tvSerieRatings)
        }
    }
}
