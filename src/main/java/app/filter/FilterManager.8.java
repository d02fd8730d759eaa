package app.filter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import app.core.AppSettings;
import app.database.MovieDatabase;
import app.settings.SettingKey;
import app.settings.SettingsDefaults;
import dk.alvelor.mymovies3forandroidfree.R;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds the saved filters, the quick filter and the filter in use, and turns the current filter
 * into SQL fragments. Every appender reads currentFilter when it runs, so select the filter before
 * building a clause.
 */
public class FilterManager {

    // Singleton instance.
    private static FilterManager instance;

    private final Filter noFilter    = new Filter(FilterMode.NO_FILTER);
    private Filter quickFilter       = new Filter(FilterMode.QUICK_FILTER);
    private final ArrayList<Filter> filters = new ArrayList<>();
    private Activity activity = null;
    private Filter currentFilter = noFilter;

    public static class IntSetFilter implements Serializable {
        public ArrayList<Integer> ids = new ArrayList<>();
        public boolean notSpecified = false;

        /**
         * notSpecified alone makes the filter active even when no ids are chosen.
         */
        public Boolean isEmpty() {
            return ids.isEmpty() && !notSpecified;
        }
    }

    public static class StringFilter implements Serializable {
        public ArrayList<String> values = new ArrayList<>();
        public boolean notSpecified = false;

        public Boolean isEmpty() {
            return values.isEmpty() && !notSpecified;
        }
    }

    public static class RangeFilter implements Serializable {
        public long from = -1;
        public long max = -1;
        public boolean unset = true;
        public boolean notSpecified = false;

        /**
         * A range counts as default only when both bounds are -1, unset is true and notSpecified
         * is false.
         */
        public Boolean isDefault() {
            return from == -1 && max == -1 && unset && !notSpecified;
        }
    }

    public static class DateRangeFilter implements Serializable {
        public long from = -1;
        public long max = -1;
        public boolean unset = true;

        public Boolean isDefault() {
            return from == -1 && max == -1 && unset;
        }
    }

    public enum Resolution {
        ANY(""),
        PAL("PAL"),
        NTSC("NTSC"),
        _480i("408i"),
        _480p("480p"),
        _720i("720i"),
        _720p("720p"),
        _1080i("1080i"),
        _1080p("1080p"),
        _2160i("2160i"),
        _2160p("2160p");

        private String label;

        Resolution(String label) {
            this.label = label;
        }

        public String getLabel() {
            return this.label;
        }

        /**
         * A null or unmatched label maps to ANY rather than throwing.
         */
        public static Resolution fromLabel(String label) {
            for (Resolution r : values()) {
                if (r.label.equals(label))
                    return r;
            }
            return ANY;
        }

        /**
         * Entries follow declaration order. Key and value are the label and the enum constant.
         * includeAny decides whether ANY is offered.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(boolean includeAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> resolutions = new ArrayList<>();
            for (Resolution r : values()) {
                if (includeAny || r != ANY) {
                    resolutions.add(new AbstractMap.SimpleEntry<String, Object>(r.getLabel(), r));
                }
            }
            return resolutions;
        }
    }

    public static class ResolutionFilter implements Serializable {
        public ArrayList<Resolution> resolutions = new ArrayList<>();
        public boolean notSpecified = false;

        public Boolean isEmpty() {
            return resolutions.isEmpty() && !notSpecified;
        }
    }


    public static class ItemSet implements Serializable {
        public ArrayList<Item> mediaTypes = new ArrayList<>();
        public boolean notSpecified = false;

        public Boolean isDefault() {
            return mediaTypes.isEmpty() && !notSpecified;
        }
    }

    /**
     * Every nested type here is Serializable, so a whole Filter can be serialized. New field types
     * must be Serializable too.
     */
    public static class Filter implements Serializable {
        private FilterMode type = FilterMode.NO_FILTER;
        public String title = "";
        public String description = "";
        public String key = "";
        public long movieId = -1;
        public boolean modified = false;
        public boolean hidden = false;

        public ArrayList<String> items = new ArrayList<>();
        public ItemSet mediaTypeFilter = new ItemSet();
        public StringFilter formats = new StringFilter();
        public StringFilter audioFormats = new StringFilter();
        public StringFilter certificates = new StringFilter();
        public StringFilter audio = new StringFilter();
        public ArrayList<String> audioLanguages = new ArrayList<>();
        public StringFilter countries = new StringFilter();
        public StringFilter companies = new StringFilter();

