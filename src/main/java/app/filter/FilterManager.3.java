package app.filter;

import android.app.Activity;
import android.content.SharedPreferences;

import dk.alvelor.mymovies3forandroidfree.R;
import app.core.AppSettings;
import app.core.LocalizedStrings;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class FilterManager {

    public static class IntSelection implements Serializable {

        public ArrayList<Integer> ids;
        public boolean notSpecified;

        public IntSelection() {
            ids = new ArrayList<>();
            notSpecified = false;
        }

        /**
         * Empty only when no id is chosen and "not specified" is off; either one alone counts as a
         * selection.
         */
        public Boolean isEmpty() {
            return ids.isEmpty() && !notSpecified;
        }

    }

    public enum TriState {
        ANY(R.string.any),
        YES(R.string.yes),
        NO(R.string.no);

        /**
         * Pairs each localized label with its constant, in declaration order; ANY is left out when
         * includeAny is false.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(Activity activity, boolean includeAny) {
            var myList = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
            for (TriState value : TriState.values()) {
                if (!includeAny && value == TriState.ANY) continue;
                myList.add(new AbstractMap.SimpleEntry<>(activity.getString(value.getLabelRes()), value));
            }
            return myList;
        }

        private int labelRes;

        TriState(int labelRes) {
            this.labelRes = labelRes;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    public enum FilterMode {
        NO_FILTER,
        QUICK_FILTER,
        FILTER
    }

    private final Filter noFilter = new Filter(FilterMode.NO_FILTER);

    private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);

    private final ArrayList<Filter> filters = new ArrayList<>();

    /**
     * Always noFilter, quickFilter or an element of filters, so comparing by reference shows which
     * one is active.
     */
    private Filter currentFilter = noFilter;

    /**
     * Reads a stored filter; index -1 is the quick filter, other indexes are saved filters.
     */
    private Filter loadFilter(SharedPreferences sp, int filterIndex) {

        Filter filter;
        // The quick filter has no title, key or flags; only its criteria are stored.
        if (filterIndex == -1) {
            filter = new Filter(FilterMode.QUICK_FILTER);
        } else {
            filter = new Filter(FilterMode.FILTER);
            filter.title = sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.NAME), "");
            filter.description = sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.PLACEHOLDER), "");
            filter.key = sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.UUID), "");
            filter.movieId = sp.getLong(AppSettings.collectionFilterKey(filterIndex, FilterSetting.DATA_CHANGED), -1L);
            filter.hidden = sp.getBoolean(AppSettings.collectionFilterKey(filterIndex, FilterSetting.UPLOADED), false);
            filter.modified = sp.getBoolean(AppSettings.collectionFilterKey(filterIndex, FilterSetting.DELETED), false);
        }

        // The first read that throws ends the block, and every field after it keeps its default.
        // TriState values must be stored as the exact constant name, or valueOf throws.
        try {
            // Each setter reads the key paired with it here, so changing a pairing changes which
            // stored value that field gets. A missing set arrives as an empty set.
            filter.setRatings(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.ITEM_TYPE), new HashSet<>()));
            filter.setSources(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.MEDIA_TYPE), new HashSet<>()));
            filter.setFormats(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.DIGITALCOPY), new HashSet<>()));
            filter.setExcludedGenres(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.REGIONCODE), new HashSet<>()));
            filter.setCertificates(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.HIGHDYNAMICRANGE), new HashSet<>()));
            filter.setAudio(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.COVERTYPE), new HashSet<>()));
            filter.setLabels(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.COUNTRY), new HashSet<>()));
            filter.setSubtitles(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.GENRE), new HashSet<>()));
            filter.setCategories(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.CATEGORIES), new HashSet<>()));
            filter.setYear(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.ADDED_DATE), ""));
            filter.setCustomValues(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.WATCHED), new HashSet<>()));
            filter.setDurations(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.PARENTAL_RATING_FOR_MOVIES), new HashSet<>()));
            filter.setSeasons(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.PARENTAL_RATING_FOR_TV_SERIES), new HashSet<>()));
            filter.setVotes(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.RATING), ""));
            filter.setScore(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.PERSONAL_RATING), ""));
            filter.setPopularity(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.RUNNING_TIME), ""));
            filter.setRunningTime(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.YEAR), ""));
            filter.setBudget(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.RELEASE_DATE), ""));
            filter.setGenres(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.STUDIO), new HashSet<>()));
            filter.setVideoStandards(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.VIDEO_FORMAT), new HashSet<>()));
            filter.hasTrailer = TriState.valueOf(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.IS_MASTEREDIN4K), TriState.ANY.toString()));
            filter.hasPoster = TriState.valueOf(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.IS_3D), TriState.ANY.toString()));
            filter.setCountries(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.ASPECT_RATIO), new HashSet<>()));
            filter.setStudios(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.AUDIOTRACK_LANGUAGE), new HashSet<>()));
            filter.setLanguages(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.AUDIOFORMAT), new HashSet<>()));
            filter.setDirectors(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.AUDIOCHANNELS), new HashSet<>()));
            filter.setGenres2(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.SUBTITLE_LANGUAGE), new HashSet<>()));
            filter.isSeen = TriState.valueOf(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.LOANED_OUT), TriState.ANY.toString()));
            filter.setNominations(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.LENT_TO), new HashSet<>()));
            filter.setReleaseYear(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.LENT_DUE), ""));
            filter.setDuration(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.PURCHASE_DATE), ""));
            filter.setCast(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.PURCHASE_PLACE), new HashSet<>()));
            filter.setSpokenLanguages(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.CONDITION), new HashSet<>()));
            filter.setBookmarks(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.LOCATION), new HashSet<>()));
            filter.sortBy = sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.NOTES), "");
            filter.sortField = sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.TAGS), "");
            filter.isFavourite = TriState.valueOf(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.ONLINE), TriState.ANY.toString()));
            filter.setCollections(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.PRODUCTION_COMPANIES), new HashSet<>()));
            filter.setExcludedLanguages(sp.getStringSet(AppSettings.collectionFilterKey(filterIndex, FilterSetting.SPOKEN_LANGUAGES), new HashSet<>()));
            filter.setRating(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.BUDGET), ""));
            filter.setSize(sp.getString(AppSettings.collectionFilterKey(filterIndex, FilterSetting.REVENUE), ""));
        } catch (Exception e) {
            // Values that cannot be read keep their defaults.
        }

        return filter;
    }

    /**
     * ANY adds nothing; YES and NO each add one condition on _online.
     */
    private void appendOnlineClause(StringBuilder sb) {
        if (currentFilter.isFavourite == TriState.ANY) {
            return;
        }

        var part = new StringBuilder("");
        // The first clause opens the WHERE and later ones join with AND, so the builder must hold
        // only this filter's clauses.
        part.append(sb.length() == 0 ? " WHERE " : " AND ");
        if (currentFilter.isFavourite == TriState.YES) {
            part.append("(_online = 1)");
        } else if (currentFilter.isFavourite == TriState.NO) {
            part.append("(_online = 0)");
        }
        sb.append(part);
    }

    private void reload() {

        // The list is rebuilt from preferences, so Filter objects held from an earlier load are no
        // longer current after this.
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

    private void appendParentalRatingClause(StringBuilder sb) {
        if ((currentFilter.durations == null || currentFilter.durations.ids.size() == 0) && !currentFilter.durations.notSpecified) {
            return;
        }

        // "Not specified" takes precedence: selected ids are ignored and only rows without a
        // rating, stored as NULL or -1, match.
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
                // Labels come from the table for the current country, so which ids match depends
                // on that setting.
                HashMap<Integer, String> ratingLabels = (HashMap<Integer, String>) LocalizedStrings.INSTANCE.getOtherRatingLabels().get(AppSettings.getInstance().getCountry());
                var label = ratingLabels.get(id);
                // Every rating id that shares the selected id's label is included
                var idsWithOneLabel = new ArrayList<Integer>();
                for (Map.Entry<Integer, String> entry : ratingLabels.entrySet()) {
                    if (label.equals(entry.getValue()) && !idsWithOneLabel.contains(entry.getKey())) {
                        idsWithOneLabel.add(entry.getKey());
                    }
                }
                // For example, with labels {1: "12", 2: "12", 3: "16"} and id 1 selected, this
                // writes "1, 2", giving "parental_rating IN (1, 2)". Two selected ids that share a
                // label each add the whole group again, which repeats values without changing the
                // match.
                for (var value : idsWithOneLabel) {
                    if (!first) {
                        part.append(value);
                        first = true;
                    } else {
                        part.append(", " + value);
                    }
                }
            }
            // If nothing was appended, "IN (0)" keeps the SQL valid instead of leaving "IN (".
            if (part.charAt(part.length() - 1) == '(') {
                part.append("0)");
            } else {
                part.append(")");
            }
            sb.append(part);
        }
    }

}
