package app.filter;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import app.core.AppSettings;
import app.core.LocalizedStrings;
import app.database.MovieDatabase;
import app.model.MediaFormat;
import app.model.RegionCode;
import dk.alvelor.mymovies3forandroidfree.R;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class FilterManager {
    /**
     * The choice builders and the database calls use this Activity for strings and queries, so it
     * has to be set before they run.
     */
    private Activity activity = null;

    /**
     * Holds the selected values for one criterion. notSpecified selects items that have no value
     * at all for that criterion.
     */
    public static class StringFilter implements Serializable {
        public ArrayList<String> values = new ArrayList<>();
        public boolean notSpecified = false;

        /**
         * A filter counts as empty only when it has no values and notSpecified is false.
         * notSpecified alone still makes it active.
         */
        public Boolean isEmpty() {
            return values.isEmpty() && !notSpecified;
        }
    }

    public static class ResolutionFilter implements Serializable {
        public ArrayList<Resolution> resolutions = new ArrayList<>();
        public boolean notSpecified = false;

        /**
         * Same rule as StringFilter: a ResolutionFilter with no resolutions but notSpecified set
         * is still active.
         */
        public Boolean isEmpty() {
            return resolutions.isEmpty() && !notSpecified;
        }
    }


    public enum FilterMode {NO_FILTER, QUICK_FILTER, FILTER}
    ;

    public enum Resolution {
        ANY(""), PAL("PAL"), NTSC("NTSC"), _480i("408i"), _480p("480p"), _720i("720i"), _720p("720p"),
        _1080i("1080i"), _1080p("1080p"), _2160i("2160i"), _2160p("2160p");
        private String label;

        Resolution(String label) {
            this.label = label;
        }

        /**
         * A label that matches no constant, including null, gives ANY, so callers always get a
         * non-null value.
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
         * Entries follow declaration order, with the label as key and the constant as value.
         * Passing includeAny as false drops only ANY.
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
     * This class is a singleton, and its private constructor keeps other code from making a second
     * instance.
     */
    private static FilterManager instance;
    private final Filter noFilter = new Filter(FilterMode.NO_FILTER);
    private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);
    private final ArrayList<Filter> filters = new ArrayList<>();
    /**
     * The manager starts on noFilter. noFilter is final, while quickFilter can be replaced.
     */
    private Filter currentFilter = noFilter;

    private FilterManager() {
    }

    private void appendCountryFilter(StringBuilder query) {
        if (currentFilter.audioLanguages == null || currentFilter.audioLanguages.size() == 0) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder("");
        // Each clause builder checks whether the query is still empty. The first clause added
        // opens with WHERE and every later one chains with AND, so the order of calls decides
        // which clause carries the WHERE.
        stringBuilder.append(query.length() == 0 ? " WHERE ":" AND ").append("countries.name IN (");
        // firstPass puts ", " before every value except the first. For values X and Y the list
        // reads 'X', 'Y'.
        boolean firstPass = false;

        for (String elem : currentFilter.audioLanguages) {
            if (firstPass) {
                // DatabaseUtils.sqlEscapeString returns the value already wrapped in single quotes
                // with inner quotes doubled. No quotes are added here, unlike the builders that
                // use sanitizeSqlValue.
                stringBuilder.append(", ").append(DatabaseUtils.sqlEscapeString(elem));
            } else {
                stringBuilder.append(DatabaseUtils.sqlEscapeString(elem));
                firstPass = true;
            }
        }
        stringBuilder.append(")");
        query.append(stringBuilder);
    }


    private void appendSpokenLanguageFilterIfSet(StringBuilder query) {
        // The method returns early only when there are no values and notSpecified is false. Either
        // a value or notSpecified on its own is enough for the clause to be added.
        if ((currentFilter.excludedLanguages == null || currentFilter.excludedLanguages.values.size() == 0) &&
                !currentFilter.excludedLanguages.notSpecified) {
            return;
        }

        // Once the filter is active, this only adds the clause built by appendNoItemTypeClause,
        // not the value list.
        appendNoItemTypeClause(query);
    }

    private void appendCoverTypeFilter(StringBuilder query) {
        if ((currentFilter.audio == null || currentFilter.audio.values.size() == 0) &&
                !currentFilter.audio.notSpecified) {
            return;
        }

        // When notSpecified is set, it takes precedence and any values are ignored. Only rows
        // whose cover_type is NULL match.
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
                    // The quotes around each value are added here, around the output of
                    // sanitizeSqlValue.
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

    private void appendSpokenLanguageFilter(StringBuilder query) {
        if ((currentFilter.excludedLanguages == null || currentFilter.excludedLanguages.values.size() == 0) &&
                !currentFilter.excludedLanguages.notSpecified) {
            return;
        }

        if (currentFilter.excludedLanguages.notSpecified) {
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("movie_items.rowid NOT IN (SELECT DISTINCT movie_item_id FROM spoken_languages WHERE movie_item_id IS NOT NULL)");
            query.append(stringBuilder);
        } else {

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

    private void appendCoverTypeFilterIfSet(StringBuilder query) {
        if ((currentFilter.audio == null || currentFilter.audio.values.size() == 0) &&
                !currentFilter.audio.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    private void appendAudioLanguageFilterIfSet(StringBuilder query) {
        if ((currentFilter.excludedLanguages == null || currentFilter.excludedLanguages.values.size() == 0) &&
                !currentFilter.excludedLanguages.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    private void appendCoverTypeOptionalClause(StringBuilder query) {
        if ((currentFilter.audio == null || currentFilter.audio.values.size() == 0) &&
                !currentFilter.audio.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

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
            // The three parentheses close, in turn, the name_internal IN list, the digital_copy_id
            // subquery and the outer rowid IN subquery.
            stringBuilder.append(")))");
            query.append(stringBuilder);
        }
    }

    private void appendStudioFilterIfSet(StringBuilder query) {
        if ((currentFilter.genres == null || currentFilter.genres.values.size() == 0) &&
                !currentFilter.genres.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    private void appendDigitalCopyFilterIfSet(StringBuilder query) {
        if ((currentFilter.formats == null || currentFilter.formats.values.size() == 0) &&
                !currentFilter.formats.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    private void appendStudioOptionalClause(StringBuilder query) {
        if ((currentFilter.genres == null || currentFilter.genres.values.size() == 0) &&
                !currentFilter.genres.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    private void appendSubtitleFilterIfSet(StringBuilder query) {
        if ((currentFilter.formats == null || currentFilter.formats.values.size() == 0) &&
                !currentFilter.formats.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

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

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getGenreChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> choices = new ArrayList<>();
        ArrayList<AbstractMap.SimpleEntry<String, Integer>> my_choices = new ArrayList<>();

        // The labels come from the map for the current country setting, so the choices change with
        // that setting.
        for (Map.Entry<Integer, String> entry : LocalizedStrings.INSTANCE.getOtherRatingLabels().get
                (AppSettings.getInstance().getCountry()).entrySet()) {
            // The pairs are flipped so the localized label becomes the key and the rating key
            // becomes the value.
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

            // Genre ids are derived from this list's order, as noted below.
            ArrayList<String> genres = MovieDatabase.instance.getGenres(activity, false, false);
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("items_genres.genre_id IN (");
            boolean firstPass = false;

            // A genre's id is its one-based position in the genre list
            for (String elem : currentFilter.countries.values) {
                // A selected value that is not in the current genre list adds no id.
                if (genres.contains(elem)) {
                    // Worked example: with genres ["A", "B", "C"] and "C" selected, indexOf gives
                    // 2 and the pre-increment writes 3. The order returned by getGenres therefore
                    // decides every id written here.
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


    private void appendSubtitleFilterOptional(StringBuilder query) {
        if ((currentFilter.actors == null || currentFilter.actors.values.size() == 0) &&
                !currentFilter.actors.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getAudioChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> choices = new ArrayList<>();
        ArrayList<AbstractMap.SimpleEntry<String, Integer>> my_choices = new ArrayList<>();

        for (Map.Entry<Integer, String> entry : LocalizedStrings.INSTANCE.getTvSerieRatingLabels().get
                (AppSettings.getInstance().getCountry()).entrySet()) {
            // The pairs are flipped so the localized label becomes the key and the rating key
            // becomes the value.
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
            // Same derivation as in appendGenreFilter: a genre's id is its one-based position in
            // this list.
            ArrayList<String> genres = MovieDatabase.instance.getGenres(activity, false, false);
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("items_genres.genre_id IN (");
            boolean firstPass = false;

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

    private void appendSubtitleFilterAlt(StringBuilder query) {
        if ((currentFilter.actors == null || currentFilter.actors.values.size() == 0) &&
                !currentFilter.actors.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getProductionCompanyChoices() {

        ArrayList<AbstractMap.SimpleEntry<String, Object>> map = new ArrayList<>();
        // Each name is used both as the shown label and as the value that gets stored.
        ArrayList<String> values = MovieDatabase.instance.getColumnValuesFiltered(activity, "production_companies", "name", false);


        for (String value:values) {
            map.add(new AbstractMap.SimpleEntry<>(value, value));
        }
        return map;
    }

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
            // Same derivation as in appendGenreFilter: a genre's id is its one-based position in
            // this list.
            ArrayList<String> genres = MovieDatabase.instance.getGenres(activity, false, false);
            StringBuilder stringBuilder = new StringBuilder("");
            stringBuilder.
                    append(query.length() != 0 ? " AND " : " WHERE ").
                    append("items_genres.genre_id IN (");
            boolean firstPass = false;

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


    private void appendTagFilter(StringBuilder query) {
        if (TextUtils.isEmpty(currentFilter.sortField)) {
            return;
        }

        // A null or empty sortField adds nothing. Otherwise it is matched as a substring anywhere
        // in _tags, so "ab" also matches a tag such as "cab".
        query.append(query.length() == 0 ? " WHERE " : " AND ").append("(").append("_tags").append(" LIKE '%" +  MovieDatabase.instance.sanitizeSqlValue(currentFilter.sortField) + "%')");
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getDateRangeChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> choices = new ArrayList<>();

        // Both ends of the date range start at the current time.
        choices.add(new AbstractMap.SimpleEntry<>(activity.getString(R.string.start_date), new Date()));
        choices.add(new AbstractMap.SimpleEntry<>(activity.getString(R.string.end_date), new Date()));

        return choices;
    }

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
            // The three parentheses close the name_internal IN list, the high_dynamic_range_id
            // subquery and the outer rowid IN subquery.
            stringBuilder.append(")))");
            query.append(stringBuilder);
        }
    }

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
                    // Each resolution is written as its label, so _720p becomes '720p'. The stored
                    // video_standard has to hold the same text for a row to match.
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

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getPurchasePlaceChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> map = new ArrayList<>();
        ArrayList<String> tables = new ArrayList<>();

        tables.add("movie_items");
        // The purchase places are read from disc_items, with movie_items passed as the one related
        // table.
        ArrayList<String> values = MovieDatabase.instance.getDistinctValues(activity, "disc_items", "_purchase_place", false, tables);

        for (String value:values) {
            map.add(new AbstractMap.SimpleEntry<>(value, value));
        }
        return map;
    }

    private void appendHdrFilterIfSet(StringBuilder query) {
        if ((currentFilter.certificates == null || currentFilter.certificates.values.size() == 0) &&
                !currentFilter.certificates.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    private void appendVideoStandardFilterIfSet(StringBuilder query) {
        if ((currentFilter.resolutionFilter == null || currentFilter.resolutionFilter.resolutions.size() == 0) &&
                !currentFilter.resolutionFilter.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getRatingRangeChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> choices = new ArrayList<>();

        // The rating range starts out as 0 to 10.
        choices.add(new AbstractMap.SimpleEntry<>(activity.getString(R.string.from), 0));
        choices.add(new AbstractMap.SimpleEntry<>(activity.getString(R.string.to), 10));

        return choices;
    }

    private void appendHdrOptionalClause(StringBuilder query) {
        if ((currentFilter.certificates == null || currentFilter.certificates.values.size() == 0) &&
                !currentFilter.certificates.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    private void appendVideoStandardOptionalClause(StringBuilder query) {
        if ((currentFilter.resolutionFilter == null || currentFilter.resolutionFilter.resolutions.size() == 0) &&
                !currentFilter.resolutionFilter.notSpecified) {
            return;
        }

        appendNoItemTypeClause(query);
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> getCountryChoices() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> map = new ArrayList<>();
        ArrayList<String> regionNames =
                MovieDatabase.instance.getRegionNames(activity, false);

        for (String name : regionNames) {
            // The shown label is the localized region name, while the value stays the raw name
            // from the database.
            map.add(new AbstractMap.SimpleEntry<>(RegionCode.LOOKUP.getName(activity, name), name));
        }
        return map;
    }

    private void appendDiscTypeFilter(StringBuilder query) {
        if (currentFilter.items == null || currentFilter.items.size() == 0) {
            return;
        }

        ArrayList<String> mediaFormats = new ArrayList<>();
        MediaFormat[] mediaFormatArray = MediaFormat.values();

        for (MediaFormat mediaFormat : mediaFormatArray) {
            // Builds the set of labels a selected item may match. UNDEFINED is left out, so its
            // label never adds an id, and a label shared by several formats is listed once.
            if (mediaFormat != MediaFormat.UNDEFINED && !mediaFormats.contains(mediaFormat.getLabel())) {
                mediaFormats.add(mediaFormat.getLabel());
            }
        }

        StringBuilder stringBuilder = new StringBuilder("");
        stringBuilder.append(query.length() == 0 ? " WHERE ":" AND ").append("(").
                append("disc_item_type_id").append(" IN (");
        boolean firstPass = false;

        for (String elem : currentFilter.items) {
            // Selected items that match no known label are skipped without adding anything, which
            // can leave the IN list empty until the placeholder below fills it.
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
        // The last ")" closes the "(" opened before disc_item_type_id, so the whole clause is
        // wrapped in parentheses. If the selected labels map to ranks 2 and 5, the query gains "
        // WHERE (disc_item_type_id IN (2, 5))", or " AND (…)" when a clause came before it.
        query.append(stringBuilder.append(")"));
    }

}