        public DateRangeFilter budgetRange = new DateRangeFilter();
        public ArrayList<String> awards = new ArrayList<>();

        public IntSetFilter durations = new IntSetFilter();

        public IntSetFilter playlistIds = new IntSetFilter();
        public DateRangeFilter ratingRange = new DateRangeFilter();

        public RangeFilter addedDate2 = new RangeFilter();
        public RangeFilter personalRating = new RangeFilter();
        public RangeFilter personalRating2 = new RangeFilter();

        public RangeFilter budget2 = new RangeFilter();

        public StringFilter genres = new StringFilter();
        public ResolutionFilter resolutionFilter = new ResolutionFilter();
        public TriState hasTrailer = TriState.ANY;
        public TriState hasPoster = TriState.ANY;
        public StringFilter countries2 = new StringFilter();
        public StringFilter lentTo = new StringFilter();
        public StringFilter actors = new StringFilter();
        public StringFilter conditionsSet = new StringFilter();

        public ArrayList<String> directors = new ArrayList<>();
        public TriState isSeen = TriState.ANY;
        public FilterManager.DateRangeFilter budget = new FilterManager.DateRangeFilter();
        public ArrayList<String> nominations = new ArrayList<>();
        public RangeFilter addedDate = new RangeFilter();
        public StringFilter cast = new StringFilter();
        public StringFilter conditions = new StringFilter();
        public StringFilter bookmarks = new StringFilter();
        public String sortBy = "";
        public String sortField = "";
        public TriState isFavourite = TriState.ANY;
        public StringFilter categories = new StringFilter();
        public StringFilter excludedLanguages = new StringFilter();
        public RangeFilter rating = new RangeFilter();
        public RangeFilter revenue = new FilterManager.RangeFilter();

        public Filter(FilterMode type) {
            this.type = type;
        }

        public String getYearRange() {
            // Returns "from:max", such as "1990:2000", built from budget2. notSpecified is
            // reported only when both bounds are set, so an incomplete range returns "" even with
            // notSpecified.
            if (this.budget2 == null || this.budget2.unset || this.budget2.max == -1 || this.budget2.from == -1) {
                return "";
            }
            if (this.budget2.notSpecified)
                return "notspecified";
            else
                return String.valueOf(this.budget2.from) + ":" + String.valueOf(this.budget2.max);
        }

        public String getRevenueRange() {
            if (this.revenue == null || this.revenue.unset || this.revenue.max == -1 || this.revenue.from == -1) {
                return "";
            }
            if (this.revenue.notSpecified)
                return "notspecified";
            else
                return String.valueOf(this.revenue.from) + ":" + String.valueOf(this.revenue.max);
        }

        public String getRunningTimeRange() {
            // Built from personalRating. With from 90 and max 120 this returns "90:120".
            if (this.personalRating == null || this.personalRating.unset || this.personalRating.max == -1 || this.personalRating.from == -1) {
                return "";
            }
            if (this.personalRating.notSpecified)
                return "notspecified";
            else
                return String.valueOf(this.personalRating.from) + ":" + String.valueOf(this.personalRating.max);
        }

        /**
         * Built from excludedLanguages. A new set is returned on every call, so the caller may
         * change it freely. notSpecified yields the single marker "notspecified".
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
    }

    public enum TriState {
        ANY(R.string.any),
        YES(R.string.yes),
        NO(R.string.no);

        private int label;

        TriState(int label) {
            this.label = label;
        }

        public int getLabelRes() {
            return this.label;
        }

        /**
         * Labels come from string resources through activity, so this needs a live activity.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(Activity activity, boolean includeAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> bools = new ArrayList<>();
            for (TriState b : values()) {
                if (includeAny || b != ANY) {
                    bools.add(new AbstractMap.SimpleEntry<String, Object>(activity.getString(b.getLabelRes()), b));
                }
            }
            return bools;
        }
    }

    public enum FilterMode {
        NO_FILTER,
        QUICK_FILTER,
        FILTER
    }

    /**
     * Appends only when the revenue range is complete (unset false, both bounds not -1) or
     * notSpecified is set. Otherwise the builder is left untouched.
     */
    private void appendRevenueIfSet(StringBuilder where) {
        // Filter by revenue if a range or "not specified" has been set.
        if (currentFilter.revenue == null || currentFilter.revenue.unset || currentFilter.revenue.max == -1 || currentFilter.revenue.from == -1) {
            if (!currentFilter.revenue.notSpecified)
                return;
        }
        appendNoItemTypeClause(where);
    }

