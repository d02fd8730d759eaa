/*
 * Keeps the app's collection filters and turns the selected one into SQL condition text, stored
 * preferences and an XML exchange form. One shared instance holds a fixed no-filter, a quick
 * filter, a list of saved filters and a pointer to the current one. setActivity must run first: it
 * stores the Activity used for strings and database lookups and reloads every filter from the
 * default SharedPreferences. buildSortAndFilter, buildExtraFilters and buildAllFilters each chain
 * dozens of private append helpers that read currentFilter and add WHERE or AND clauses against
 * disc, movie and series columns. saveFilters writes the lists back, toXml and parseFilters
 * convert filters to and from the XML exchanged by syncCrossPlatformFilters, and getValueOptions
 * supplies the label/value choices shown for each FilterKey.
 */
package app.filter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Xml;
import api.request.ApiRequest;
import api.request.ServiceCommand;
import app.core.AppSettings;
import app.core.DateFormatter;
import app.core.LocalizedStrings;
import app.core.MediaUtils;
import app.database.MovieDatabase;
import app.model.Country;
import app.model.CoverType;
import app.model.DigitalCopyType;
import app.model.HdrType;
import app.model.Language;
import app.model.MediaFormat;
import app.model.OwnershipStatus;
import app.model.RegionCode;
import app.model.VideoFormat;
import app.settings.PreferenceKey;
import app.settings.SettingKey;
import app.settings.SettingsDefaults;
import app.xml.GenericApiResponseParser;
import dk.alvelor.mymovies3forandroidfree.R;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.AbstractMap.SimpleEntry;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import app.model.SyncItem;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;


public class FilterManager {
    /**
     * Set only by setActivity. Every option builder, resolveLabel and nextFilterName read strings,
     * resources and database values through it, so setActivity must have run before any of them is
     * called.
     */
    private Activity activity = null;

    /**
     * Multi-select filter state: the chosen values plus a flag for the "not specified" choice. The
     * append helpers give notSpecified priority over values and then emit an IS NULL, empty-string
     * or NOT IN (...) form instead of an IN list.
     */
    public static class StringFilter implements Serializable {
        public ArrayList<String> values = new ArrayList<>();
        public boolean notSpecified = false;

        /**
         * True only when no value is chosen and the not-specified flag is off; Filter.isDefault
         * combines these checks for every StringFilter field. The result is a boxed Boolean.
         */
        public Boolean isEmpty() {
            return values.isEmpty() && !notSpecified;
        }
    }

    /**
     * Same shape as StringFilter but holds Resolution constants; appendVideoStandardFilter turns
     * them into their labels for the video_standard column.
     */
    public static class ResolutionFilter implements Serializable {
        public ArrayList<Resolution> resolutions = new ArrayList<>();
        public boolean notSpecified = false;

        /**
         * A not-specified flag alone makes the filter non-empty even with no resolutions listed.
         */
        public Boolean isEmpty() {
            return resolutions.isEmpty() && !notSpecified;
        }
    }


    /**
     * NO_FILTER marks the fixed empty filter, QUICK_FILTER the single quick filter stored at
     * preference index -1, and FILTER the named saved filters. addFilter, hasCustomFilters and the
     * sync code branch on this mode.
     */
    public enum FilterMode {NO_FILTER, QUICK_FILTER, FILTER}
    ;

    /**
     * Video standard choices. The label is what appendVideoStandardFilter compares with
     * video_standard and what toXml writes, while preferences store the constant name through
     * getResolutions and setResolutions.
     */
    public enum Resolution {
        ANY(""), PAL("PAL"), NTSC("NTSC"), _480i("408i"), _480p("480p"), _720i("720i"), _720p("720p"),
        _1080i("1080i"), _1080p("1080p"), _2160i("2160i"), _2160p("2160p");
        private String label;

        Resolution(String label) {
            this.label = label;
        }

        /**
         * Linear search by label. Any label not matched returns ANY, so parseFilters adds ANY for
         * an unrecognised value rather than failing.
         */
        public static Resolution fromLabel(String label) {
            for (Resolution resolution:values()) {
                if (resolution.label.equals(label)) {
                    return resolution;
                }
            }
            return Resolution.ANY;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Builds (label, constant) pairs in declaration order for an option picker;
         * getValueOptions passes false, so ANY is left out and the first entry is PAL.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(boolean includeAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<>();

            for (Resolution resolution:values()) {
                if (!includeAny && resolution == ANY) {
                    continue;
                }

                list.add(new AbstractMap.SimpleEntry<>(resolution.getLabel(), resolution));
            }

            return list;
        }
    }
    /**
     * Eagerly created singleton; the constructor is private and getInstance returns this same
     * object.
     */
    public static final FilterManager instance = new FilterManager();
    /**
     * Fixed empty filter used whenever nothing is selected. reload, resetCurrentFilter and
     * getCurrentFilter fall back to it, and indexOfSelected maps it to -2.
     */
    private final Filter noFilter = new Filter(FilterMode.NO_FILTER);
    /**
     * Replaced by reload, addFilter and resetQuickFilter, and saved by saveFilters at preference
     * index -1.
     */
    private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);
    /**
     * Saved filters in stored order; a filter's position is its preference index, which
     * saveFilters and indexOfSelected rely on. getFilters returns this list itself, and the sync
     * code clears and refills it in place.
     */
    private final ArrayList<Filter> filters = new ArrayList<>();
    /**
     * Every append helper reads this field directly without a null check; only getCurrentFilter
     * replaces a null with noFilter.
     */
    private Filter currentFilter = noFilter;

    /**
     * Private so that instance stays the only FilterManager.
     */
    private FilterManager() {
    }

    /**
     * Adds countries.name IN (...) built from currentFilter.audioLanguages.
     * DatabaseUtils.sqlEscapeString wraps each value in single quotes and doubles any quote inside
     * it. For values [A, B] on an empty builder the text is " WHERE countries.name IN ('A', 'B')".
     * An empty list adds nothing; this filter has no not-specified form. All three build methods
     * call it.
     */
    private void appendCountryFilter(StringBuilder query) {
        if (currentFilter.audioLanguages == null || currentFilter.audioLanguages.size() == 0) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder("");
        // WHERE is used only when the builder is still empty. Every helper uses this same test, so
        // whichever active helper runs first in a build method opens the WHERE and all later ones
        // join with AND.
        stringBuilder.append(query.length() == 0 ? " WHERE ":" AND ").append("countries.name IN (");
        // Becomes true after the first value is written; from then on each value gets a leading
        // comma.
        boolean firstPass = false;

        for (String elem : currentFilter.audioLanguages) {
            if (firstPass) {
                stringBuilder.append(", ").append(DatabaseUtils.sqlEscapeString(elem));
            } else {
                stringBuilder.append(DatabaseUtils.sqlEscapeString(elem));
                firstPass = true;
            }
        }
        stringBuilder.append(")");
        // The clause is assembled in a separate builder and appended in one step, so the length
        // test above sees the builder as it was before this clause.
        query.append(stringBuilder);
    }


