package app.filter;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import dk.alvelor.mymovies3forandroidfree.R;

import app.model.HdrType;
import app.model.VideoFormat;
import app.model.CoverType;
import app.model.DigitalCopyType;
import app.model.MediaFormat;

import app.database.MovieDatabase;
import app.model.Country;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * Holds the current filter and turns it into SQL clauses and option lists. Every append method
 * picks " WHERE " when the builder is still empty and " AND " otherwise, so the first clause
 * written opens the WHERE and the order of calls sets the order of the clauses.
 */
public class FilterManager {

    private static FilterManager instance;

    /**
     * Stays null until assigned. The option builders pass it to the database and call getString on
     * it, so it has to be set before any of them runs.
     */
    private Activity mActivity = null;
    private Filter currentFilter = noFilter;

    /**
     * A multi-value filter. It counts as empty only when no values are chosen and notSpecified is
     * false; notSpecified on its own is an active filter.
     */
    public static class StringFilter implements Serializable {
        public ArrayList<String> values = new ArrayList<>();
        public boolean notSpecified = false;

        public Boolean isEmpty() {
            return values.isEmpty() && !notSpecified;
        }
    }

    /**
     * A numeric range in which -1 means an end is not set. The append methods add a BETWEEN clause
     * only when unset is false and both ends are set, so a range with only one end adds nothing.
     */
    public static class RangeFilter implements Serializable {
        public long from = -1;
        public long max = -1;
        public boolean unset = true;
        public boolean notSpecified = false;

        public Boolean isDefault() {
            return from == -1 && max == -1 && unset && ! notSpecified;
        }
    }

    /**
     * Same sentinel rules as RangeFilter but with no notSpecified option, so it can only ever
     * produce a BETWEEN clause.
     */
    public static class DateRangeFilter implements Serializable {
        public long from = -1;
        public long max = -1;
        public boolean unset = true;

        public Boolean isDefault() {
            return from == -1 && max == -1 && unset;
        }
    }

