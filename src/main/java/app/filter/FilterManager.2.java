package app.filter;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import app.core.AppSettings;
import app.database.MovieDatabase;
import app.model.Language;
import dk.alvelor.mymovies3forandroidfree.R;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class FilterManager {

	public enum FilterMode {
		NO_FILTER, QUICK_FILTER, FILTER
	};

	public static class ItemSet implements Serializable {

		public ArrayList<Item> mediaTypes = new ArrayList<Item>();
		public boolean notSpecified = false;

		/**
		 * An ItemSet is default only when no media type is chosen and notSpecified is false.
		 */
		public Boolean isDefault() {
			return mediaTypes.isEmpty() && !notSpecified;
		}

	}

	public static enum TriState {
		ANY(R.string.any), YES(R.string.yes), NO(R.string.no);

		private int labelRes;

		TriState(int labelRes) {
			this.labelRes = labelRes;
		}

		public int getLabelRes() {
			return labelRes;
		}

		public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(Activity activity, boolean allowAny) {
			ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
			for (TriState item : TriState.values()) {
				// With allowAny false, ANY is omitted. Entries follow the enum order, with the
				// label as the key and the TriState as the value.
				if (allowAny || item != ANY) {
					list.add(new AbstractMap.SimpleEntry(activity.getString(item.getLabelRes()), (Object) item));
				}
			}
			return list;
		}
	}

	public static class DateRangeFilter implements Serializable {

		public long from = -1;
		public long max = -1;
		public boolean unset = true;

		/**
		 * -1 in from or max means unset; the filter is default only when both bounds are unset and
		 * unset is true.
		 */
		public Boolean isDefault() {
			return from == -1 && max == -1 && unset;
		}

	}

	public static class StringFilter implements Serializable {

		public ArrayList<String> values = new ArrayList<String>();
		public boolean notSpecified = false;

		/**
		 * A StringFilter is empty only when no value is chosen and notSpecified is false.
		 */
		public Boolean isEmpty() {
			return values.isEmpty() && !notSpecified;
		}
	}

	private void appendLocationClause(StringBuilder where) {
		if (filter.bookmarks != null && filter.bookmarks.values.size() != 0 || filter.bookmarks.notSpecified) {
			// notSpecified overrides the listed values and matches a NULL or empty location.
			if (filter.bookmarks.notSpecified) {
				where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_location IS NULL OR _location = '')");
			} else {
				boolean first = true;
				StringBuilder clause = new StringBuilder("");
				clause.append((where.length() == 0 ? " WHERE " : " AND ") + "_location IN (");
				for (String s : filter.bookmarks.values) {
					if (!first) {
						// sqlEscapeString wraps each value in single quotes and doubles any quotes
						// inside it.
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

	private void appendLentToClause(StringBuilder where) {
		if (filter.nominations != null && filter.nominations.size() != 0) {
			boolean first = true;
			StringBuilder clause = new StringBuilder("");
			clause.append((where.length() == 0 ? " WHERE " : " AND ") + "_lent_to IN (");
			// Each name is quoted with sqlEscapeString, so for example a value of O'Neil becomes
			// 'O''Neil'.
			for (String s : filter.nominations) {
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

	private void appendDiscWatchedClause(StringBuilder where) {
		if (filter.awards == null || filter.awards.size() == 0) {
			return;
		}
		// Only the first watch status is used; any later entries are ignored.
		String watchStatus = filter.awards.get(0);
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND "));
		if ("Watched".equals(watchStatus)) {
			clause.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM watched_events)");
		} else if ("NotWatched".equals(watchStatus)) {
			// NOT IN against a set that contains NULL matches no rows in SQL, so null disc_item_id
			// values are dropped from the subquery.
			clause.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM watched_events WHERE disc_item_id NOT NULL)");
		} else if (watchStatus.startsWith("WatchedBy")) {
			// 9 is the length of "WatchedBy", so "WatchedByAnna" matches the single name "Anna";
			// the prefix must match buildWatchedEntries.
			clause.append("disc_items.rowid IN (SELECT DISTINCT disc_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(watchStatus.substring(9)) + "))");
		} else if (watchStatus.startsWith("NotWatchedBy")) {
			// 12 is the length of "NotWatchedBy". "NotWatched" is handled by equals() above, and
			// "NotWatchedBy..." does not start with "WatchedBy", so the branch order picks the
			// right case.
			clause.append("disc_items.rowid NOT IN (SELECT DISTINCT disc_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(watchStatus.substring(12)) + ") AND disc_item_id NOT NULL)");
		}
		where.append(clause);
	}

	private void appendMovieWatchedClause(StringBuilder where) {
		if (filter.awards == null || filter.awards.size() == 0) {
			return;
		}
		// Only the first watch status is used; any later entries are ignored.
		String watchStatus = filter.awards.get(0);
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND "));
		if ("Watched".equals(watchStatus)) {
			clause.append("movie_items.rowid IN (SELECT DISTINCT movie_item_id FROM watched_events)");
		} else if ("NotWatched".equals(watchStatus)) {
			// NOT IN against a set that contains NULL matches no rows in SQL, so null
			// movie_item_id values are dropped from the subquery.
			clause.append("movie_items.rowid NOT IN (SELECT DISTINCT movie_item_id FROM watched_events WHERE movie_item_id NOT NULL)");
		} else if (watchStatus.startsWith("WatchedBy")) {
			clause.append("movie_items.rowid IN (SELECT DISTINCT movie_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(watchStatus.substring(9)) + "))");
		} else if (watchStatus.startsWith("NotWatchedBy")) {
			// 12 is the length of "NotWatchedBy", the prefix written by buildWatchedEntries.
			clause.append("movie_items.rowid NOT IN (SELECT DISTINCT movie_item_id FROM watched_events WHERE name IN (" + DatabaseUtils.sqlEscapeString(watchStatus.substring(12)) + ") AND movie_item_id NOT NULL)");
		}
		where.append(clause);
	}

	private void append4KClause(StringBuilder where) {
		if (filter.hasTrailer == TriState.ANY) {
			return;
		}
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND "));
		// hasTrailer drives the mastered_in_4K column; ANY leaves the builder untouched.
		if (filter.hasTrailer == TriState.YES) {
			clause.append("(mastered_in_4K = 1)");
		} else if (filter.hasTrailer == TriState.NO) {
			clause.append("(mastered_in_4K = 0)");
		}
		where.append(clause);
	}

	private void appendItemTypeFilter(StringBuilder where) {
		if (filter.items == null || filter.items.size() == 0) {
			return;
		}
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND ") + "_type IN (");
		boolean first = true;
		for (String item_id : filter.items) {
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

	private void appendItemTypeFilterAlt(StringBuilder where) {
		if (filter.items == null || filter.items.size() == 0) {
			return;
		}
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND ") + "_type IN (");
		boolean first = true;
		for (String item_id : filter.items) {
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

	private void appendLentStatusClause(StringBuilder where) {
		if (filter.isSeen == TriState.ANY) {
			return;
		}
		StringBuilder clause = new StringBuilder("");
		clause.append((where.length() == 0 ? " WHERE " : " AND "));
		if (filter.isSeen == TriState.NO) {
			// LENGTH(NULL) is NULL in SQL, so rows whose _lent_to is NULL match neither NO nor
			// YES.
			clause.append("LENGTH(_lent_to)=0");
		} else if (filter.isSeen == TriState.YES) {
			clause.append("LENGTH(_lent_to)>0");
		}
		where.append(clause);
	}

	private void appendLentDueClause(StringBuilder where) {
		// Both bounds must be set; -1 marks an unset bound. BETWEEN includes both ends.
		if (filter.budget == null || filter.budget.unset || filter.budget.max == -1 || filter.budget.from == -1) {
			return;
		} else {
			where.append((where.length() == 0 ? " WHERE " : " AND ") + "_lent_due BETWEEN " + filter.budget.from + " AND " + filter.budget.max);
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
        if(!AppSettings.getInstance().isParentalControlsEnabled()) {
            return;
        }
        // The title limit only applies while isLandscapeAllowed() is true.
        if (AppSettings.getInstance().isLandscapeAllowed()) {
            int maxRating = AppSettings.getInstance().getPreferences().getInt(
                    "key_parental_controls_rating_for_titles",
                    7);
            // A stored rating of 8 adds no constraint at all.
            if(maxRating == 8) {
                return;
            }
            StringBuilder clause = new StringBuilder("");
            clause.append((where.length()==0? " WHERE " : " AND "));
            // "< maxRating + 1" keeps ratings up to and including maxRating; the default 7 gives
            // "parental_rating < 8".
            clause.append("parental_rating < "+(maxRating + 1));
            // The rating limit is read from getPreferences() but the unrated switch is read from
            // getDefaultPreferences(). When unrated titles are not allowed, ratings of 0 or below
            // are excluded.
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
        if(!AppSettings.getInstance().isParentalControlsEnabled()) {
            return;
        }
        if (AppSettings.getInstance().isLandscapeAllowed()) {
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
        if(!AppSettings.getInstance().isParentalControlsEnabled()) {
            return;
        }
        // The series limit only applies while isPortraitAllowed() is true, and it uses its own
        // preference key.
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
    
	private void appendMediaTypeClause(StringBuilder where) {
		if (!(filter.mediaTypeFilter != null && filter.mediaTypeFilter.mediaTypes.size() != 0 || filter.mediaTypeFilter.notSpecified)) {
			return;
		}
		// notSpecified overrides any listed media types and matches only NULL media_type.
		if (filter.mediaTypeFilter.notSpecified) {
			where.append((where.length() != 0 ? " AND " : " WHERE ") + "media_type IS NULL");
		} else {
			boolean first = true;
			StringBuilder clause = new StringBuilder("");
			clause.append((where.length() != 0 ? " AND " : " WHERE ") + "media_type IN (");
			for (Item mt : filter.mediaTypeFilter.mediaTypes) {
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

	private void appendNotesClause(StringBuilder where) {
		if (TextUtils.isEmpty(filter.sortBy)) {
			return;
		}
		where.append((where.length() == 0 ? " WHERE " : " AND ") + "(_notes LIKE '%" + MovieDatabase.instance.sanitizeSqlValue(filter.sortBy) + "%')");
	}

	private void appendNoItemTypeClause(StringBuilder where) {
		where.append((where.length() == 0 ? " WHERE " : " AND ") + "disc_item_type_id IN (0)");
	}

	private void appendNoItemTypeIfFiltered(StringBuilder where) {
		// Adds the no-item-type clause whenever any watch status is selected.
		if (filter.awards != null && filter.awards.size() != 0) {
			appendNoItemTypeClause(where);
		}
	}

	private void appendNotMovieClause(StringBuilder where) {
		if (!(filter.mediaTypeFilter != null && filter.mediaTypeFilter.mediaTypes.size() != 0 || filter.mediaTypeFilter.notSpecified)) {
			return;
		}
		// If only notSpecified is set, mediaTypes is empty, so the no-item-type clause is always
		// added.
		if (!filter.mediaTypeFilter.mediaTypes.contains(Item.MOVIE)) {
			appendNoItemTypeClause(where);
		}
	}

	private void appendNotSeriesClause(StringBuilder where) {
		if (!(filter.mediaTypeFilter != null && filter.mediaTypeFilter.mediaTypes.size() != 0 || filter.mediaTypeFilter.notSpecified)) {
			return;
		}
		// If only notSpecified is set, mediaTypes is empty, so the no-item-type clause is always
		// added.
		if (!filter.mediaTypeFilter.mediaTypes.contains(Item.TV_SERIES)) {
			appendNoItemTypeClause(where);
		}
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildProductionYearEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		int[] years = MovieDatabase.instance.getDistinctIds(new String[] { "disc_items", "movie_items" }, "production_year");
		// Entries are listed in ascending year order.
		Arrays.sort(years);
		for (int i : years) {
			list.add(new AbstractMap.SimpleEntry(String.valueOf(i), (Object) i));
		}
		return list;
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildDateEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		// Both date entries start at the current time.
		list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.start_date), (Object) new Date()));
		list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.end_date), (Object) new Date()));
		return list;
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildRevenueEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		long[] revenues = MovieDatabase.instance.getDistinctIdsForColumn(new String[] { "movie_items" }, "revenue");
		// Entries are listed in ascending revenue order.
		Arrays.sort(revenues);
		for (long revenue : revenues) {
			list.add(new AbstractMap.SimpleEntry(String.valueOf(revenue), (Object) revenue));
		}
		return list;
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildRunningTimeEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		int[] runningTimes = MovieDatabase.instance.getDistinctIds(new String[] { "disc_items", "movie_items", "serie_items" }, "running_time");
		Arrays.sort(runningTimes);
		for (int runningTime : runningTimes) {
			int hours = runningTime / 60;
			// For example, 135 minutes gives "2:15" and 65 gives "1:05"; the entry value keeps the
			// raw minutes.
			int minutes = runningTime - hours * 60;
			list.add(new AbstractMap.SimpleEntry(String.valueOf(hours) + ":" + String.format("%02d", minutes), (Object) runningTime));
		}
		return list;
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildWatchedEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.not_watched), (Object) "NotWatched"));
		list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.watched), (Object) "Watched"));
		String[] names = MovieDatabase.instance.getColumnValuesFiltered(activity, "watched_events", "name", false);
		for (String name : names) {
			// These prefixed values are parsed by the watched clauses with substring(9) and
			// substring(12), so renaming a prefix means changing those offsets too.
			list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.watched_by) + " " + name, (Object) ("WatchedBy" + name)));
			list.add(new AbstractMap.SimpleEntry(activity.getString(R.string.not_watched_by) + " " + name, (Object) ("NotWatchedBy" + name)));
		}
		return list;
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildLanguageEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		String[] values = MovieDatabase.instance.getColumnValuesFiltered(activity, "spoken_languages", "name", false);
		for (String value : values) {
			Language lang = Language.fromName(value);
			// The entry label is the localized language name, while the value stays the raw stored
			// name used for matching.
			String name = Language.getDisplayName(activity, lang);
			list.add(new AbstractMap.SimpleEntry(name, (Object) value));
		}
		return list;
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildSubtitleEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		String[] values = MovieDatabase.instance.getColumnValuesFiltered(activity, "subtitles", "name", false);
		for (String value : values) {
			String name = resolveLabel(value);
			list.add(new AbstractMap.SimpleEntry(name, (Object) value));
		}
		return list;
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> buildStudioEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> list = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		String[] values = MovieDatabase.instance.getColumnValuesFiltered(activity, "studios", "name", false);
		for (String value : values) {
			list.add(new AbstractMap.SimpleEntry(value, (Object) value));
		}
		return list;
	}

	/**
	 * QUICK_FILTER and NO_FILTER entries never count. Any other filter counts as custom if its key
	 * is empty, it is hidden or it has been modified.
	 */
	public static boolean hasCustomFilters() {
		for (Filter f : FilterManager.instance().getFilters()) {
			if (f.getMode() == FilterMode.QUICK_FILTER || f.getMode() == FilterMode.NO_FILTER) {
				continue;
			}
			if (TextUtils.isEmpty(f.key) || !f.visible || f.modified) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Every append method reads this filter, so it must be set before a where clause is built.
	 */
	private Filter filter = noFilter;

	/**
	 * The label builders call activity.getString, so activity must be set before they run.
	 */
	private Activity activity = null;

}