    /**
     * When excludedLanguages has values or is marked not specified, adds the fixed
     * disc_item_type_id IN (0) condition through appendNoItemTypeClause instead of a language
     * clause. buildSortAndFilter calls it at the point where buildExtraFilters calls
     * appendSpokenLanguageFilter.
     */
    private void appendSpokenLanguageFilterIfSet(StringBuilder query) {
        if ((currentFilter.excludedLanguages == null || currentFilter.excludedLanguages.values.size() == 0) &&
                !currentFilter.excludedLanguages.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * Filters cover_type from currentFilter.audio. Not specified gives cover_type IS NULL;
     * otherwise each value passes through MovieDatabase.instance.sanitizeSqlValue and is
     * single-quoted, so values [a, b] on a non-empty builder give " AND cover_type IN ('a', 'b')".
     * Used by buildSortAndFilter.
     */
    private void appendCoverTypeFilter(StringBuilder query) {
        if ((currentFilter.audio == null || currentFilter.audio.values.size() == 0) &&
                !currentFilter.audio.notSpecified) {
            return;
        }

        // notSpecified wins over any values still in the list.
        if (currentFilter.audio.notSpecified) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.append(query.length() != 0 ? " AND " : " WHERE ").append("cover_type IS NULL");
            query.append(stringBuilder);
        } else {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.append(query.length() != 0 ? " AND " : " WHERE ").append("cover_type IN (");
            boolean firstPass = false;

            for (String elem : currentFilter.audio.values) {
                if (firstPass) {
                    stringBuilder.append(", '" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                } else {
                    stringBuilder.append("'" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                    firstPass = true;
                }
            }
            stringBuilder.append(")");
            query.append(stringBuilder);
        }
    }

    /**
     * Restricts movie_items by spoken_languages rows using currentFilter.excludedLanguages; used
     * by buildExtraFilters. Not specified keeps movies with no spoken_languages row; otherwise it
     * keeps movies with at least one row whose name is in the list.
     */
    private void appendSpokenLanguageFilter(StringBuilder query) {
        if ((currentFilter.excludedLanguages == null || currentFilter.excludedLanguages.values.size() == 0) &&
                !currentFilter.excludedLanguages.notSpecified) {
            return;
        }

        // The NOT IN subquery filters out NULL movie_item_id because, in SQL, one NULL in a NOT IN
        // list makes the test never true and would drop every row.
        if (currentFilter.excludedLanguages.notSpecified) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("movie_items.rowid NOT IN (SELECT DISTINCT movie_item_id FROM spoken_languages WHERE movie_item_id IS NOT NULL)");
            query.append(stringBuilder);
        } else {

            // Values are sanitised with sanitizeSqlValue and quoted by hand, and the two closing
            // parentheses end the name list and the subquery.
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("movie_items.rowid IN (SELECT DISTINCT movie_item_id FROM spoken_languages c WHERE c.name IN (");
            boolean firstPass = false;

            for (String elem : currentFilter.excludedLanguages.values) {
                if (firstPass) {
                    stringBuilder.append(", '" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                } else {
                    stringBuilder.append("'" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                    firstPass = true;
                }
            }
            stringBuilder.append("))");
            query.append(stringBuilder);
        }
    }

    /**
     * When currentFilter.audio is active, adds the fixed no-item clause; buildExtraFilters calls
     * it where buildSortAndFilter calls appendCoverTypeFilter.
     */
    private void appendCoverTypeFilterIfSet(StringBuilder query) {
        if ((currentFilter.audio == null || currentFilter.audio.values.size() == 0) &&
                !currentFilter.audio.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * Same test on excludedLanguages as appendSpokenLanguageFilterIfSet; buildAllFilters calls it
     * in the spoken-language position.
     */
    private void appendAudioLanguageFilterIfSet(StringBuilder query) {
        if ((currentFilter.excludedLanguages == null || currentFilter.excludedLanguages.values.size() == 0) &&
                !currentFilter.excludedLanguages.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * When currentFilter.audio is active, adds the fixed no-item clause; buildAllFilters calls it
     * in the cover-type position.
     */
    private void appendCoverTypeOptionalClause(StringBuilder query) {
        if ((currentFilter.audio == null || currentFilter.audio.values.size() == 0) &&
                !currentFilter.audio.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * Filters disc_items by studios rows using currentFilter.genres; used by buildSortAndFilter.
     * Not specified keeps discs without a studios row, and the subquery drops NULL disc_item_id so
     * NOT IN still works; otherwise discs with a studio named in the list are kept.
     */
    private void appendStudioFilter(StringBuilder query) {
        if ((currentFilter.genres == null || currentFilter.genres.values.size() == 0) &&
                !currentFilter.genres.notSpecified) {
            return;
        }

        if (currentFilter.genres.notSpecified) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM studios WHERE disc_item_id IS NOT NULL)");
            query.append(stringBuilder);
        } else {

            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM studios c WHERE c.name IN (");
            boolean firstPass = false;

            // Each name is sanitised and single-quoted; for [S1, S2] the tail reads "c.name IN
            // ('S1', 'S2'))".
            for (String elem : currentFilter.genres.values) {
                if (firstPass) {
                    stringBuilder.append(", '" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                } else {
                    stringBuilder.append("'" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                    firstPass = true;
                }
            }
            stringBuilder.append("))");
            query.append(stringBuilder);
        }
    }

    /**
     * Filters disc_items through the disc_items_digital_copies link table using
     * currentFilter.formats, which hold digital_copies.name_internal values. Not specified keeps
     * discs with no link row; otherwise the nested subqueries select discs linked to a digital
     * copy whose name_internal is listed. Used by buildSortAndFilter.
     */
    private void appendDigitalCopyFilter(StringBuilder query) {
        if ((currentFilter.formats == null || currentFilter.formats.values.size() == 0) &&
                !currentFilter.formats.notSpecified) {
            return;
        }

        if (currentFilter.formats.notSpecified) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM disc_items_digital_copies WHERE disc_item_id IS NOT NULL)");
            query.append(stringBuilder);
        } else {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM disc_items_digital_copies WHERE digital_copy_id IN (SELECT digital_copies.rowid FROM digital_copies WHERE name_internal IN (");
            boolean firstPass = false;

            for (String elem : currentFilter.formats.values) {
                if (firstPass) {
                    stringBuilder.append(", '" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                } else {
                    stringBuilder.append("'" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                    firstPass = true;
                }
            }
            // Three closers end the name_internal list, the digital_copies subquery and the
            // disc_items_digital_copies subquery, in that order.
            stringBuilder.append(")))");
            query.append(stringBuilder);
        }
    }

    /**
     * When currentFilter.genres is active, adds the fixed no-item clause; buildExtraFilters calls
     * it in the studio position.
     */
    private void appendStudioFilterIfSet(StringBuilder query) {
        if ((currentFilter.genres == null || currentFilter.genres.values.size() == 0) &&
                !currentFilter.genres.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * When currentFilter.formats is active, adds the fixed no-item clause; buildExtraFilters calls
     * it in the digital-copy position.
     */
    private void appendDigitalCopyFilterIfSet(StringBuilder query) {
        if ((currentFilter.formats == null || currentFilter.formats.values.size() == 0) &&
                !currentFilter.formats.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * When currentFilter.genres is active, adds the fixed no-item clause; buildAllFilters calls it
     * in the studio position.
     */
    private void appendStudioOptionalClause(StringBuilder query) {
        if ((currentFilter.genres == null || currentFilter.genres.values.size() == 0) &&
                !currentFilter.genres.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * Tests currentFilter.formats and, when active, adds the fixed no-item clause; buildAllFilters
     * calls it at the point where buildSortAndFilter calls appendDigitalCopyFilter.
     */
    private void appendSubtitleFilterIfSet(StringBuilder query) {
        if ((currentFilter.formats == null || currentFilter.formats.values.size() == 0) &&
                !currentFilter.formats.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * Filters disc_items by subtitles rows using currentFilter.actors; used by buildSortAndFilter.
     * Not specified keeps discs with no subtitles row, with NULL ids removed from the NOT IN list;
     * otherwise discs with a subtitle whose name is listed are kept.
     */
    private void appendSubtitleFilter(StringBuilder query) {
        if ((currentFilter.actors == null || currentFilter.actors.values.size() == 0) &&
                !currentFilter.actors.notSpecified) {
            return;
        }

        if (currentFilter.actors.notSpecified) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM subtitles WHERE disc_item_id IS NOT NULL)");
            query.append(stringBuilder);
        } else {

            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM subtitles c WHERE c.name IN (");
            boolean firstPass = false;

            for (String elem : currentFilter.actors.values) {
                if (firstPass) {
                    stringBuilder.append(", '" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                } else {
                    stringBuilder.append("'" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                    firstPass = true;
                }
            }
            stringBuilder.append("))");
            query.append(stringBuilder);
        }
    }

    /**
     * Option list for PARENTAL_RATING_FOR_MOVIES: (label, rating id) pairs from
     * getOtherRatingLabels for the country in AppSettings. Several ids can share one label, and
     * only the first id met for each label is offered; appendParentalRatingClause later expands a
     * chosen id back to every id that shares its label.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getGenreChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> choices = new ArrayList<>();
        // Holds each map entry swapped to (label, id); the order follows the rating map's
        // iteration order, which decides which id survives de-duplication.
        ArrayList<AbstractMap.SimpleEntry<String, Integer>> my_choices = new ArrayList<>();

        for (Map.Entry<Integer, String> entry : LocalizedStrings.INSTANCE.getOtherRatingLabels().get
                (AppSettings.getInstance().getCountry()).entrySet()) {
            my_choices.add(new AbstractMap.SimpleEntry<>(entry.getValue(), entry.getKey()));
        }

        // Labels already offered; a linear contains check is enough for these short lists.
        ArrayList<String> found = new ArrayList<>();

        // Only the first entry for each label is kept
        for (AbstractMap.SimpleEntry<String, Integer> my_choice : my_choices) {
            if (!found.contains(my_choice.getKey())) {
                choices.add(new AbstractMap.SimpleEntry<>(my_choice.getKey(), my_choice.getValue()));
                found.add(my_choice.getKey());
            }
        }
        return choices;
    }


    /**
     * Filters disc genres using currentFilter.countries, which hold genre names; used by
     * buildSortAndFilter. Not specified keeps discs without an items_genres row; otherwise it
     * tests items_genres.genre_id directly, so the surrounding query must include items_genres.
     */
    private void appendGenreFilter(StringBuilder query) {
        if ((currentFilter.countries == null || currentFilter.countries.values.size() == 0) &&
                !currentFilter.countries.notSpecified) {
            return;
        }

        if (currentFilter.countries.notSpecified) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("disc_items.rowid NOT IN (SELECT disc_item_id FROM items_genres WHERE disc_item_id IS NOT NULL)");
            query.append(stringBuilder);
        } else {

            // Genre ids are derived from this list. With getGenres returning [Action, Drama,
            // Horror] and a selected [Horror], indexOf gives 2, the pre-increment makes it 3, and
            // the clause reads "items_genres.genre_id IN (3)". Names not in the list are skipped.
            ArrayList<String> genres = MovieDatabase.instance.getGenres(activity, false, false);
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("items_genres.genre_id IN (");
            boolean firstPass = false;

            // A genre's id is its one-based position in the genre list
            for (String elem : currentFilter.countries.values) {
                if (genres.contains(elem)) {
                    int index = genres.indexOf(elem);
                    if (firstPass) {
                        stringBuilder.append(", " + ++index);
                    } else {
                        stringBuilder.append(++index);
                        firstPass = true;
                    }
                }
            }
            stringBuilder.append(")");
            query.append(stringBuilder);
        }
    }


    /**
     * When currentFilter.actors is active, adds the fixed no-item clause; buildExtraFilters calls
     * it in the subtitle position.
     */
    private void appendSubtitleFilterOptional(StringBuilder query) {
        if ((currentFilter.actors == null || currentFilter.actors.values.size() == 0) &&
                !currentFilter.actors.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * Option list for PARENTAL_RATING_FOR_TV_SERIES, built like getGenreChoices but from
     * getTvSerieRatingLabels for the current country; the first id per label is kept and
     * appendTvSeriesParentalRatingClause expands it back.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAudioChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> choices = new ArrayList<>();
        ArrayList<AbstractMap.SimpleEntry<String, Integer>> my_choices = new ArrayList<>();

        for (Map.Entry<Integer, String> entry : LocalizedStrings.INSTANCE.getTvSerieRatingLabels().get
                (AppSettings.getInstance().getCountry()).entrySet()) {
            my_choices.add(new AbstractMap.SimpleEntry<>(entry.getValue(), entry.getKey()));
        }

        ArrayList<String> found = new ArrayList<>();

        // Only the first entry for each label is kept
        for (AbstractMap.SimpleEntry<String, Integer> my_choice : my_choices) {
            if (!found.contains(my_choice.getKey())) {
                choices.add(new AbstractMap.SimpleEntry<>(my_choice.getKey(), my_choice.getValue()));
                found.add(my_choice.getKey());
            }
        }
        return choices;
    }


    /**
     * Movie form of the genre filter used by buildExtraFilters: not specified keeps movie_items
     * with no items_genres row, and the IN form derives genre ids from list positions exactly as
     * appendGenreFilter does.
     */
    private void appendMovieGenreFilter(StringBuilder query) {
        if ((currentFilter.countries == null || currentFilter.countries.values.size() == 0) &&
                !currentFilter.countries.notSpecified) {
            return;
        }

        if (currentFilter.countries.notSpecified) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("movie_items.rowid NOT IN (SELECT movie_item_id FROM items_genres WHERE movie_item_id IS NOT NULL)");
            query.append(stringBuilder);
        } else {
            ArrayList<String> genres = MovieDatabase.instance.getGenres(activity, false, false);
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("items_genres.genre_id IN (");
            boolean firstPass = false;

            // For each selected name found in the genre list, its zero-based index plus one is
            // written; unknown names add nothing.
            for (String elem : currentFilter.countries.values) {
                if (genres.contains(elem)) {
                    int index = genres.indexOf(elem);
                    if (firstPass) {
                        stringBuilder.append(", " + ++index);
                    } else {
                        stringBuilder.append(++index);
                        firstPass = true;
                    }
                }
            }
            stringBuilder.append(")");
            query.append(stringBuilder);
        }
    }

    /**
     * When currentFilter.actors is active, adds the fixed no-item clause; buildAllFilters calls it
     * in the subtitle position.
     */
    private void appendSubtitleFilterAlt(StringBuilder query) {
        if ((currentFilter.actors == null || currentFilter.actors.values.size() == 0) &&
                !currentFilter.actors.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * Option list for PRODUCTION_COMPANIES: each distinct production_companies name serves as both
     * label and value, and appendProductionCompaniesFilter compares the stored values with
     * production_companies.name.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getProductionCompanyChoices() {

        ArrayList<AbstractMap.SimpleEntry<String, Object>> map = new ArrayList<>();
        ArrayList<String> values = MovieDatabase.instance.getColumnValuesFiltered(activity, "production_companies", "name", false);


        for (String value:values) {
            map.add(new AbstractMap.SimpleEntry<>(value, value));
        }
        return map;
    }

    /**
     * Series form of the genre filter used by buildAllFilters: not specified keeps serie_items
     * without an items_genres row, and the IN form maps names to one-based positions in getGenres
     * as the disc and movie forms do.
     */
    private void appendSeriesGenreFilter(StringBuilder query) {
        if ((currentFilter.countries == null || currentFilter.countries.values.size() == 0) &&
                !currentFilter.countries.notSpecified) {
            return;
        }

        if (currentFilter.countries.notSpecified) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("serie_items.rowid NOT IN (SELECT serie_item_id FROM items_genres WHERE serie_item_id IS NOT NULL)");
            query.append(stringBuilder);
        } else {
            ArrayList<String> genres = MovieDatabase.instance.getGenres(activity, false, false);
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("items_genres.genre_id IN (");
            boolean firstPass = false;

            // Example: selected [Drama] with genres [Action, Drama] writes "items_genres.genre_id
            // IN (2)".
            for (String elem : currentFilter.countries.values) {
                if (genres.contains(elem)) {
                    int index = genres.indexOf(elem);
                    if (firstPass) {
                        stringBuilder.append(", " + ++index);
                    } else {
                        stringBuilder.append(++index);
                        firstPass = true;
                    }
                }
            }
            stringBuilder.append(")");
            query.append(stringBuilder);
        }
    }


    /**
     * Text search on _tags using currentFilter.sortField. The text is sanitised and wrapped in %
     * wildcards, so sortField "kids" on an empty builder yields " WHERE (_tags LIKE '%kids%')". An
     * empty or null sortField adds nothing.
     */
    private void appendTagFilter(StringBuilder query) {
        if (TextUtils.isEmpty(currentFilter.sortField)) {
            return;
        }

        query.append(query.length() == 0 ? " WHERE " : " AND ").append("(").append("_tags").append(" LIKE '%" +  MovieDatabase.instance.sanitizeSqlValue(currentFilter.sortField) + "%')");
    }

    /**
     * Options for PURCHASE_DATE: a start and an end entry, both holding the time of the call as
     * their initial value.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getDateRangeChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> choices = new ArrayList<>();

        choices.add(new AbstractMap.SimpleEntry<>(activity.getString(R.string.start_date), new Date()));
        choices.add(new AbstractMap.SimpleEntry<>(activity.getString(R.string.end_date), new Date()));

        return choices;
    }

    /**
     * Filters disc_items through disc_items_high_dynamic_ranges using currentFilter.certificates,
     * which hold high_dynamic_ranges.name_internal values; used by buildSortAndFilter. Not
     * specified keeps discs with no link row.
     */
    private void appendHdrFilter(StringBuilder query) {
        if ((currentFilter.certificates == null || currentFilter.certificates.values.size() == 0) &&
                !currentFilter.certificates.notSpecified) {
            return;
        }

        if (currentFilter.certificates.notSpecified) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM disc_items_high_dynamic_ranges WHERE disc_item_id IS NOT NULL)");
            query.append(stringBuilder);
        } else {

            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM disc_items_high_dynamic_ranges WHERE high_dynamic_range_id IN (SELECT high_dynamic_ranges.rowid FROM high_dynamic_ranges WHERE name_internal IN (");
            boolean firstPass = false;

            for (String elem : currentFilter.certificates.values) {
                if (firstPass) {
                    stringBuilder.append(", '" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                } else {
                    stringBuilder.append("'" + MovieDatabase.instance.sanitizeSqlValue(elem) + "'");
                    firstPass = true;
                }
            }
            // Closes the name list and the two nested subqueries.
            stringBuilder.append(")))");
            query.append(stringBuilder);
        }
    }

    /**
     * Filters video_standard using currentFilter.resolutionFilter; used by buildSortAndFilter. Not
     * specified matches NULL or empty text. Otherwise each constant is written by its label, so
     * [_720p, _1080p] gives "video_standard IN ('720p', '1080p')".
     */
    private void appendVideoStandardFilter(StringBuilder query) {
        if ((currentFilter.resolutionFilter == null || currentFilter.resolutionFilter.resolutions.size() == 0) &&
                !currentFilter.resolutionFilter.notSpecified) {
            return;
        }

        if (currentFilter.resolutionFilter.notSpecified) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("(video_standard IS NULL OR video_standard = '')");
            query.append(stringBuilder);
        } else {

            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("video_standard IN (");
            boolean firstPass = false;

            for (Resolution elem : currentFilter.resolutionFilter.resolutions) {
                if (firstPass) {
                    stringBuilder.append(", '" + MovieDatabase.instance.sanitizeSqlValue(elem.getLabel()) + "'");
                } else {
                    stringBuilder.append("'" + MovieDatabase.instance.sanitizeSqlValue(elem.getLabel()) + "'");
                    firstPass = true;
                }
            }
            stringBuilder.append(")");
            query.append(stringBuilder);
        }
    }

    /**
     * Options for PURCHASE_PLACE: distinct _purchase_place values read from disc_items, with a
     * one-entry table list holding movie_items passed along; each value is both label and value.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getPurchasePlaceChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> map = new ArrayList<>();
        ArrayList<String> tables = new ArrayList<>();

        tables.add("movie_items");
        ArrayList<String> values = MovieDatabase.instance.getDistinctValues(activity, "disc_items", "_purchase_place", false, tables);

        for (String value:values) {
            map.add(new AbstractMap.SimpleEntry<>(value, value));
        }
        return map;
    }

    /**
     * When currentFilter.certificates is active, adds the fixed no-item clause; buildExtraFilters
     * calls it in the HDR position.
     */
    private void appendHdrFilterIfSet(StringBuilder query) {
        if ((currentFilter.certificates == null || currentFilter.certificates.values.size() == 0) &&
                !currentFilter.certificates.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * When currentFilter.resolutionFilter is active, adds the fixed no-item clause;
     * buildExtraFilters calls it in the video-standard position.
     */
    private void appendVideoStandardFilterIfSet(StringBuilder query) {
        if ((currentFilter.resolutionFilter == null || currentFilter.resolutionFilter.resolutions.size() == 0) &&
                !currentFilter.resolutionFilter.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * Options shared by RATING and PERSONAL_RATING: a From entry holding 0 and a To entry holding
     * 10.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getRatingRangeChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> choices = new ArrayList<>();

        choices.add(new AbstractMap.SimpleEntry<>(activity.getString(R.string.from), 0));
        choices.add(new AbstractMap.SimpleEntry<>(activity.getString(R.string.to), 10));

        return choices;
    }

    /**
     * When currentFilter.certificates is active, adds the fixed no-item clause; buildAllFilters
     * calls it in the HDR position.
     */
    private void appendHdrOptionalClause(StringBuilder query) {
        if ((currentFilter.certificates == null || currentFilter.certificates.values.size() == 0) &&
                !currentFilter.certificates.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * When currentFilter.resolutionFilter is active, adds the fixed no-item clause;
     * buildAllFilters calls it in the video-standard position.
     */
    private void appendVideoStandardOptionalClause(StringBuilder query) {
        if ((currentFilter.resolutionFilter == null || currentFilter.resolutionFilter.resolutions.size() == 0) &&
                !currentFilter.resolutionFilter.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    /**
     * Options for REGIONCODE: each name from getRegionNames is shown through
     * RegionCode.LOOKUP.getLocalizedName but stored raw, and appendRegionCodeFilter matches the
     * raw value against region_codes.name_internal.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getCountryChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> map = new ArrayList<>();
        ArrayList<String> regionNames =
                MovieDatabase.instance.getRegionNames(activity, false);

        for (String name : regionNames) {
            map.add(new AbstractMap.SimpleEntry<>(RegionCode.LOOKUP.getLocalizedName(activity, name), name));
        }
        return map;
    }

    /**
     * Filters disc_item_type_id using currentFilter.items, translating each item label to a
     * MediaFormat rank; used by buildSortAndFilter. An empty items list adds nothing.
     */
    private void appendDiscTypeFilter(StringBuilder query) {
        if (currentFilter.items == null || currentFilter.items.size() == 0) {
            return;
        }

        // Known MediaFormat labels, UNDEFINED excluded and duplicates skipped; only items found
        // here are turned into ranks.
        ArrayList<String> mediaFormats = new ArrayList<>();
        MediaFormat[] mediaFormatArray = MediaFormat.values();

        for (MediaFormat mediaFormat : mediaFormatArray) {
            if (mediaFormat != MediaFormat.UNDEFINED && !mediaFormats.contains(mediaFormat.getLabel())) {
                mediaFormats.add(mediaFormat.getLabel());
            }
        }

        StringBuilder stringBuilder = new StringBuilder("");
        stringBuilder.append(query.length() == 0 ? " WHERE ":" AND ").append("(").
                append("disc_item_type_id").append(" IN (");
        boolean firstPass = false;

        // Item strings that are not MediaFormat labels add no rank to this clause.
        for (String elem : currentFilter.items) {
            if (mediaFormats.contains(elem)) {
                if (firstPass) {
                    stringBuilder.append(", " + MediaFormat.LOOKUP.fromLabel(elem).getRank());
                } else {
                    stringBuilder.append(MediaFormat.LOOKUP.fromLabel(elem).getRank());
                    firstPass = true;
                }
            }
        }

        // No known type matched: keep the IN list valid with a placeholder id
        if (stringBuilder.charAt(stringBuilder.length() - 1) == '(') {
            stringBuilder.append("0)");
        } else {
            stringBuilder.append(")");
        }
        // The extra closing parenthesis ends the group opened before disc_item_type_id, giving
        // text such as " WHERE (disc_item_type_id IN (r1, r2))".
        query.append(stringBuilder.append(")"));
    }

	/**
	 * Media-type filter state: chosen Item constants plus a not-specified flag;
	 * appendMediaTypeClause turns it into a media_type condition.
	 */
	public static class ItemSet implements Serializable {

		public ArrayList<Item> mediaTypes = new ArrayList<Item>();
		public boolean notSpecified = false;

		/**
		 * True only when no media type is chosen and the not-specified flag is off.
		 */
		public Boolean isDefault() {
			return mediaTypes.isEmpty() && !notSpecified;
		}

	}

	/**
	 * Range state where -1 marks a missing bound and unset marks a range never given. It has no
	 * not-specified flag, so its helpers (appendAddedDateClause, appendLentDueClause,
	 * appendRatingFilter) only ever emit BETWEEN.
	 */
	public static class DateRangeFilter implements Serializable {

		public long from = -1;
		public long max = -1;
		public boolean unset = true;

		public Boolean isDefault() {
			// Default only when both bounds are -1 and unset is still true.
			return from == -1 && max == -1 && unset;
		}

	}

	/**
	 * Filters _location using currentFilter.bookmarks; all three build methods call it. The &&
	 * binds tighter than ||, so the clause runs when the list has values or when notSpecified is
	 * set. Not specified matches NULL or empty text; otherwise values are quoted with
	 * sqlEscapeString.
	 */
	private void appendLocationClause(StringBuilder where) {
		if (currentFilter.bookmarks != null && currentFilter.bookmarks.values.size() != 0 || currentFilter.bookmarks.notSpecified) {
			if (currentFilter.bookmarks.notSpecified) {
				where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_location IS NULL OR _location = '')");
			} else {
				boolean first = true;
				StringBuilder clause = new StringBuilder("");
				clause.append((where.length() == 0 ? " WHERE " : " AND ") + "_location IN (");
				for (String s : currentFilter.bookmarks.values) {
					if (!first) {
						clause.append(", " + DatabaseUtils.sqlEscapeString(s));
					} else {
						clause.append(DatabaseUtils.sqlEscapeString(s));
						first = false;
					}
				}
				where.append(clause.append(")"));
			}
		}
	}

	/**
	 * Filters _lent_to using the currentFilter.nominations list; each name is quoted with
	 * sqlEscapeString, so [A, B] gives "_lent_to IN ('A', 'B')". There is no not-specified form.
	 */
	private void appendLentToClause(StringBuilder where) {
		if (currentFilter.nominations != null && currentFilter.nominations.size() != 0) {
			boolean first = true;
			StringBuilder clause = new StringBuilder("");
			clause.append((where.length() == 0 ? " WHERE " : " AND ") + "_lent_to IN (");
			for (String s : currentFilter.nominations) {
				if (!first) {
					clause.append(", " + DatabaseUtils.sqlEscapeString(s));
				} else {
					clause.append(DatabaseUtils.sqlEscapeString(s));
					first = false;
				}
			}
			where.append(clause.append(")"));
		}
	}

	/**
	 * Disc watched filter used by buildSortAndFilter; only awards.get(0) counts. "Watched" keeps
	 * discs with any watched_events row, "NotWatched" keeps discs with none, and the prefixed
	 * forms test a named watcher. For example "WatchedByGuest" yields a subquery with name IN
	 * ('Guest').
	 */
	private void appendDiscWatchedClause(StringBuilder where) {
		if (currentFilter.awards == null || currentFilter.awards.size() == 0) {
			return;
		}
		String watchStatus = currentFilter.awards.get(0);
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND "));
		if ("Watched".equals(watchStatus)) {
			clause.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM watched_events)");
		} else if ("NotWatched".equals(watchStatus)) {
			// NULL disc_item_id rows are removed from the NOT IN subquery because one NULL would
			// make NOT IN never true.
			clause.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM watched_events WHERE disc_item_id NOT NULL)");
		} else if (watchStatus.startsWith("WatchedBy")) {
			// substring(9) drops the nine characters of "WatchedBy", and substring(12) below drops
			// the twelve of "NotWatchedBy", leaving the watcher's name.
			clause.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(watchStatus.substring(9)) + "))");
		} else if (watchStatus.startsWith("NotWatchedBy")) {
			clause.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(watchStatus.substring(12)) + ") AND disc_item_id NOT NULL)");
		}
		where.append(clause);
	}

	/**
	 * Movie form of the watched filter used by buildExtraFilters, with the same four cases tested
	 * against movie_item_id; buildAllFilters uses appendNoItemTypeIfFiltered in this position
	 * instead.
	 */
	private void appendMovieWatchedClause(StringBuilder where) {
		if (currentFilter.awards == null || currentFilter.awards.size() == 0) {
			return;
		}
		String watchStatus = currentFilter.awards.get(0);
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND "));
		if ("Watched".equals(watchStatus)) {
			clause.append("movie_items.rowid IN (SELECT DISTINCT movie_item_id FROM watched_events)");
		} else if ("NotWatched".equals(watchStatus)) {
			clause.append("movie_items.rowid NOT IN (SELECT DISTINCT movie_item_id FROM watched_events WHERE movie_item_id NOT NULL)");
		} else if (watchStatus.startsWith("WatchedBy")) {
			clause.append("movie_items.rowid IN (SELECT DISTINCT movie_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(watchStatus.substring(9)) + "))");
		} else if (watchStatus.startsWith("NotWatchedBy")) {
			clause.append("movie_items.rowid NOT IN (SELECT DISTINCT movie_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(watchStatus.substring(12)) + ") AND movie_item_id NOT NULL)");
		}
		where.append(clause);
	}

	/**
	 * Maps currentFilter.hasTrailer to mastered_in_4K: YES gives (mastered_in_4K = 1), NO gives
	 * (mastered_in_4K = 0), and ANY adds nothing. All three build methods call it.
	 */
	private void append4KClause(StringBuilder where) {
		if (currentFilter.hasTrailer == TriState.ANY) {
			return;
		}
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND "));
		if (currentFilter.hasTrailer == TriState.YES) {
			clause.append("(mastered_in_4K = 1)");
		} else if (currentFilter.hasTrailer == TriState.NO) {
			clause.append("(mastered_in_4K = 0)");
		}
		where.append(clause);
	}

	/**
	 * Filters the _type column with the item strings in currentFilter.items, each sanitised and
	 * single-quoted; used by buildExtraFilters.
	 */
	private void appendItemTypeFilter(StringBuilder where) {
		if (currentFilter.items == null || currentFilter.items.size() == 0) {
			return;
		}
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND ") + "_type IN (");
		boolean first = true;
		for (String item_id : currentFilter.items) {
			if (!first) {
				clause.append(", '" + MovieDatabase.instance.sanitizeSqlValue(item_id) + "'");
			} else {
				clause.append("'" + MovieDatabase.instance.sanitizeSqlValue(item_id) + "'");
				first = false;
			}
		}
		if (clause.charAt(clause.length() - 1) == '(') {
			where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_item_type_id IN (0)");
		} else {
			where.append(clause.append(")"));
		}
	}

	/**
	 * Same clause as appendItemTypeFilter; buildAllFilters calls this copy first.
	 */
	private void appendItemTypeFilterAlt(StringBuilder where) {
		if (currentFilter.items == null || currentFilter.items.size() == 0) {
			return;
		}
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND ") + "_type IN (");
		boolean first = true;
		for (String item_id : currentFilter.items) {
			if (!first) {
				clause.append(", '" + MovieDatabase.instance.sanitizeSqlValue(item_id) + "'");
			} else {
				clause.append("'" + MovieDatabase.instance.sanitizeSqlValue(item_id) + "'");
				first = false;
			}
		}
		if (clause.charAt(clause.length() - 1) == '(') {
			where.append((where.length() != 0 ? " AND " : " WHERE ") + "disc_item_type_id IN (0)");
		} else {
			where.append(clause.append(")"));
		}
	}

	/**
	 * Maps currentFilter.isSeen to the length of _lent_to: NO keeps rows with an empty _lent_to
	 * and YES keeps rows with a non-empty one.
	 */
	private void appendLentStatusClause(StringBuilder where) {
		if (currentFilter.isSeen == TriState.ANY) {
			return;
		}
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND "));
		if (currentFilter.isSeen == TriState.NO) {
			clause.append("LENGTH(_lent_to)=0");
		} else if (currentFilter.isSeen == TriState.YES) {
			clause.append("LENGTH(_lent_to)>0");
		}
		where.append(clause);
	}

	/**
	 * Adds _lent_due BETWEEN from AND max from currentFilter.budget, writing the raw long values.
	 * For from 1000 and max 2000 on a non-empty builder the text is " AND _lent_due BETWEEN 1000
	 * AND 2000". A range that is unset or has a -1 bound adds nothing.
	 */
	private void appendLentDueClause(StringBuilder where) {
		if (currentFilter.budget == null || currentFilter.budget.unset || currentFilter.budget.max == -1 || currentFilter.budget.from == -1) {
			return;
		} else {
			where.append((where.length() == 0 ? " WHERE " : " AND ") + "_lent_due BETWEEN " + currentFilter.budget.from + " AND " + currentFilter.budget.max);
		}
	}

        
/**
     * Adds the parental rating constraint for titles to the where clause in the builder.
     *
     * The constraint will be added with an AND clause if the builder is not empty.
     *
     * @param where StringBuilder that contains the SQL db request string.
     */
    private void appendTitleRatingClause(StringBuilder where) {
        // Parental-control cap for titles, used by buildSortAndFilter; nothing is added unless
        // parental controls are on and isLandscapeAllowed returns true.
        if(!AppSettings.getInstance().isParentalControlsEnabled()) {
            return;
        }
        if (AppSettings.getInstance().isLandscapeAllowed()) {
            // The cap comes from getPreferences with default 7, and a stored 8 adds no clause.
            // Otherwise the test is parental_rating < cap + 1, so the default 7 gives
            // parental_rating < 8.
            int maxRating = AppSettings.getInstance().getPreferences().getInt(
                    "key_parental_controls_rating_for_titles",
                    7);
            if(maxRating == 8) {
                return;
            }
            StringBuilder clause = new StringBuilder("");
            clause.append((where.length()==0? " WHERE " : " AND "));
            clause.append("parental_rating < "+(maxRating + 1));
            // The unrated switch is read from getDefaultPreferences, not from the preferences
            // holding the cap; when it is off, ratings of 0 or below are excluded too.
            if(!AppSettings.getInstance().getDefaultPreferences().getBoolean(
                    "key_parental_controls_allow_unrated", true)) {
                clause.append(" AND parental_rating > 0");
            }
            where.append(clause);
        }
    }
    /**
     * Adds the parental rating constraint for titles to the where clause in the builder.
     *
     * The constraint will be added with an AND clause if the builder is not empty.
     *
     * @param where StringBuilder that contains the SQL db request string.
     */
    private void appendTitleRatingClauseAlt(StringBuilder where) {
        // Same logic as appendTitleRatingClause, using the same titles key; buildExtraFilters
        // calls this copy.
        if(!AppSettings.getInstance().isParentalControlsEnabled()) {
            return;
        }
        if (AppSettings.getInstance().isLandscapeAllowed()) {
            // Example: a stored 5 with unrated titles disallowed gives "parental_rating < 6 AND
            // parental_rating > 0".
            int maxRating = AppSettings.getInstance().getPreferences().getInt(
                    "key_parental_controls_rating_for_titles",
                    7);
            if(maxRating == 8) {
                return;
            }
            StringBuilder clause = new StringBuilder("");
            clause.append((where.length()==0? " WHERE " : " AND "));
            clause.append("parental_rating < "+(maxRating + 1));
            if(!AppSettings.getInstance().getDefaultPreferences().getBoolean(
                    "key_parental_controls_allow_unrated", true)) {
                clause.append(" AND parental_rating > 0");
            }
            where.append(clause);
        }
    }
    /**
     * Adds the parental rating constraint for series to the where clause in the builder.
     *
     * The constraint will be added with an AND clause if the builder is not empty.
     *
     * @param where StringBuilder that contains the SQL db request string.
     */
    private void appendSeriesRatingClause(StringBuilder where) {
        // Series version used by buildAllFilters: gated by isPortraitAllowed and capped by
        // key_parental_controls_rating_for_series, with the same default 7, the same no-clause
        // value 8 and the shared unrated switch.
        if(!AppSettings.getInstance().isParentalControlsEnabled()) {
            return;
        }
        if (AppSettings.getInstance().isPortraitAllowed()) {
            int maxRating = AppSettings.getInstance().getPreferences().getInt(
                    "key_parental_controls_rating_for_series",
                    7);
            if(maxRating == 8) {
                return;
            }
            StringBuilder clause = new StringBuilder("");
            clause.append((where.length()==0? " WHERE " : " AND "));
            clause.append("parental_rating < "+(maxRating + 1));
            if(!AppSettings.getInstance().getDefaultPreferences().getBoolean(
                    "key_parental_controls_allow_unrated", true)) {
                clause.append(" AND parental_rating > 0");
            }
            where.append(clause);
        }
    }
    
	/**
	 * Filters media_type using currentFilter.mediaTypeFilter; used by buildSortAndFilter. Not
	 * specified gives media_type IS NULL. Otherwise each Item's value is sanitised and quoted, so
	 * [MOVIE, TV_SERIES] gives "media_type IN ('Movie', 'TV Serie')".
	 */
	private void appendMediaTypeClause(StringBuilder where) {
		if (!(currentFilter.mediaTypeFilter != null && currentFilter.mediaTypeFilter.mediaTypes.size() != 0 || currentFilter.mediaTypeFilter.notSpecified)) {
			return;
		}
		if (currentFilter.mediaTypeFilter.notSpecified) {
			where.append((where.length() != 0 ? " AND " : " WHERE ") + "media_type IS NULL");
		} else {
			boolean first = true;
			StringBuilder clause = new StringBuilder("");
			clause.append((where.length() != 0 ? " AND " : " WHERE ") + "media_type IN (");
			for (Item mt : currentFilter.mediaTypeFilter.mediaTypes) {
				if (!first) {
					clause.append(", '" + MovieDatabase.instance.sanitizeSqlValue(mt.getValue()) + "'");
				} else {
					clause.append("'" + MovieDatabase.instance.sanitizeSqlValue(mt.getValue()) + "'");
					first = false;
				}
			}
			where.append(clause.append(")"));
		}
	}

	/**
	 * Text search on _notes using currentFilter.sortBy, sanitised and wrapped in % wildcards; an
	 * empty sortBy adds nothing.
	 */
	private void appendNotesClause(StringBuilder where) {
		if (TextUtils.isEmpty(currentFilter.sortBy)) {
			return;
		}
		where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_notes LIKE '%" + MovieDatabase.instance.sanitizeSqlValue(currentFilter.sortBy) + "%')");
	}

	/**
	 * Appends the fixed condition disc_item_type_id IN (0). The many IfSet, Optional and Join
	 * helpers call it when their filter field is active, so in buildAllFilters and
	 * buildExtraFilters an active filter of that kind adds this condition in place of its own
	 * column test.
	 */
	private void appendNoItemTypeClause(StringBuilder where) {
		where.append((where.length() == 0 ? " WHERE " : " AND ") + "disc_item_type_id IN (0)");
	}

	/**
	 * When any watched choice is set, adds the fixed no-item clause; buildAllFilters calls it in
	 * the watched position.
	 */
	private void appendNoItemTypeIfFiltered(StringBuilder where) {
		if (currentFilter.awards != null && currentFilter.awards.size() != 0) {
			appendNoItemTypeClause(where);
		}
	}

	/**
	 * Used by buildExtraFilters. When the media-type filter is active and does not list MOVIE,
	 * adds the fixed no-item clause: [TV_SERIES] adds it, [MOVIE] adds nothing, and not specified
	 * with an empty list adds it because the list lacks MOVIE.
	 */
	private void appendNotMovieClause(StringBuilder where) {
		if (!(currentFilter.mediaTypeFilter != null && currentFilter.mediaTypeFilter.mediaTypes.size() != 0 || currentFilter.mediaTypeFilter.notSpecified)) {
			return;
		}
		if (!currentFilter.mediaTypeFilter.mediaTypes.contains(Item.MOVIE)) {
			appendNoItemTypeClause(where);
		}
	}

	/**
	 * Series counterpart used by buildAllFilters: an active media-type filter without TV_SERIES
	 * adds the fixed no-item clause.
	 */
	private void appendNotSeriesClause(StringBuilder where) {
		if (!(currentFilter.mediaTypeFilter != null && currentFilter.mediaTypeFilter.mediaTypes.size() != 0 || currentFilter.mediaTypeFilter.notSpecified)) {
			return;
		}
		if (!currentFilter.mediaTypeFilter.mediaTypes.contains(Item.TV_SERIES)) {
			appendNoItemTypeClause(where);
		}
	}

	/**
	 * Options for YEAR: distinct production_year values across disc_items and movie_items, sorted
	 * ascending, each shown as its number and stored as an Integer.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildProductionYearEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		int[] years = MovieDatabase.instance.getDistinctIds(new String[] { "disc_items", "movie_items" }, "production_year");
		Arrays.sort(years);
		for (int i : years) {
			// The raw SimpleEntry constructor is used, so the Integer value goes in as an Object
			// without generic checks.
			list.add(new AbstractMap.SimpleEntry(String.valueOf(i), (Object) i));
		}
		return list;
	}

	/**
	 * Options for RELEASE_DATE: a start and an end entry, both holding the time of the call.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildDateEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.start_date), (Object) new Date()));
		list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.end_date), (Object) new Date()));
		return list;
	}

	/**
	 * Options for REVENUE: distinct movie_items revenue values, sorted ascending, stored as Long.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildRevenueEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		long[] revenues = MovieDatabase.instance.getDistinctIdsForColumn(new String[] { "movie_items" }, "revenue");
		Arrays.sort(revenues);
		for (long revenue : revenues) {
			list.add(new AbstractMap.SimpleEntry(String.valueOf(revenue), (Object) revenue));
		}
		return list;
	}

	/**
	 * Options for RUNNING_TIME: distinct running_time values across disc, movie and series items,
	 * sorted and shown as hours and zero-padded minutes while the stored value stays in minutes.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildRunningTimeEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		int[] runningTimes = MovieDatabase.instance.getDistinctIds(new String[] { "disc_items", "movie_items", "serie_items" }, "running_time");
		Arrays.sort(runningTimes);
		for (int runningTime : runningTimes) {
			// Example: 135 gives hours 2 and minutes 135 - 120 = 15, shown as "2:15"; 59 gives
			// "0:59".
			int hours = runningTime / 60;
			int minutes = runningTime - hours * 60;
			list.add(new AbstractMap.SimpleEntry(String.valueOf(hours) + ":" + String.format("%02d", minutes), (Object) runningTime));
		}
		return list;
	}

	/**
	 * Options for WATCHED. The stored values are the exact strings appendDiscWatchedClause and
	 * appendMovieWatchedClause test: "NotWatched", "Watched", and for each distinct watched_events
	 * name a "WatchedBy" and a "NotWatchedBy" entry with the name appended.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildWatchedEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.not_watched), (Object) "NotWatched"));
		list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.watched), (Object) "Watched"));
		List<String> names = MovieDatabase.instance.getColumnValuesFiltered(activity, "watched_events", "name", false);
		for (String name : names) {
			list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.watched_by) + " " + name, (Object) ("WatchedBy" + name)));
			list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.not_watched_by) + " " + name, (Object) ("NotWatchedBy" + name)));
		}
		return list;
	}

	/**
	 * Options for SPOKEN_LANGUAGES: each distinct spoken_languages name is shown through
	 * Language.getDisplayName and stored raw, which appendSpokenLanguageFilter compares with
	 * spoken_languages.name.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildLanguageEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		List<String> values = MovieDatabase.instance.getColumnValuesFiltered(activity, "spoken_languages", "name", false);
		for (String value : values) {
			Language lang = Language.fromName(value);
			String name = Language.getDisplayName(activity, lang);
			list.add(new AbstractMap.SimpleEntry(name, (Object) value));
		}
		return list;
	}

	/**
	 * Options for SUBTITLE_LANGUAGE: each distinct subtitles name is shown through resolveLabel
	 * and stored raw.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildSubtitleEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		List<String> values = MovieDatabase.instance.getColumnValuesFiltered(activity, "subtitles", "name", false);
		for (String value : values) {
			String name = resolveLabel(value);
			list.add(new AbstractMap.SimpleEntry(name, (Object) value));
		}
		return list;
	}

	/**
	 * Options for STUDIO: each distinct studios name is both label and value.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildStudioEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		List<String> values = MovieDatabase.instance.getColumnValuesFiltered(activity, "studios", "name", false);
		for (String value : values) {
			list.add(new AbstractMap.SimpleEntry(value, (Object) value));
		}
		return list;
	}

	/**
	 * True when at least one saved FILTER-mode filter has an empty key, is not hidden, or is
	 * modified. These are the same three tests syncCrossPlatformFilters uses to put a filter in
	 * its new or deleted list, so a true result means the next sync has something to upload.
	 */
	public static boolean hasCustomFilters() {
		for (Filter f : FilterManager.getInstance().getFilters()) {
			if (f.getMode() == FilterMode.QUICK_FILTER || f.getMode() == FilterMode.NO_FILTER) {
				continue;
			}
			if (TextUtils.isEmpty(f.key) || !f.hidden || f.modified) {
				return true;
			}
		}
		return false;
	}

    /**
     * Integer id selection with a not-specified flag, used for the parental rating fields
     * durations and playlistIds.
     */
    public static class IntSelection implements Serializable {

        public ArrayList<Integer> ids;
        public boolean notSpecified;

        public IntSelection() {
            ids = new ArrayList<>();
            notSpecified = false;
        }

        /**
         * True only when no id is chosen and the not-specified flag is off.
         */
        public Boolean isEmpty() {
            return ids.isEmpty() && !notSpecified;
        }

    }

    /**
     * Reads a stored filter; index -1 is the quick filter, other indexes are saved filters.
     */
    private Filter loadFilter(SharedPreferences sp, int filterIndex) {

        // Only a saved filter reads its header fields; the quick filter keeps the defaults for
        // title, description, key and flags.
        Filter filter;
        if (filterIndex == -1) {
            filter = new Filter(FilterMode.QUICK_FILTER);
        } else {
            filter = new Filter(FilterMode.FILTER);
            // collectionFilterKey builds a separate preference key for each index and FilterKey,
            // so every filter's fields live under their own names.
            filter.title = sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.NAME), "");
            filter.description = sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.PLACEHOLDER), "");
            filter.key = sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.UUID), "");
            filter.movieId = sp.getLong(AppSettings.collectionFilterKey(filterIndex, FilterKey.DATA_CHANGED), -1L);
            // hidden is read from the UPLOADED key and modified from the DELETED key; the sync
            // code treats a filter that is not hidden as needing upload and a modified one as
            // deleted.
            filter.hidden = sp.getBoolean(AppSettings.collectionFilterKey(filterIndex, FilterKey.UPLOADED), false);
            filter.modified = sp.getBoolean(AppSettings.collectionFilterKey(filterIndex, FilterKey.DELETED), false);
        }

        // All predicate reads share one try block, so an exception from any step, such as
        // TriState.valueOf meeting an unknown name or Integer.parseInt inside setDurations, also
        // skips every read after it.
        try {
            // Set-valued fields arrive as raw stored sets; a "notspecified" entry in a set turns
            // on the matching notSpecified flag inside the setter.
            filter.setRatings(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.ITEM_TYPE), new HashSet<>()));
            filter.setSources(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.MEDIA_TYPE), new HashSet<>()));
            filter.setFormats(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.DIGITALCOPY), new HashSet<>()));
            filter.setExcludedGenres(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.REGIONCODE), new HashSet<>()));
            filter.setCertificates(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.HIGHDYNAMICRANGE), new HashSet<>()));
            filter.setAudio(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.COVERTYPE), new HashSet<>()));
            filter.setLabels(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.COUNTRY), new HashSet<>()));
            filter.setSubtitles(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.GENRE), new HashSet<>()));
            filter.setCompanies(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.CATEGORIES), new HashSet<>()));
            // Range fields are stored as "from:max" strings and parsed by their setters; the empty
            // default leaves the range unset.
            filter.setYear(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.ADDED_DATE), ""));
            filter.setAwards(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.WATCHED), new HashSet<>()));
            filter.setDurations(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.PARENTAL_RATING_FOR_MOVIES), new HashSet<>()));
            filter.setSeasons(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.PARENTAL_RATING_FOR_TV_SERIES), new HashSet<>()));
            filter.setVotes(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.RATING), ""));
            filter.setScore(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.PERSONAL_RATING), ""));
            filter.setPopularity(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.RUNNING_TIME), ""));
            filter.setRunningTime(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.YEAR), ""));
            filter.setBudget(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.RELEASE_DATE), ""));
            filter.setGenres(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.STUDIO), new HashSet<>()));
            filter.setResolutions(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.VIDEO_FORMAT), new HashSet<>()));
            // TriState fields are stored by constant name and default to ANY.
            filter.hasTrailer = TriState.valueOf(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.IS_MASTEREDIN4K), TriState.ANY.toString()));
            filter.hasPoster = TriState.valueOf(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.IS_3D), TriState.ANY.toString()));
            filter.setCountries(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.ASPECT_RATIO), new HashSet<>()));
            filter.setStudios(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.AUDIOTRACK_LANGUAGE), new HashSet<>()));
            filter.setLanguages(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.AUDIOFORMAT), new HashSet<>()));
            filter.setDirectors(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.AUDIOCHANNELS), new HashSet<>()));
            filter.setGenres2(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.SUBTITLE_LANGUAGE), new HashSet<>()));
            filter.isSeen = TriState.valueOf(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.LOANED_OUT), TriState.ANY.toString()));
            filter.setNominations(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.LENT_TO), new HashSet<>()));
            filter.setReleaseYear(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.LENT_DUE), ""));
            filter.setDuration(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.PURCHASE_DATE), ""));
            filter.setCast(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.PURCHASE_PLACE), new HashSet<>()));
            filter.setSpokenLanguages(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.CONDITION), new HashSet<>()));
            filter.setBookmarks(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.LOCATION), new HashSet<>()));
            // sortBy holds the notes text and sortField the tags text, read straight from their
            // keys.
            filter.sortBy = sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.NOTES), "");
            filter.sortField = sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.TAGS), "");
            filter.isFavourite = TriState.valueOf(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.ONLINE), TriState.ANY.toString()));
            filter.setCollections(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.PRODUCTION_COMPANIES), new HashSet<>()));
            filter.setExcludedLanguages(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterKey.SPOKEN_LANGUAGES), new HashSet<>()));
            filter.setRating(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.BUDGET), ""));
            filter.setSize(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterKey.REVENUE), ""));
        } catch (Exception e) {
            // Values that cannot be read keep their defaults.
        }

        return filter;
    }

    /**
     * Maps currentFilter.isFavourite to _online: YES gives (_online = 1), NO gives (_online = 0),
     * and ANY adds nothing.
     */
    private void appendOnlineClause(StringBuilder sb) {
        if (currentFilter.isFavourite == TriState.ANY) {
            return;
        }

        var part = new StringBuilder("");
        part.append(sb.length() == 0 ? " WHERE " : " AND ");
        if (currentFilter.isFavourite == TriState.YES) {
            part.append("(_online = 1)");
        } else if (currentFilter.isFavourite == TriState.NO) {
            part.append("(_online = 0)");
        }
        sb.append(part);
    }

    /**
     * Rebuilds all in-memory state from the default preferences: clears the saved list, reloads
     * the quick filter from index -1, loads collection_filters_count saved filters by index, then
     * chooses the current filter from the stored active index.
     */
    private void reload() {

        // Cleared first so repeated calls do not append duplicate copies.
        filters.clear();
        quickFilter = loadFilter(AppSettings.getInstance().getDefaultPreferences(), -1);
        var filterCount = AppSettings.getInstance().getDefaultPreferences().getInt("collection_filters_count", 0);
        for (int index = 0; index < filterCount; index++) {
            var filter = loadFilter(AppSettings.getInstance().getDefaultPreferences(), index);
            filters.add(filter);
        }

        // -2 selects no filter, -1 the quick filter, otherwise a saved filter
        var activeIndex = AppSettings.getInstance().getDefaultPreferences().getInt("collection_active_filter_index", -2);
        if (activeIndex == -2) {
            currentFilter = noFilter;
        } else if (activeIndex == -1) {
            currentFilter = quickFilter;
        } else if (activeIndex < filters.size()) {
            currentFilter = filters.get(activeIndex);
        } else {
            currentFilter = noFilter;
        }
    }

    /**
     * Parental rating filter for discs using currentFilter.durations; used by buildSortAndFilter.
     * Not specified matches NULL or -1. Otherwise every selected id is widened to all ids sharing
     * its label.
     */
    private void appendParentalRatingClause(StringBuilder sb) {
        if ((currentFilter.durations == null || currentFilter.durations.ids.size() == 0) && !currentFilter.durations.notSpecified) {
            return;
        }

        if (currentFilter.durations.notSpecified) {
            var part = new StringBuilder("");
            part.append(sb.length() != 0 ? " AND " : " WHERE ");
            part.append("(parental_rating IS NULL OR parental_rating = -1)");
            sb.append(part);
        } else {
            var part = new StringBuilder("");
            part.append(sb.length() != 0 ? " AND " : " WHERE ");
            part.append("parental_rating IN (");
            var first = false;
            for (var id : currentFilter.durations.ids) {
                // The label map is looked up per selected id for the country in AppSettings, the
                // same source getGenreChoices offers from.
                HashMap<Integer, String> ratingLabels = LocalizedStrings.INSTANCE.getOtherRatingLabels().get(AppSettings.getInstance().getCountry());
                var label = ratingLabels.get(id);
                // Every rating id that shares the selected id's label is included
                var idsWithOneLabel = new ArrayList<Integer>();
                for (Map.Entry<Integer, String> entry : ratingLabels.entrySet()) {
                    // Example: with labels {1: PG, 2: PG, 3: R} and a selected id 1, ids 1 and 2
                    // are collected and the clause reads "parental_rating IN (1, 2)".
                    if (label.equals(entry.getValue()) && !idsWithOneLabel.contains(entry.getKey())) {
                        idsWithOneLabel.add(entry.getKey());
                    }
                }
                for (var value : idsWithOneLabel) {
                    if (!first) {
                        part.append(value);
                        first = true;
                    } else {
                        part.append(", " + value);
                    }
                }
            }
            // If no id was written the list is closed as IN (0) so the SQL stays well formed.
            if (part.charAt(part.length() - 1) == '(') {
                part.append("0)");
            } else {
                part.append(")");
            }
            sb.append(part);
        }
    }

    /**
     * Serialises filters to the XML exchanged by syncCrossPlatformFilters: Data, Filters, then one
     * Filter per entry with optional FilterName and FilterPlaceholder, a DataChanged date from
     * movieId, the UUID and a Predicates list. A predicate is written only when its field is
     * active, each with a Type holding the FilterKey key text.
     */
    public static String toXml(Collection<Filter> filters) {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter w = new StringWriter();
        // The serializer writes into the StringWriter, which is returned even if writing stops
        // part way.
        try {
            xml.setOutput(w);
            xml.startDocument("UTF-8", false);
            xml.startTag("", "Data");
            xml.startTag("", "Filters");

            for (Filter filter : filters) {
                xml.startTag("", "Filter");
                // Name and placeholder are left out when empty, and parseFilters treats both as
                // optional.
                if (!TextUtils.isEmpty(filter.title)) {
                    xml.startTag("", "FilterName");
                    xml.text(filter.title);
                    xml.endTag("", "FilterName");
                }
                if (!TextUtils.isEmpty(filter.description)) {
                    xml.startTag("", "FilterPlaceholder");
                    xml.text(filter.description);
                    xml.endTag("", "FilterPlaceholder");
                }
                // DataChanged and UUID are always written because parseFilters needs both to
                // accept a filter.
                xml.startTag("", "DataChanged");
                xml.text(DateFormatter.toDateString(filter.movieId));
                xml.endTag("", "DataChanged");

                xml.startTag("", "UUID");
                xml.text(filter.key);
                xml.endTag("", "UUID");

                xml.startTag("", "Predicates");
                // Item types go under FilterKey.ITEM_TYPE's key text as plain Values with no
                // not-specified form.
                if (filter.items != null && filter.items.size() > 0) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.ITEM_TYPE.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Values");
                    for (String val : filter.items) {
                        xml.startTag("", "Value");
                        xml.text(val);
                        xml.endTag("", "Value");
                    }
                    xml.endTag("", "Values");
                    xml.endTag("", "Predicate");
                }
                // Media types under MEDIA_TYPE's key: not specified is written as one Value
                // holding the marker text, otherwise each Item's value is written.
                if (filter.mediaTypeFilter != null) {
                    if (filter.mediaTypeFilter.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.MEDIA_TYPE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        // parseFilters looks for this exact marker text and turns it back into
                        // notSpecified.
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.mediaTypeFilter.mediaTypes.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.MEDIA_TYPE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (Item media : filter.mediaTypeFilter.mediaTypes) {
                            xml.startTag("", "Value");
                            xml.text(media.value);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // Digital copies go under DIGITALCOPY's key, with the marker when not specified.
                if (filter.formats != null) {
                    if (filter.formats.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.DIGITALCOPY.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.formats.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.DIGITALCOPY.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.formats.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // audioFormats go under REGIONCODE's key; parseFilters fills audioFormats from the
                // REGIONCODE case.
                if (filter.audioFormats != null) {
                    if (filter.audioFormats.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.REGIONCODE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.audioFormats.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.REGIONCODE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.audioFormats.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // certificates go under HIGHDYNAMICRANGE's key.
                if (filter.certificates != null) {
                    if (filter.certificates.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.HIGHDYNAMICRANGE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.certificates.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.HIGHDYNAMICRANGE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.certificates.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // audio goes under COVERTYPE's key.
                if (filter.audio != null) {
                    if (filter.audio.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.COVERTYPE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.audio.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.COVERTYPE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.audio.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // audioLanguages go under COUNTRY's key as plain values; there is no not-specified
                // form.
                if (filter.audioLanguages != null && filter.audioLanguages.size() > 0) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.COUNTRY.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Values");
                    for (String val : filter.audioLanguages) {
                        xml.startTag("", "Value");
                        xml.text(val);
                        xml.endTag("", "Value");
                    }
                    xml.endTag("", "Values");
                    xml.endTag("", "Predicate");
                }
                // countries go under GENRE's key, with the marker when not specified.
                if (filter.countries != null) {
                    if (filter.countries.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.GENRE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.countries.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.GENRE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.countries.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // companies go under CATEGORIES's key.
                if (filter.companies != null) {
                    if (filter.companies.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.CATEGORIES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.companies.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.CATEGORIES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.companies.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // budgetRange is written under ADDED_DATE's key as From and To dates.
                if (filter.budgetRange != null && !filter.budgetRange.unset) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.ADDED_DATE.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "From");
                    // Local date string is converted to UTC; the unconverted string is written if that fails.
                    try {
                        // Example: with the device in a zone two hours ahead of UTC, a local
                        // "02:00:00 PM" is parsed in the default zone and written as "12:00:00
                        // PM", matching parseFilters, which reads these dates as UTC.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String formattedDate = DateFormatter.toDateString(filter.budgetRange.from);
                        sdf.setTimeZone(TimeZone.getDefault());
                        Date date = sdf.parse(formattedDate);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String strDate = sdf.format(date);
                        xml.text(strDate);
                    } catch (Exception e) {
                        xml.text(DateFormatter.toDateString(filter.budgetRange.from));
                    }
                    xml.endTag("", "From");
                    // The To bound is converted the same way, with the unconverted string written
                    // if parsing fails.
                    xml.startTag("", "To");
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String formattedDate = DateFormatter.toDateString(filter.budgetRange.max);
                        sdf.setTimeZone(TimeZone.getDefault());
                        Date date = sdf.parse(formattedDate);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String strDate = sdf.format(date);
                        xml.text(strDate);
                    } catch (Exception e) {
                        xml.text(DateFormatter.toDateString(filter.budgetRange.max));
                    }
                    xml.endTag("", "To");
                    xml.endTag("", "Predicate");
                }
                // Watched choices use their own Type text instead of a FilterKey key: Watched with
                // True or False, or WatchedBy and NotWatchedBy with the watcher name, which
                // FilterKey.fromKey maps back to WATCHED.
                if (filter.awards != null && filter.awards.size() > 0) {
                    if ("Watched".equals(filter.awards.get(0))) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text("Watched");
                        xml.endTag("", "Type");
                        xml.startTag("", "Value");
                        xml.text("True");
                        xml.endTag("", "Value");
                        xml.endTag("", "Predicate");
                    } else if ("NotWatched".equals(filter.awards.get(0))) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text("Watched");
                        xml.endTag("", "Type");
                        xml.startTag("", "Value");
                        xml.text("False");
                        xml.endTag("", "Value");
                        xml.endTag("", "Predicate");
                    } else if (filter.awards.get(0).startsWith("NotWatchedBy")) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text("NotWatchedBy");
                        xml.endTag("", "Type");
                        xml.startTag("", "Value");
                        // The "NotWatchedBy" prefix is stripped so only the watcher name is
                        // written as the Value.
                        xml.text(filter.awards.get(0).substring("NotWatchedBy".length()));
                        xml.endTag("", "Value");
                        xml.endTag("", "Predicate");
                    } else if (filter.awards.get(0).startsWith("WatchedBy")) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text("WatchedBy");
                        xml.endTag("", "Type");
                        xml.startTag("", "Value");
                        xml.text(filter.awards.get(0).substring("WatchedBy".length()));
                        xml.endTag("", "Value");
                        xml.endTag("", "Predicate");
                    }
                }
                // Movie parental ratings go under PARENTAL_RATING_FOR_MOVIES's key as From/To
                // pairs: not specified is one -1/-1 pair, and each selected id is a pair with the
                // id in both bounds.
                if (filter.durations != null) {
                    if (filter.durations.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PARENTAL_RATING_FOR_MOVIES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.startTag("", "From");
                        xml.text("-1");
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text("-1");
                        xml.endTag("", "To");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.durations.ids.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PARENTAL_RATING_FOR_MOVIES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (Integer val : filter.durations.ids) {
                            xml.startTag("", "Value");
                            xml.startTag("", "From");
                            xml.text(String.valueOf(val));
                            xml.endTag("", "From");
                            xml.startTag("", "To");
                            xml.text(String.valueOf(val));
                            xml.endTag("", "To");
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // TV series ratings use the same pair layout under PARENTAL_RATING_FOR_TV_SERIES's
                // key, whose key text is also ParentalRating.
                if (filter.playlistIds != null) {
                    if (filter.playlistIds.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PARENTAL_RATING_FOR_TV_SERIES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.startTag("", "From");
                        xml.text("-1");
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text("-1");
                        xml.endTag("", "To");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.playlistIds.ids.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PARENTAL_RATING_FOR_TV_SERIES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (Integer val : filter.playlistIds.ids) {
                            xml.startTag("", "Value");
                            xml.startTag("", "From");
                            xml.text(String.valueOf(val));
                            xml.endTag("", "From");
                            xml.startTag("", "To");
                            xml.text(String.valueOf(val));
                            xml.endTag("", "To");
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // ratingRange has no not-specified form and is written as plain numbers under
                // RATING's key.
                if (filter.ratingRange != null && !filter.ratingRange.unset) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.RATING.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "From");
                    xml.text(String.valueOf(filter.ratingRange.from));
                    xml.endTag("", "From");
                    xml.startTag("", "To");
                    xml.text(String.valueOf(filter.ratingRange.max));
                    xml.endTag("", "To");
                    xml.endTag("", "Predicate");
                }
                // addedDate2 goes under PERSONAL_RATING's key; not specified is written as -1/-1,
                // which parseFilters reads back as notSpecified.
                if (filter.addedDate2 != null && !filter.addedDate2.unset) {
                    if (filter.addedDate2.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PERSONAL_RATING.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text("-1");
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text("-1");
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    } else {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PERSONAL_RATING.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text(String.valueOf(filter.addedDate2.from));
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text(String.valueOf(filter.addedDate2.max));
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                // personalRating goes under RUNNING_TIME's key with the same -1/-1 convention.
                if (filter.personalRating != null && !filter.personalRating.unset) {
                    if (filter.personalRating.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.RUNNING_TIME.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text("-1");
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text("-1");
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    } else {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.RUNNING_TIME.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text(String.valueOf(filter.personalRating.from));
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text(String.valueOf(filter.personalRating.max));
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                // personalRating2 goes under YEAR's key with the same -1/-1 convention.
                if (filter.personalRating2 != null && !filter.personalRating2.unset) {
                    if (filter.personalRating2.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.YEAR.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text("-1");
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text("-1");
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    } else {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.YEAR.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text(String.valueOf(filter.personalRating2.from));
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text(String.valueOf(filter.personalRating2.max));
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                // budget2 goes under RELEASE_DATE's key; not specified writes one fixed date
                // string in both bounds, and a set range is converted to UTC like the added-date
                // range.
                if (filter.budget2 != null && !filter.budget2.unset) {
                    if (filter.budget2.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.RELEASE_DATE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text("1/1/1753 12:00:00 AM");
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text("1/1/1753 12:00:00 AM");
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    } else {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.RELEASE_DATE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                            String formattedDate = DateFormatter.toDateString(filter.budget2.from);
                            sdf.setTimeZone(TimeZone.getDefault());
                            Date date = sdf.parse(formattedDate);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String strDate = sdf.format(date);
                            xml.text(strDate);
                        } catch (Exception e) {
                            xml.text(DateFormatter.toDateString(filter.budget2.from));
                        }
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                            String formattedDate = DateFormatter.toDateString(filter.budget2.max);
                            sdf.setTimeZone(TimeZone.getDefault());
                            Date date = sdf.parse(formattedDate);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String strDate = sdf.format(date);
                            xml.text(strDate);
                        } catch (Exception e) {
                            xml.text(DateFormatter.toDateString(filter.budget2.max));
                        }
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                // genres go under STUDIO's key.
                if (filter.genres != null) {
                    if (filter.genres.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.STUDIO.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.genres.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.STUDIO.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.genres.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // Resolutions are written by label, which parseFilters maps back with
                // Resolution.fromLabel.
                if (filter.resolutionFilter != null) {
                    if (filter.resolutionFilter.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.VIDEO_FORMAT.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.resolutionFilter.resolutions.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.VIDEO_FORMAT.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (Resolution val : filter.resolutionFilter.resolutions) {
                            xml.startTag("", "Value");
                            xml.text(val.getLabel());
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // hasTrailer goes under IS_MASTEREDIN4K's key as True or False; ANY writes
                // nothing.
                if (filter.hasTrailer != null && filter.hasTrailer != TriState.ANY) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.IS_MASTEREDIN4K.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.hasTrailer == TriState.YES ? "True" : "False");
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                // hasPoster goes under IS_3D's key as True or False.
                if (filter.hasPoster != null && filter.hasPoster != TriState.ANY) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.IS_3D.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.hasPoster == TriState.YES ? "True" : "False");
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                // countries2 go under ASPECT_RATIO's key.
                if (filter.countries2 != null) {
                    if (filter.countries2.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.ASPECT_RATIO.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.countries2.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.ASPECT_RATIO.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.countries2.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // lentTo goes under AUDIOTRACK_LANGUAGE's key.
                if (filter.lentTo != null) {
                    if (filter.lentTo.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.AUDIOTRACK_LANGUAGE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.lentTo.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.AUDIOTRACK_LANGUAGE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.lentTo.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // actors go under SUBTITLE_LANGUAGE's key.
                if (filter.actors != null) {
                    if (filter.actors.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.SUBTITLE_LANGUAGE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.actors.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.SUBTITLE_LANGUAGE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.actors.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // conditionsSet goes under AUDIOFORMAT's key.
                if (filter.conditionsSet != null) {
                    if (filter.conditionsSet.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.AUDIOFORMAT.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.conditionsSet.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.AUDIOFORMAT.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.conditionsSet.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // directors go under AUDIOCHANNELS's key as plain values with no not-specified
                // form.
                if (filter.directors != null && filter.directors.size() > 0) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.AUDIOCHANNELS.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Values");
                    for (String val : filter.directors) {
                        xml.startTag("", "Value");
                        xml.text(val);
                        xml.endTag("", "Value");
                    }
                    xml.endTag("", "Values");
                    xml.endTag("", "Predicate");
                }
                // isSeen goes under LOANED_OUT's key as True or False.
                if (filter.isSeen != null && filter.isSeen != TriState.ANY) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.LOANED_OUT.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.isSeen == TriState.YES ? "True" : "False");
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                // budget goes under LENT_DUE's key as UTC-converted dates.
                if (filter.budget != null && !filter.budget.unset) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.LENT_DUE.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "From");
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String formattedDate = DateFormatter.toDateString(filter.budget.from);
                        sdf.setTimeZone(TimeZone.getDefault());
                        Date date = sdf.parse(formattedDate);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String strDate = sdf.format(date);
                        xml.text(strDate);
                    } catch (Exception e) {
                        xml.text(DateFormatter.toDateString(filter.budget.from));
                    }
                    xml.endTag("", "From");
                    xml.startTag("", "To");
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String formattedDate = DateFormatter.toDateString(filter.budget.max);
                        sdf.setTimeZone(TimeZone.getDefault());
                        Date date = sdf.parse(formattedDate);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String strDate = sdf.format(date);
                        xml.text(strDate);
                    } catch (Exception e) {
                        xml.text(DateFormatter.toDateString(filter.budget.max));
                    }
                    xml.endTag("", "To");
                    xml.endTag("", "Predicate");
                }
                // nominations go under LENT_TO's key as plain values.
                if (filter.nominations != null && filter.nominations.size() > 0) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.LENT_TO.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Values");
                    for (String val : filter.nominations) {
                        xml.startTag("", "Value");
                        xml.text(val);
                        xml.endTag("", "Value");
                    }
                    xml.endTag("", "Values");
                    xml.endTag("", "Predicate");
                }
                // addedDate goes under PURCHASE_DATE's key; not specified writes the fixed date
                // string in both bounds, otherwise both bounds are converted to UTC.
                if (filter.addedDate != null && !filter.addedDate.unset) {
                    if (filter.addedDate.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PURCHASE_DATE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text("1/1/1753 12:00:00 AM");
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text("1/1/1753 12:00:00 AM");
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    } else {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PURCHASE_DATE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                            String formattedDate = DateFormatter.toDateString(filter.addedDate.from);
                            sdf.setTimeZone(TimeZone.getDefault());
                            Date date = sdf.parse(formattedDate);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String strDate = sdf.format(date);
                            xml.text(strDate);
                        } catch (Exception e) {
                            xml.text(DateFormatter.toDateString(filter.addedDate.from));
                        }
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                            String formattedDate = DateFormatter.toDateString(filter.addedDate.max);
                            sdf.setTimeZone(TimeZone.getDefault());
                            Date date = sdf.parse(formattedDate);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String strDate = sdf.format(date);
                            xml.text(strDate);
                        } catch (Exception e) {
                            xml.text(DateFormatter.toDateString(filter.addedDate.max));
                        }
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                // cast goes under PURCHASE_PLACE's key.
                if (filter.cast != null) {
                    if (filter.cast.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PURCHASE_PLACE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.cast.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PURCHASE_PLACE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.cast.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // conditions go under CONDITION's key.
                if (filter.conditions != null) {
                    if (filter.conditions.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.CONDITION.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.conditions.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.CONDITION.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.conditions.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // bookmarks go under LOCATION's key.
                if (filter.bookmarks != null) {
                    if (filter.bookmarks.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.LOCATION.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.bookmarks.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.LOCATION.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.bookmarks.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // The notes text in sortBy goes under NOTES's key as one Value.
                if (!TextUtils.isEmpty(filter.sortBy)) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.NOTES.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.sortBy);
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                // The tags text in sortField goes under TAGS's key.
                if (!TextUtils.isEmpty(filter.sortField)) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.TAGS.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.sortField);
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                // isFavourite goes under ONLINE's key as True or False.
                if (filter.isFavourite != null && filter.isFavourite != TriState.ANY) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.ONLINE.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.isFavourite == TriState.YES ? "True" : "False");
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                // categories go under PRODUCTION_COMPANIES's key.
                if (filter.categories != null) {
                    if (filter.categories.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PRODUCTION_COMPANIES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.categories.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PRODUCTION_COMPANIES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.categories.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // excludedLanguages go under SPOKEN_LANGUAGES's key.
                if (filter.excludedLanguages != null) {
                    if (filter.excludedLanguages.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.SPOKEN_LANGUAGES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        xml.text("{[<not_spec>]}");
                        xml.endTag("", "Value");
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    } else if (filter.excludedLanguages.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.SPOKEN_LANGUAGES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.excludedLanguages.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // rating goes under BUDGET's key, with -1/-1 for not specified.
                if (filter.rating != null && !filter.rating.unset) {
                    if (filter.rating.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.BUDGET.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text("-1");
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text("-1");
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    } else {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.BUDGET.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text(String.valueOf(filter.rating.from));
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text(String.valueOf(filter.rating.max));
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                // revenue goes under REVENUE's key, with -1/-1 for not specified.
                if (filter.revenue != null && !filter.revenue.unset) {
                    if (filter.revenue.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.REVENUE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text("-1");
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text("-1");
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    } else {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.REVENUE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "From");
                        xml.text(String.valueOf(filter.revenue.from));
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text(String.valueOf(filter.revenue.max));
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                xml.endTag("", "Predicates");
                xml.endTag("", "Filter");
            }

            xml.endTag("", "Filters");
            xml.endTag("", "Data");
            // Closes the document so every open tag is ended before the text is read.
            xml.endDocument();
        } catch (IOException e) {
            // On a write error the output written so far is returned.
        }
        return w.toString();
    }


	/********************************************************************************/
	/***                   Filter Loading                                         ***/
	/********************************************************************************/

	// Parses custom filter definitions, keyed by their UUID. A predicate that fails to parse is skipped;
	// a filter whose header fails to parse is left out.
	public static HashMap<String, Filter> parseFilters(Node root) {
		// Filters keyed by their UUID text; a later Filter with the same UUID replaces an earlier
		// one when put below.
		HashMap<String, Filter> filters = new HashMap<String, Filter>();
		try {
			// The root must be an Element holding a Filters element; if either is missing, the
			// outer catch returns whatever has been collected, here an empty map.
			Element filtersTag = (Element) ((Element) root).getElementsByTagName("Filters").item(0);
			NodeList filterTagList = filtersTag.getElementsByTagName("Filter");
			for (int i = 0; i < filterTagList.getLength(); i++) {
				try {
					Element filterTag = (Element) filterTagList.item(i);
					// Every parsed filter is a saved FILTER-mode filter, starting from default
					// field values.
					Filter filter = new Filter(FilterMode.FILTER);
					NodeList filterNameTagList = filterTag.getElementsByTagName("FilterName");
					if (filterNameTagList.getLength() > 0)
						filter.title = filterNameTagList.item(0).getTextContent();
					NodeList filterPlaceholderTagList = filterTag.getElementsByTagName("FilterPlaceholder");
					if (filterPlaceholderTagList.getLength() > 0)
						filter.description = filterPlaceholderTagList.item(0).getTextContent();
					// UUID, DataChanged and Predicates are required: a missing one raises an
					// exception that drops this whole filter through the per-filter catch.
					filter.key = filterTag.getElementsByTagName("UUID").item(0).getTextContent();
					// DataChanged is parsed without a time zone argument, unlike the From and To
					// dates below, which are read as UTC.
					filter.movieId = MediaUtils.INSTANCE.parseDate(filterTag.getElementsByTagName("DataChanged").item(0).getTextContent());
					Element predicatesTag = (Element) filterTag.getElementsByTagName("Predicates").item(0);
					NodeList predicateTagList = predicatesTag.getElementsByTagName("Predicate");
					for (int j = 0; j < predicateTagList.getLength(); j++) {
						try {
							Element predicateTag = (Element) predicateTagList.item(j);
							String key = predicateTag.getElementsByTagName("Type").item(0).getTextContent();
							// Unknown Type text gives UNDEFINED (ordinal 0), which falls through
							// to the default branch and is ignored.
							FilterKey filterKey = FilterKey.fromKey(key);

							// Predicate types are matched by their position in FilterKey.
							switch (filterKey.ordinal()) {

							// Ordinal 7 is ITEM_TYPE: each Value is added to items as plain text.
							case 7: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									filter.items.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 8 is MEDIA_TYPE: values map through Item.fromValue, where an
							// unknown value becomes ANY.
							case 8: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									// The marker clears any values already read, sets notSpecified
									// and stops reading this predicate's values.
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.mediaTypeFilter.mediaTypes.clear();
										filter.mediaTypeFilter.notSpecified = true;
										break;
									}
									Item item = Item.fromValue(valueTag.getTextContent());
									filter.mediaTypeFilter.mediaTypes.add(item);
								}
							} break;

							// Ordinal 9 is DIGITALCOPY, filling formats.
							case 9: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.formats.values.clear();
										filter.formats.notSpecified = true;
										break;
									}
									filter.formats.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 10 is REGIONCODE, filling audioFormats.
							case 10: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.audioFormats.values.clear();
										filter.audioFormats.notSpecified = true;
										break;
									}
									filter.audioFormats.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 11 is HIGHDYNAMICRANGE, filling certificates.
							case 11: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.certificates.values.clear();
										filter.certificates.notSpecified = true;
										break;
									}
									filter.certificates.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 12 is COVERTYPE, filling audio.
							case 12: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.audio.values.clear();
										filter.audio.notSpecified = true;
										break;
									}
									filter.audio.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 13 is COUNTRY, filling audioLanguages; no marker check
							// because that list has no not-specified form.
							case 13: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									filter.audioLanguages.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 14 is GENRE, filling countries.
							case 14: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.countries.values.clear();
										filter.countries.notSpecified = true;
										break;
									}
									filter.countries.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 15 is CATEGORIES, filling companies.
							case 15: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.companies.values.clear();
										filter.companies.notSpecified = true;
										break;
									}
									filter.companies.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 16 is ADDED_DATE, filling budgetRange with both bounds
							// parsed as UTC, the zone toXml converts them to.
							case 16: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								filter.budgetRange.unset = false;
								filter.budgetRange.from = MediaUtils.INSTANCE.parseDate(fromTag.getTextContent(), TimeZone.getTimeZone("UTC"));
								filter.budgetRange.max = MediaUtils.INSTANCE.parseDate(toTag.getTextContent(), TimeZone.getTimeZone("UTC"));
							} break;

							// Ordinal 17 is WATCHED; the Type text itself (Watched, NotWatchedBy
							// or WatchedBy) decides which awards string is rebuilt, and True/False
							// distinguishes Watched from NotWatched.
							case 17: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);

								if ("Watched".equals(key)) {
									if ("True".equals(valueTag.getTextContent())) {
										filter.awards.add("Watched");
									} else if ("False".equals(valueTag.getTextContent())) {
										filter.awards.add("NotWatched");
									}
								} else if ("NotWatchedBy".equals(key)) {
									// Restores the prefixed form that appendDiscWatchedClause
									// expects, for example "NotWatchedByGuest".
									filter.awards.add("NotWatchedBy" + valueTag.getTextContent());
								} else if ("WatchedBy".equals(key)) {
									filter.awards.add("WatchedBy" + valueTag.getTextContent());
								}
							} break;

							// Ordinals 18 and 19 are the two parental rating keys, and both fill
							// durations.
							case 18:
							case 19: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									Element fromTag = (Element) valueTag.getElementsByTagName("From").item(0);
									Element toTag = (Element) valueTag.getElementsByTagName("To").item(0);
									// Each From and To is added once; a pair with the id 4 in both
									// bounds yields ids [4], and a pair of 2 and 4 yields [2, 4].
									int from = Integer.parseInt(fromTag.getTextContent());
									int to = Integer.parseInt(toTag.getTextContent());
									// A -1/-1 pair clears the ids, sets notSpecified and stops
									// reading this predicate.
									if (to == -1 && from == -1) {
										// A -1/-1 range marks "not specified".
										filter.durations.ids.clear();
										filter.durations.notSpecified = true;
										break;
									}
									if (!filter.durations.ids.contains(from))
										filter.durations.ids.add(from);
									if (!filter.durations.ids.contains(to))
										filter.durations.ids.add(to);
								}
							} break;

							// Ordinal 20 is RATING, filling ratingRange with integer bounds; there
							// is no not-specified form.
							case 20: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								filter.ratingRange.unset = false;
								int from = Integer.parseInt(fromTag.getTextContent());
								filter.ratingRange.from = from;
								int to = Integer.parseInt(toTag.getTextContent());
								filter.ratingRange.max = to;
							} break;

							// Ordinal 21 is PERSONAL_RATING, filling addedDate2; -1/-1 marks not
							// specified.
							case 21: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								int from = Integer.parseInt(fromTag.getTextContent());
								int to = Integer.parseInt(toTag.getTextContent());
								filter.addedDate2.unset = false;
								filter.addedDate2.from = from;
								filter.addedDate2.max = to;
								filter.addedDate2.notSpecified = (from == -1 && to == -1);
							} break;

							// Ordinal 22 is RUNNING_TIME, filling personalRating with the same
							// -1/-1 rule.
							case 22: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								int from = Integer.parseInt(fromTag.getTextContent());
								int to = Integer.parseInt(toTag.getTextContent());
								filter.personalRating.unset = false;
								filter.personalRating.from = from;
								filter.personalRating.max = to;
								filter.personalRating.notSpecified = (from == -1 && to == -1);
							} break;

							// Ordinal 23 is YEAR, filling personalRating2 with the same -1/-1
							// rule.
							case 23: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								int from = Integer.parseInt(fromTag.getTextContent());
								int to = Integer.parseInt(toTag.getTextContent());
								filter.personalRating2.unset = false;
								filter.personalRating2.from = from;
								filter.personalRating2.max = to;
								filter.personalRating2.notSpecified = (from == -1 && to == -1);
							} break;

							// Ordinal 24 is RELEASE_DATE, filling budget2.
							case 24: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								filter.budget2.unset = false;
								// A literal -1/-1 pair marks not specified directly; otherwise
								// both bounds are parsed as UTC dates, and the range is also
								// marked not specified when neither bound passes isValidTimestamp.
								if ("-1".equals(fromTag.getTextContent()) && "-1".equals(toTag.getTextContent())) {
									filter.budget2.from = -1;
									filter.budget2.max = -1;
									filter.budget2.notSpecified = true;
								} else {
									filter.budget2.from = MediaUtils.INSTANCE.parseDate(fromTag.getTextContent(), TimeZone.getTimeZone("UTC"));
									filter.budget2.max = MediaUtils.INSTANCE.parseDate(toTag.getTextContent(), TimeZone.getTimeZone("UTC"));
									filter.budget2.notSpecified = (!MediaUtils.INSTANCE.isValidTimestamp(filter.budget2.from) && !MediaUtils.INSTANCE.isValidTimestamp(filter.budget2.max));
								}
							} break;

							// Ordinal 25 is STUDIO, filling genres.
							case 25: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.genres.values.clear();
										filter.genres.notSpecified = true;
										break;
									}
									filter.genres.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 26 is VIDEO_FORMAT; labels map back through
							// Resolution.fromLabel.
							case 26: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.resolutionFilter.resolutions.clear();
										filter.resolutionFilter.notSpecified = true;
										break;
									}
									Resolution resolution = Resolution.fromLabel(valueTag.getTextContent());
									filter.resolutionFilter.resolutions.add(resolution);
								}
							} break;

							// Ordinal 27 is IS_MASTEREDIN4K; any text other than True or False
							// leaves hasTrailer at ANY.
							case 27: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								if ("True".equals(valueTag.getTextContent())) {
									filter.hasTrailer = TriState.YES;
								} else if ("False".equals(valueTag.getTextContent())) {
									filter.hasTrailer = TriState.NO;
								}
							} break;

							// Ordinal 28 is IS_3D, setting hasPoster.
							case 28: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								if ("True".equals(valueTag.getTextContent())) {
									filter.hasPoster = TriState.YES;
								} else if ("False".equals(valueTag.getTextContent())) {
									filter.hasPoster = TriState.NO;
								}
							} break;

							// Ordinal 29 is ASPECT_RATIO, filling countries2.
							case 29: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.countries2.values.clear();
										filter.countries2.notSpecified = true;
										break;
									}
									filter.countries2.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 30 is AUDIOTRACK_LANGUAGE, filling lentTo.
							case 30: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.lentTo.values.clear();
										filter.lentTo.notSpecified = true;
										break;
									}
									filter.lentTo.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 31 is AUDIOFORMAT, filling conditionsSet.
							case 31: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.conditionsSet.values.clear();
										filter.conditionsSet.notSpecified = true;
										break;
									}
									filter.conditionsSet.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 32 is AUDIOCHANNELS, filling directors as plain values.
							case 32: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									filter.directors.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 33 is SUBTITLE_LANGUAGE, filling actors.
							case 33: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.actors.values.clear();
										filter.actors.notSpecified = true;
										break;
									}
									filter.actors.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 34 is LOANED_OUT, setting isSeen.
							case 34: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								if ("True".equals(valueTag.getTextContent())) {
									filter.isSeen = TriState.YES;
								} else if ("False".equals(valueTag.getTextContent())) {
									filter.isSeen = TriState.NO;
								}
							} break;

							// Ordinal 35 is LENT_DUE, filling budget with UTC-parsed bounds.
							case 35: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								filter.budget.unset = false;
								filter.budget.from = MediaUtils.INSTANCE.parseDate(fromTag.getTextContent(), TimeZone.getTimeZone("UTC"));
								filter.budget.max = MediaUtils.INSTANCE.parseDate(toTag.getTextContent(), TimeZone.getTimeZone("UTC"));
							} break;

							// Ordinal 36 is LENT_TO, filling nominations as plain values.
							case 36: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									filter.nominations.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 37 is PURCHASE_DATE, filling addedDate with the same -1/-1
							// and timestamp-validity rules as the release date.
							case 37: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								filter.addedDate.unset = false;
								if ("-1".equals(fromTag.getTextContent()) && "-1".equals(toTag.getTextContent())) {
									filter.addedDate.from = -1;
									filter.addedDate.max = -1;
									filter.addedDate.notSpecified = true;
								} else {
									filter.addedDate.from = MediaUtils.INSTANCE.parseDate(fromTag.getTextContent(), TimeZone.getTimeZone("UTC"));
									filter.addedDate.max = MediaUtils.INSTANCE.parseDate(toTag.getTextContent(), TimeZone.getTimeZone("UTC"));
									filter.addedDate.notSpecified = (!MediaUtils.INSTANCE.isValidTimestamp(filter.addedDate.from) && !MediaUtils.INSTANCE.isValidTimestamp(filter.addedDate.max));
								}
							} break;

							// Ordinal 38 is PURCHASE_PLACE, filling cast.
							case 38: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.cast.values.clear();
										filter.cast.notSpecified = true;
										break;
									}
									filter.cast.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 39 is CONDITION, filling conditions.
							case 39: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.conditions.values.clear();
										filter.conditions.notSpecified = true;
										break;
									}
									filter.conditions.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 40 is LOCATION, filling bookmarks.
							case 40: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.bookmarks.values.clear();
										filter.bookmarks.notSpecified = true;
										break;
									}
									filter.bookmarks.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 41 is NOTES; the single Value becomes sortBy.
							case 41: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								filter.sortBy = valueTag.getTextContent();
							} break;

							// Ordinal 42 is TAGS; the single Value becomes sortField.
							case 42: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								filter.sortField = valueTag.getTextContent();
							} break;

							// Ordinal 43 is ONLINE, setting isFavourite.
							case 43: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								if ("True".equals(valueTag.getTextContent())) {
									filter.isFavourite = TriState.YES;
								} else if ("False".equals(valueTag.getTextContent())) {
									filter.isFavourite = TriState.NO;
								}
							} break;

							// Ordinal 44 is PRODUCTION_COMPANIES, filling categories.
							case 44: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.categories.values.clear();
										filter.categories.notSpecified = true;
										break;
									}
									filter.categories.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 45 is SPOKEN_LANGUAGES, filling excludedLanguages.
							case 45: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.excludedLanguages.values.clear();
										filter.excludedLanguages.notSpecified = true;
										break;
									}
									filter.excludedLanguages.values.add(valueTag.getTextContent());
								}
							} break;

							// Ordinal 46 is BUDGET, filling rating; -1/-1 marks not specified.
							case 46: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								int from = Integer.parseInt(fromTag.getTextContent());
								int to = Integer.parseInt(toTag.getTextContent());
								filter.rating.unset = false;
								filter.rating.from = from;
								filter.rating.max = to;
								filter.rating.notSpecified = (from == -1 && to == -1);
							} break;

							// Ordinal 47 is REVENUE, filling revenue with the same rule.
							case 47: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								int from = Integer.parseInt(fromTag.getTextContent());
								int to = Integer.parseInt(toTag.getTextContent());
								filter.revenue.unset = false;
								filter.revenue.from = from;
								filter.revenue.max = to;
								filter.revenue.notSpecified = (from == -1 && to == -1);
							} break;

							default:
								// Unsupported filter type, ignore
								break;
							}
						} catch (Exception e) {
						}
					}
					// Reached only when the header parsed, so every stored filter has its UUID as
					// key even if some predicates were skipped.
					filters.put(filter.key, filter);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		// Partial results are returned; a failure deeper in the XML only loses the filters parsed
		// after it.
		return filters;
	}

	/**
	 * Appends group-based filter clause to query
	 *
	 * @param query StringBuilder to append to
	 */
	private void appendGroupClause(StringBuilder query) {
		// The group choice is read from the Group2 int in getPreferences, defaulting to
		// AppSettings.defaultRentalType's sort order; all three build methods call this.
		SharedPreferences preferences = AppSettings.getInstance().getPreferences();
		String str = "";
		int group = preferences.getInt("Group2", AppSettings.defaultRentalType.getSortOrder());
		// The status is resolved up front but only used in the final branch; the two dummy sort
		// orders are handled before it.
		OwnershipStatus status = OwnershipStatus.Companion.fromSortOrder(group);

		// DUMMY_ALL leaves str empty, so no group clause is added.
		if((group == OwnershipStatus.DUMMY_ALL.getSortOrder())) {
			str = "";
		} else if((group == OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL.getSortOrder())) {
			str = "1,2,3,4,8,10";
		} else {
			// Any other status contributes its single storage code, giving for example " AND
			// _group_id IN (<code>)".
			str = String.valueOf(status.getStorageCode());
		}

		if(!TextUtils.isEmpty(str))
			query.append((query.length() == 0 ? " WHERE " : " AND ") + "_group_id IN ("
					+ str + ")");
	}

	/**
	 * Appends the parental rating clause for movies to query
	 *
	 * @param query StringBuilder to append to
	 */
	private void appendMovieParentalRatingClause(StringBuilder query) {
		// Movie parental rating filter used by buildExtraFilters: tests country_parental_rating
		// from currentFilter.durations, with NULL or -1 for not specified and label-sharing ids
		// expanded as in appendParentalRatingClause.
		if((currentFilter.durations == null || currentFilter.durations.ids.size() == 0) && !currentFilter.durations.notSpecified)
			return;

		if(currentFilter.durations.notSpecified)
			query.append((query.length() == 0 ?  " WHERE " : " AND ") + "(country_parental_rating IS NULL OR country_parental_rating = -1)");
		else {
			StringBuilder str = new StringBuilder();
			str.append((query.length() == 0 ? " WHERE " : " AND ") + "country_parental_rating IN (");
			boolean flag = false;

			for(Integer rating : currentFilter.durations.ids) {
				// Uses the same other-rating label map that getGenreChoices offered the ids from.
				HashMap<Integer, String> other = LocalizedStrings.INSTANCE.getOtherRatingLabels().get(AppSettings.getInstance().getCountry());
				String name = other.get(rating);
				ArrayList<Integer> listIntegers = new ArrayList<Integer>();

				// Collect every rating id that shares the selected rating's label
				for(Map.Entry<Integer, String> other2 : other.entrySet()) {
					if(name.equals(other2.getValue()) && !listIntegers.contains(other2.getKey()))
						listIntegers.add(other2.getKey());
				}

				for(Integer value : listIntegers) {
					if(flag)
						str.append(", " + value);
					else {
						str.append(value);
						flag = true;
					}
				}
			}

			// An empty list is closed as IN (0) so the statement stays valid.
			if(str.charAt(str.length() - 1) == '(')
				str.append("0)");
			else
				str.append(")");

			query.append(str);
		}
	}

	/**
	 * Writes every field of one filter under the keys for its index, the same keys loadFilter
	 * reads, so the two must change together. Range fields go through their string getters and set
	 * fields through their Set getters.
	 */
	private void saveFilter(SharedPreferences.Editor editor, int index, Filter appFilter) {
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.NAME), appFilter.title);
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.PLACEHOLDER), appFilter.description);
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.UUID), appFilter.key);
		editor.putLong(AppSettings.collectionFilterKey(index, FilterKey.DATA_CHANGED), appFilter.movieId);
		// hidden is stored under UPLOADED and modified under DELETED, mirroring loadFilter.
		editor.putBoolean(AppSettings.collectionFilterKey(index, FilterKey.UPLOADED), appFilter.hidden);
		editor.putBoolean(AppSettings.collectionFilterKey(index, FilterKey.DELETED), appFilter.modified);

		// Each getter returns a fresh HashSet, so the stored set does not share state with the
		// filter's lists.
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.ITEM_TYPE), appFilter.getRatings());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.MEDIA_TYPE), appFilter.getItemTypes());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.DIGITALCOPY), appFilter.getFormats());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.REGIONCODE), appFilter.getTags());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.HIGHDYNAMICRANGE), appFilter.getCertificates());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.COVERTYPE), appFilter.getAudio());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.COUNTRY), appFilter.getLabels());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.GENRE), appFilter.getSubtitles());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.CATEGORIES), appFilter.getCompanies());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.ADDED_DATE), appFilter.getYear());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.WATCHED), appFilter.getAwards());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.PARENTAL_RATING_FOR_MOVIES), appFilter.getRatings2());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.PARENTAL_RATING_FOR_TV_SERIES), appFilter.getYears());

		// Range getters return "" for an unset range and "from:max" otherwise, the format the
		// matching setters parse.
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.RATING), appFilter.getRatingRange());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.PERSONAL_RATING), appFilter.getReleaseDate());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.RUNNING_TIME), appFilter.getRunningTimeRange());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.YEAR), appFilter.getRuntime());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.RELEASE_DATE), appFilter.getYearRange());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.STUDIO), appFilter.getGenres());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.VIDEO_FORMAT), appFilter.getResolutions());
		// TriState values are stored by constant name and read back with TriState.valueOf.
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.IS_MASTEREDIN4K), appFilter.hasTrailer.toString());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.IS_3D), appFilter.hasPoster.toString());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.ASPECT_RATIO), appFilter.getCountries());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.AUDIOTRACK_LANGUAGE), appFilter.getStudios());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.AUDIOFORMAT), appFilter.getLanguages());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.AUDIOCHANNELS), appFilter.getDirectors());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.SUBTITLE_LANGUAGE), appFilter.getActors());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.LOANED_OUT), appFilter.isSeen.toString());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.LENT_TO), appFilter.getNominations());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.LENT_DUE), appFilter.getReleaseYear());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.PURCHASE_DATE), appFilter.getAddedDate());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.PURCHASE_PLACE), appFilter.getStudios2());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.CONDITION), appFilter.getSpokenLanguages());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.LOCATION), appFilter.getGenres2());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.NOTES), appFilter.sortBy);
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.TAGS), appFilter.sortField);
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.ONLINE), appFilter.isFavourite.toString());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.PRODUCTION_COMPANIES), appFilter.getCategories());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.SPOKEN_LANGUAGES), appFilter.getProductionCompanySet());

		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.BUDGET), appFilter.getRating());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.REVENUE), appFilter.getRevenueRange());

	}

	/**
	 * When the collection favourites filter is on in AppSettings, adds (_checked = 1); all three
	 * build methods finish with it.
	 */
	private void appendCheckedClause(StringBuilder query) {
		AppSettings settings = AppSettings.getInstance();
		if(!settings.isCollectionFavoritesFilterActive())
			return;

		query.append((query.length() == 0 ? " WHERE " : " AND ") + "(_checked = 1)");
	}

	/**
	 * When durations are active, adds the fixed no-item clause; buildAllFilters calls it in the
	 * movie parental rating position.
	 */
	private void appendMovieParentalClauseIfSet(StringBuilder query) {
		if((currentFilter.durations != null && currentFilter.durations.ids.size() != 0) || currentFilter.durations.notSpecified)
			appendNoItemTypeClause(query);
	}

	/**
	 * Maps the current filter to the index scheme reload reads: -2 for none or noFilter, -1 for
	 * the quick filter, otherwise its list position. Filter does not override equals, so these are
	 * identity checks, and a filter not in the list also gives -2.
	 */
	private int indexOfSelected() {
		if(currentFilter == null)
			return -2;

		else if(currentFilter.equals(noFilter))
			return -2;

		else if(currentFilter.equals(quickFilter))
			return -1;
		else {
			ArrayList<Filter> boundFilters = filters;
			for(int i = 0; i < boundFilters.size(); i++) {
				if(boundFilters.get(i).equals(currentFilter))
					return i;
			}
		}

		return -2;
	}

	/**
	 * Appends 3D-based filter clause to query
	 *
	 * @param query StringBuilder to append to
	 */
	private void append3DClause(StringBuilder query) {
		// Maps currentFilter.hasPoster to is3D: YES gives (is3D = 1), NO gives (is3D = 0), ANY
		// adds nothing.
		if(currentFilter.hasPoster == TriState.ANY)
			return;

		StringBuilder str = new StringBuilder();
		str.append(query.length() == 0 ? " WHERE " : " AND ");

		if(currentFilter.hasPoster == TriState.YES)
			str.append("(is3D = 1)");
		else if(currentFilter.hasPoster == TriState.NO)
			str.append("(is3D = 0)");

		query.append(str);
	}

	/**
	 * When playlistIds are active, adds the fixed no-item clause; buildSortAndFilter calls it
	 * after the movie parental rating clause.
	 */
	private void appendParentalClauseIfSet(StringBuilder query) {
		if((currentFilter.playlistIds != null && currentFilter.playlistIds.ids.size() != 0) || currentFilter.playlistIds.notSpecified)
			appendNoItemTypeClause(query);
	}

	/**
	 * Options for ADDED_DATE: a start and an end entry, both holding the time of the call.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> createDateRangeEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.start_date), new Date()));
		entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.end_date), new Date()));
		return entries;
	}

	/**
	 * Appends date-based filter clause to query
	 *
	 * @param query StringBuilder to append to
	 */
	private void appendAddedDateClause(StringBuilder query) {
		// Adds _added_date BETWEEN from AND max from currentFilter.budgetRange; an unset range or
		// a -1 bound adds nothing. All three build methods call it.
		if(currentFilter.budgetRange == null || currentFilter.budgetRange.unset || currentFilter.budgetRange.max == -1 || currentFilter.budgetRange.from == -1)
			return;

		query.append((query.length() == 0 ? " WHERE " : " AND ") + "_added_date BETWEEN " +
				currentFilter.budgetRange.from + " AND " + currentFilter.budgetRange.max);
	}

	/**
	 * Same test on playlistIds as appendParentalClauseIfSet; buildExtraFilters calls this copy.
	 */
	private void appendParentalClauseIfSet2(StringBuilder query) {
		if((currentFilter.playlistIds != null && currentFilter.playlistIds.ids.size() != 0) || currentFilter.playlistIds.notSpecified)
			appendNoItemTypeClause(query);
	}

	/**
	 * Options for ASPECT_RATIO: distinct disc_items aspect_ratio values as both label and value.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> createAspectRatioEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		List<String> ratios = MovieDatabase.instance.getColumnValuesFiltered(activity, "disc_items", "aspect_ratio", false);
		for(String ratio : ratios)
			entries.add(new AbstractMap.SimpleEntry<String, Object>(ratio, ratio));
		return entries;
	}

	/**
	 * Filters aspect_ratio using currentFilter.countries2; used by buildSortAndFilter. Not
	 * specified matches NULL or empty text; otherwise the values are sanitised and quoted, so [A,
	 * B] gives "aspect_ratio IN ('A', 'B')".
	 */
	private void appendAspectRatioClause(StringBuilder query) {
		if((currentFilter.countries2 == null || (currentFilter.countries2.values.size() == 0)) && !currentFilter.countries2.notSpecified)
			return;

		if(currentFilter.countries2.notSpecified)
			query.append((query.length() == 0 ? " WHERE " : " AND ") + "(aspect_ratio IS NULL OR aspect_ratio = '')");
		else {
			StringBuilder str = new StringBuilder();
			str.append((query.length() == 0 ? " WHERE " : " AND ") + "aspect_ratio IN (");
			boolean flag = false;

			for(String ratio : currentFilter.countries2.values) {
				if(flag) str.append(", '" + MovieDatabase.instance.sanitizeSqlValue(ratio) + "'");
				else {
					str.append("'" + MovieDatabase.instance.sanitizeSqlValue(ratio) + "'");
					flag = true;
				}
			}
			query.append(str.append(")"));
		}
	}

	/**
	 * Appends the parental rating clause for TV series to query
	 *
	 * @param query StringBuilder to append to
	 */
	private void appendTvSeriesParentalRatingClause(StringBuilder query) {
		// Series parental rating filter used by buildAllFilters: tests country_parental_rating
		// from currentFilter.playlistIds, with NULL or -1 for not specified and ids widened
		// through getTvSerieRatingLabels.
		if((currentFilter.playlistIds == null || currentFilter.playlistIds.ids.size() == 0) && !currentFilter.playlistIds.notSpecified)
			return;

		if(currentFilter.playlistIds.notSpecified)
			query.append((query.length() == 0 ?  " WHERE " : " AND ") + "(country_parental_rating IS NULL OR country_parental_rating = -1)");
		else {
			StringBuilder str = new StringBuilder();
			str.append((query.length() == 0 ? " WHERE " : " AND ") + "country_parental_rating IN (");
			boolean flag = false;

			for(Integer rating : currentFilter.playlistIds.ids) {
				// The TV series label map matches getAudioChoices, which offered these ids.
				HashMap<Integer, String> other = LocalizedStrings.INSTANCE.getTvSerieRatingLabels().get(AppSettings.getInstance().getCountry());
				String name = other.get(rating);
				ArrayList<Integer> listIntegers = new ArrayList<Integer>();

				// Collect every rating id that shares the selected rating's label
				for(Map.Entry<Integer, String> other2 : other.entrySet()) {
					if(name.equals(other2.getValue()) && !listIntegers.contains(other2.getKey()))
						listIntegers.add(other2.getKey());
				}

				for(Integer value : listIntegers) {
					if(flag)
						str.append(", " + value);
					else {
						str.append(value);
						flag = true;
					}
				}
			}

			// An empty list becomes IN (0) so the SQL stays valid.
			if(str.charAt(str.length() - 1) == '(')
				str.append("0)");
			else
				str.append(")");

			query.append(str);
		}
	}

	/**
	 * Appends rating-based filter clause
	 *
	 * @param query StringBuilder to append to
	 */
	private void appendRatingClause(StringBuilder query) {
		// Filters _rating using currentFilter.addedDate2; all three build methods call it. A
		// complete range gives BETWEEN, while not specified matches NULL or values of 0 or below.
		if((currentFilter.addedDate2 == null || currentFilter.addedDate2.unset || currentFilter.addedDate2.max == -1 || currentFilter.addedDate2.from == -1) && !currentFilter.addedDate2.notSpecified)
			return;

		RangeFilter rangeFilter = currentFilter.addedDate2;
		// notSpecified takes priority, so a range with bounds and the flag both set still yields
		// the NULL test.
		if(rangeFilter.notSpecified)
			query.append((query.length() == 0 ? " WHERE " : " AND ") + "(_rating IS NULL OR _rating <= 0)");
		else
			query.append((query.length() == 0 ? " WHERE " : " AND ") + "_rating BETWEEN " +
					currentFilter.addedDate2.from + " AND " + currentFilter.addedDate2.max);
	}

	/**
	 * Options for AUDIOCHANNELS: distinct audiotracks channels values as both label and value.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> createAudioChannelEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		List<String> channels = MovieDatabase.instance.getColumnValuesFiltered(activity, "audiotracks", "channels", false);
		for(String channel : channels)
			entries.add(new AbstractMap.SimpleEntry<String, Object>(channel, channel));
		return entries;
	}

	/**
	 * When countries2 is active, adds the fixed no-item clause; buildExtraFilters calls it in the
	 * aspect-ratio position.
	 */
	private void appendAspectRatioClauseIfSet(StringBuilder query) {
		if((currentFilter.countries2 != null && currentFilter.countries2.values.size() != 0) || currentFilter.countries2.notSpecified)
			appendNoItemTypeClause(query);
	}

	/**
	 * Options for AUDIOFORMAT: distinct audiotracks type values; the value Other gets the
	 * localized R.string.Other label while its stored value stays Other.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String, Object>> createAudioTypeEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		List<String> types = MovieDatabase.instance.getColumnValuesFiltered(activity, "audiotracks", "type", false);
		for(String type : types) {
			if("Other".equals(type))
				entries.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(R.string.Other), type));
			else
				entries.add(new AbstractMap.SimpleEntry<String, Object>(type, type));
		}
		return entries;
	}

	/**
	 * Performs cross-platform filter synchronization with service API
	 * - Fetches remote preferences
	 * - Merges local and remote filters
	 * - Uploads local changes
	 */
	public static void syncCrossPlatformFilters() {
		// Asks the service for the stored cross-platform filters with their content included;
		// nothing else happens unless the request reports success.
		ApiRequest request = new ApiRequest(ServiceCommand.CheckPreferences);
		request.addParam("type", SyncItem.SyncType.CrossPlatformFiltersV1.name());
		request.addParam("returncontent", "True");
		request.get();

		if(request.isSuccessful()) {
			// The parser result is cast to a list of SyncItem; each item of type
			// CrossPlatformFiltersV1 carries a DOM node for parseFilters.
			List<SyncItem> preferences = (List<SyncItem>) ((GenericApiResponseParser) request.getResponseHandler()).getResult();

			for(SyncItem preference : preferences) {
				switch(preference.getType()) {
					case CrossPlatformFiltersV1:
						// Parse the filters returned by the service
						HashMap<String, Filter> remoteFilters = parseFilters(preference.getNode());
						// The local list is the live filters list, so key and time changes made
						// below go straight onto the stored filters.
						ArrayList<Filter> localFilters = getInstance().getFilters();

						// Sort the local filters into new or changed ones and deleted ones
						Date now = new Date();
						ArrayList<Filter> newList = new ArrayList<Filter>();
						ArrayList<Filter> deletedList = new ArrayList<Filter>();

						// Only saved filters take part: a filter with no key is new and gets a
						// random UUID and the current time as its DataChanged, a modified one
						// counts as deleted, and one that is not hidden counts as changed.
						for(Filter filter : localFilters) {
							if(filter.getMode() != FilterMode.QUICK_FILTER && filter.getMode() != FilterMode.NO_FILTER) {
								if(TextUtils.isEmpty(filter.key)) { // filters without a key are new: give them a uuid
									filter.key = UUID.randomUUID().toString();
									filter.movieId = now.getTime();
									newList.add(filter);
								} else if(filter.modified) {
									deletedList.add(filter);
								} else if(!filter.hidden) {
									newList.add(filter);
								}
							}
						}

						// Merge the remote filters with the local changes, keyed by uuid
						HashMap<String, Filter> hashKeyMap = new HashMap<String, Filter>();
						// Remote filters go in first, so a local new or changed filter with the
						// same UUID replaces the remote copy, and deleted UUIDs are then removed.
						for(Map.Entry<String, Filter> filter : remoteFilters.entrySet())
							hashKeyMap.put(filter.getValue().key, filter.getValue());

						for(Filter filter : newList)
							hashKeyMap.put(filter.key, filter);

						for(Filter filter : deletedList) {
							if(hashKeyMap.containsKey(filter.key))
								hashKeyMap.remove(filter.key);
						}

						// Uploads only when something local changed; the merged map, not just the
						// changes, is sent as XML.
						if(newList.size() > 0 || deletedList.size() > 0) {
							// Upload the merged filters
							String xml = toXml(hashKeyMap.values());

							ApiRequest request2 = new ApiRequest(ServiceCommand.PostSetPreference);
							request2.addParam("type", SyncItem.SyncType.CrossPlatformFiltersV1.name());
							request2.postString(xml);

							if(request2.isSuccessful()) {
								// After a successful upload every merged filter is marked hidden,
								// the flag loadFilter reads from UPLOADED, so hasCustomFilters
								// reports nothing pending.
								for(Filter filter : hashKeyMap.values()) filter.hidden = true;
								HashMap<String, Object> parser = (HashMap<String, Object>) ((GenericApiResponseParser) request2.getResponseHandler()).getResult();

								if(parser.containsKey("SynchronizedDate"))
									AppSettings.getInstance().setSynchronizedDate((String) parser.get("SynchronizedDate"));

								if(parser.containsKey("Changed")) {
									// The Changed time from the response is stored under the
									// CrossPlatformFiltersV1 changed-date preference and committed
									// at once.
									long changedDate = MediaUtils.instance.parseDate((String) parser.get("Changed"));
									SharedPreferences preferences3 = AppSettings.getInstance().getPreferences();
									preferences3.edit().putLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name(), changedDate).commit();
								}
							}
						} else {
							// With nothing to upload, the remote item's own timestamp is stored as
							// the changed date instead.
							SharedPreferences preferences2 = AppSettings.getInstance().getPreferences();
							preferences2.edit().putLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name(),
									preference.getTimestamp()).commit();
							for(Filter filter : hashKeyMap.values()) filter.hidden = true;
						}

						// The current filter is remembered and reselected by key after the list is
						// replaced; if its key is no longer present, selectFilter leaves
						// currentFilter unchanged.
						Filter selectedFilter = getInstance().getCurrentFilter();
						getInstance().getFilters().clear();
						getInstance().getFilters().addAll(hashKeyMap.values());
						if(selectedFilter != null)
							getInstance().selectFilter(selectedFilter.key);

						// Persists the merged list, including the new hidden flags and UUIDs.
						getInstance().saveFilters();
				}
			}

			// With no stored remote filters, the same classification runs against an empty remote
			// map, so only local new or changed filters survive and are uploaded.
			if(preferences.isEmpty()) {
				HashMap<String, Filter> remoteFilters = new HashMap<String, Filter>();
				ArrayList<Filter> localFilters = getInstance().getFilters();

				// Sort the local filters into new or changed ones and deleted ones
				Date now = new Date();
				ArrayList<Filter> newList = new ArrayList<Filter>();
				ArrayList<Filter> deletedList = new ArrayList<Filter>();

				for(Filter filter : localFilters) {
					if(filter.getMode() != FilterMode.QUICK_FILTER && filter.getMode() != FilterMode.NO_FILTER) {
						if(TextUtils.isEmpty(filter.key)) { // filters without a key are new: give them a uuid
							filter.key = UUID.randomUUID().toString();
							filter.movieId = now.getTime();
							newList.add(filter);
						} else if(filter.modified) {
							deletedList.add(filter);
						} else if(!filter.hidden) {
							newList.add(filter);
						}
					}
				}

				HashMap<String, Filter> hashKeyMap = new HashMap<String, Filter>();
				for(Map.Entry<String, Filter> point : remoteFilters.entrySet())
					hashKeyMap.put(point.getValue().key, point.getValue());

				for(Filter filter : newList) {
					hashKeyMap.put(filter.key, filter);
				}

				for(Filter filter : deletedList) {
					if(hashKeyMap.containsKey(filter.key))
						hashKeyMap.remove(filter.key);
				}

				// The upload branch matches the one above, except that the current filter is not
				// reselected afterwards.
				if(newList.size() > 0 || deletedList.size() > 0) {
					// Upload the merged filters
					String xml = toXml(hashKeyMap.values());

					ApiRequest request2 = new ApiRequest(ServiceCommand.PostSetPreference);
					request2.addParam("type", SyncItem.SyncType.CrossPlatformFiltersV1.name());
					request2.postString(xml);

					if(request2.isSuccessful()) {
						for(Filter filter : hashKeyMap.values()) filter.hidden = true;
						HashMap<String, Object> parser = (HashMap<String, Object>) ((GenericApiResponseParser) request2.getResponseHandler()).getResult();

						if(parser.containsKey("Changed")) {
							long changedDate = MediaUtils.instance.parseDate((String) parser.get("Changed"));
							SharedPreferences preferences3 = AppSettings.getInstance().getPreferences();
							preferences3.edit().putLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name(), changedDate).commit();
						}

						if(parser.containsKey("SynchronizedDate"))
							AppSettings.getInstance().setSynchronizedDate((String) parser.get("SynchronizedDate"));
					}
				} else {
					for(Filter filter : hashKeyMap.values()) filter.hidden = true;
				}

				getInstance().getFilters().clear();
				getInstance().getFilters().addAll(hashKeyMap.values());
				getInstance().saveFilters();
			}
		}
	}

    /**
     * When countries2 is active, adds the fixed no-item clause; buildAllFilters calls it in the
     * aspect-ratio position.
     */
    private void appendValueFilterJoin(StringBuilder builder) {
        StringFilter valueFilterTmp = currentFilter.countries2;
        if (valueFilterTmp != null && valueFilterTmp.values.size() != 0 || currentFilter.countries2.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * When categories are active, adds the fixed no-item clause; buildSortAndFilter calls it in
     * the production-companies position.
     */
    private void appendProductionCompaniesJoin(StringBuilder builder) {
        StringFilter productionCompaniesFilterTmp = currentFilter.categories;
        if (productionCompaniesFilterTmp != null && productionCompaniesFilterTmp.values.size() != 0 || currentFilter.categories.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * Options for AUDIOTRACK_LANGUAGE: each distinct audiotracks name is shown through
     * resolveLabel and stored raw.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildAudioTrackNameOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> audioTrackNamesTmp = new ArrayList<>();
        for (String option : MovieDatabase.instance.getColumnValuesFiltered(activity, "audiotracks", "name", false)) {
            audioTrackNamesTmp.add(new AbstractMap.SimpleEntry<>(resolveLabel(option), option));
        }
        return audioTrackNamesTmp;
    }

    /**
     * Filters disc_items by audiotracks channels using the plain currentFilter.directors list;
     * used by buildSortAndFilter. There is no not-specified form, and [2.0, 5.1] gives "c.channels
     * IN ('2.0', '5.1'))".
     */
    private void appendAudioChannelsFilter(StringBuilder builder) {
        ArrayList<String> audioChannelsFilterTmp = currentFilter.directors;
        if (audioChannelsFilterTmp != null && audioChannelsFilterTmp.size() != 0) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            toAppend.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.channels IN (");
            boolean divide = false;
            for (String limitString : currentFilter.directors) {
                if (divide) {
                    toAppend.append(", '" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                } else {
                    toAppend.append("'" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                    divide = true;
                }
            }
            builder.append(toAppend.append("))"));
        }
    }

    /**
     * Filters movie_items by production_companies using currentFilter.categories; used by
     * buildExtraFilters. Not specified keeps movies with no production_companies row, with NULL
     * ids removed from the NOT IN list.
     */
    private void appendProductionCompaniesFilter(StringBuilder builder) {
        StringFilter productionCompaniesFilterTmp = currentFilter.categories;
        if (productionCompaniesFilterTmp != null && productionCompaniesFilterTmp.values.size() != 0 || currentFilter.categories.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.categories.notSpecified) {
                toAppend.append("movie_items.rowid NOT IN (SELECT DISTINCT movie_item_id FROM production_companies WHERE movie_item_id IS NOT NULL)");
            } else {
                toAppend.append("movie_items.rowid IN (SELECT DISTINCT movie_item_id FROM production_companies c WHERE c.name IN (");
                boolean divide = false;
                for (String limitString : currentFilter.categories.values) {
                    if (divide) {
                        toAppend.append(", '" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                    } else {
                        toAppend.append("'" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                        divide = true;
                    }
                }
                toAppend.append("))");
            }
            builder.append(toAppend);
        }
    }

    /**
     * Options for BUDGET: distinct movie_items budget values, sorted ascending, stored as Long.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildBudgetOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> budgetsTmp = new ArrayList<>();
        long[] budgets = MovieDatabase.instance.getDistinctIdsForColumn(new String[] { "movie_items" }, "budget");
        Arrays.sort(budgets);
        for (long budget : budgets) {
            budgetsTmp.add(new AbstractMap.SimpleEntry<>(String.valueOf(budget), Long.valueOf(budget)));
        }
        return budgetsTmp;
    }

    /**
     * When directors has values, adds the fixed no-item clause; buildExtraFilters calls it in the
     * audio-channels position.
     */
    private void appendAudioChannelsJoin(StringBuilder builder) {
        ArrayList<String> audioChannelsFilterTmp = currentFilter.directors;
        if (audioChannelsFilterTmp != null && audioChannelsFilterTmp.size() != 0) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * When categories are active, adds the fixed no-item clause; buildAllFilters calls it in the
     * production-companies position.
     */
    private void appendProductionCompaniesJoin2(StringBuilder builder) {
        StringFilter productionCompaniesFilterTmp = currentFilter.categories;
        if (productionCompaniesFilterTmp != null && productionCompaniesFilterTmp.values.size() != 0 || currentFilter.categories.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * Options for CATEGORIES: distinct categories names as both label and value.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildCategoryOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> categoriesTmp = new ArrayList<>();
        for (String option : MovieDatabase.instance.getColumnValuesFiltered(activity, "categories", "name", false)) {
            categoriesTmp.add(new AbstractMap.SimpleEntry<>(option, option));
        }
        return categoriesTmp;
    }

    /**
     * Same directors test as appendAudioChannelsJoin; buildAllFilters calls this copy.
     */
    private void appendAudioChannelsJoin2(StringBuilder builder) {
        ArrayList<String> audioChannelsFilterTmp = currentFilter.directors;
        if (audioChannelsFilterTmp != null && audioChannelsFilterTmp.size() != 0) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * Filters production_year using currentFilter.personalRating2; all three build methods call
     * it. The && group binds first, so the clause runs for a complete range or when notSpecified
     * is set. Not specified matches NULL or years up to 1900; otherwise for example
     * "production_year BETWEEN 1990 AND 1999".
     */
    private void appendProductionYearFilter(StringBuilder builder) {
        RangeFilter productionYearFilterTmp = currentFilter.personalRating2;
        if (productionYearFilterTmp != null && ! productionYearFilterTmp.unset && productionYearFilterTmp.max != -1 && productionYearFilterTmp.from != -1 || productionYearFilterTmp.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (productionYearFilterTmp.notSpecified) {
                toAppend.append("(production_year IS NULL OR production_year <= 1900)");
            } else {
                toAppend.append("production_year BETWEEN " + currentFilter.personalRating2.from + " AND " + currentFilter.personalRating2.max);
            }
            builder.append(toAppend);
        }
    }

    /**
     * Options for CONDITION: distinct _condition values from disc_items, with a one-entry table
     * list holding movie_items passed along.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildConditionOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> conditionsTmp = new ArrayList<>();
        ArrayList<String> exclude = new ArrayList<>();
        exclude.add("movie_items");
        for (String option : MovieDatabase.instance.getDistinctValues(activity, "disc_items", "_condition", false, exclude)) {
            conditionsTmp.add(new AbstractMap.SimpleEntry<>(option, option));
        }
        return conditionsTmp;
    }

    /**
     * Filters disc_items by audiotracks type using currentFilter.conditionsSet; used by
     * buildSortAndFilter. Not specified keeps discs with no audiotracks row at all.
     */
    private void appendAudioTrackTypeFilter(StringBuilder builder) {
        StringFilter audioTrackTypesFilterTmp = currentFilter.conditionsSet;
        if (audioTrackTypesFilterTmp != null && audioTrackTypesFilterTmp.values.size() != 0 || currentFilter.conditionsSet.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.conditionsSet.notSpecified) {
                toAppend.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM audiotracks WHERE disc_item_id IS NOT NULL)");
            } else {
                toAppend.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.type IN (");
                boolean divide = false;
                for (String limitString : currentFilter.conditionsSet.values) {
                    if (divide) {
                        toAppend.append(", '" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                    } else {
                        toAppend.append("'" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                        divide = true;
                    }
                }
                toAppend.append("))");
            }
            builder.append(toAppend);
        }
    }

    /**
     * Filters _purchase_date using currentFilter.addedDate; used by buildSortAndFilter. Not
     * specified matches NULL or values of 0 or below; a complete range writes its raw bounds with
     * BETWEEN.
     */
    private void appendPurchaseDateFilter(StringBuilder builder) {
        RangeFilter purchaseDateFilterTmp = currentFilter.addedDate;
        if (purchaseDateFilterTmp != null && ! purchaseDateFilterTmp.unset && purchaseDateFilterTmp.max != -1 && purchaseDateFilterTmp.from != -1 || purchaseDateFilterTmp.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (purchaseDateFilterTmp.notSpecified) {
                toAppend.append("(_purchase_date IS NULL OR _purchase_date <= 0)");
            } else {
                toAppend.append("_purchase_date BETWEEN " + currentFilter.addedDate.from + " AND " + currentFilter.addedDate.max);
            }
            builder.append(toAppend);
        }
    }

    /**
     * Options for COUNTRY: countries in Country.getSortedCountries order, shown by their name
     * resource and stored by getName, which appendCountryFilter compares with countries.name.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildLabeledOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> resultList = new ArrayList<>();
        for (Country country : Country.getSortedCountries(activity)) {
            resultList.add(new AbstractMap.SimpleEntry<>(activity.getString(country.nameResId), country.getName()));
        }
        return resultList;
    }

    /**
     * When conditionsSet is active, adds the fixed no-item clause; buildExtraFilters calls it in
     * the audio-type position.
     */
    private void appendAudioTrackTypeJoin(StringBuilder builder) {
        StringFilter audioTrackTypesFilterTmp = currentFilter.conditionsSet;
        if (audioTrackTypesFilterTmp != null && audioTrackTypesFilterTmp.values.size() != 0 || currentFilter.conditionsSet.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * Same clause as appendPurchaseDateFilter; buildExtraFilters calls this copy.
     */
    private void appendPurchaseDateFilter2(StringBuilder builder) {
        RangeFilter purchaseDateFilterTmp = currentFilter.addedDate;
        if (purchaseDateFilterTmp != null && ! purchaseDateFilterTmp.unset && purchaseDateFilterTmp.max != -1 && purchaseDateFilterTmp.from != -1 || purchaseDateFilterTmp.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (purchaseDateFilterTmp.notSpecified) {
                toAppend.append("(_purchase_date IS NULL OR _purchase_date <= 0)");
            } else {
                toAppend.append("_purchase_date BETWEEN " + currentFilter.addedDate.from + " AND " + currentFilter.addedDate.max);
            }
            builder.append(toAppend);
        }
    }

    /**
     * Options for COVERTYPE: distinct disc_items cover_type values shown through CoverType's
     * display name and stored raw.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildCoverTypeOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> coverTypesTmp = new ArrayList<>();
        for (String option : MovieDatabase.instance.getColumnValuesFiltered(activity, "disc_items", "cover_type", false)) {
            coverTypesTmp.add(new AbstractMap.SimpleEntry<>(CoverType.Companion.toDisplayName(activity, option), option));
        }
        return coverTypesTmp;
    }

    /**
     * Same conditionsSet test as appendAudioTrackTypeJoin; buildAllFilters calls this copy.
     */
    private void appendAudioTrackTypeJoin2(StringBuilder builder) {
        StringFilter audioTrackTypesFilterTmp = currentFilter.conditionsSet;
        if (audioTrackTypesFilterTmp != null && audioTrackTypesFilterTmp.values.size() != 0 || currentFilter.conditionsSet.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * When a purchase-date range or not-specified choice is active, adds the fixed no-item clause;
     * buildAllFilters calls it.
     */
    private void appendPurchaseDateJoin(StringBuilder builder) {
        RangeFilter purchaseDateFilterTmp = currentFilter.addedDate;
        if (purchaseDateFilterTmp != null && ! purchaseDateFilterTmp.unset && purchaseDateFilterTmp.max != -1 && purchaseDateFilterTmp.from != -1 || purchaseDateFilterTmp.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * Options for DIGITALCOPY: digital copy names from the database shown through
     * DigitalCopyType's localized name and stored raw.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildDigitalCopyTypeOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> digitalCopyTypesTmp = new ArrayList<>();
        for (String option : MovieDatabase.instance.getDigitalCopyNames(activity, false)) {
            digitalCopyTypesTmp.add(new AbstractMap.SimpleEntry<>(DigitalCopyType.LOOKUP.getLocalizedName(activity, option), option));
        }
        return digitalCopyTypesTmp;
    }

    /**
     * Filters disc_items by audiotracks name using currentFilter.lentTo; used by
     * buildSortAndFilter. Not specified keeps discs with no audiotracks row; otherwise discs with
     * a track whose name is listed.
     */
    private void appendAudioTrackNameFilter(StringBuilder builder) {
        StringFilter audioTrackNamesFilterTmp = currentFilter.lentTo;
        if (audioTrackNamesFilterTmp != null && audioTrackNamesFilterTmp.values.size() != 0 || currentFilter.lentTo.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.lentTo.notSpecified) {
                toAppend.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM audiotracks WHERE disc_item_id IS NOT NULL)");
            } else {
                toAppend.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.name IN (");
                boolean divide = false;
                for (String limitString : currentFilter.lentTo.values) {
                    if (divide) {
                        toAppend.append(", '" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                    } else {
                        toAppend.append("'" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                        divide = true;
                    }
                }
                toAppend.append("))");
            }
            builder.append(toAppend);
        }
    }

    /**
     * Filters _purchase_place using currentFilter.cast; used by buildSortAndFilter. Not specified
     * matches NULL or empty text; values are quoted with sqlEscapeString rather than
     * sanitizeSqlValue.
     */
    private void appendPurchasePlaceFilter(StringBuilder builder) {
        StringFilter purchasePlacesFilterTmp = currentFilter.cast;
        if (purchasePlacesFilterTmp != null && purchasePlacesFilterTmp.values.size() != 0 || currentFilter.cast.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.cast.notSpecified) {
                toAppend.append("(_purchase_place IS NULL OR _purchase_place = '')");
            } else {
                toAppend.append("_purchase_place IN (");
                boolean divide = false;
                for (String limitString : currentFilter.cast.values) {
                    if (divide) {
                        toAppend.append(", " + DatabaseUtils.sqlEscapeString(limitString));
                    } else {
                        toAppend.append(DatabaseUtils.sqlEscapeString(limitString));
                        divide = true;
                    }
                }
                toAppend.append(")");
            }
            builder.append(toAppend);
        }
    }

    /**
     * When lentTo is active, adds the fixed no-item clause; buildExtraFilters calls it in the
     * audio-track-name position.
     */
    private void appendAudioTrackNameJoin(StringBuilder builder) {
        StringFilter audioTrackNamesFilterTmp = currentFilter.lentTo;
        if (audioTrackNamesFilterTmp != null && audioTrackNamesFilterTmp.values.size() != 0 || currentFilter.lentTo.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * Same clause as appendPurchasePlaceFilter; buildExtraFilters calls this copy.
     */
    private void appendPurchasePlaceFilter2(StringBuilder builder) {
        StringFilter purchasePlacesFilterTmp = currentFilter.cast;
        if (purchasePlacesFilterTmp != null && purchasePlacesFilterTmp.values.size() != 0 || currentFilter.cast.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.cast.notSpecified) {
                toAppend.append("(_purchase_place IS NULL OR _purchase_place = '')");
            } else {
                toAppend.append("_purchase_place IN (");
                boolean divide = false;
                for (String limitString : currentFilter.cast.values) {
                    if (divide) {
                        toAppend.append(", " + DatabaseUtils.sqlEscapeString(limitString));
                    } else {
                        toAppend.append(DatabaseUtils.sqlEscapeString(limitString));
                        divide = true;
                    }
                }
                toAppend.append(")");
            }
            builder.append(toAppend);
        }
    }

    /**
     * Same lentTo test as appendAudioTrackNameJoin; buildAllFilters calls this copy.
     */
    private void appendAudioTrackNameJoin2(StringBuilder builder) {
        StringFilter audioTrackNamesFilterTmp = currentFilter.lentTo;
        if (audioTrackNamesFilterTmp != null && audioTrackNamesFilterTmp.values.size() != 0 || currentFilter.lentTo.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * When cast is active, adds the fixed no-item clause; buildAllFilters calls it in the
     * purchase-place position.
     */
    private void appendPurchasePlaceJoin(StringBuilder builder) {
        StringFilter purchasePlacesFilterTmp = currentFilter.cast;
        if (purchasePlacesFilterTmp != null && purchasePlacesFilterTmp.values.size() != 0 || currentFilter.cast.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * Options for GENRE: names from MovieDatabase getItemNames as both label and value.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildGroupingOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> seriesTmp = new ArrayList<>();
        for (String option : MovieDatabase.instance.getItemNames(activity, false)) {
            seriesTmp.add(new AbstractMap.SimpleEntry<>(option, option));
        }
        return seriesTmp;
    }

    /**
     * When the rating range (budget column) is complete or not specified, adds the fixed no-item
     * clause; buildSortAndFilter calls it in the budget position.
     */
    private void appendBudgetJoin(StringBuilder builder) {
        RangeFilter budgetFilterTmp = currentFilter.rating;
        if (budgetFilterTmp != null && ! budgetFilterTmp.unset && budgetFilterTmp.max != -1 && budgetFilterTmp.from != -1 || budgetFilterTmp.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * Adds rating BETWEEN from AND max from currentFilter.ratingRange when both bounds are set;
     * there is no not-specified form. All three build methods call it.
     */
    private void appendRatingFilter(StringBuilder builder) {
        DateRangeFilter ratingFilterTmp = currentFilter.ratingRange;
        if (ratingFilterTmp != null && ! ratingFilterTmp.unset && ratingFilterTmp.max != -1 && ratingFilterTmp.from != -1) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            toAppend.append("rating BETWEEN " + currentFilter.ratingRange.from + " AND " + currentFilter.ratingRange.max);
            builder.append(toAppend);
        }
    }

    /**
     * Options for HIGHDYNAMICRANGE: HDR names from the database shown through HdrType's localized
     * name and stored raw.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildHdrOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> hdrTmp = new ArrayList<>();
        for (String option : MovieDatabase.instance.getHighDynamicRanges(activity, false)) {
            hdrTmp.add(new AbstractMap.SimpleEntry<>(HdrType.Companion.localizedName(activity, option), option));
        }
        return hdrTmp;
    }

    /**
     * Filters the budget column using currentFilter.rating; used by buildExtraFilters. Not
     * specified matches NULL or values of 0 or below; otherwise, for example, "budget BETWEEN 1000
     * AND 5000".
     */
    private void appendBudgetFilter(StringBuilder builder) {
        RangeFilter budgetFilterTmp = currentFilter.rating;
        if (budgetFilterTmp != null && ! budgetFilterTmp.unset && budgetFilterTmp.max != -1 && budgetFilterTmp.from != -1 || budgetFilterTmp.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (budgetFilterTmp.notSpecified) {
                toAppend.append("(budget IS NULL OR budget <= 0)");
            } else {
                toAppend.append("budget BETWEEN " + currentFilter.rating.from + " AND " + currentFilter.rating.max);
            }
            builder.append(toAppend);
        }
    }

    /**
     * Filters disc_items through disc_items_region_codes using currentFilter.audioFormats, which
     * hold region_codes.name_internal values; used by buildSortAndFilter. Not specified keeps
     * discs with no region link.
     */
    private void appendRegionCodeFilter(StringBuilder builder) {
        StringFilter regionCodesFilterTmp = currentFilter.audioFormats;
        if (regionCodesFilterTmp != null && regionCodesFilterTmp.values.size() != 0 || currentFilter.audioFormats.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.audioFormats.notSpecified) {
                toAppend.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM disc_items_region_codes WHERE disc_item_id IS NOT NULL)");
            } else {
                toAppend.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM disc_items_region_codes WHERE region_code_id IN (SELECT region_codes.rowid FROM region_codes WHERE name_internal IN (");
                boolean divide = false;
                for (String limitString : currentFilter.audioFormats.values) {
                    if (divide) {
                        toAppend.append(", '" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                    } else {
                        toAppend.append("'" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                        divide = true;
                    }
                }
                toAppend.append(")))");
            }
            builder.append(toAppend);
        }
    }

    /**
     * Static access to the singleton created at class load.
     */
    public static FilterManager getInstance() {
        return instance;
    }

    /**
     * Same budget-range test as appendBudgetJoin; buildAllFilters calls this copy.
     */
    private void appendBudgetJoin2(StringBuilder builder) {
        RangeFilter budgetFilterTmp = currentFilter.rating;
        if (budgetFilterTmp != null && ! budgetFilterTmp.unset && budgetFilterTmp.max != -1 && budgetFilterTmp.from != -1 || budgetFilterTmp.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * When audioFormats are active, adds the fixed no-item clause; buildExtraFilters calls it in
     * the region-code position.
     */
    private void appendRegionCodeJoin(StringBuilder builder) {
        StringFilter regionCodesFilterTmp = currentFilter.audioFormats;
        if (regionCodesFilterTmp != null && regionCodesFilterTmp.values.size() != 0 || currentFilter.audioFormats.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * Options for ITEM_TYPE: starts with VideoFormat.UNDEFINED's label, adds each MediaFormat
     * label except UNDEFINED, then the distinct movie and series types from the database, skipping
     * empty and repeated entries. An entry whose text is empty is shown with the not-specified
     * string.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildRegionOptions() {

        ArrayList<String> undefinedFormatItems = new ArrayList<>();
        undefinedFormatItems.add(VideoFormat.UNDEFINED.getLabel());

        for (MediaFormat mediaFormat : MediaFormat.values()) {
            if (mediaFormat != MediaFormat.UNDEFINED && !undefinedFormatItems.contains(mediaFormat.getLabel())) {
                undefinedFormatItems.add(mediaFormat.getLabel());
            }
        }

        // getFirst of the returned pair is cast to a list of strings through the raw ArrayList
        // type.
        for (String formatItem : (ArrayList<String>) (ArrayList) MovieDatabase.instance.getDistinctMovieTypes().getFirst()) {
            if (TextUtils.isEmpty(formatItem) || undefinedFormatItems.contains(formatItem)) {
                continue;
            }
            undefinedFormatItems.add(formatItem);
        }

        for (String formatItem : (ArrayList<String>) (ArrayList) MovieDatabase.instance.getSeriesTypes().getFirst()) {
            if (TextUtils.isEmpty(formatItem) || undefinedFormatItems.contains(formatItem)) {
                continue;
            }
            undefinedFormatItems.add(formatItem);
        }

        // Convert to resulting type
        ArrayList<AbstractMap.SimpleEntry<String, Object>> resultingSet = new ArrayList<>();
        for (String item : undefinedFormatItems) {
            if (TextUtils.isEmpty(item)) {
                resultingSet.add(new AbstractMap.SimpleEntry<>(activity.getString(R.string.not_specified), item));
            } else {
                resultingSet.add(new AbstractMap.SimpleEntry<>(item, item));
            }
        }
        return resultingSet;
    }

    /**
     * Filters disc_items by categories using currentFilter.companies; used by buildSortAndFilter.
     * Not specified keeps discs with no category row that has a non-empty name.
     */
    private void appendCategoryFilter(StringBuilder builder) {
        StringFilter categoriesFilterTmp = currentFilter.companies;
        if (categoriesFilterTmp != null && categoriesFilterTmp.values.size() != 0 || currentFilter.companies.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.companies.notSpecified) {
                toAppend.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM categories WHERE disc_item_id IS NOT NULL AND name <> '')");
            } else {
                toAppend.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM categories c WHERE c.name IN (");
                boolean divide = false;
                for (String limitString : currentFilter.companies.values) {
                    if (divide) {
                        toAppend.append(", '" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                    } else {
                        toAppend.append("'" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                        divide = true;
                    }
                }
                toAppend.append("))");
            }
            builder.append(toAppend);
        }
    }

    /**
     * Same audioFormats test as appendRegionCodeJoin; buildAllFilters calls this copy.
     */
    private void appendRegionCodeJoin2(StringBuilder builder) {
        StringFilter regionCodesFilterTmp = currentFilter.audioFormats;
        if (regionCodesFilterTmp != null && regionCodesFilterTmp.values.size() != 0 || currentFilter.audioFormats.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * Options for LENT_DUE: a start and an end entry, both holding the time of the call.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildDateOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> datesTmp = new ArrayList<>();
        datesTmp.add(new AbstractMap.SimpleEntry<>(activity.getString(R.string.start_date), new Date()));
        datesTmp.add(new AbstractMap.SimpleEntry<>(activity.getString(R.string.end_date), new Date()));
        return datesTmp;
    }

    /**
     * Movie form of the category filter used by buildExtraFilters, testing movie_item_id in the
     * categories table; unlike the disc form, not specified does not check for empty names.
     */
    private void appendMovieCategoryFilter(StringBuilder builder) {
        StringFilter categoriesFilterTmp = currentFilter.companies;
        if (categoriesFilterTmp != null && categoriesFilterTmp.values.size() != 0 || currentFilter.companies.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.companies.notSpecified) {
                toAppend.append("movie_items.rowid NOT IN (SELECT DISTINCT movie_item_id FROM categories WHERE movie_item_id IS NOT NULL)");
            } else {
                toAppend.append("movie_items.rowid IN (SELECT DISTINCT movie_item_id FROM categories c WHERE c.name IN (");
                boolean divide = false;
                for (String limitString : currentFilter.companies.values) {
                    if (divide) {
                        toAppend.append(", '" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                    } else {
                        toAppend.append("'" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                        divide = true;
                    }
                }
                toAppend.append("))");
            }
            builder.append(toAppend);
        }
    }

    /**
     * Filters release_date using currentFilter.budget2; all three build methods call it. Not
     * specified matches NULL or values of 0 or below; a complete range writes its raw bounds with
     * BETWEEN.
     */
    private void appendReleaseDateFilter(StringBuilder builder) {
        RangeFilter releaseDateFilterTmp = currentFilter.budget2;
        if (releaseDateFilterTmp != null && ! releaseDateFilterTmp.unset && releaseDateFilterTmp.max != -1 && releaseDateFilterTmp.from != -1 || releaseDateFilterTmp.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (releaseDateFilterTmp.notSpecified) {
                toAppend.append("(release_date IS NULL OR release_date <= 0)");
            } else {
                toAppend.append("release_date BETWEEN " + currentFilter.budget2.from + " AND " + currentFilter.budget2.max);
            }
            builder.append(toAppend);
        }
    }

    /**
     * Options for LENT_TO: distinct _lent_to values from disc_items, with a one-entry table list
     * holding movie_items passed along.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildLentToOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> lentTmp = new ArrayList<>();
        ArrayList<String> exclude = new ArrayList<>();
        exclude.add("movie_items");
        for (String option : MovieDatabase.instance.getDistinctValues(activity, "disc_items", "_lent_to", false, exclude)) {
            lentTmp.add(new AbstractMap.SimpleEntry<>(option, option));
        }
        return lentTmp;

    }

    /**
     * When companies are active, adds the fixed no-item clause; buildAllFilters calls it in the
     * category position.
     */
    private void appendCategoryJoin(StringBuilder builder) {
        StringFilter categoriesFilterTmp = currentFilter.companies;
        if (categoriesFilterTmp != null && categoriesFilterTmp.values.size() != 0 || currentFilter.companies.notSpecified) {
            appendNoItemTypeClause(builder);
        }
    }

    /**
     * Numeric or date range with -1 for a missing bound, unset for a range never given, and
     * notSpecified for the "no value" choice; the append helpers treat a range as active only when
     * unset is false and both bounds differ from -1.
     */
    public static class RangeFilter implements Serializable {
        public long from = -1;
        public long max = -1;
        public boolean unset = true;
        public boolean notSpecified = false;

        public Boolean isDefault() {
            // Unlike DateRangeFilter, a set not-specified flag also makes the range non-default.
            return from == -1 && max == -1 && unset && !notSpecified;
        }
    }

    /**
     * Used by buildSortAndFilter: when the revenue range is complete or marked not specified, adds
     * the fixed no-item clause.
     */
    private void appendRevenueIfSet(StringBuilder where) {
        // Filter by revenue if a range or "not specified" has been set.
        if (currentFilter.revenue == null || currentFilter.revenue.unset || currentFilter.revenue.max == -1 || currentFilter.revenue.from == -1) {
            // Reached when the range is incomplete; only the not-specified flag lets the method
            // continue.
            if (!currentFilter.revenue.notSpecified)
                return;
        }
        appendNoItemTypeClause(where);
    }

    // Looks up a string resource named after the value with separators removed; falls back to the value itself.
    private String resolveLabel(String name) {
        // Removes spaces, commas, hyphens, dots and slashes before the resource lookup, so "Dolby
        // Digital 5.1" is looked up as DolbyDigital51; getIdentifier returns 0 when no such string
        // resource exists.
        String symbolsRemoved = name.replaceAll("[ ,\\-./]", "");
        int stringId = this.activity.getResources().getIdentifier(symbolsRemoved, "string", this.activity.getPackageName());
        String label;

        if (stringId != 0){
            label = this.activity.getString(stringId);
        } else {
            label = name;
        }

        return label;
    }

    /**
     * Filters _condition using currentFilter.conditions; used by buildSortAndFilter. Not specified
     * matches NULL or empty text; otherwise values are quoted with sqlEscapeString.
     */
    private void appendConditionWhere(StringBuilder where) {
        // Filter by condition
        if (currentFilter.conditions != null && currentFilter.conditions.values.size() != 0 || currentFilter.conditions.notSpecified) {
            if (currentFilter.conditions.notSpecified) {
                where.append(( where.length() == 0 ? " WHERE " : " AND " ) + "(_condition IS NULL OR _condition = '')");
            } else {
                String prefix = "";
                StringBuilder buf = new StringBuilder(prefix);
                buf.append(where.length() != 0 ? " AND " : " WHERE ").append("_condition IN (");
                // Turns true after the first value so later values get a comma.
                boolean first = false;
                for (String condition : currentFilter.conditions.values) {
                    if (first) {
                        buf.append(", " + DatabaseUtils.sqlEscapeString(condition));
                    } else {
                        buf.append(DatabaseUtils.sqlEscapeString(condition));
                        first = true;
                    }
                }
                buf.append(")");
                where.append(buf);
            }

        }
    }

    /**
     * Filters revenue using currentFilter.revenue; used by buildExtraFilters. Not specified
     * matches NULL or values of 0 or below; otherwise, for example, "revenue BETWEEN 100 AND 900".
     */
    private void appendRevenueRange(StringBuilder where) {
        // Filter by revenue with selected range values.
        if (currentFilter.revenue == null
                || currentFilter.revenue.unset
                || currentFilter.revenue.max == -1
                || currentFilter.revenue.from == -1) {
            if (!currentFilter.revenue.notSpecified)
                return;
        }

        String prefix = "";
        StringBuilder buf = new StringBuilder(prefix);

        if (currentFilter.revenue.notSpecified) {
            buf.append(where.length() != 0 ? " AND " : " WHERE ").append("(revenue IS NULL OR revenue <= 0)");
        } else {
            buf.append(where.length() != 0 ? " AND " : " WHERE ");
            buf.append("revenue BETWEEN ").append(currentFilter.revenue.from).append(" AND ").append(currentFilter.revenue.max);
        }
        where.append(buf);
    }

    /**
     * Same clause as appendConditionWhere; buildExtraFilters calls this copy.
     */
    private void appendConditionClause(StringBuilder where) {
        // Filter by Condition
        if (currentFilter.conditions != null && currentFilter.conditions.values.size() != 0 || currentFilter.conditions.notSpecified) {
            if (currentFilter.conditions.notSpecified) {
                where.append(( where.length() == 0 ? " WHERE " : " AND " ) + "(_condition IS NULL OR _condition = '')");
            } else {
                String prefix = "";
                StringBuilder buf = new StringBuilder(prefix);
                buf.append(where.length() != 0 ? " AND " : " WHERE ").append("_condition IN (");
                boolean first = false;
                for (String condition : currentFilter.conditions.values) {
                    if (first) {
                        buf.append(", " + DatabaseUtils.sqlEscapeString(condition));
                    } else {
                        buf.append(DatabaseUtils.sqlEscapeString(condition));
                        first = true;
                    }
                }
                buf.append(")");
                where.append(buf);
            }
        }
    }

    /**
     * Same revenue test as appendRevenueIfSet; buildAllFilters calls this copy.
     */
    private void appendRevenueIfValid(StringBuilder where) {
        // Filter by revenue if value/range has been set.
        if (   currentFilter.revenue == null
                || currentFilter.revenue.unset
                || currentFilter.revenue.max == -1
                || currentFilter.revenue.from == -1) {
            if (!currentFilter.revenue.notSpecified)
                return;
        }
        appendNoItemTypeClause(where);
    }

    /**
     * Options for LOCATION: distinct _location values from disc_items, with a one-entry table list
     * holding movie_items, reached through MovieDatabase.INSTANCE.
     */
    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getLocationEntries() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();

        ArrayList<String> filter = new ArrayList<>();
        filter.add("movie_items");
        for (String location : MovieDatabase.INSTANCE.getDistinctValues(activity, "disc_items", "_location", false, filter)) {
            entries.add(new AbstractMap.SimpleEntry<String, Object>(location, location));
        }
        return entries;
    }

    /**
     * When conditions are active, adds the fixed no-item clause; buildAllFilters calls it.
     */
    private void appendConditionIfSet(StringBuilder where) {
        // Filter by condition
        if (currentFilter.conditions != null && currentFilter.conditions.values.size() != 0 || currentFilter.conditions.notSpecified) {
            appendNoItemTypeClause(where);
        }
    }

    /**
     * Filters running_time using currentFilter.personalRating; all three build methods call it.
     * Not specified matches NULL or values of 0 or below, and a complete range such as 90 to 120
     * gives "running_time BETWEEN 90 AND 120".
     */
    private void appendRunningTimeRange(StringBuilder where) {
        // Filter by running time with selected range values.
        if (currentFilter.personalRating == null || currentFilter.personalRating.unset || currentFilter.personalRating.max == -1 || currentFilter.personalRating.from == -1) {
            if (!currentFilter.personalRating.notSpecified)
                return;
        }

        String prefix = "";
        StringBuilder buf = new StringBuilder(prefix);

        if (currentFilter.personalRating.notSpecified) {
            buf.append(where.length() != 0 ? " AND " : " WHERE ").append("(running_time IS NULL OR running_time <= 0)");
        } else {
            buf.append(where.length() != 0 ? " AND " : " WHERE ");
            buf.append("running_time BETWEEN ").append(currentFilter.personalRating.from).append(" AND ").append(currentFilter.personalRating.max);
        }

        where.append(buf);
    }

    /**
     * Proposes the first "<menu_Filter label> N" title, counting from 1, that no saved filter
     * already uses; with titles N = 1 and N = 2 taken it returns N = 3. Only saved filters are
     * checked, not the quick filter.
     */
    public String nextFilterName() {
        int sequenceNumber = 1;
        String filterTitle;
        boolean titleExists;

        // Find the next available filter name by iterating through numbered names
        while (true) {
            // Construct the candidate filter name
            filterTitle = activity.getString(R.string.menu_Filter) + " " + sequenceNumber;

            // Check if this name already exists in saved filters
            titleExists = false;
            for (Filter filter : filters) {
                if (filter.title.equals(filterTitle)) {
                    titleExists = true;
                    break;
                }
            }

            // If name is available, break out of loop and return it
            if (!titleExists) {
                break;
            }

            // Otherwise, try next number
            sequenceNumber++;
        }
        // The name is rebuilt from the same parts as the last candidate tested, so it matches
        // filterTitle.
        return activity.getString(R.string.menu_Filter) + " " + sequenceNumber;
    }

    /**
     * Builds a HAVING clause on categories_string from the two block-category settings when
     * parental controls are on. The value None means a setting is off. Outside only gives LIKE,
     * inside only gives NOT LIKE, and both give both joined by AND; for outside Kids alone the
     * text is " HAVING categories_string LIKE '%Kids%'". Otherwise the builder stays empty.
     */
    public StringBuilder buildBlockedCategoriesHaving() {
        StringBuilder having = new StringBuilder("");
        if (AppSettings.getInstance().isParentalControlsEnabled()) {
            String blockOutsideParameter = "None";
            String blockOutsideCategory = AppSettings.getInstance().getDefaultPreferences().getString("key_block_items_outside_category", blockOutsideParameter);
            String blockInsideParameter = "None";
            String blockInsideCategory = AppSettings.getInstance().getDefaultPreferences().getString("key_block_items_inside_category", blockInsideParameter);
            if (!blockOutsideParameter.equals(blockOutsideCategory) && blockInsideParameter.equals(blockInsideCategory)) {
                // Hide movies that do not have (contains) blockOutsideCategory
                having.append("" + " HAVING " + "categories_string LIKE " + DatabaseUtils.sqlEscapeString("%" + blockOutsideCategory + "%"));
            } else if (blockOutsideParameter.equals(blockOutsideCategory) && !blockInsideParameter.equals(blockInsideCategory)) {
                // Hide movies that have (contains) blockInsideCategory
                having.append("" + " HAVING " + "categories_string NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + blockInsideCategory + "%"));
            } else if (!blockOutsideParameter.equals(blockOutsideCategory) && !blockInsideParameter.equals(blockInsideCategory)) {
                // Hide movies that do not have blockOutsideCategory or that have blockInsideCategory
                having.append("" + " HAVING " + "categories_string LIKE " + DatabaseUtils.sqlEscapeString("%" + blockOutsideCategory + "%"));
                having.append(" AND categories_string NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + blockInsideCategory + "%"));
            }
        }
        return having;
    }

    /**
     * Same result as buildBlockedCategoriesHaving, built by an identical separate copy.
     */
    public StringBuilder buildBlockedCategoriesSql() {
        StringBuilder getSqlStatement = new StringBuilder("");
        if (AppSettings.getInstance().isParentalControlsEnabled()) {
            String blockOutsideParameter = "None";
            String blockOutsideCategory = AppSettings.getInstance().getDefaultPreferences().getString("key_block_items_outside_category", blockOutsideParameter);
            String blockInsideParameter = "None";
            String blockInsideCategory = AppSettings.getInstance().getDefaultPreferences().getString("key_block_items_inside_category", blockInsideParameter);
            if (!blockOutsideParameter.equals(blockOutsideCategory) && blockInsideParameter.equals(blockInsideCategory)) {
                // Hide movies that do not have (contains) blockOutsideCategory
                getSqlStatement.append("" + " HAVING " + "categories_string LIKE " + DatabaseUtils.sqlEscapeString("%" + blockOutsideCategory + "%"));
            } else if (blockOutsideParameter.equals(blockOutsideCategory) && !blockInsideParameter.equals(blockInsideCategory)) {
                // Hide movies that have (contains) blockInsideCategory
                getSqlStatement.append("" + " HAVING " + "categories_string NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + blockInsideCategory + "%"));
            } else if (!blockOutsideParameter.equals(blockOutsideCategory) && !blockInsideParameter.equals(blockInsideCategory)) {
                // Hide movies that do not have blockOutsideCategory or that have blockInsideCategory
                getSqlStatement.append("" + " HAVING " + "categories_string LIKE " + DatabaseUtils.sqlEscapeString("%" + blockOutsideCategory + "%"));
                getSqlStatement.append(" AND categories_string NOT LIKE " + DatabaseUtils.sqlEscapeString("%" + blockInsideCategory + "%"));
            }
        }
        return getSqlStatement;
    }

    /**
     * Adds the display-setting conditions shared by the collection queries to three builders.
     * extraWhere may be null and is then skipped, but where and eventualWhere are written
     * unconditionally and must not be null.
     */
    public void appendDiscFilters(StringBuilder where,
                                  StringBuilder extraWhere,
                                  StringBuilder eventualWhere) {

        appendReservedFirst(where);
        appendReservedSecond(eventualWhere);
        appendReservedThird(extraWhere);

        String tvSeriesOnDiscValue =
                AppSettings.getInstance().getDefaultPreferences().getString("TVSeriesOnDisc", "DiscTitles");
        // With the DiscTitles setting (the default) extraWhere gets _only_on_disc_item = 0; any
        // other value instead adds work_as_tvseries = 0 to where.
        if ("DiscTitles".equals(tvSeriesOnDiscValue)) {
            if (extraWhere != null) {
                extraWhere.append(extraWhere.length() == 0 ? " WHERE " : " AND ");
                extraWhere.append("_only_on_disc_item = 0");
            }
        } else {
            where.append(where.length() == 0 ? " WHERE " : " AND ");
            where.append("work_as_tvseries = 0");
        }

        //BoxSetPassbackParameter
        boolean nestBoxSets = AppSettings.getInstance().getDefaultPreferences().getBoolean(
                SettingKey.NEST_DISC_TITLE_BOX_SETS.name(),
                SettingsDefaults.INSTANCE.getEnableCovers()
        );
        // Nesting box sets keeps only rows whose parent_id_on_server is NULL; without nesting,
        // box-set containers are dropped only when the display setting is off.
        if (nestBoxSets) {
            where.append(where.length() == 0 ? " WHERE " : " AND ");
            where.append("( parent_id_on_server IS NULL)");
        } else {
            boolean showBoxSets = AppSettings.getInstance().getDefaultPreferences().getBoolean(
                    SettingKey.DISPLAY_BOX_SET_CONTAINER.name(),
                    SettingsDefaults.INSTANCE.getUseFastScroll()
            );
            if (!showBoxSets) {
                where.append(where.length() == 0 ? " WHERE " : " AND ");
                where.append("is_box_set_on_server = 0");
            }
        }
        // eventualWhere always receives this condition, whatever the settings.
        eventualWhere.append(eventualWhere.length() != 0 ? " AND " : " WHERE ");
        eventualWhere.append("_only_on_disc_item = 0");
    }

    /**
     * Builds the series query's condition from currentFilter, using serie_items forms where they
     * exist and the fixed no-item clause for filters that have none here. The call order only
     * decides the order of the AND terms, since each helper tests the builder's length itself.
     */
    public StringBuilder buildAllFilters() {
        StringBuilder sb = new StringBuilder("");

        appendItemTypeFilterAlt(sb);
        appendNotSeriesClause(sb);
        appendSubtitleFilterIfSet(sb);
        appendRegionCodeJoin2(sb);
        appendHdrOptionalClause(sb);
        appendCoverTypeOptionalClause(sb);
        appendCountryFilter(sb);
        appendSeriesGenreFilter(sb);
        appendCategoryJoin(sb);
        appendAddedDateClause(sb);
        appendNoItemTypeIfFiltered(sb);
        appendMovieParentalClauseIfSet(sb);
        appendTvSeriesParentalRatingClause(sb);
        appendRatingFilter(sb);
        appendRatingClause(sb);
        appendRunningTimeRange(sb);
        appendProductionYearFilter(sb);
        appendReleaseDateFilter(sb);
        appendStudioOptionalClause(sb);
        appendVideoStandardOptionalClause(sb);
        append4KClause(sb);
        append3DClause(sb);
        appendValueFilterJoin(sb);
        appendAudioTrackNameJoin2(sb);
        appendAudioTrackTypeJoin2(sb);
        appendAudioChannelsJoin2(sb);
        appendSubtitleFilterAlt(sb);
        appendLentStatusClause(sb);
        appendLentDueClause(sb);
        appendLentToClause(sb);
        appendPurchaseDateJoin(sb);
        appendPurchasePlaceJoin(sb);
        appendConditionIfSet(sb);
        appendLocationClause(sb);
        appendNotesClause(sb);
        appendTagFilter(sb);
        appendOnlineClause(sb);
        appendProductionCompaniesJoin2(sb);
        // The spoken-language check sits near the end, just before the budget and revenue checks.
        appendAudioLanguageFilterIfSet(sb);

        appendBudgetJoin2(sb);
        appendRevenueIfValid(sb);

        // Group, series parental cap and favourites are appended last, after all filter-driven
        // terms.
        appendGroupClause(sb);
        appendSeriesRatingClause(sb);
        appendCheckedClause(sb);
        return sb;
    }

    /**
     * Must be called before anything that needs the Activity or the stored filters; it also
     * reloads every filter from preferences, dropping unsaved in-memory changes.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        reload();
    }

    /**
     * Flags the stored filter with the same non-empty key as modified; saveFilters persists that
     * under the DELETED key and the next sync then removes the filter from the merged list.
     */
    public void markFilterModified(Filter filter) {
        for (Filter f : filters) {
            if (!TextUtils.isEmpty(f.key) && f.key.equals(filter.key)) {
                f.modified = true;
                break;
            }
        }
    }

    /**
     * Writes the count, the active index from indexOfSelected, the quick filter at -1 and each
     * saved filter at its position, then commits synchronously, so the list order must stay stable
     * between saves.
     */
    public void saveFilters() {
        SharedPreferences.Editor preferences = AppSettings.getInstance().getDefaultPreferences().edit();
        preferences.putInt("collection_filters_count", filters.size());
        preferences.putInt("collection_active_filter_index", indexOfSelected());
        saveFilter(preferences, -1, quickFilter);
        for (int i = 0; i < filters.size(); i++)
            saveFilter(preferences, i, filters.get(i));
        preferences.commit();
    }

    /**
     * A quick filter replaces the current quick filter; a FILTER-mode filter is appended unless
     * the same object is already present; a NO_FILTER filter is ignored.
     */
    public void addFilter(Filter filter) {
        if (filter.getMode() == FilterMode.QUICK_FILTER) {
            quickFilter = filter;
        } else if (filter.getMode() == FilterMode.FILTER && !filters.contains(filter)) {
            filters.add(filter);
        }
    }

    /**
     * Repairs a null current filter to noFilter before returning, so callers always get a Filter.
     */
    public Filter getCurrentFilter() {
        if (currentFilter == null) {
            currentFilter = noFilter;
        }
        return currentFilter;
    }

    /**
     * Matches on the filter's key, not its title; if no saved filter has that key, currentFilter
     * stays as it was.
     */
    public void selectFilter(String filterName) {
        for (Filter filter : filters) {
            if (filterName.equals(filter.key)) {
                currentFilter = filter;
                break;
            }
        }
    }

    /**
     * Builds the disc query's condition from currentFilter, applying each filter's real disc_items
     * test, plus the group, title parental cap and favourites clauses at the end.
     */
    public StringBuilder buildSortAndFilter() {
        StringBuilder sb = new StringBuilder("");
        appendDiscTypeFilter(sb);
        appendMediaTypeClause(sb);
        appendDigitalCopyFilter(sb);
        appendRegionCodeFilter(sb);
        appendHdrFilter(sb);
        appendCoverTypeFilter(sb);
        appendCountryFilter(sb);
        appendGenreFilter(sb);
        appendCategoryFilter(sb);
        appendAddedDateClause(sb);
        appendDiscWatchedClause(sb);
        appendParentalRatingClause(sb);
        appendParentalClauseIfSet(sb);
        appendRatingFilter(sb);
        appendRatingClause(sb);
        appendRunningTimeRange(sb);
        appendProductionYearFilter(sb);
        appendReleaseDateFilter(sb);
        appendStudioFilter(sb);
        appendVideoStandardFilter(sb);
        append4KClause(sb);
        append3DClause(sb);
        appendAspectRatioClause(sb);
        appendAudioTrackNameFilter(sb);
        appendAudioTrackTypeFilter(sb);
        appendAudioChannelsFilter(sb);
        appendSubtitleFilter(sb);
        appendLentStatusClause(sb);
        appendLentDueClause(sb);
        appendLentToClause(sb);
        appendPurchaseDateFilter(sb);
        appendPurchasePlaceFilter(sb);
        appendConditionWhere(sb);
        appendLocationClause(sb);
        appendNotesClause(sb);
        appendTagFilter(sb);
        appendOnlineClause(sb);
        appendProductionCompaniesJoin(sb);
        appendSpokenLanguageFilterIfSet(sb);
        appendBudgetJoin(sb);
        appendRevenueIfSet(sb);
        appendGroupClause(sb);
        appendTitleRatingClause(sb);
        appendCheckedClause(sb);
        return sb;
    }

    /**
     * Returns the label/value choices for one filter field, dispatching to the matching builder.
     * NOTES and TAGS get empty lists, and any key without a case, such as UNDEFINED, also yields
     * an empty list rather than null.
     */
    public ArrayList<AbstractMap.SimpleEntry<String, Object>> getValueOptions(FilterKey key) {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> items;

        switch (key) {
            case ITEM_TYPE:
                items = buildRegionOptions();
                break;
            case MEDIA_TYPE:
                items = Item.getEntries(activity, false);
                break;
            case DIGITALCOPY:
                items = buildDigitalCopyTypeOptions();
                break;
            case REGIONCODE:
                items = getCountryChoices();
                break;
            case HIGHDYNAMICRANGE:
                items = buildHdrOptions();
                break;

            case COVERTYPE:
                items = buildCoverTypeOptions();
                break;

            case COUNTRY:
                items = buildLabeledOptions();
                break;
            case GENRE:
                items = buildGroupingOptions();
                break;
            case CATEGORIES:
                items = buildCategoryOptions();
                break;
            case ADDED_DATE:
                items = createDateRangeEntries();
                break;
            case WATCHED:
                items = buildWatchedEntries();
                break;
            case PARENTAL_RATING_FOR_MOVIES:
                items = getGenreChoices();
                break;
            case PARENTAL_RATING_FOR_TV_SERIES:
                items = getAudioChoices();
                break;
            // RATING and PERSONAL_RATING share the same From 0 and To 10 entries.
            case RATING:
                items = getRatingRangeChoices();
                break;
            case PERSONAL_RATING:
                items = getRatingRangeChoices();
                break;
            case RUNNING_TIME:
                items = buildRunningTimeEntries();
                break;
            case YEAR:
                items = buildProductionYearEntries();
                break;
            case RELEASE_DATE:
                items = buildDateEntries();
                break;
            case STUDIO:
                items = buildStudioEntries();
                break;
            case VIDEO_FORMAT:
                items = Resolution.toEntries(false);
                break;
            case IS_MASTEREDIN4K:
                items = TriState.toEntries(activity, false);
                break;
            case IS_3D:
                items = TriState.toEntries(activity, false);
                break;
            case ASPECT_RATIO:
                items = createAspectRatioEntries();
                break;
            case AUDIOTRACK_LANGUAGE:
                items = buildAudioTrackNameOptions();
                break;
            case AUDIOFORMAT:
                items = createAudioTypeEntries();
                break;
            case AUDIOCHANNELS:
                items = createAudioChannelEntries();
                break;
            case SUBTITLE_LANGUAGE:
                items = buildSubtitleEntries();
                break;
            case LOANED_OUT:
                items = TriState.toEntries(activity, false);
                break;
            case LENT_DUE:
                items = buildDateOptions();
                break;
            case LENT_TO:
                items = buildLentToOptions();
                break;
            case PURCHASE_DATE:
                items = getDateRangeChoices();
                break;
            case PURCHASE_PLACE:
                items = getPurchasePlaceChoices();
                break;
            case CONDITION:
                items = buildConditionOptions();
                break;
            case LOCATION:
                items = getLocationEntries();
                break;
            case NOTES:
                items = new ArrayList<>();
                break;
            case TAGS:
                items = new ArrayList<>();
                break;
            case ONLINE:
                items = TriState.toEntries(activity, false);
                break;
            case PRODUCTION_COMPANIES:
                items = getProductionCompanyChoices();
                break;
            case SPOKEN_LANGUAGES:
                items = buildLanguageEntries();
                break;
            case BUDGET:
                items = buildBudgetOptions();
                break;
            case REVENUE:
                items = buildRevenueEntries();
                break;
            default:
                items = null;
                break;
        }

        return items == null ? new ArrayList<>() : items;
    }

    /**
     * Builds the movie query's condition from currentFilter, using movie_items forms where they
     * exist and the fixed no-item clause for disc-only filters, then the group, title parental cap
     * and favourites clauses.
     */
    public StringBuilder buildExtraFilters() {
        StringBuilder sb = new StringBuilder("");
        appendItemTypeFilter(sb);
        appendNotMovieClause(sb);
        appendDigitalCopyFilterIfSet(sb);
        appendRegionCodeJoin(sb);
        appendHdrFilterIfSet(sb);
        appendCoverTypeFilterIfSet(sb);
        appendCountryFilter(sb);
        appendMovieGenreFilter(sb);
        appendMovieCategoryFilter(sb);
        appendAddedDateClause(sb);
        appendMovieWatchedClause(sb);
        appendMovieParentalRatingClause(sb);
        appendParentalClauseIfSet2(sb);
        appendRatingFilter(sb);
        appendRatingClause(sb);
        appendRunningTimeRange(sb);
        appendProductionYearFilter(sb);
        appendReleaseDateFilter(sb);
        appendStudioFilterIfSet(sb);
        appendVideoStandardFilterIfSet(sb);
        append4KClause(sb);
        append3DClause(sb);
        appendAspectRatioClauseIfSet(sb);
        appendAudioTrackNameJoin(sb);
        appendAudioTrackTypeJoin(sb);
        appendAudioChannelsJoin(sb);
        appendSubtitleFilterOptional(sb);
        appendLentStatusClause(sb);
        appendLentDueClause(sb);
        appendLentToClause(sb);
        appendPurchaseDateFilter2(sb);
        appendPurchasePlaceFilter2(sb);
        appendConditionClause(sb);
        appendLocationClause(sb);
        appendNotesClause(sb);
        appendTagFilter(sb);
        appendOnlineClause(sb);
        appendProductionCompaniesFilter(sb);
        appendSpokenLanguageFilter(sb);
        appendBudgetFilter(sb);
        appendRevenueRange(sb);
        appendGroupClause(sb);
        appendTitleRatingClauseAlt(sb);
        appendCheckedClause(sb);
        return sb;
    }
    private void appendReservedFirst(StringBuilder where) { }
    private void appendReservedSecond(StringBuilder eventualWhere){ }
    private void appendReservedThird(StringBuilder extraWhere) { }
    public void hookBeforeFilter(StringBuilder buffer) {
    }
    public void hookAfterFilter(StringBuilder buffer) {
    }
    public void hookExtraFilter(StringBuilder where) {
    }

    /**
     * Replaces the quick filter with a fresh empty one; currentFilter is not touched.
     */
    public void resetQuickFilter() {
        quickFilter = new Filter(FilterMode.QUICK_FILTER);
    }

    /**
     * Stores the given filter as current without adding it to the saved list.
     */
    public void setCurrentFilter(Filter filter) {
        currentFilter = filter;
    }

    /**
     * Points the current filter back at the fixed empty filter.
     */
    public void resetCurrentFilter() {
        currentFilter = noFilter;
    }

    /**
     * Returns the live list, so additions and removals by callers change the manager's state
     * directly.
     */
    public ArrayList<Filter> getFilters() {
        return filters;
    }

    /**
     * One filter's full state. Field names do not match the columns they drive, so the mapping
     * lives in the append helpers, loadFilter/saveFilter and toXml/parseFilters, which must be
     * changed together.
     */
    public static class Filter implements Serializable {
        /**
         * Fixed by the constructor and read through getMode.
         */
        private FilterMode type = FilterMode.NO_FILTER;
        public String title = "";
        public String description = "";
        /**
         * UUID text; empty until the first sync assigns one, and used as the map key during
         * merging.
         */
        public String key = "";
        /**
         * Holds the DataChanged time: toXml formats it with DateFormatter and parseFilters fills
         * it with MediaUtils.parseDate.
         */
        public long movieId = -1;
        /**
         * Persisted under the DELETED key; sync treats a modified filter as deleted.
         */
        public boolean modified = false;
        /**
         * Persisted under the UPLOADED key; sync sets it after upload and counts a filter without
         * it as needing upload.
         */
        public boolean hidden = false;
        /**
         * Item type strings, filtered through _type or MediaFormat ranks.
         */
        public ArrayList<String> items = new ArrayList<>();
        /**
         * Drives the media_type clause.
         */
        public ItemSet mediaTypeFilter = new ItemSet();
        /**
         * Digital copy names (name_internal).
         */
        public StringFilter formats = new StringFilter();
        /**
         * Region code names (name_internal).
         */
        public StringFilter audioFormats = new StringFilter();
        /**
         * HDR names (name_internal).
         */
        public StringFilter certificates = new StringFilter();
        /**
         * Cover type values for cover_type.
         */
        public StringFilter audio = new StringFilter();
        /**
         * Country names for countries.name; a plain list with no not-specified form.
         */
        public ArrayList<String> audioLanguages = new ArrayList<>();
        /**
         * Genre names, turned into one-based genre ids.
         */
        public StringFilter countries = new StringFilter();
        /**
         * Category names.
         */
        public StringFilter companies = new StringFilter();
        /**
         * _added_date range.
         */
        public DateRangeFilter budgetRange = new DateRangeFilter();
        /**
         * Watched choice; only the first entry is read by the SQL and XML code.
         */
        public ArrayList<String> awards = new ArrayList<>();
        /**
         * Movie parental rating ids.
         */
        public IntSelection durations = new IntSelection();
        /**
         * TV series parental rating ids.
         */
        public IntSelection playlistIds = new IntSelection();
        /**
         * rating column range, without a not-specified form.
         */
        public DateRangeFilter ratingRange = new DateRangeFilter();
        /**
         * _rating range.
         */
        public RangeFilter addedDate2 = new RangeFilter();
        /**
         * running_time range.
         */
        public RangeFilter personalRating = new RangeFilter();
        /**
         * production_year range.
         */
        public RangeFilter personalRating2 = new RangeFilter();
        /**
         * release_date range.
         */
        public RangeFilter budget2 = new RangeFilter();
        /**
         * Studio names.
         */
        public StringFilter genres = new StringFilter();
        /**
         * video_standard choices.
         */
        public ResolutionFilter resolutionFilter = new ResolutionFilter();

        /**
         * Only the mode is set here; every other field starts at its declared default.
         */
        public Filter(FilterMode type) {
            this.type = type;
        }

        // The "notspecified" marker stands for the "no value set" choice in a selection.
        public Set<String> getGenres() {
            // Returns a fresh set of the studio names, or just the marker when not specified, for
            // saveFilter's STUDIO key.
            if (genres == null)
                return new HashSet<String>();
            if (genres.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            return new HashSet<String>(genres.values);
        }


        /**
         * Subtitle names for the SUBTITLE_LANGUAGE key, with the marker when not specified.
         */
        public Set<String> getActors() {
            if (actors == null)
                return new HashSet<String>();
            if (actors.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            return new HashSet<String>(actors.values);
        }

        /**
         * Stores Resolution constant names, such as _720p, which setResolutions reads back with
         * valueOf.
         */
        public Set<String> getResolutions() {
            if (resolutionFilter == null)
                return new HashSet<String>();
            if (resolutionFilter.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            Set<String> result = new HashSet<String>();
            for (Resolution l : resolutionFilter.resolutions) {
                result.add(l.toString());
            }
            return result;
        }

        /**
         * The watched strings as a set for the WATCHED key.
         */
        public Set<String> getAwards() {
            if (awards == null)
                return new HashSet<String>();
            return new HashSet<String>(awards);
        }

        /**
         * production_year range as "from:max" for the YEAR key; "" when incomplete.
         */
        public String getRuntime() {
            if (personalRating2 == null || personalRating2.unset || personalRating2.max == -1 || personalRating2.from == -1)
                return "";
            if (personalRating2.notSpecified) {
                return "notspecified";
            }
            return String.valueOf(personalRating2.from) + ":" + String.valueOf(personalRating2.max);
        }

        /**
         * True only when every field is at its empty or default state; each StringFilter,
         * IntSelection and range contributes its own isEmpty or isDefault.
         */
        public Boolean isDefault() {
            return items.isEmpty()
                    && mediaTypeFilter.isDefault()
                    && formats.isEmpty()
                    && audioFormats.isEmpty()
                    && certificates.isEmpty()
                    && audio.isEmpty()
                    && audioLanguages.isEmpty()
                    && countries.isEmpty()
                    && companies.isEmpty()
                    && budgetRange.isDefault()
                    && awards.isEmpty()
                    && durations.isEmpty()
                    && playlistIds.isEmpty()
                    && ratingRange.isDefault()
                    && addedDate2.isDefault()
                    && personalRating.isDefault()
                    && personalRating2.isDefault()
                    && budget2.isDefault()
                    && genres.isEmpty()
                    && resolutionFilter.isEmpty()

                    && hasTrailer == TriState.ANY
                    && hasPoster == TriState.ANY
                    && countries2.isEmpty()
                    && lentTo.isEmpty()
                    && actors.isEmpty()
                    && conditionsSet.isEmpty()
                    && directors.isEmpty()
                    && isSeen == TriState.ANY
                    && budget.isDefault()
                    && nominations.isEmpty()
                    && addedDate.isDefault()
                    && cast.isEmpty()
                    && conditions.isEmpty()
                    && bookmarks.isEmpty()
                    && TextUtils.isEmpty(sortBy)
                    && TextUtils.isEmpty(sortField)
                    && isFavourite == TriState.ANY
                    && categories.isEmpty()
                    && excludedLanguages.isEmpty()
                    && rating.isDefault()
                    && revenue.isDefault();
        }

        // Parses a "from:max" range; an empty or malformed value leaves the range unset.
        public void setYear(String s) {
            // Example: "100:200" sets from 100, max 200 and unset false; "5" or "a:b" throws and
            // the catch restores the defaults.
            budgetRange.from = -1;
            budgetRange.max = -1;
            budgetRange.unset = true;
            if (TextUtils.isEmpty(s))
                return;
            try {
                budgetRange.from = Long.parseLong(s.split(":")[0]);
                budgetRange.max = Long.parseLong(s.split(":")[1]);
                budgetRange.unset = false;
            } catch (Exception ex) {
                budgetRange.from = -1;
                budgetRange.max = -1;
                budgetRange.unset = true;
            }
        }

        /**
         * Drives mastered_in_4K.
         */
        public TriState hasTrailer = TriState.ANY;
        /**
         * Drives is3D.
         */
        public TriState hasPoster = TriState.ANY;
        /**
         * Aspect ratio values.
         */
        public StringFilter countries2 = new StringFilter();
        /**
         * Audio track names.
         */
        public StringFilter lentTo = new StringFilter();
        /**
         * Subtitle names.
         */
        public StringFilter actors = new StringFilter();
        /**
         * Audio track types.
         */
        public StringFilter conditionsSet = new StringFilter();
        /**
         * Audio channel values; a plain list with no not-specified form.
         */
        public ArrayList<String> directors = new ArrayList<>();
        /**
         * Drives the _lent_to length test.
         */
        public TriState isSeen = TriState.ANY;
        /**
         * _lent_due range.
         */
        public DateRangeFilter budget = new DateRangeFilter();
        /**
         * _lent_to names.
         */
        public ArrayList<String> nominations = new ArrayList<>();
        /**
         * _purchase_date range.
         */
        public RangeFilter addedDate = new RangeFilter();
        /**
         * Purchase place values.
         */
        public StringFilter cast = new StringFilter();
        /**
         * _condition values.
         */
        public StringFilter conditions = new StringFilter();
        /**
         * _location values.
         */
        public StringFilter bookmarks = new StringFilter();
        /**
         * sortBy is searched in _notes and sortField in _tags.
         */
        public String sortBy = "", sortField = "";
        /**
         * Drives _online.
         */
        public TriState isFavourite = TriState.ANY;
        /**
         * Production company names.
         */
        public StringFilter categories = new StringFilter();
        /**
         * Spoken language names.
         */
        public StringFilter excludedLanguages = new StringFilter();
        /**
         * rating drives the budget column and revenue the revenue column.
         */
        public RangeFilter rating = new RangeFilter(), revenue = new RangeFilter();

        /**
         * Fills countries2 from a stored set: "notspecified" sets the flag and every other entry
         * is added. The values are cleared first, and a null set leaves them empty with the flag
         * untouched.
         */
        public void setCountries(Set<String> selection) {
            countries2.values.clear();
            if (selection == null)
                return;
            countries2.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    countries2.notSpecified = true;
                else
                    countries2.values.add(s);
            }
        }

        /**
         * Copies a stored set into directors; there is no marker handling.
         */
        public void setDirectors(Set<String> selection) {
            directors.clear();
            if (selection == null)
                return;
            for (String s : selection) {
                directors.add(s);
            }
        }

        /**
         * Fills conditionsSet from the AUDIOFORMAT set, with the same marker rule.
         */
        public void setLanguages(Set<String> selection) {
            conditionsSet.values.clear();
            if (selection == null)
                return;
            conditionsSet.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    conditionsSet.notSpecified = true;
                else
                    conditionsSet.values.add(s);
            }
        }

        /**
         * Fills lentTo from the AUDIOTRACK_LANGUAGE set, with the same marker rule.
         */
        public void setStudios(Set<String> selection) {
            lentTo.values.clear();
            if (selection == null)
                return;
            lentTo.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    lentTo.notSpecified = true;
                else
                    lentTo.values.add(s);
            }
        }

        /**
         * Parses a "from:max" string into rating. The value is dereferenced before the empty
         * check, so it must not be null; a parse failure resets all four fields, including
         * notSpecified to false.
         */
        public void setRating(String selection) {
            rating.from = -1;
            rating.max = -1;
            rating.unset = true;
            if (selection.equals("notspecified"))
                rating.notSpecified = true;
            else
                rating.notSpecified = false;
            if (TextUtils.isEmpty(selection))
                return;

            try {
                rating.from = Long.parseLong(selection.split(":")[0]);
                rating.max = Long.parseLong(selection.split(":")[1]);
                rating.unset = false;
                rating.notSpecified = false;
            } catch (Exception ex) {
                rating.from = -1;
                rating.max = -1;
                rating.unset = true;
                rating.notSpecified = false;
            }
        }

        /**
         * Fills companies from the CATEGORIES set, with the same marker rule.
         */
        public void setCompanies(Set<String> selection) {
            companies.values.clear();
            if (selection == null)
                return;
            companies.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    companies.notSpecified = true;
                else
                    companies.values.add(s);
            }
        }

        /**
         * Fills conditions from the CONDITION set.
         */
        public void setSpokenLanguages(Set<String> selection) {
            conditions.values.clear();
            if (selection == null)
                return;
            conditions.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    conditions.notSpecified = true;
                else
                    conditions.values.add(s);
            }
        }

        /**
         * Copies the COUNTRY set into audioLanguages without marker handling.
         */
        public void setLabels(Set<String> selection) {
            audioLanguages.clear();
            if (selection == null)
                return;
            for (String s : selection) {
                audioLanguages.add(s);
            }
        }

        /**
         * Fills audio from the COVERTYPE set.
         */
        public void setAudio(Set<String> selection) {
            audio.values.clear();
            if (selection == null)
                return;
            audio.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    audio.notSpecified = true;
                else
                    audio.values.add(s);
            }
        }

        /**
         * Fills formats from the DIGITALCOPY set.
         */
        public void setFormats(Set<String> selection) {
            formats.values.clear();
            if (selection == null)
                return;
            formats.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    formats.notSpecified = true;
                else
                    formats.values.add(s);
            }
        }

        /**
         * Fills countries from the GENRE set.
         */
        public void setSubtitles(Set<String> selection) {
            countries.values.clear();
            if (selection == null)
                return;
            countries.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    countries.notSpecified = true;
                else
                    countries.values.add(s);
            }
        }

        /**
         * Fills certificates from the HIGHDYNAMICRANGE set.
         */
        public void setCertificates(Set<String> selection) {
            certificates.values.clear();
            if (selection == null)
                return;
            certificates.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    certificates.notSpecified = true;
                else
                    certificates.values.add(s);
            }
        }

        //ratings
        public void setRatings(Set<String> selection) {
            // Copies the ITEM_TYPE set into items.
            items.clear();
            if (selection == null)
                return;
            for (String s : selection) {
                items.add(s);
            }
        }

        /**
         * Parses "from:max" into budget (the _lent_due range); empty input or a parse failure
         * leaves it unset.
         */
        public void setReleaseYear(String selection) {
            budget.from = -1;
            budget.max = -1;
            budget.unset = true;
            if (TextUtils.isEmpty(selection))
                return;

            try {
                budget.from = Long.parseLong(selection.split(":")[0]);
                budget.max = Long.parseLong(selection.split(":")[1]);
                budget.unset = false;
            } catch (Exception ex) {
                budget.from = -1;
                budget.max = -1;
                budget.unset = true;
            }
        }

        /**
         * budgetRange as "from:max" for the ADDED_DATE key; "" when unset or a bound is -1.
         */
        public String getYear() {
            if (budgetRange == null || budgetRange.unset || budgetRange.max == -1 || budgetRange.from == -1)
                return "";
            return String.valueOf(budgetRange.from) + ":" + String.valueOf(budgetRange.max);
        }

        /**
         * Copies the LENT_TO set into nominations.
         */
        public void setNominations(Set<String> selection) {
            nominations.clear();
            if (selection == null)
                return;
            for (String s : selection) {
                nominations.add(s);
            }
        }

        /**
         * Aspect ratios for the ASPECT_RATIO key, with the marker when not specified.
         */
        public Set<String> getCountries() {
            if (countries2 == null)
                return new HashSet<String>();
            if (countries2.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            Set<String> result = new HashSet<String>();
            for (String l : countries2.values) {
                result.add(l.toString());
            }
            return result;
        }

        /**
         * Fills bookmarks from the LOCATION set.
         */
        public void setBookmarks(Set<String> selection) {
            bookmarks.values.clear();
            if (selection == null)
                return;
            bookmarks.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    bookmarks.notSpecified = true;
                else
                    bookmarks.values.add(s);
            }
        }

        /**
         * Audio channel values for the AUDIOCHANNELS key.
         */
        public Set<String> getDirectors() {
            if (directors == null)
                return new HashSet<String>();
            return new HashSet<String>(directors);
        }

        /**
         * Fills mediaTypeFilter from the MEDIA_TYPE set, storing Item constant names read back
         * with valueOf; an unknown name throws, which loadFilter's catch absorbs.
         */
        public void setSources(Set<String> selection) {
            mediaTypeFilter.mediaTypes.clear();
            if (selection == null)
                return;
            for (String ms : selection) {
                if (ms.equals("notspecified")) {
                    mediaTypeFilter.notSpecified = true;
                    continue;
                }
                mediaTypeFilter.mediaTypes.add(Item.valueOf(ms));
            }
        }

        /**
         * Audio track types for the AUDIOFORMAT key.
         */
        public Set<String> getLanguages() {
            if (conditionsSet == null)
                return new HashSet<String>();
            if (conditionsSet.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            return new HashSet<String>(conditionsSet.values);
        }

        /**
         * Fills durations from the PARENTAL_RATING_FOR_MOVIES set, parsing each non-marker entry
         * as an int; non-numeric text throws NumberFormatException.
         */
        public void setDurations(Set<String> selection) {
            durations.ids.clear();
            if (selection == null)
                return;
            durations.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    durations.notSpecified = true;
                else
                    durations.ids.add(Integer.parseInt(s));
            }
        }

        /**
         * Audio track names for the AUDIOTRACK_LANGUAGE key.
         */
        public Set<String> getStudios() {
            if (lentTo == null)
                return new HashSet<String>();
            if (lentTo.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            return new HashSet<String>(lentTo.values);
        }

        /**
         * Fills playlistIds from the PARENTAL_RATING_FOR_TV_SERIES set, parsing ints like
         * setDurations.
         */
        public void setSeasons(Set<String> selection) {
            playlistIds.ids.clear();
            if (selection == null)
                return;
            playlistIds.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    playlistIds.notSpecified = true;
                else
                    playlistIds.ids.add(Integer.parseInt(s));
            }
        }

        /**
         * rating as "from:max" for the BUDGET key; "" when incomplete.
         */
        public String getRating() {
            if (rating == null || rating.unset || rating.max == -1 || rating.from == -1)
                return "";
            if (rating.notSpecified) {
                return "notspecified";
            }
            return String.valueOf(rating.from) + ":" + String.valueOf(rating.max);
        }

        /**
         * Parses "from:max" into addedDate2 (_rating); the input must not be null, and a parse
         * failure resets all fields.
         */
        public void setScore(String selection) {
            addedDate2.from = -1;
            addedDate2.max = -1;
            addedDate2.unset = true;
            if (selection.equals("notspecified"))
                addedDate2.notSpecified = true;
            else
                addedDate2.notSpecified = false;
            if (TextUtils.isEmpty(selection))
                return;

            try {
                addedDate2.from = Long.parseLong(selection.split(":")[0]);
                addedDate2.max = Long.parseLong(selection.split(":")[1]);
                addedDate2.unset = false;
                addedDate2.notSpecified = false;
            } catch (Exception ex) {
                addedDate2.from = -1;
                addedDate2.max = -1;
                addedDate2.unset = true;
                addedDate2.notSpecified = false;
            }
        }

        /**
         * Category names for the CATEGORIES key.
         */
        public Set<String> getCompanies() {
            if (companies == null)
                return new HashSet<String>();
            if (companies.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            return new HashSet<String>(companies.values);
        }

        /**
         * Fills categories from the PRODUCTION_COMPANIES set.
         */
        public void setCollections(Set<String> selection) {
            categories.values.clear();
            if (selection == null)
                return;
            categories.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    categories.notSpecified = true;
                else
                    categories.values.add(s);
            }
        }

        /**
         * Condition values for the CONDITION key.
         */
        public Set<String> getSpokenLanguages() {
            if (conditions == null)
                return new HashSet<String>();
            if (conditions.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            return new HashSet<String>(conditions.values);
        }

        /**
         * Parses "from:max" into addedDate (_purchase_date) with the same rules as setScore.
         */
        public void setDuration(String selection) {
            addedDate.from = -1;
            addedDate.max = -1;
            addedDate.unset = true;
            if (selection.equals("notspecified"))
                addedDate.notSpecified = true;
            else
                addedDate.notSpecified = false;
            if (TextUtils.isEmpty(selection))
                return;

            try {
                addedDate.from = Long.parseLong(selection.split(":")[0]);
                addedDate.max = Long.parseLong(selection.split(":")[1]);
                addedDate.unset = false;
                addedDate.notSpecified = false;
            } catch (Exception ex) {
                addedDate.from = -1;
                addedDate.max = -1;
                addedDate.unset = true;
                addedDate.notSpecified = false;
            }
        }

        /**
         * Country names for the COUNTRY key.
         */
        public Set<String> getLabels() {
            if (audioLanguages == null)
                return new HashSet<String>();
            return new HashSet<String>(audioLanguages);
        }

        /**
         * Fills cast from the PURCHASE_PLACE set.
         */
        public void setCast(Set<String> selection) {
            cast.values.clear();
            if (selection == null)
                return;
            cast.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    cast.notSpecified = true;
                else
                    cast.values.add(s);
            }
        }

        /**
         * Cover types for the COVERTYPE key.
         */
        public Set<String> getAudio() {
            if (audio == null)
                return new HashSet<String>();
            if (audio.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            return new HashSet<String>(audio.values);
        }


        /**
         * Parses "from:max" into ratingRange; empty input or a failure leaves it unset.
         */
        public void setVotes(String selection) {
            ratingRange.from = -1;
            ratingRange.max = -1;
            ratingRange.unset = true;
            if (TextUtils.isEmpty(selection))
                return;

            try {
                ratingRange.from = Long.parseLong(selection.split(":")[0]);
                ratingRange.max = Long.parseLong(selection.split(":")[1]);
                ratingRange.unset = false;
            } catch (Exception ex) {
                ratingRange.from = -1;
                ratingRange.max = -1;
                ratingRange.unset = true;
            }
        }

        /**
         * Digital copy names for the DIGITALCOPY key.
         */
        public Set<String> getFormats() {
            if (formats == null)
                return new HashSet<String>();
            if (formats.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            return new HashSet<String>(formats.values);
        }

        /**
         * Fills audioFormats from the REGIONCODE set.
         */
        public void setExcludedGenres(Set<String> selection) {
            audioFormats.values.clear();
            if (selection == null)
                return;
            audioFormats.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    audioFormats.notSpecified = true;
                else
                    audioFormats.values.add(s);
            }
        }

        /**
         * Genre names from countries for the GENRE key.
         */
        public Set<String> getSubtitles() {
            if (countries == null)
                return new HashSet<String>();
            if (countries.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            return new HashSet<String>(countries.values);
        }

        /**
         * Parses "from:max" into budget2 (release_date) with the same rules as setScore.
         */
        public void setBudget(String selection) {
            budget2.from = -1;
            budget2.max = -1;
            budget2.unset = true;
            if (selection.equals("notspecified"))
                budget2.notSpecified = true;
            else
                budget2.notSpecified = false;
            if (TextUtils.isEmpty(selection))
                return;

            try {
                budget2.from = Long.parseLong(selection.split(":")[0]);
                budget2.max = Long.parseLong(selection.split(":")[1]);
                budget2.unset = false;
                budget2.notSpecified = false;
            } catch (Exception ex) {
                budget2.from = -1;
                budget2.max = -1;
                budget2.unset = true;
                budget2.notSpecified = false;
            }
        }

        /**
         * HDR names for the HIGHDYNAMICRANGE key.
         */
        public Set<String> getCertificates() {
            if (certificates == null)
                return new HashSet<String>();
            if (certificates.notSpecified) {
                Set<String> result = new HashSet<String>();
                result.add("notspecified");
                return result;
            }
            return new HashSet<String>(certificates.values);
        }

        /**
         * Parses "from:max" into revenue with the same rules as setScore.
         */
        public void setSize(String selection) {
            revenue.from = -1;
            revenue.max = -1;
            revenue.unset = true;
            if (selection.equals("notspecified"))
                revenue.notSpecified = true;
            else
                revenue.notSpecified = false;
            if (TextUtils.isEmpty(selection))
                return;

            try {
                revenue.from = Long.parseLong(selection.split(":")[0]);
                revenue.max = Long.parseLong(selection.split(":")[1]);
                revenue.unset = false;
                revenue.notSpecified = false;
            } catch (Exception ex) {
                revenue.from = -1;
                revenue.max = -1;
                revenue.unset = true;
                revenue.notSpecified = false;
            }
        }

        /**
         * Item type strings for the ITEM_TYPE key.
         */
        public Set<String> getRatings() {
            if (items == null)
                return new HashSet<String>();
            return new HashSet<String>(items);
        }

        /**
         * Parses "from:max" into personalRating (running_time) with the same rules as setScore.
         */
        public void setPopularity(String selection) {
            personalRating.from = -1;
            personalRating.max = -1;
            personalRating.unset = true;
            if (selection.equals("notspecified"))
                personalRating.notSpecified = true;
            else
                personalRating.notSpecified = false;
            if (TextUtils.isEmpty(selection))
                return;

            try {
                personalRating.from = Long.parseLong(selection.split(":")[0]);
                personalRating.max = Long.parseLong(selection.split(":")[1]);
                personalRating.unset = false;
                personalRating.notSpecified = false;
            } catch (Exception ex) {
                personalRating.from = -1;
                personalRating.max = -1;
                personalRating.unset = true;
                personalRating.notSpecified = false;
            }
        }

        /**
         * budget (_lent_due) as "from:max" for the LENT_DUE key.
         */
        public String getReleaseYear() {
            if (budget == null || budget.unset || budget.max == -1 || budget.from == -1)
                return "";
            return String.valueOf(budget.from) + ":" + String.valueOf(budget.max);
        }

        /**
         * Fills excludedLanguages from the SPOKEN_LANGUAGES set.
         */
        public void setExcludedLanguages(Set<String> selection) {
            excludedLanguages.values.clear();
            if (selection == null)
                return;
            excludedLanguages.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    excludedLanguages.notSpecified = true;
                else
                    excludedLanguages.values.add(s);
            }
        }

        /**
         * Lent-to names for the LENT_TO key.
         */
        public Set<String> getNominations() {
            if (nominations == null)
                return new HashSet<String>();
            return new HashSet<String>(nominations);
        }

        //genres
        public void setGenres(Set<String> selection) {
            // Fills genres (studio names) from the STUDIO set with the same marker rule.
            genres.values.clear();
            if (selection == null)
                return;
            genres.notSpecified = false;
            for (String s : selection) {
                if (s.equals("notspecified"))
                    genres.notSpecified = true;
                else
                    genres.values.add(s);
            }
        }

    

        /**
         * budget2 as "from:max" for the RELEASE_DATE key; "" when incomplete.
         */
        public String getYearRange() {
            if (this.budget2 == null || this.budget2.unset || this.budget2.max == -1 || this.budget2.from == -1) {
                return "";
            }
            if (this.budget2.notSpecified)
                return "notspecified";
            else
                return String.valueOf(this.budget2.from) + ":" + String.valueOf(this.budget2.max);
        }

        /**
         * revenue as "from:max" for the REVENUE key.
         */
        public String getRevenueRange() {
            if (this.revenue == null || this.revenue.unset || this.revenue.max == -1 || this.revenue.from == -1) {
                return "";
            }
            if (this.revenue.notSpecified)
                return "notspecified";
            else
                return String.valueOf(this.revenue.from) + ":" + String.valueOf(this.revenue.max);
        }

        /**
         * personalRating as "from:max" for the RUNNING_TIME key.
         */
        public String getRunningTimeRange() {
            if (this.personalRating == null || this.personalRating.unset || this.personalRating.max == -1 || this.personalRating.from == -1) {
                return "";
            }
            if (this.personalRating.notSpecified)
                return "notspecified";
            else
                return String.valueOf(this.personalRating.from) + ":" + String.valueOf(this.personalRating.max);
        }

        /**
         * Spoken language names from excludedLanguages for the SPOKEN_LANGUAGES key.
         */
        public Set<String> getProductionCompanySet() {
            if (this.excludedLanguages == null) {
                return new HashSet<>();
            } else if (this.excludedLanguages.notSpecified) {
                Set<String> set = new HashSet<>();
                set.add("notspecified");
                return set;
            } else {
                return new HashSet<>(this.excludedLanguages.values);
            }
        }

        /**
         * Location values from bookmarks for the LOCATION key.
         */
        public Set<String> getGenres2() {
            if (bookmarks == null) {
                return new HashSet<>();
            }
            else if (bookmarks.notSpecified) {
                Set<String> result = new HashSet<>();
                result.add("notspecified");
                return result;
            }
            else {
                return new HashSet<>(bookmarks.values);
            }
        }
        /**
         * Fills actors (subtitle names) from the SUBTITLE_LANGUAGE set.
         */
        public void setGenres2(Set<String> data) {
            actors.values.clear();
            if (data == null) {
                return;
            }

            actors.notSpecified = false;
            for(String item : data) {
                if (item.equals("notspecified")) {
                    actors.notSpecified = true;
                }
                else {
                    actors.values.add(item);
                }
            }
        }

        /**
         * Media types as Item constant names for the MEDIA_TYPE key, matching setSources.
         */
        public Set<String> getItemTypes() {
            if (mediaTypeFilter == null) {
                return new HashSet<>();
            }
            else if (mediaTypeFilter.notSpecified) {
                Set<String> result = new HashSet<>();
                result.add("notspecified");
                return result;
            }
            else {
                Set<String> result = new HashSet<>();
                for(Item data : mediaTypeFilter.mediaTypes) {
                    result.add(data.toString());
                }
                return result;
            }
        }

        // Values are Resolution constant names
        public void setResolutions(Set<String> data) {
            // Resolution.valueOf throws on an unknown name, which loadFilter's catch absorbs.
            resolutionFilter.resolutions.clear();
            if (data == null) {
                return;
            }

            resolutionFilter.notSpecified = false;
            for(String item : data) {
                if (item.equals("notspecified")) {
                    resolutionFilter.notSpecified = true;
                }
                else {
                    resolutionFilter.resolutions.add(Resolution.valueOf(item));
                }
            }
        }

        /**
         * Purchase places from cast for the PURCHASE_PLACE key.
         */
        public Set<String> getStudios2() {
            if (cast == null) {
                return new HashSet<>();
            }
            else if (cast.notSpecified) {
                Set<String> result = new HashSet<>();
                result.add("notspecified");
                return result;
            }
            else {
                return new HashSet<>(cast.values);
            }
        }

        /**
         * Production company names from categories for the PRODUCTION_COMPANIES key.
         */
        public Set<String> getCategories() {
            if (categories == null) {
                return new HashSet<>();
            }
            else if (categories.notSpecified) {
                Set<String> result = new HashSet<>();
                result.add("notspecified");
                return result;
            }
            else {
                return new HashSet<>(categories.values);
            }

        }

        /**
         * TV series rating ids as strings for the PARENTAL_RATING_FOR_TV_SERIES key.
         */
        public Set<String> getYears() {
            if (playlistIds == null) {
                return new HashSet<>();
            }
            else if (playlistIds.notSpecified) {
                Set<String> result = new HashSet<>();
                result.add("notspecified");
                return result;
            }
            else {
                Set<String> result = new HashSet<>();
                for(Integer data : playlistIds.ids) {
                    result.add(data.toString());
                }
                return result;
            }
        }

        /**
         * Copies the WATCHED set into awards; the set gives no order, so which entry becomes the
         * first is not fixed.
         */
        public void setAwards(Set<String> data) {
            awards.clear();
            if (data == null) {
                return;
            }

            for(String item : data) {
                awards.add(item);
            }
        }

        /**
         * Movie rating ids as strings for the PARENTAL_RATING_FOR_MOVIES key.
         */
        public Set<String> getRatings2() {
            if (durations == null) {
                return new HashSet<>();
            }
            else if (durations.notSpecified) {
                Set<String> result = new HashSet<>();
                result.add("notspecified");
                return result;
            }
            else {
                Set<String> result = new HashSet<>();
                for(Integer data : durations.ids) {
                    result.add(data.toString());
                }
                return result;
            }
        }

        // Value format is "from:max"
        public void setRunningTime(String value) {
            // Example: "1990:1999" gives from 1990 and max 1999; a null value is handled here
            // because the equals test is on the literal.
            personalRating2.from = -1;
            personalRating2.max = -1;
            personalRating2.unset = true;
            if ("notspecified".equals(value)) {
                personalRating2.notSpecified = true;
            }
            else {
                personalRating2.notSpecified = false;
            }

            if (TextUtils.isEmpty(value)) {
                return;
            }

            try {
                personalRating2.from = Long.parseLong(value.split(":")[0]);
                personalRating2.max = Long.parseLong(value.split(":")[1]);
                personalRating2.unset = false;
                personalRating2.notSpecified = false;
            }
            catch (Exception ignored) {
                personalRating2.from = -1;
                personalRating2.max = -1;
                personalRating2.unset = true;
                personalRating2.notSpecified = false;
            }
        }

        /**
         * Region code names from audioFormats for the REGIONCODE key.
         */
        public Set<String> getTags() {
            if (audioFormats == null) {
                return new HashSet<>();
            }
            else if (audioFormats.notSpecified) {
                Set<String> result = new HashSet<>();
                result.add("notspecified");
                return result;
            }
            else {
                return new HashSet<>(audioFormats.values);
            }

        }

        /**
         * addedDate2 as "from:max" for the PERSONAL_RATING key.
         */
        public String getReleaseDate() {
            if (addedDate2 == null || (addedDate2.unset || (addedDate2.max == -1) || (addedDate2.from == -1))) {
                return "";
            }
            else if (addedDate2.notSpecified) {
                return "notspecified";
            }
            else {
                return String.valueOf(addedDate2.from) + ":" + String.valueOf(addedDate2.max);
            }

        }

        /**
         * addedDate as "from:max" for the PURCHASE_DATE key.
         */
        public String getAddedDate() {
            if (addedDate == null || (addedDate.unset || (addedDate.max == -1) || (addedDate.from == -1))) {
                return "";
            }
            else if (addedDate.notSpecified) {
                return "notspecified";
            }
            else {
                return String.valueOf(addedDate.from) + ":" + String.valueOf(addedDate.max);
            }

        }

        /**
         * ratingRange as "from:max" for the RATING key.
         */
        public String getRatingRange() {
            if (ratingRange == null || (ratingRange.unset || (ratingRange.max == -1) || (ratingRange.from == -1))) {
                return "";
            }
            else {
                return String.valueOf(ratingRange.from) + ":" + String.valueOf(ratingRange.max);
            }

        }

        public RangeFilter revenue2 = new RangeFilter();

        /**
         * NO_FILTER, QUICK_FILTER or FILTER, as given to the constructor.
         */
        public FilterMode getMode() {
            return type;
        }

        /**
         * Falls back to the description when the title is empty.
         */
        public String getDisplayTitle() {
            if (TextUtils.isEmpty(title)) {
                return description;
            }

            return title;
        }
    }

    /**
     * Each filter field's label resource, editor kind and XML Type text. parseFilters switches on
     * ordinal(), so inserting or reordering constants changes which case handles each predicate;
     * preferences use these constants through collectionFilterKey.
     */
    public enum FilterKey {
        UNDEFINED(R.string.empty_string, FilterKind.UNDEFINED, ""),
        NAME(R.string.empty_string, FilterKind.UNDEFINED, ""),
        PLACEHOLDER(R.string.empty_string, FilterKind.UNDEFINED, ""),
        UUID(R.string.empty_string, FilterKind.UNDEFINED, ""),
        DATA_CHANGED(R.string.empty_string, FilterKind.UNDEFINED, ""),
        UPLOADED(R.string.empty_string, FilterKind.UNDEFINED, ""),
        DELETED(R.string.empty_string, FilterKind.UNDEFINED, ""),
        ITEM_TYPE(R.string.filter_Type, FilterKind.ANY_AND_MULTI_SELECT, "Type"),
        MEDIA_TYPE(R.string.media_type, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "MediaType"),
        DIGITALCOPY(R.string.digital_copy,FilterKind. ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "DigitalCopy"),
        REGIONCODE(R.string.region_code, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "RegionCode"),
        HIGHDYNAMICRANGE(R.string.high_dynamic_range, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "HDR"),
        COVERTYPE(R.string.cover_type, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "CoverType"),
        COUNTRY(R.string.details_country, FilterKind.ANY_AND_MULTI_SELECT, "Country"),
        GENRE(R.string.filter_Genre, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Genre"),
        CATEGORIES(R.string.filter_Categories, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "InCategories"),
        ADDED_DATE(R.string.added_date, FilterKind.ANY_AND_DATE_RANGE, "AddedDate"),
        WATCHED(R.string.filter_Watched, FilterKind.ANY_AND_SINGLE_SELECT, ""),
        PARENTAL_RATING_FOR_MOVIES(R.string.filter_Titles_Parental_Rating, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "ParentalRating"),
        PARENTAL_RATING_FOR_TV_SERIES(R.string.filter_Series_Parental_Rating, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "ParentalRating"),
        RATING(R.string.rating, FilterKind.ANY_AND_INT_RANGE, "Rating"),
        PERSONAL_RATING(R.string.personal_rating, FilterKind.ANY_AND_INT_RANGE_WITH_NOTSPECIFIED, "PersonalRating"),
        RUNNING_TIME(R.string.filter_Running_Time, FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Runtime"),
        YEAR(R.string.filter_Year, FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Year"),
        RELEASE_DATE(R.string.details_release_date, FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED, "ReleaseDate"),
        STUDIO(R.string.studio, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Studio"),
        VIDEO_FORMAT(R.string.video_format, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "VideoStandart"),
        IS_MASTEREDIN4K(R.string.is_MasteredIn4K, FilterKind.ANY_AND_SINGLE_SELECT, "MasteredIn4K"),
        IS_3D(R.string.is_3D, FilterKind.ANY_AND_SINGLE_SELECT, "Is3D"),
        ASPECT_RATIO(R.string.details_aspect_ratio, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "AspectRatio"),
        AUDIOTRACK_LANGUAGE(R.string.audiotrack_language, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "AudioTrackLanguage"),
        AUDIOFORMAT(R.string.audioformat, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "AudioFormat"),
        AUDIOCHANNELS(R.string.audiochannels, FilterKind.ANY_AND_MULTI_SELECT, "AudioChannels"),
        SUBTITLE_LANGUAGE(R.string.subtitle_language, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "SubtitleLanguage"),
        LOANED_OUT(R.string.filter_loaned_out, FilterKind.ANY_AND_SINGLE_SELECT, "Loaned"),
        LENT_DUE(R.string.lent_due, FilterKind.ANY_AND_DATE_RANGE, "LentDue"),
        LENT_TO(R.string.lent_to, FilterKind.ANY_AND_MULTI_SELECT, "LentTo"),
        PURCHASE_DATE(R.string.purchase_date, FilterKind.ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED, "PurchaseDate"),
        PURCHASE_PLACE(R.string.purchase_place, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "PurchasePlace"),
        CONDITION(R.string.condition, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Condition"),
        LOCATION(R.string.location, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "Location"),
        NOTES(R.string.notes, FilterKind.TEXT, "Notes"),
        TAGS(R.string.tags, FilterKind.TEXT, "Tags"),
        ONLINE(R.string.filter_Online, FilterKind.ANY_AND_SINGLE_SELECT, "Online"),
        PRODUCTION_COMPANIES(R.string.filter_production_companies, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "ProductionCompany"),
        SPOKEN_LANGUAGES(R.string.filter_spoken_languages, FilterKind.ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED, "SpokenLanguage"),
        BUDGET(R.string.filter_budget, FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Budget"),
        REVENUE(R.string.filter_revenue, FilterKind.ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED, "Revenue")
        ;

        private int labelResource;
        private String key;
        private FilterKind kind;

        /**
         * Returns the first constant whose key text matches, so keys shared by several constants
         * resolve to the earliest one, and an empty key matches UNDEFINED.
         */
        public static FilterKey fromKey(String key) {
            for (FilterKey item : values()) {
                if (item.key.equals(key)) {
                    return item;
                }
            }

            // Several keys all map to the watched filter
            if ("Watched".equals(key) || "NotWatchedBy".equals(key) || "WatchedBy".equals(key)) {
                return WATCHED;
            }

            return UNDEFINED;
        }

        /**
         * The label, kind and key given here are the only values stored.
         */
        FilterKey (int labelResource, FilterKind kind, String dbKey) {
            this.labelResource = -1;
            this.kind = FilterKind.UNDEFINED;

            this.labelResource = labelResource;
            this.kind = kind;
            key = dbKey;
        }

        public int getLabelResource() {
            return labelResource;
        }

        public FilterKind getKind() {
            return kind;
        }
    }

    /**
     * Editor kinds a FilterKey declares for its field: single or multi select, date, int or value
     * ranges, text, each optionally with a not-specified choice.
     */
    public enum FilterKind {
        UNDEFINED,
        ANY_AND_SINGLE_SELECT,
        ANY_AND_MULTI_SELECT,
        ANY_AND_MULTI_SELECT_WITH_NOTSPECIFIED,
        CUSTOM_STRING_AND_SINGLE_SELECT,
        ANY_AND_DATE_RANGE,
        ANY_AND_DATE_RANGE_WITH_NOTSPECIFIED,
        ANY_AND_INT_RANGE,
        ANY_AND_INT_RANGE_WITH_NOTSPECIFIED,
        ANY_AND_INT_VALUES_RANGE,
        ANY_AND_INT_VALUES_RANGE_WITH_NOTSPECIFIED,
        TEXT
    }

    /**
     * Media types with a label resource and the value stored in media_type and written to XML.
     */
    public enum Item {
        ANY(R.string.any, ""),
        MOVIE(R.string.Movie, "Movie"),
        TV_SERIES(R.string.TVSerie, "TV Serie"),
        MUSIC(R.string.Music, "Music"),
        DOCUMENTARY(R.string.Documentary, "Documentary"),
        OTHER(R.string.Other, "Other");

        private int labelResource;
        private String value;

        /**
         * Linear search by value; an unknown value returns ANY.
         */
        public static Item fromValue(String value) {
            for (Item item : values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }

            return ANY;
        }

        Item(int labelResource, String value) {
            this.labelResource = labelResource;
            this.value = value;
        }

        public int getLabelResource() {
            return labelResource;
        }

        public String getValue() {
            return value;
        }

        /**
         * (label, constant) pairs in declaration order; getValueOptions passes false so ANY is not
         * offered.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> getEntries(Activity context, boolean withAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
            Item []values = Item.values();
            for (Item item : values) {
                if (!withAny && item == Item.ANY) {
                    continue;
                }

                entries.add(new AbstractMap.SimpleEntry<>(context.getString(item.getLabelResource()), item));
            }
            return entries;
        }
    }

    /**
     * Three-way choice where ANY means no condition; YES and NO select the 1 or 0 form in the SQL
     * helpers and True or False in XML.
     */
    public enum TriState {
        ANY(R.string.any),
        YES(R.string.yes),
        NO(R.string.no);

        private int labelRes;

        TriState(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * (label, constant) pairs; with withAny false only YES and NO are offered.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(Activity context, boolean withAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
            TriState []values = TriState.values();
            for (TriState item : values) {
                if (!withAny && item == TriState.ANY) {
                    continue;
                }

                entries.add(new AbstractMap.SimpleEntry<>(context.getString(item.getLabelRes()), item));
            }
            return entries;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }
}
