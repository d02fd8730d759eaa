/*
 * Enumerates the editable fields of a disc or a movie, with the string resources that label and
 * describe each one and the keys that name it. Each constant holds a label resource, a key, a
 * second key in notPresentKey, separate description resources for the disc and the movie case, and
 * flags for options and multiline input. getLocalizedName turns the label resource into text and
 * returns an empty string when there is no context or no label.
 */
package app.model

import android.content.Context
import androidx.annotation.StringRes
import dk.alvelor.mymovies3forandroidfree.R

/**
 * Enum used to map to parameter names
 */
enum class MovieField (@get: StringRes val labelResId: Int, val key: String, val notPresentKey: String, @get: StringRes val descriptionResId: Int, @get: StringRes val movieDescriptionResId: Int, val hasOptions: Boolean, val multiline: Boolean) {

    /**
     * UNDEFINED has -1 for all three resources and empty keys; getLocalizedName checks for -1 only
     * on labelResId, and passing either -1 description id to getString would throw
     * Resources.NotFoundException.
     */
    UNDEFINED(-1, "", "", -1, -1, false, false),
    /**
     * notPresentKey is empty for most fields; where set it holds a second key, here SlipCover, and
     * for VIDEO_FORMAT, PARENTAL_RATING, DESCRIPTION and TITLE it holds MasteredIn4K,
     * ParentalRatingDescription, DescriptionSource and SortTitle, while SUBTITLES and
     * EXTRA_FEATURES hold SubtitlesNotPresent and ExtraFeaturesNotPresent.
     */
    COVER_TYPE(R.string.cover_type, "CoverType", "SlipCover", R.string.contribute_disc_parameter_description_covertype, R.string.empty_string, false, false),
    /**
     * R.string.empty_string fills whichever description id a field lacks: STATUS through BACKDROP
     * have only a movie description, most others only a disc description, and PRODUCTION_YEAR,
     * GENRES, RUNNING_TIME, RELEASE_DATE, PARENTAL_RATING and DESCRIPTION have both.
     */
    MEDIA_TYPE(R.string.sort_by_media_type, "MediaType", "", R.string.contribute_disc_parameter_description_mediatype, R.string.empty_string, false, false),
    PRODUCTION_YEAR(R.string.sort_by_production_year, "ProductionYear", "", R.string.contribute_disc_parameter_description_productionyear, R.string.contribute_movie_parameter_description_productionyear, false, false),
    DIGITAL_COPY(R.string.digital_copy, "DigitalCopy", "", R.string.contribute_disc_parameter_description_digitalcopy, R.string.empty_string, false, false),
    GENRES(R.string.details_genres, "Genres", "", R.string.contribute_disc_parameter_description_genres, R.string.contribute_movie_parameter_description_genres,  false, false),
    STUDIOS(R.string.details_studios, "Studios", "", R.string.contribute_disc_parameter_description_studios, R.string.empty_string, false, false),
    IS_BLU_RAY_3D(R.string.blu_ray_3d, "BluRay3D", "", R.string.contribute_disc_parameter_description_isbluray3d, R.string.empty_string, false, false),
    /**
     * The key VideoStandard differs from the constant name VIDEO_FORMAT, so a key cannot be
     * derived from a constant's name.
     */
    VIDEO_FORMAT(R.string.video_format, "VideoStandard", "MasteredIn4K", R.string.contribute_disc_parameter_description_format, R.string.empty_string, false, false),
    RUNNING_TIME(R.string.details_running_time, "RunningTime", "", R.string.contribute_disc_parameter_description_runningtime, R.string.contribute_movie_parameter_description_runningtime, false, false),
    ASPECT_RATIO(R.string.details_aspect_ratio, "AspectRatio", "", R.string.contribute_disc_parameter_description_aspectratio, R.string.empty_string, false, false),
    REGION_CODES(R.string.region_codes, "RegionCodes", "", R.string.contribute_disc_parameter_description_region_codes, R.string.empty_string, false, false),
    HIGH_DYNAMIC_RANGES(R.string.high_dynamic_range, "HighDynamicRange", "", R.string.contribute_disc_parameter_description_high_dynamic_ranges, R.string.empty_string, false, false),
    /**
     * hasOptions is true only for RELEASE_DATE, PARENTAL_RATING and WEBSITE.
     */
    RELEASE_DATE(R.string.details_release_date, "ReleaseDate", "", R.string.contribute_disc_parameter_description_releasedate, R.string.contribute_movie_parameter_description_releasedate, true, false),
    PARENTAL_RATING(R.string.details_parental_rating, "ParentalRating", "ParentalRatingDescription", R.string.contribute_disc_parameter_description_parentalrating, R.string.contribute_movie_parameter_description_parentalrating, true, false),
    /**
     * COVERS, POSTER, BACKDROP, CAST and CREW have an empty key, the same as UNDEFINED, so the key
     * alone does not tell these constants apart.
     */
    COVERS(R.string.covers, "", "", R.string.contribute_disc_parameter_description_covers, R.string.empty_string, false, false),
    /**
     * multiline is true only for DESCRIPTION, TITLE, TAGLINE and YOUTUBE_TRAILER_ID.
     */
    DESCRIPTION(R.string.details_description, "Description", "DescriptionSource", R.string.contribute_disc_parameter_description_description, R.string.contribute_movie_parameter_description_description, false, true),
    STATUS(R.string.status, "Status", "", R.string.empty_string, R.string.contribute_movie_parameter_description_status, false, false),
    BUDGET(R.string.details_budget, "Budget", "", R.string.empty_string, R.string.contribute_movie_parameter_description_budget, false, false),
    REVENUE(R.string.details_revenue, "Revenue", "", R.string.empty_string, R.string.contribute_movie_parameter_description_revenue, false, false),
    ORIGINAL_TITLE(R.string.details_original_title, "OriginalTitle", "", R.string.empty_string, R.string.contribute_movie_parameter_description_original_title, false, false),
    PRODUCTION_COMPANIES(R.string.details_production_companies, "ProductionCompanies", "", R.string.empty_string, R.string.contribute_movie_parameter_description_production_companies, false, false),
    PRODUCTION_COUNTRIES(R.string.details_production_countries, "ProductionCountries", "", R.string.empty_string, R.string.contribute_movie_parameter_description_production_countries, false, false),
    SPOKEN_LANGUAGES(R.string.details_spoken_languages, "SpokenLanguages", "", R.string.empty_string, R.string.contribute_movie_parameter_description_spoken_languages, false, false),
    WEBSITE(R.string.details_website, "Website", "", R.string.empty_string, R.string.contribute_movie_parameter_description_website, true, false),
    TITLE(R.string.title, "Title", "SortTitle", R.string.empty_string, R.string.contribute_movie_parameter_description_title_and_sort_title, false, true),
    TAGLINE(R.string.details_tagline, "Tagline", "", R.string.empty_string, R.string.contribute_movie_parameter_description_tagline, false, true),
    YOUTUBE_TRAILER_ID(R.string.youtube_trailer_id, "YoutubeTrailerId", "", R.string.empty_string, R.string.contribute_movie_parameter_description_youtube_trailer_id, false, true),
    POSTER(R.string.add_poster, "", "", R.string.empty_string, R.string.contribute_movie_parameter_description_poster, false, false),
    BACKDROP(R.string.add_backdrop, "", "", R.string.empty_string, R.string.contribute_movie_parameter_description_backdrop, false, false),
    AUDIO_TRACKS(R.string.details_audio_tracks, "AudioTracks", "", R.string.contribute_disc_parameter_description_audio_tracks, R.string.empty_string, false, false),
    SUBTITLES(R.string.details_subtitles, "Subtitles", "SubtitlesNotPresent", R.string.contribute_disc_parameter_description_subtitles, R.string.empty_string, false, false),
    /**
     * DISCS, CAST and CREW have R.string.empty_string for both descriptions.
     */
    DISCS(R.string.details_discs, "Discs", "", R.string.empty_string, R.string.empty_string, false, false),
    CAST(R.string.details_cast, "", "", R.string.empty_string, R.string.empty_string, false, false),
    CREW(R.string.crew, "", "", R.string.empty_string, R.string.empty_string, false, false),
    EDITION(R.string.edition, "Edition", "", R.string.contribute_disc_parameter_description_edition, R.string.empty_string, false, false),
    MOVIES(R.string.movies, "Movies", "", R.string.contribute_disc_parameter_description_movie, R.string.empty_string, false, false),
    EXTRA_FEATURES(R.string.details_extra_features, "ExtraFeatures", "ExtraFeaturesNotPresent", R.string.contribute_disc_parameter_description_extra_features, R.string.empty_string, false, false),
    TV_SERIES(R.string.connect_tv_series, "TVSeriesId", "", R.string.contribute_disc_parameter_description_tv_series, R.string.empty_string, false, false),
    ;

    /**
     * Gives the label text only when a context is given and labelResId is not -1, so UNDEFINED or
     * a null context yields an empty string; the description ids are never resolved here.
     */
    fun getLocalizedName(context: Context?): String {
        return if (context != null && labelResId != -1) {
            context.getString(labelResId)
        } else ""
    }
}
