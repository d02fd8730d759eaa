package app.filter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.core.AppSettings;
import app.core.LocalizedStrings;
import app.core.MediaUtils;
import app.database.MovieDatabase;
import dk.alvelor.mymovies3forandroidfree.R;
import app.model.OwnershipStatus;
import model.ServiceSetting;
import request.ApiRequest;
import api.request.ServiceCommand;
import app.settings.PreferenceKey;
import app.xml.GenericApiResponseParser;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FilterManager {
	public static enum TriState {
		ANY(R.string.any),
		YES(R.string.yes),
		NO(R.string.no);

		TriState(int label) {
			this.labelRes = label;
		}

		public int getLabelRes() {
			return labelRes;
		}

		private int labelRes;

		/**
		 * Entries follow declaration order ANY, YES, NO, and each pairs a localized label with the
		 * enum value. With includeAny false, ANY is left out.
		 */
		public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(Activity context, boolean includeAny) {
			ArrayList<AbstractMap.SimpleEntry<String, Object>> result = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
			for (TriState state : TriState.values()) {
				if (includeAny || state != ANY) {
					result.add(new AbstractMap.SimpleEntry<String, Object>(context.getString(state.getLabelRes()), state));
				}
			}
			return result;
		}
	}

	/**
	 * A bound of -1 means not set. isDefault is true only while both bounds are -1 and unset is
	 * still true.
	 */
	public static class DateRangeFilter implements Serializable {
		public long from = -1;
		public long max = -1;
		public boolean unset = true;

		public Boolean isDefault() {
			return from == -1 && max == -1 && unset;
		}
	}

	public static class ResolutionFilter implements Serializable {
		public ArrayList<Resolution> resolutions = new ArrayList<Resolution>();
		public boolean notSpecified = false;

		/**
		 * notSpecified counts as a selection, so a filter with no resolutions but notSpecified set
		 * is not empty.
		 */
		public Boolean isEmpty() {
			return resolutions.isEmpty() && !notSpecified;
		}
	}

	public static class RangeFilter implements Serializable {
		public long from = -1;
		public long max = -1;
		public boolean unset = true;
		public boolean notSpecified = false;

		public Boolean isDefault() {
			return from == -1 && max == -1 && unset && !notSpecified;
		}
	}

	public static class StringFilter implements Serializable {
		public ArrayList<String> values = new ArrayList<>();
		public boolean notSpecified = false;

		public Boolean isEmpty() {
			return values.isEmpty() && !notSpecified;
		}
	}

	public static class IntSelection implements Serializable {
		public ArrayList<Integer> ids = new ArrayList<Integer>();
		public boolean notSpecified = false;

		public Boolean isEmpty() {
			return ids.isEmpty() && !notSpecified;
		}
	}

	public static enum FilterMode {
		NO_FILTER,
		QUICK_FILTER,
		FILTER
	}

	private static FilterManager instance;

	private final Filter noFilter = new Filter(FilterMode.NO_FILTER);
	private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);
	private final ArrayList<Filter> filters = new ArrayList<Filter>();

	private Activity activity = null;
	/**
	 * Starts at noFilter, for which indexOfSelected returns -2.
	 */
	private Filter currentFilter = noFilter;

	/**
	 * Appends group-based filter clause to query
	 *
	 * @param query StringBuilder to append to
	 */
	private void appendGroupClause(StringBuilder query) {
		SharedPreferences preferences = AppSettings.getInstance().getPreferences();
		String str = "";
		int group = preferences.getInt("Group2", AppSettings.defaultRentalType.getSortOrder());
		// status is resolved up front but only used in the final branch.
		OwnershipStatus status = OwnershipStatus.lookup.fromValue(group);

		// DUMMY_ALL leaves str empty, so no group clause is added at all.
		if((group == OwnershipStatus.DUMMY_ALL.getSortOrder())) {
			str = "";
		} else if((group == OwnershipStatus.DUMMY_OWNED_RENTAL_DIGITAL.getSortOrder())) {
			// This combined entry stands for a fixed list of group ids rather than a single
			// storage code.
			str = "1,2,3,4,8,10";
		} else {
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
		if((currentFilter.movieParentalRatings == null || currentFilter.movieParentalRatings.ids.size() == 0) && !currentFilter.movieParentalRatings.notSpecified)
			return;

		if(currentFilter.movieParentalRatings.notSpecified)
			query.append((query.length() == 0 ?  " WHERE " : " AND ") + "(country_parental_rating IS NULL OR country_parental_rating = -1)");
		else {
			StringBuilder str = new StringBuilder();
			str.append((query.length() == 0 ? " WHERE " : " AND ") + "country_parental_rating IN (");
			boolean flag = false;

			for(Integer rating : currentFilter.movieParentalRatings.ids) {
				// The label map is looked up for every selected rating, using the country
				// currently set in AppSettings.
				HashMap<Integer, String> other = (HashMap<Integer, String>) LocalizedStrings.INSTANCE.getOtherRatingLabels().get(AppSettings.getInstance().getCountry());
				String name = other.get(rating);
				ArrayList<Integer> listIntegers = new ArrayList<Integer>();

				// Collect every rating id that shares the selected rating's label
				for(Map.Entry<Integer, String> other2 : other.entrySet()) {
					if(name.equals(other2.getValue()) && !listIntegers.contains(other2.getKey()))
						listIntegers.add(other2.getKey());
				}

				// flag is shared across all selected ratings, so separators run through the whole
				// list. If the labels map to ids {3, 7} for one selection and {5} for another, the
				// result is "IN (3, 7, 5)". Ids may repeat across selections, which IN tolerates.
				for(Integer value : listIntegers) {
					if(flag)
						str.append(", " + value);
					else {
						str.append(value);
						flag = true;
					}
				}
			}

			// When no id was appended the clause would end in "IN (", which is not valid SQL.
			// Appending 0 gives "IN (0)".
			if(str.charAt(str.length() - 1) == '(')
				str.append("0)");
			else
				str.append(")");

			query.append(str);
		}
	}

	/**
	 * Each field is stored under a key built from the filter's index. TriState fields are stored
	 * through toString, which for an enum is its constant name.
	 */
	private void saveFilter(SharedPreferences.Editor editor, int index, Filter appFilter) {
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.NAME), appFilter.title);
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.PLACEHOLDER), appFilter.placeholder);
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.UUID), appFilter.key);
		editor.putLong(AppSettings.collectionFilterKey(index, FilterKey.DATA_CHANGED), appFilter.changedDate);
		editor.putBoolean(AppSettings.collectionFilterKey(index, FilterKey.UPLOADED), appFilter.uploaded);
		editor.putBoolean(AppSettings.collectionFilterKey(index, FilterKey.DELETED), appFilter.deleted);

		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.ITEM_TYPE), appFilter.getItemTypes());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.MEDIA_TYPE), appFilter.getMediaTypes());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.DIGITALCOPY), appFilter.getDigitalCopies());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.REGIONCODE), appFilter.getRegionCodes());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.HIGHDYNAMICRANGE), appFilter.getHighDynamicRanges());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.COVERTYPE), appFilter.getCoverTypes());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.COUNTRY), appFilter.getCountries());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.GENRE), appFilter.getGenres());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.CATEGORIES), appFilter.getCategories());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.ADDED_DATE), appFilter.getAddedDate());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.WATCHED), appFilter.getWatched());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.PARENTAL_RATING_FOR_MOVIES), appFilter.getParentalRatingsForMovies());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.PARENTAL_RATING_FOR_TV_SERIES), appFilter.getParentalRatingsForTvSeries());

		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.RATING), appFilter.getRating());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.PERSONAL_RATING), appFilter.getPersonalRating());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.RUNNING_TIME), appFilter.getRunningTime());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.YEAR), appFilter.getYear());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.RELEASE_DATE), appFilter.getReleaseDate());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.STUDIO), appFilter.getStudios());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.VIDEO_FORMAT), appFilter.getVideoFormats());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.IS_MASTEREDIN4K), appFilter.masteredIn4K.toString());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.IS_3D), appFilter.is3D.toString());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.ASPECT_RATIO), appFilter.getAspectRatios());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.AUDIOTRACK_LANGUAGE), appFilter.getAudioTrackLanguages());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.AUDIOFORMAT), appFilter.getAudioFormats());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.AUDIOCHANNELS), appFilter.getAudioChannels());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.SUBTITLE_LANGUAGE), appFilter.getSubtitleLanguages());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.LOANED_OUT), appFilter.loanedOut.toString());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.LENT_TO), appFilter.getLentTo());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.LENT_DUE), appFilter.getLentDue());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.PURCHASE_DATE), appFilter.getPurchaseDate());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.PURCHASE_PLACE), appFilter.getPurchasePlaces());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.CONDITION), appFilter.getConditions());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.LOCATION), appFilter.getLocations());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.NOTES), appFilter.notes);
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.TAGS), appFilter.tags);
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.ONLINE), appFilter.online.toString());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.PRODUCTION_COMPANIES), appFilter.getProductionCompanies());
		editor.putStringSet(AppSettings.collectionFilterKey(index, FilterKey.SPOKEN_LANGUAGES), appFilter.getSpokenLanguages());

		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.BUDGET), appFilter.getBudget());
		editor.putString(AppSettings.collectionFilterKey(index, FilterKey.REVENUE), appFilter.getRevenue());

	}

	/**
	 * Restricts to checked rows only while the favorites filter is active in AppSettings.
	 */
	private void appendCheckedClause(StringBuilder query) {
		AppSettings settings = AppSettings.getInstance();
		if(!settings.isCollectionFavoritesFilterActive())
			return;

		query.append((query.length() == 0 ? " WHERE " : " AND ") + "(_checked = 1)");
	}

	/**
	 * Adds the item-type clause whenever movie parental ratings are selected or notSpecified is
	 * set.
	 */
	private void appendMovieParentalClauseIfSet(StringBuilder query) {
		if((currentFilter.movieParentalRatings != null && currentFilter.movieParentalRatings.ids.size() != 0) || currentFilter.movieParentalRatings.notSpecified)
			appendNoItemTypeClause(query);
	}

	/**
	 * Returns -1 for the quick filter, the list index for a saved filter, and -2 for no filter,
	 * noFilter, or a filter not in the list.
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
		// ANY adds no clause; YES and NO compare is3D with 1 and 0.
		if(currentFilter.is3D == TriState.ANY)
			return;

		StringBuilder str = new StringBuilder();
		str.append(query.length() == 0 ? " WHERE " : " AND ");

		if(currentFilter.is3D == TriState.YES)
			str.append("(is3D = 1)");
		else if(currentFilter.is3D == TriState.NO)
			str.append("(is3D = 0)");

		query.append(str);
	}

	/**
	 * Adds the item-type clause whenever TV series parental ratings are selected or notSpecified
	 * is set.
	 */
	private void appendParentalClauseIfSet(StringBuilder query) {
		if((currentFilter.tvSeriesParentalRatings != null && currentFilter.tvSeriesParentalRatings.ids.size() != 0) || currentFilter.tvSeriesParentalRatings.notSpecified)
			appendNoItemTypeClause(query);
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> createDateRangeEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		// Both bounds start at the current time.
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
		// The clause is added only when both bounds are set and unset is false. BETWEEN includes
		// both ends, e.g. from=100, max=200 gives "_added_date BETWEEN 100 AND 200".
		if(currentFilter.addedDateRange == null || currentFilter.addedDateRange.unset || currentFilter.addedDateRange.max == -1 || currentFilter.addedDateRange.from == -1)
			return;

		query.append((query.length() == 0 ? " WHERE " : " AND ") + "_added_date BETWEEN " +
				currentFilter.addedDateRange.from + " AND " + currentFilter.addedDateRange.max);
	}

	private void appendParentalClauseIfSet2(StringBuilder query) {
		if((currentFilter.tvSeriesParentalRatings != null && currentFilter.tvSeriesParentalRatings.ids.size() != 0) || currentFilter.tvSeriesParentalRatings.notSpecified)
			appendNoItemTypeClause(query);
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> createAspectRatioEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		List<String> ratios = MovieDatabase.instance.getColumnValuesFiltered(activity, "disc_items", "aspect_ratio", false);
		for(String ratio : ratios)
			entries.add(new AbstractMap.SimpleEntry<String, Object>(ratio, ratio));
		return entries;
	}

	private void appendAspectRatioClause(StringBuilder query) {
		if((currentFilter.aspectRatios == null || (currentFilter.aspectRatios.values.size() == 0)) && !currentFilter.aspectRatios.notSpecified)
			return;

		// notSpecified takes precedence over any listed values and matches null or empty ratios.
		if(currentFilter.aspectRatios.notSpecified)
			query.append((query.length() == 0 ? " WHERE " : " AND ") + "(aspect_ratio IS NULL OR aspect_ratio = '')");
		else {
			StringBuilder str = new StringBuilder();
			str.append((query.length() == 0 ? " WHERE " : " AND ") + "aspect_ratio IN (");
			boolean flag = false;

			// Each value is passed through sanitizeSqlValue and wrapped in single quotes, e.g.
			// ["16:9", "4:3"] gives "aspect_ratio IN ('16:9', '4:3')".
			for(String ratio : currentFilter.aspectRatios.values) {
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
		if((currentFilter.tvSeriesParentalRatings == null || currentFilter.tvSeriesParentalRatings.ids.size() == 0) && !currentFilter.tvSeriesParentalRatings.notSpecified)
			return;

		if(currentFilter.tvSeriesParentalRatings.notSpecified)
			query.append((query.length() == 0 ?  " WHERE " : " AND ") + "(country_parental_rating IS NULL OR country_parental_rating = -1)");
		else {
			StringBuilder str = new StringBuilder();
			str.append((query.length() == 0 ? " WHERE " : " AND ") + "country_parental_rating IN (");
			boolean flag = false;

			for(Integer rating : currentFilter.tvSeriesParentalRatings.ids) {
				// TV series ratings use their own label map, looked up for the current country.
				HashMap<Integer, String> other = (HashMap<Integer, String>) LocalizedStrings.INSTANCE.getTvSeriesRatingLabels().get(AppSettings.getInstance().getCountry());
				String name = other.get(rating);
				ArrayList<Integer> listIntegers = new ArrayList<Integer>();

				// Collect every rating id that shares the selected rating's label
				for(Map.Entry<Integer, String> other2 : other.entrySet()) {
					if(name.equals(other2.getValue()) && !listIntegers.contains(other2.getKey()))
						listIntegers.add(other2.getKey());
				}

				// flag spans all selected ratings, so the ids of every selection form one
				// comma-separated list.
				for(Integer value : listIntegers) {
					if(flag)
						str.append(", " + value);
					else {
						str.append(value);
						flag = true;
					}
				}
			}

			// When no id was appended the clause would end in "IN (". Appending 0 gives "IN (0)"
			// instead.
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
		if((currentFilter.ratingRange == null || currentFilter.ratingRange.unset || currentFilter.ratingRange.max == -1 || currentFilter.ratingRange.from == -1) && !currentFilter.ratingRange.notSpecified)
			return;

		RangeFilter rangeFilter = currentFilter.ratingRange;
		// notSpecified takes precedence over the range and matches rows whose rating is null or at
		// most 0.
		if(rangeFilter.notSpecified)
			query.append((query.length() == 0 ? " WHERE " : " AND ") + "(_rating IS NULL OR _rating <= 0)");
		else
			query.append((query.length() == 0 ? " WHERE " : " AND ") + "_rating BETWEEN " +
					currentFilter.ratingRange.from + " AND " + currentFilter.ratingRange.max);
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> createAudioChannelEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		List<String> channels = MovieDatabase.instance.getColumnValuesFiltered(activity, "audiotracks", "channels", false);
		for(String channel : channels)
			entries.add(new AbstractMap.SimpleEntry<String, Object>(channel, channel));
		return entries;
	}

	/**
	 * Adds the item-type clause whenever aspect ratios are selected or notSpecified is set.
	 */
	private void appendAspectRatioClauseIfSet(StringBuilder query) {
		if((currentFilter.aspectRatios != null && currentFilter.aspectRatios.values.size() != 0) || currentFilter.aspectRatios.notSpecified)
			appendNoItemTypeClause(query);
	}

	private ArrayList<AbstractMap.SimpleEntry<String, Object>> createAudioTypeEntries() {
		ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<AbstractMap.SimpleEntry<String, Object>>();
		List<String> types = MovieDatabase.instance.getColumnValuesFiltered(activity, "audiotracks", "type", false);
		for(String type : types) {
			// The stored value stays "Other" for matching, and only the shown label is localized.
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
		ApiRequest request = new ApiRequest(ServiceCommand.CheckPreferences);
		request.addParam("type", ServiceSetting.SyncType.CrossPlatformFiltersV1.name());
		request.addParam("returncontent", "True");
		request.get();

		if(request.isSuccessful()) {
			List<ServiceSetting> preferences = (List<ServiceSetting>) ((GenericApiResponseParser) request.getResponseHandler()).getResult();

			// Only CrossPlatformFiltersV1 entries are merged; other setting types are ignored.
			for(ServiceSetting preference : preferences) {
				switch(preference.getType()) {
					case CrossPlatformFiltersV1:
						// Parse the filters returned by the service
						HashMap<String, Filter> remoteFilters = parseFilters(preference.getNode());
						ArrayList<Filter> localFilters = instance().getFilters();

						// Sort the local filters into new or changed ones and deleted ones
						Date now = new Date();
						ArrayList<Filter> newList = new ArrayList<Filter>();
						ArrayList<Filter> deletedList = new ArrayList<Filter>();

						for(Filter filter : localFilters) {
							if(filter.getMode() != FilterMode.QUICK_FILTER && filter.getMode() != FilterMode.NO_FILTER) {
								if(TextUtils.isEmpty(filter.key)) { // filters without a key are new: give them a uuid
									filter.key = UUID.randomUUID().toString();
									// Only keyless filters get a new changedDate. Keyed filters
									// that are still unuploaded keep their earlier date.
									filter.changedDate = now.getTime();
									newList.add(filter);
								} else if(filter.deleted) {
									deletedList.add(filter);
								} else if(!filter.uploaded) {
									newList.add(filter);
								}
							}
						}

						// Merge the remote filters with the local changes, keyed by uuid
						HashMap<String, Filter> hashKeyMap = new HashMap<String, Filter>();
						// Remote filters go in first and local new or unuploaded filters after, so
						// on a shared key the local copy replaces the remote one. Filters already
						// uploaded come only from the remote copy, so an uploaded local filter
						// missing remotely is not kept.
						for(Map.Entry<String, Filter> filter : remoteFilters.entrySet())
							hashKeyMap.put(filter.getValue().key, filter.getValue());

						for(Filter filter : newList)
							hashKeyMap.put(filter.key, filter);

						// Deleted filters are removed from the merged set whether or not the
						// upload below succeeds, so they leave the local list either way.
						for(Filter filter : deletedList) {
							if(hashKeyMap.containsKey(filter.key))
								hashKeyMap.remove(filter.key);
						}

						// Nothing is uploaded unless something changed locally. Otherwise the
						// service timestamp is stored as the last known change and every merged
						// filter counts as uploaded.
						if(newList.size() > 0 || deletedList.size() > 0) {
							// Upload the merged filters
							String xml = toXml(hashKeyMap.values());

							ApiRequest request2 = new ApiRequest(ServiceCommand.PostSetPreference);
							request2.addParam("type", ServiceSetting.SyncType.CrossPlatformFiltersV1.name());
							request2.postString(xml);

							// If the upload fails, uploaded stays false on these filters, so they
							// are sent again on the next sync. The local list is still replaced
							// and saved below.
							if(request2.isSuccessful()) {
								for(Filter filter : hashKeyMap.values()) filter.uploaded = true;
								HashMap<String, Object> parser = (HashMap<String, Object>) ((GenericApiResponseParser) request2.getResponseHandler()).getResult();

								if(parser.containsKey("SynchronizedDate"))
									AppSettings.getInstance().setSynchronizedDate((String) parser.get("SynchronizedDate"));

								if(parser.containsKey("Changed")) {
									long changedDate = MediaUtils.instance.parseDate((String) parser.get("Changed"));
									SharedPreferences preferences3 = AppSettings.getInstance().getPreferences();
									preferences3.edit().putLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name(), changedDate).commit();
								}
							}
						} else {
							SharedPreferences preferences2 = AppSettings.getInstance().getPreferences();
							preferences2.edit().putLong(PreferenceKey.SERVICE_PREFERENCE_CrossPlatformFiltersV1_CHANGED_DATE.name(),
									preference.getTimestamp()).commit();
							for(Filter filter : hashKeyMap.values()) filter.uploaded = true;
						}

						// The selection is restored by key after the list is rebuilt. A filter
						// that just received a UUID above is the same object, so its new key still
						// matches.
						Filter selectedFilter = instance().getCurrentFilter();
						instance().getFilters().clear();
						instance().getFilters().addAll(hashKeyMap.values());
						if(selectedFilter != null)
							instance().selectFilter(selectedFilter.key);

						instance().saveFilters();
				}
			}

			// With no remote entries the merge starts empty, so the saved list holds only the
			// filters that went into newList.
			if(preferences.isEmpty()) {
				HashMap<String, Filter> remoteFilters = new HashMap<String, Filter>();
				ArrayList<Filter> localFilters = instance().getFilters();

				// Sort the local filters into new or changed ones and deleted ones
				Date now = new Date();
				ArrayList<Filter> newList = new ArrayList<Filter>();
				ArrayList<Filter> deletedList = new ArrayList<Filter>();

				for(Filter filter : localFilters) {
					if(filter.getMode() != FilterMode.QUICK_FILTER && filter.getMode() != FilterMode.NO_FILTER) {
						if(TextUtils.isEmpty(filter.key)) { // filters without a key are new: give them a uuid
							filter.key = UUID.randomUUID().toString();
							filter.changedDate = now.getTime();
							newList.add(filter);
						} else if(filter.deleted) {
							deletedList.add(filter);
						} else if(!filter.uploaded) {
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

				if(newList.size() > 0 || deletedList.size() > 0) {
					// Upload the merged filters
					String xml = toXml(hashKeyMap.values());

					ApiRequest request2 = new ApiRequest(ServiceCommand.PostSetPreference);
					request2.addParam("type", ServiceSetting.SyncType.CrossPlatformFiltersV1.name());
					request2.postString(xml);

					if(request2.isSuccessful()) {
						for(Filter filter : hashKeyMap.values()) filter.uploaded = true;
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
					for(Filter filter : hashKeyMap.values()) filter.uploaded = true;
				}

				instance().getFilters().clear();
				instance().getFilters().addAll(hashKeyMap.values());
				instance().saveFilters();
			}
		}
	}
}