    private void appendValueFilterJoin(StringBuilder builder) {
        StringFilter valueFilterTmp = currentFilter.valueFilter;
        // && binds tighter than ||, so notSpecified alone adds the step even when no values are
        // chosen.
        if (valueFilterTmp != null && valueFilterTmp.values.size() != 0 || currentFilter.valueFilter.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private void appendProductionCompaniesJoin(StringBuilder builder) {
        StringFilter productionCompaniesFilterTmp = currentFilter.productionCompanies;
        if (productionCompaniesFilterTmp != null && productionCompaniesFilterTmp.values.size() != 0 || currentFilter.productionCompanies.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildAudioTrackNameOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> audioTrackNamesTmp = new ArrayList<>();
        // The label runs through resolveLabel, but the value stays the raw stored name, because
        // that is what the audiotracks name filter compares against.
        for (String option : MovieDatabase.instance.getColumnValuesFiltered(mActivity, "audiotracks", "name", false)) {
            audioTrackNamesTmp.add(new AbstractMap.SimpleEntry<>(resolveLabel(option), option));
        }
        return audioTrackNamesTmp;
    }

    /**
     * Audio channels are a plain list with no notSpecified choice, so an empty list adds no clause
     * at all.
     */
    private void appendAudioChannelsFilter(StringBuilder builder) {
        ArrayList<String> audioChannelsFilterTmp = currentFilter.audioChannels;
        if (audioChannelsFilterTmp != null && audioChannelsFilterTmp.size() != 0) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            toAppend.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.channels IN (");
            // The first value goes in without a leading comma. For example, ["2.0", "5.1"] gives
            // '2.0', '5.1'.
            boolean divide = false;
            for (String limitString : currentFilter.audioChannels) {
                if (divide) {
                    toAppend.append(", '" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                } else {
                    toAppend.append("'" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                    divide = true;
                }
            }
            // The two closing parentheses end the IN list and the subquery.
            builder.append(toAppend.append("))"));
        }
    }

    private void appendProductionCompaniesFilter(StringBuilder builder) {
        StringFilter productionCompaniesFilterTmp = currentFilter.productionCompanies;
        // The condition is (values present) || notSpecified. When both hold, the notSpecified
        // branch wins and the chosen values are ignored.
        if (productionCompaniesFilterTmp != null && productionCompaniesFilterTmp.values.size() != 0 || currentFilter.productionCompanies.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.productionCompanies.notSpecified) {
                // The IS NOT NULL guard matters because NOT IN against a subquery that returns a
                // NULL matches no row at all.
                toAppend.append("movie_items.rowid NOT IN (SELECT DISTINCT movie_item_id FROM production_companies WHERE movie_item_id IS NOT NULL)");
            } else {
                toAppend.append("movie_items.rowid IN (SELECT DISTINCT movie_item_id FROM production_companies c WHERE c.name IN (");
                boolean divide = false;
                for (String limitString : currentFilter.productionCompanies.values) {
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

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildBudgetOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> budgetsTmp = new ArrayList<>();
        long[] budgets = MovieDatabase.instance.getDistinctIdsForColumn(new String[] { "movie_items" }, "budget");
        // Sorted ascending so the options appear in numeric order. Each label is the decimal text,
        // and each value is the boxed Long.
        Arrays.sort(budgets);
        for (long budget : budgets) {
            budgetsTmp.add(new AbstractMap.SimpleEntry<>(String.valueOf(budget), Long.valueOf(budget)));
        }
        return budgetsTmp;
    }

    private void appendAudioChannelsJoin(StringBuilder builder) {
        ArrayList<String> audioChannelsFilterTmp = currentFilter.audioChannels;
        if (audioChannelsFilterTmp != null && audioChannelsFilterTmp.size() != 0) {
            appendNoItemTypeFilter(builder);
        }
    }

    private void appendProductionCompaniesJoin2(StringBuilder builder) {
        StringFilter productionCompaniesFilterTmp = currentFilter.productionCompanies;
        // Same test as appendProductionCompaniesFilter, so this step is added exactly when that
        // clause is.
        if (productionCompaniesFilterTmp != null && productionCompaniesFilterTmp.values.size() != 0 || currentFilter.productionCompanies.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildCategoryOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> categoriesTmp = new ArrayList<>();
        for (String option : MovieDatabase.instance.getColumnValuesFiltered(mActivity, "categories", "name", false)) {
            categoriesTmp.add(new AbstractMap.SimpleEntry<>(option, option));
        }
        return categoriesTmp;
    }

    private void appendAudioChannelsJoin2(StringBuilder builder) {
        ArrayList<String> audioChannelsFilterTmp = currentFilter.audioChannels;
        if (audioChannelsFilterTmp != null && audioChannelsFilterTmp.size() != 0) {
            appendNoItemTypeFilter(builder);
        }
    }

    private void appendProductionYearFilter(StringBuilder builder) {
        RangeFilter productionYearFilterTmp = currentFilter.productionYear;
        // notSpecified is checked outside the null-and-range test, so it applies even when no
        // range is set.
        if (productionYearFilterTmp != null && ! productionYearFilterTmp.unset && productionYearFilterTmp.max != -1 && productionYearFilterTmp.from != -1 || productionYearFilterTmp.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (productionYearFilterTmp.notSpecified) {
                // Years at or before 1900 count as not specified, the same as NULL.
                toAppend.append("(production_year IS NULL OR production_year <= 1900)");
            } else {
                // BETWEEN includes both ends. For example, from 1990 and max 1999 gives
                // "production_year BETWEEN 1990 AND 1999", which matches both 1990 and 1999.
                toAppend.append("production_year BETWEEN " + currentFilter.productionYear.from + " AND " + currentFilter.productionYear.max);
            }
            builder.append(toAppend);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildConditionOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> conditionsTmp = new ArrayList<>();
        ArrayList<String> exclude = new ArrayList<>();
        exclude.add("movie_items");
        for (String option : MovieDatabase.instance.getDistinctValues(mActivity, "disc_items", "_condition", false, exclude)) {
            conditionsTmp.add(new AbstractMap.SimpleEntry<>(option, option));
        }
        return conditionsTmp;
    }

    private void appendAudioTrackTypeFilter(StringBuilder builder) {
        StringFilter audioTrackTypesFilterTmp = currentFilter.audioTrackTypes;
        if (audioTrackTypesFilterTmp != null && audioTrackTypesFilterTmp.values.size() != 0 || currentFilter.audioTrackTypes.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.audioTrackTypes.notSpecified) {
                // With the NULL ids excluded, this matches every disc that has no audiotracks rows
                // at all, whatever their type.
                toAppend.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM audiotracks WHERE disc_item_id IS NOT NULL)");
            } else {
                toAppend.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.type IN (");
                boolean divide = false;
                for (String limitString : currentFilter.audioTrackTypes.values) {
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

    private void appendPurchaseDateFilter(StringBuilder builder) {
        RangeFilter purchaseDateFilterTmp = currentFilter.purchaseDate;
        if (purchaseDateFilterTmp != null && ! purchaseDateFilterTmp.unset && purchaseDateFilterTmp.max != -1 && purchaseDateFilterTmp.from != -1 || purchaseDateFilterTmp.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (purchaseDateFilterTmp.notSpecified) {
                // Zero or negative purchase dates count as not specified, the same as NULL.
                toAppend.append("(_purchase_date IS NULL OR _purchase_date <= 0)");
            } else {
                toAppend.append("_purchase_date BETWEEN " + currentFilter.purchaseDate.from + " AND " + currentFilter.purchaseDate.max);
            }
            builder.append(toAppend);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildLabeledOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> resultList = new ArrayList<>();
        // The label is the localized country name and the value is country.name. The order comes
        // from getSortedCountries.
        for (Country country : Country.getSortedCountries(mActivity)) {
            resultList.add(new AbstractMap.SimpleEntry<>(mActivity.getString(country.nameResId), country.name));
        }
        return resultList;
    }

    private void appendAudioTrackTypeJoin(StringBuilder builder) {
        StringFilter audioTrackTypesFilterTmp = currentFilter.audioTrackTypes;
        if (audioTrackTypesFilterTmp != null && audioTrackTypesFilterTmp.values.size() != 0 || currentFilter.audioTrackTypes.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private void appendPurchaseDateFilter2(StringBuilder builder) {
        RangeFilter purchaseDateFilterTmp = currentFilter.purchaseDate;
        if (purchaseDateFilterTmp != null && ! purchaseDateFilterTmp.unset && purchaseDateFilterTmp.max != -1 && purchaseDateFilterTmp.from != -1 || purchaseDateFilterTmp.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (purchaseDateFilterTmp.notSpecified) {
                toAppend.append("(_purchase_date IS NULL OR _purchase_date <= 0)");
            } else {
                toAppend.append("_purchase_date BETWEEN " + currentFilter.purchaseDate.from + " AND " + currentFilter.purchaseDate.max);
            }
            builder.append(toAppend);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildCoverTypeOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> coverTypesTmp = new ArrayList<>();
        for (String option : MovieDatabase.instance.getColumnValuesFiltered(mActivity, "disc_items", "cover_type", false)) {
            coverTypesTmp.add(new AbstractMap.SimpleEntry<>(CoverType.Companion.getLabel(mActivity, option), option));
        }
        return coverTypesTmp;
    }

    private void appendAudioTrackTypeJoin2(StringBuilder builder) {
        StringFilter audioTrackTypesFilterTmp = currentFilter.audioTrackTypes;
        if (audioTrackTypesFilterTmp != null && audioTrackTypesFilterTmp.values.size() != 0 || currentFilter.audioTrackTypes.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private void appendPurchaseDateJoin(StringBuilder builder) {
        RangeFilter purchaseDateFilterTmp = currentFilter.purchaseDate;
        // Same test as appendPurchaseDateFilter, so this step is added exactly when that clause
        // is.
        if (purchaseDateFilterTmp != null && ! purchaseDateFilterTmp.unset && purchaseDateFilterTmp.max != -1 && purchaseDateFilterTmp.from != -1 || purchaseDateFilterTmp.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildDigitalCopyTypeOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> digitalCopyTypesTmp = new ArrayList<>();
        for (String option : MovieDatabase.instance.getDigitalCopyTypes(mActivity, false)) {
            digitalCopyTypesTmp.add(new AbstractMap.SimpleEntry<>(DigitalCopyType.Companion.getLabel(mActivity, option), option));
        }
        return digitalCopyTypesTmp;
    }

    private void appendAudioTrackNameFilter(StringBuilder builder) {
        StringFilter audioTrackNamesFilterTmp = currentFilter.audioTrackNames;
        if (audioTrackNamesFilterTmp != null && audioTrackNamesFilterTmp.values.size() != 0 || currentFilter.audioTrackNames.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.audioTrackNames.notSpecified) {
                toAppend.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM audiotracks WHERE disc_item_id IS NOT NULL)");
            } else {
                toAppend.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM audiotracks c WHERE c.name IN (");
                boolean divide = false;
                for (String limitString : currentFilter.audioTrackNames.values) {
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

    private void appendPurchasePlaceFilter(StringBuilder builder) {
        StringFilter purchasePlacesFilterTmp = currentFilter.purchasePlaces;
        if (purchasePlacesFilterTmp != null && purchasePlacesFilterTmp.values.size() != 0 || currentFilter.purchasePlaces.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.purchasePlaces.notSpecified) {
                // An empty string counts as not specified, the same as NULL.
                toAppend.append("(_purchase_place IS NULL OR _purchase_place = '')");
            } else {
                toAppend.append("_purchase_place IN (");
                boolean divide = false;
                for (String limitString : currentFilter.purchasePlaces.values) {
                    if (divide) {
                        // sqlEscapeString wraps the value in single quotes and doubles any quotes
                        // inside it, so no quotes are added here, unlike the other lists.
                        toAppend.append(", " + DatabaseUtils.sqlEscapeString(limitString));
                    } else {
                        toAppend.append(DatabaseUtils.sqlEscapeString(limitString));
                        divide = true;
                    }
                }
                // One parenthesis closes the IN list, because there is no subquery here.
                toAppend.append(")");
            }
            builder.append(toAppend);
        }
    }

    private void appendAudioTrackNameJoin(StringBuilder builder) {
        StringFilter audioTrackNamesFilterTmp = currentFilter.audioTrackNames;
        if (audioTrackNamesFilterTmp != null && audioTrackNamesFilterTmp.values.size() != 0 || currentFilter.audioTrackNames.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private void appendPurchasePlaceFilter2(StringBuilder builder) {
        StringFilter purchasePlacesFilterTmp = currentFilter.purchasePlaces;
        if (purchasePlacesFilterTmp != null && purchasePlacesFilterTmp.values.size() != 0 || currentFilter.purchasePlaces.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.purchasePlaces.notSpecified) {
                toAppend.append("(_purchase_place IS NULL OR _purchase_place = '')");
            } else {
                toAppend.append("_purchase_place IN (");
                boolean divide = false;
                for (String limitString : currentFilter.purchasePlaces.values) {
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

    private void appendAudioTrackNameJoin2(StringBuilder builder) {
        StringFilter audioTrackNamesFilterTmp = currentFilter.audioTrackNames;
        if (audioTrackNamesFilterTmp != null && audioTrackNamesFilterTmp.values.size() != 0 || currentFilter.audioTrackNames.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private void appendPurchasePlaceJoin(StringBuilder builder) {
        StringFilter purchasePlacesFilterTmp = currentFilter.purchasePlaces;
        if (purchasePlacesFilterTmp != null && purchasePlacesFilterTmp.values.size() != 0 || currentFilter.purchasePlaces.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildGroupingOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> seriesTmp = new ArrayList<>();
        for (String option : MovieDatabase.instance.getItemNames(mActivity, false)) {
            seriesTmp.add(new AbstractMap.SimpleEntry<>(option, option));
        }
        return seriesTmp;
    }

    private void appendBudgetJoin(StringBuilder builder) {
        RangeFilter budgetFilterTmp = currentFilter.budget;
        if (budgetFilterTmp != null && ! budgetFilterTmp.unset && budgetFilterTmp.max != -1 && budgetFilterTmp.from != -1 || budgetFilterTmp.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private void appendRatingFilter(StringBuilder builder) {
        DateRangeFilter ratingFilterTmp = currentFilter.rating;
        // Rating has no notSpecified case. The clause is added only when the range is set and both
        // ends differ from -1.
        if (ratingFilterTmp != null && ! ratingFilterTmp.unset && ratingFilterTmp.max != -1 && ratingFilterTmp.from != -1) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            toAppend.append("rating BETWEEN " + currentFilter.rating.from + " AND " + currentFilter.rating.max);
            builder.append(toAppend);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildHdrOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> hdrTmp = new ArrayList<>();
        for (String option : MovieDatabase.instance.getHdrTypes(mActivity, false)) {
            hdrTmp.add(new AbstractMap.SimpleEntry<>(HdrType.Companion.getLabel(mActivity, option), option));
        }
        return hdrTmp;
    }

    private void appendBudgetFilter(StringBuilder builder) {
        RangeFilter budgetFilterTmp = currentFilter.budget;
        if (budgetFilterTmp != null && ! budgetFilterTmp.unset && budgetFilterTmp.max != -1 && budgetFilterTmp.from != -1 || budgetFilterTmp.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (budgetFilterTmp.notSpecified) {
                // A budget of zero or less counts as not specified, the same as NULL.
                toAppend.append("(budget IS NULL OR budget <= 0)");
            } else {
                toAppend.append("budget BETWEEN " + currentFilter.budget.from + " AND " + currentFilter.budget.max);
            }
            builder.append(toAppend);
        }
    }

    private void appendRegionCodeFilter(StringBuilder builder) {
        StringFilter regionCodesFilterTmp = currentFilter.regionCodes;
        if (regionCodesFilterTmp != null && regionCodesFilterTmp.values.size() != 0 || currentFilter.regionCodes.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.regionCodes.notSpecified) {
                toAppend.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM disc_items_region_codes WHERE disc_item_id IS NOT NULL)");
            } else {
                // The region name is resolved through region_codes and then
                // disc_items_region_codes, which nests two subqueries inside the IN.
                toAppend.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM disc_items_region_codes WHERE region_code_id IN (SELECT region_codes.rowid FROM region_codes WHERE name_internal IN (");
                boolean divide = false;
                for (String limitString : currentFilter.regionCodes.values) {
                    if (divide) {
                        toAppend.append(", '" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                    } else {
                        toAppend.append("'" + MovieDatabase.instance.sanitizeSqlValue(limitString) + "'");
                        divide = true;
                    }
                }
                // The three parentheses close the name list, the inner subquery and the outer
                // subquery.
                toAppend.append(")))");
            }
            builder.append(toAppend);
        }
    }

    /**
     * Creates the shared instance on the first call. Later calls return that same object.
     */
    public static FilterManager instance() {
        if (instance == null) {
            instance = new FilterManager();
        }
        return instance;
    }

    private void appendBudgetJoin2(StringBuilder builder) {
        RangeFilter budgetFilterTmp = currentFilter.budget;
        if (budgetFilterTmp != null && ! budgetFilterTmp.unset && budgetFilterTmp.max != -1 && budgetFilterTmp.from != -1 || budgetFilterTmp.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private void appendRegionCodeJoin(StringBuilder builder) {
        StringFilter regionCodesFilterTmp = currentFilter.regionCodes;
        if (regionCodesFilterTmp != null && regionCodesFilterTmp.values.size() != 0 || currentFilter.regionCodes.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildRegionOptions() {

        // The list keeps insertion order, and contains() skips any repeat, so the first occurrence
        // of a label decides where it sits.
        ArrayList<String> undefinedFormatItems = new ArrayList<>();
        undefinedFormatItems.add(VideoFormat.UNDEFINED.getLabel());

        for (MediaFormat mediaFormat : MediaFormat.values()) {
            // UNDEFINED is left out here because the VideoFormat UNDEFINED label is already in
            // first place.
            if (mediaFormat != MediaFormat.UNDEFINED && !undefinedFormatItems.contains(mediaFormat.getLabel())) {
                undefinedFormatItems.add(mediaFormat.getLabel());
            }
        }

        // The value goes through a raw ArrayList cast. Each element is cast to String as the loop
        // reads it, so any other element type throws ClassCastException.
        for (String formatItem : (ArrayList<String>) (ArrayList) MovieDatabase.instance.getDistinctMovieTypes().getValues()) {
            // Empty database values are skipped, so an empty item below can only come from the
            // enum labels.
            if (TextUtils.isEmpty(formatItem) || undefinedFormatItems.contains(formatItem)) {
                continue;
            }
            undefinedFormatItems.add(formatItem);
        }

        for (String formatItem : (ArrayList<String>) (ArrayList) MovieDatabase.instance.getSeriesTypes().getValues()) {
            if (TextUtils.isEmpty(formatItem) || undefinedFormatItems.contains(formatItem)) {
                continue;
            }
            undefinedFormatItems.add(formatItem);
        }

        // Convert to resulting type
        ArrayList<AbstractMap.SimpleEntry<String, Object>> resultingSet = new ArrayList<>();
        for (String item : undefinedFormatItems) {
            // An empty item keeps "" as its value but is shown with the not_specified label.
            if (TextUtils.isEmpty(item)) {
                resultingSet.add(new AbstractMap.SimpleEntry<>(mActivity.getString(R.string.not_specified), item));
            } else {
                resultingSet.add(new AbstractMap.SimpleEntry<>(item, item));
            }
        }
        return resultingSet;
    }

    private void appendCategoryFilter(StringBuilder builder) {
        StringFilter categoriesFilterTmp = currentFilter.categories;
        if (categoriesFilterTmp != null && categoriesFilterTmp.values.size() != 0 || currentFilter.categories.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.categories.notSpecified) {
                // Unlike the movie variant, empty names are also excluded here. A disc whose only
                // category rows have an empty name therefore counts as not specified.
                toAppend.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM categories WHERE disc_item_id IS NOT NULL AND name <> '')");
            } else {
                toAppend.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM categories c WHERE c.name IN (");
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

    private void appendRegionCodeJoin2(StringBuilder builder) {
        StringFilter regionCodesFilterTmp = currentFilter.regionCodes;
        if (regionCodesFilterTmp != null && regionCodesFilterTmp.values.size() != 0 || currentFilter.regionCodes.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildDateOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> datesTmp = new ArrayList<>();
        // Both entries start at the current time. Only the label tells the start from the end.
        datesTmp.add(new AbstractMap.SimpleEntry<>(mActivity.getString(R.string.start_date), new Date()));
        datesTmp.add(new AbstractMap.SimpleEntry<>(mActivity.getString(R.string.end_date), new Date()));
        return datesTmp;
    }

    private void appendMovieCategoryFilter(StringBuilder builder) {
        StringFilter categoriesFilterTmp = currentFilter.categories;
        if (categoriesFilterTmp != null && categoriesFilterTmp.values.size() != 0 || currentFilter.categories.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (currentFilter.categories.notSpecified) {
                // The IS NOT NULL guard keeps NOT IN from matching nothing when the subquery
                // returns a NULL.
                toAppend.append("movie_items.rowid NOT IN (SELECT DISTINCT movie_item_id FROM categories WHERE movie_item_id IS NOT NULL)");
            } else {
                toAppend.append("movie_items.rowid IN (SELECT DISTINCT movie_item_id FROM categories c WHERE c.name IN (");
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

    private void appendReleaseDateFilter(StringBuilder builder) {
        RangeFilter releaseDateFilterTmp = currentFilter.releaseDate;
        if (releaseDateFilterTmp != null && ! releaseDateFilterTmp.unset && releaseDateFilterTmp.max != -1 && releaseDateFilterTmp.from != -1 || releaseDateFilterTmp.notSpecified) {
            StringBuilder toAppend = new StringBuilder("");
            toAppend.append(builder.length() == 0 ? " WHERE " : " AND ");
            if (releaseDateFilterTmp.notSpecified) {
                // Zero or negative release dates count as not specified, the same as NULL.
                toAppend.append("(release_date IS NULL OR release_date <= 0)");
            } else {
                toAppend.append("release_date BETWEEN " + currentFilter.releaseDate.from + " AND " + currentFilter.releaseDate.max);
            }
            builder.append(toAppend);
        }
    }

    private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildLentToOptions() {
        ArrayList<AbstractMap.SimpleEntry<String, Object>> lentTmp = new ArrayList<>();
        ArrayList<String> exclude = new ArrayList<>();
        exclude.add("movie_items");
        for (String option : MovieDatabase.instance.getDistinctValues(mActivity, "disc_items", "_lent_to", false, exclude)) {
            lentTmp.add(new AbstractMap.SimpleEntry<>(option, option));
        }
        return lentTmp;

    }

    private void appendCategoryJoin(StringBuilder builder) {
        StringFilter categoriesFilterTmp = currentFilter.categories;
        // Same test as appendCategoryFilter, so this step is added exactly when that clause is.
        if (categoriesFilterTmp != null && categoriesFilterTmp.values.size() != 0 || currentFilter.categories.notSpecified) {
            appendNoItemTypeFilter(builder);
        }
    }
}