    // Looks up a string resource named after the value with separators removed; falls back to the value itself.
    private String resolveLabel(String name) {
        // Strips space, comma, hyphen, dot and slash because Android resource names cannot hold
        // them. For example, "Blu-ray 3D" becomes the lookup name "Bluray3D".
        String symbolsRemoved = name.replaceAll("[ ,\\-./]", "");
        // getIdentifier returns 0 when no such string exists. An activity must have been set first
        // through setActivity.
        int stringId = this.activity.getResources().getIdentifier(symbolsRemoved, "string", this.activity.getPackageName());
        String label;

        if (stringId != 0){
            label = this.activity.getString(stringId);
        } else {
            label = name;
        }

        return label;
    }

    private void appendConditionWhere(StringBuilder where) {
        // Filter by condition
        if (currentFilter.conditions != null && currentFilter.conditions.values.size() != 0 || currentFilter.conditions.notSpecified) {
            if (currentFilter.conditions.notSpecified) {
                where.append(( where.length() == 0 ? " WHERE " : " AND " ) + "(_condition IS NULL OR _condition = '')");
            } else {
                String prefix = "";
                StringBuilder buf = new StringBuilder(prefix);
                // Each appender uses WHERE when the builder is empty and AND otherwise, so
                // whichever appender writes first opens the clause.
                buf.append(where.length() != 0 ? " AND " : " WHERE ").append("_condition IN (");
                // The flag records whether a value has been written yet, so the comma goes before
                // every value except the first.
                boolean first = false;
                for (String condition : currentFilter.conditions.values) {
                    if (first) {
                        // sqlEscapeString wraps the value in single quotes and doubles any quote
                        // inside it. With values Good and Mint the result is " WHERE _condition IN
                        // ('Good', 'Mint')".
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

        // notSpecified matches rows with no revenue, meaning NULL or zero or below, and ignores
        // the bounds.
        if (currentFilter.revenue.notSpecified) {
            buf.append(where.length() != 0 ? " AND " : " WHERE ").append("(revenue IS NULL OR revenue <= 0)");
        } else {
            buf.append(where.length() != 0 ? " AND " : " WHERE ");
            // BETWEEN is inclusive at both ends. With from 100 and max 500 this gives "revenue
            // BETWEEN 100 AND 500".
            buf.append("revenue BETWEEN ").append(currentFilter.revenue.from).append(" AND ").append(currentFilter.revenue.max);
        }
        where.append(buf);
    }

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
     * Key and value of each entry are the same location string.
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
     * This only runs when values are listed or notSpecified is set.
     */
    private void appendConditionIfSet(StringBuilder where) {
        // Filter by condition
        if (currentFilter.conditions != null && currentFilter.conditions.values.size() != 0 || currentFilter.conditions.notSpecified) {
            appendNoItemTypeClause(where);
        }
    }

    /**
     * The running_time bounds and the notSpecified flag are read from the personalRating field.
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
            // A missing running time is treated like a NULL or non-positive value.
            buf.append(where.length() != 0 ? " AND " : " WHERE ").append("(running_time IS NULL OR running_time <= 0)");
        } else {
            buf.append(where.length() != 0 ? " AND " : " WHERE ");
            // With from 90 and max 120 this gives "running_time BETWEEN 90 AND 120", both ends
            // included.
            buf.append("running_time BETWEEN ").append(currentFilter.personalRating.from).append(" AND ").append(currentFilter.personalRating.max);
        }

        where.append(buf);
    }

    /**
     * Returns the menu_Filter label followed by the lowest positive number not already used as a
     * title. If "… 1" and "… 3" exist, it returns "… 2". The loop always ends because the list is
     * finite. Titles are compared exactly and case-sensitively. The activity must be set.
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
        return activity.getString(R.string.menu_Filter) + " " + sequenceNumber;
    }

    /**
     * The result stays empty when parental controls are off or both preferences still hold "None".
     * "None" means no category has been chosen for that rule.
     */
    public StringBuilder buildBlockedCategoriesHaving() {
        StringBuilder having = new StringBuilder("");
        if (AppSettings.getInstance().isParentalControlsEnabled()) {
            String blockOutsideParameter = "None";
            String blockOutsideCategory = AppSettings.getInstance().getDefaultPreferences().getString("key_block_items_outside_category", blockOutsideParameter);
            String blockInsideParameter = "None";
            String blockInsideCategory = AppSettings.getInstance().getDefaultPreferences().getString("key_block_items_inside_category", blockInsideParameter);
            // The LIKE tests are substring matches on categories_string, so a category name
            // contained inside a longer one also matches.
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
     * Produces the same HAVING text as buildBlockedCategoriesHaving for the same settings.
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
     * where and eventualWhere must be non-null. extraWhere may be null, and the clause meant for
     * it is then skipped. The empty reserved hooks run first, before any settings-driven clause is
     * added.
     */
    public void appendDiscFilters(StringBuilder where,
                                  StringBuilder extraWhere,
                                  StringBuilder eventualWhere) {

        appendReservedFirst(where);
        appendReservedSecond(eventualWhere);
        appendReservedThird(extraWhere);

        String tvSeriesOnDiscValue =
                AppSettings.getInstance().getDefaultPreferences().getString("TVSeriesOnDisc", "DiscTitles");
        // The preference defaults to "DiscTitles". Any other value filters where instead of
        // extraWhere.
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
        boolean nestIxraBex = AppSettings.getInstance().getDefaultPreferences().getBoolean(
                SettingKey.NEST_DISC_TITLE_BOX_SETS.name(),
                SettingsDefaults.INSTANCE.getEnableCovers()
        );
        // When box sets are nested, only top-level rows (no parent on server) are kept. The
        // display-container setting is then not consulted at all.
        if (nestIxraBex) {
            where.append(where.length() == 0 ? " WHERE " : " AND ");
            where.append("( parent_id_on_server IS NULL)");
        } else {
            boolean showIxraBex = AppSettings.getInstance().getDefaultPreferences().getBoolean(
                    SettingKey.DISPLAY_BOX_SET_CONTAINER.name(),
                    SettingsDefaults.INSTANCE.getUseFastScroll()
            );
            if (!showIxraBex) {
                where.append(where.length() == 0 ? " WHERE " : " AND ");
                where.append("is_box_set_on_server = 0");
            }
        }
        // This is appended whatever the settings say, so eventualWhere always ends up with at
        // least one condition.
        eventualWhere.append(eventualWhere.length() != 0 ? " AND " : " WHERE ");
        eventualWhere.append("_only_on_disc_item = 0");
    }

    /**
     * Appenders run in this order and the first one that writes emits WHERE, so reordering them
     * changes the clause order but not the WHERE/AND choice. This method and buildSortAndFilter
     * and buildExtraFilters share many appenders but differ in the variants they call.
     */
    public StringBuilder buildAllFilters() {
        StringBuilder sb = new StringBuilder("");

        appendItemTypeFilterAlt(sb);
        appendNotSeriesClause(sb);
        appendSubtitleFilterIfSet(sb);
        appendRegionSetCheck(sb);
        appendHdrOptionalClause(sb);
        appendCoverTypeOptionalClause(sb);
        appendCountryFilter(sb);
        appendSeriesGenreFilter(sb);
        appendCategoryIfSet(sb);
        appendAddedDateClause(sb);
        appendNoItemTypeIfFiltered(sb);
        appendCountryClauseIfSet(sb);
        appendParentalClause(sb);
        appendRatingFilter(sb);
        appendRatingClause(sb);
        appendRunningTimeRange(sb);
        appendProductionYearFilter(sb);
        appendReleaseDateFilter(sb);
        appendStudioOptionalClause(sb);
        appendVideoStandardOptionalClause(sb);
        append4KClause(sb);
        append3DClause(sb);
        appendAudioTracksIfSet(sb);
        appendDiscTypeIfSet(sb);
        appendAudioNameIfSet(sb);
        appendChannelsIfSet(sb);
        appendSubtitleFilterAlt(sb);
        appendLentStatusClause(sb);
        appendLentDueClause(sb);
        appendLentToClause(sb);
        appendPurchaseDateSetCheck(sb);
        appendDiscPlaceIfSet(sb);
        appendConditionIfSet(sb);
        appendLocationClause(sb);
        appendNotesClause(sb);
        appendTagFilter(sb);
        appendOnlineClause(sb);
        appendProductionCompaniesIfSet2(sb);
        appendAudioLanguageFilterIfSet(sb);

        appendBudgetIfSet(sb);
        appendRevenueIfValid(sb);

        appendGroupClause(sb);
        appendSeriesRatingClause(sb);
        appendCheckedClause(sb);
        return sb;
    }

    /**
     * Also reloads state. Everything that reads activity (labels, names, value options) needs this
     * to have been called first.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        reload();
    }

    /**
     * Matches saved filters by key. An empty key never matches, and only the first match is
     * flagged.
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
     * The count and active index are written before the filters themselves. The quick filter is
     * stored under index -1 so it cannot clash with saved slots 0 to size-1. commit writes
     * synchronously.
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
     * A quick filter replaces the previous one. A FILTER is added only if this exact object is not
     * already listed, because Filter does not override equals. NO_FILTER filters are ignored.
     */
    public void addFilter(Filter filter) {
        if (filter.getMode() == FilterMode.QUICK_FILTER) {
            quickFilter = filter;
        } else if (filter.getMode() == FilterMode.FILTER && !filters.contains(filter)) {
            filters.add(filter);
        }
    }

    /**
     * Falls back to the no-filter instance, for example after setCurrentFilter(null), so callers
     * never receive null.
     */
    public Filter getCurrentFilter() {
        if (currentFilter == null) {
            currentFilter = noFilter;
        }
        return currentFilter;
    }

    /**
     * Only saved filters are searched by key, never the quick filter. An unknown name leaves the
     * current filter unchanged, and a null name throws.
     */
    public void selectFilter(String filterName) {
        for (Filter filter : filters) {
            if (filterName.equals(filter.key)) {
                currentFilter = filter;
                break;
            }
        }
    }

    public StringBuilder buildSortAndFilter() {
        StringBuilder sb = new StringBuilder("");
        appendDiscTypeFilter(sb);
        appendMediaTypeClause(sb);
        appendDigitalCopyFilter(sb);
        appendRegionFilter(sb);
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
        appendDiscNameFilter(sb);
        appendAudioTypeFilter(sb);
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
        appendProductionCompaniesIfSet(sb);
        appendSpokenLanguageFilterIfSet(sb);
        appendBudgetCheck(sb);
        appendRevenueIfSet(sb);
        appendGroupClause(sb);
        appendTitleRatingClause(sb);
        appendCheckedClause(sb);
        return sb;
    }

    /**
     * Never returns null. Unhandled keys, NOTES and TAGS yield an empty list. The yes/no keys
     * exclude ANY from their choices.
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
                items = buildFormatOptions();
                break;
            case REGIONCODE:
                items = getCountryChoices();
                break;
            case HIGHDYNAMICRANGE:
                items = buildCategoryLabels();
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
                items = buildAudioTrackOptions();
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

    public StringBuilder buildExtraFilters() {
        StringBuilder sb = new StringBuilder("");
        appendItemTypeFilter(sb);
        appendNotMovieClause(sb);
        appendDigitalCopyFilterIfSet(sb);
        appendRegionIfSet(sb);
        appendHdrFilterIfSet(sb);
        appendCoverTypeFilterIfSet(sb);
        appendCountryFilter(sb);
        appendMovieGenreFilter(sb);
        appendMovieCategoryFilter(sb);
        appendAddedDateClause(sb);
        appendMovieWatchedClause(sb);
        appendCountryClause(sb);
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
        appendDiscNameIfSet(sb);
        appendAudioTypeIfSet(sb);
        appendAudioChannelsIfSet(sb);
        appendSubtitleFilterOptional(sb);
        appendLentStatusClause(sb);
        appendLentDueClause(sb);
        appendLentToClause(sb);
        appendPurchaseDateIfSet(sb);
        appendPurchasePlaceIfSet(sb);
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
    /**
     * These three empty hooks run at the start of appendDiscFilters, one for each builder.
     */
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
     * Replaces the quick filter with a fresh default instead of clearing fields, so earlier
     * references to the old one are left as they were.
     */
    public void resetQuickFilter() {
        quickFilter = new Filter(FilterMode.QUICK_FILTER);
    }

    public void setCurrentFilter(Filter filter) {
        currentFilter = filter;
    }

    public void resetCurrentFilter() {
        currentFilter = noFilter;
    }

    /**
     * Returns the live list, so changes made by the caller affect what saveFilters writes.
     */
    public ArrayList<Filter> getFilters() {
        return filters;
    }
}
