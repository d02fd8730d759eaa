package app.filter;

import android.app.Activity;

import dk.alvelor.mymovies3forandroidfree.R;
import app.core.MediaUtils;
import java.io.Serializable;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the quick filter and the list of saved filters. The static parser below never reads or
 * changes this instance state.
 */
public class FilterManager {

	/**
	 * The quick filter exists from construction in QUICK_FILTER mode, so it is never null before
	 * use.
	 */
	private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);
	private final ArrayList<Filter> filters = new ArrayList<Filter>();
	private Activity activity = null;

	/**
	 * A date range where -1 in from or max means no bound was loaded. isDefault holds only while
	 * both are -1 and unset is still true.
	 */
	public static class DateRangeFilter implements Serializable {
		public Boolean isDefault() {
			return (from == -1 && max == -1 && unset);
		}
		public long from = -1;
		public long max = -1;
		public boolean unset = true;
	}

	/**
	 * Like DateRangeFilter, plus notSpecified. A range marked not specified is never default, even
	 * when both bounds are -1.
	 */
	public static class RangeFilter implements Serializable {
		public Boolean isDefault() {
			return (from == -1 && max == -1 && unset && !notSpecified);
		}
		public long from = -1;
		public long max = -1;
		public boolean unset = true;
		public boolean notSpecified = false;
	}

	public static enum Resolution {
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
		private Resolution(String label) {
			this.label = label;
		}
		/**
		 * Matches on the exact, case-sensitive label. Any other text, null included, falls back to
		 * ANY instead of failing.
		 */
		public static Resolution fromLabel(String label) {
			for (Resolution type : values()) {
				if (type.label.equals(label))
					return type;
			}
			return ANY;
		}

		/**
		 * Entries follow declaration order, keyed by label. Passing false drops ANY, so only
		 * concrete resolutions are offered.
		 */
		public static ArrayList<SimpleEntry<String, Object>> toEntries(boolean includeAny) {
			ArrayList<SimpleEntry<String, Object>> entries = new ArrayList<SimpleEntry<String, Object>>();
			for (Resolution type : values())
				if (includeAny || type != ANY)
					entries.add(new SimpleEntry<String, Object>(type.getLabel(), type));
			return entries;
		}

		public String getLabel() {
			return label;
		}
	}


	public static enum TriState {
		ANY(R.string.any),
		YES(R.string.yes),
		NO(R.string.no);

		private int labelRes;

		private TriState(int labelRes) {
			this.labelRes = labelRes;
		}

		/**
		 * Labels come from string resources, so activity must be non-null. Entries follow
		 * declaration order, with ANY first when it is included.
		 */
		public static ArrayList<SimpleEntry<String, Object>> toEntries(Activity activity, boolean includeAny) {
			ArrayList<SimpleEntry<String, Object>> entries = new ArrayList<SimpleEntry<String, Object>>();
			for (TriState state : values())
				if (includeAny || state != ANY)
					entries.add(new SimpleEntry<String, Object>(activity.getString(state.getLabelRes()), state));
			return entries;
		}

		public int getLabelRes() {
			return labelRes;
		}
	}

	public static enum FilterMode {
		NO_FILTER, QUICK_FILTER, FILTER
	}


	/********************************************************************************/
	/***                   Filter Loading                                         ***/
	/********************************************************************************/

	// Parses custom filter definitions, keyed by their UUID. A predicate that fails to parse is skipped;
	// a filter whose header fails to parse is left out.
	public static HashMap<String, Filter> parseFilters(Node root) {
		// This map is returned even when parsing fails, so callers get an empty map, never null.
		HashMap<String, Filter> filters = new HashMap<String, Filter>();
		try {
			// A root that is not an Element, or that has no Filters tag, throws here. The outer
			// catch turns that into an empty map.
			Element filtersTag = (Element) ((Element) root).getElementsByTagName("Filters").item(0);
			NodeList filterTagList = filtersTag.getElementsByTagName("Filter");
			for (int i = 0; i < filterTagList.getLength(); i++) {
				// This catch is per filter. A malformed filter is skipped and the filters after it
				// still load.
				try {
					Element filterTag = (Element) filterTagList.item(i);
					// The filter starts in FILTER mode. Fields that no predicate names keep
					// Filter's own defaults.
					Filter filter = new Filter(FilterMode.FILTER);
					NodeList filterNameTagList = filterTag.getElementsByTagName("FilterName");
					if (filterNameTagList.getLength() > 0)
						filter.title = filterNameTagList.item(0).getTextContent();
					NodeList filterPlaceholderTagList = filterTag.getElementsByTagName("FilterPlaceholder");
					if (filterPlaceholderTagList.getLength() > 0)
						filter.description = filterPlaceholderTagList.item(0).getTextContent();
					// UUID, DataChanged and Predicates are required. If a tag is missing, item(0)
					// is null and the whole filter is dropped. FilterName and FilterPlaceholder
					// are optional.
					filter.key = filterTag.getElementsByTagName("UUID").item(0).getTextContent();
					filter.dataChanged = MediaUtils.INSTANCE.parseDate(filterTag.getElementsByTagName("DataChanged").item(0).getTextContent());
					Element predicatesTag = (Element) filterTag.getElementsByTagName("Predicates").item(0);
					NodeList predicateTagList = predicatesTag.getElementsByTagName("Predicate");
					for (int j = 0; j < predicateTagList.getLength(); j++) {
						// This catch is per predicate. A failing predicate is skipped, but any
						// values it added before the failure stay in the filter.
						try {
							Element predicateTag = (Element) predicateTagList.item(j);
							String key = predicateTag.getElementsByTagName("Type").item(0).getTextContent();
							// Adding or reordering FilterKey constants shifts the ordinals, which
							// sends stored types to different cases below.
							FilterKey filterKey = FilterKey.fromKey(key);

							// Predicate types are matched by their position in FilterKey.
							switch (filterKey.ordinal()) {

							case 7: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								// This list has no not-specified marker check. Every value,
								// including the marker text, is added as-is. The same holds for
								// cases 13, 32 and 36.
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									filter.audioLanguages.add(valueTag.getTextContent());
								}
							} break;

							case 8: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									// The marker overrides every other value. Values read before
									// it are cleared and values after it are ignored. For the
									// values A, marker, B, the list ends empty and notSpecified is
									// true. The other list cases below follow the same rule.
									if ("{[<not_spec>]}".equals(valueTag.getTextContent())) {
										filter.mediaTypeFilter.mediaTypes.clear();
										filter.mediaTypeFilter.notSpecified = true;
										// This break leaves only the value loop. The case's own
										// break follows it.
										break;
									}
									Item item = Item.fromValue(valueTag.getTextContent());
									filter.mediaTypeFilter.mediaTypes.add(item);
								}
							} break;

							case 9: {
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

							case 10: {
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

							case 11: {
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

							case 12: {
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

							case 13: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									filter.directors.add(valueTag.getTextContent());
								}
							} break;

							case 14: {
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

							case 15: {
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

							case 16: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								filter.budget.unset = false;
								// Both bounds are parsed in UTC, so the stored millis do not
								// depend on the device time zone.
								filter.budget.from = MediaUtils.INSTANCE.parseDateInTimeZone(fromTag.getTextContent(), TimeZone.getTimeZone("UTC"));
								filter.budget.max = MediaUtils.INSTANCE.parseDateInTimeZone(toTag.getTextContent(), TimeZone.getTimeZone("UTC"));
							} break;

							case 17: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);

								// Several Type strings reach this case, and the raw key decides
								// which state is added. A WatchedBy value of u1 is stored as
								// "WatchedByu1".
								if ("Watched".equals(key)) {
									// Only the exact text True or False counts here. Any other
									// value adds nothing.
									if ("True".equals(valueTag.getTextContent())) {
										filter.watchedStates.add("Watched");
									} else if ("False".equals(valueTag.getTextContent())) {
										filter.watchedStates.add("NotWatched");
									}
								} else if ("NotWatchedBy".equals(key)) {
									filter.watchedStates.add("NotWatchedBy" + valueTag.getTextContent());
								} else if ("WatchedBy".equals(key)) {
									filter.watchedStates.add("WatchedBy" + valueTag.getTextContent());
								}
							} break;

							case 18:
							// Both ordinals fill the same durations list, so predicates of either
							// type accumulate together.
							case 19: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									Element fromTag = (Element) valueTag.getElementsByTagName("From").item(0);
									Element toTag = (Element) valueTag.getElementsByTagName("To").item(0);
									// A non-numeric bound throws and ends this predicate.
									// Endpoints added from earlier pairs remain.
									int from = Integer.parseInt(fromTag.getTextContent());
									int to = Integer.parseInt(toTag.getTextContent());
									if (to == -1 && from == -1) {
										// A -1/-1 range marks "not specified".
										filter.durations.ids.clear();
										filter.durations.notSpecified = true;
										break;
									}
									// Each pair is flattened into distinct endpoints, kept in
									// order of first appearance. For example, the pairs 0-30 and
									// 30-60 give ids [0, 30, 60].
									if (!filter.durations.ids.contains(from))
										filter.durations.ids.add(from);
									if (!filter.durations.ids.contains(to))
										filter.durations.ids.add(to);
								}
							} break;

							case 20: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								// unset is cleared even for a -1/-1 pair. Unlike the range cases
								// below, notSpecified is not touched here.
								filter.ratingRange.unset = false;
								int from = Integer.parseInt(fromTag.getTextContent());
								filter.ratingRange.from = from;
								int to = Integer.parseInt(toTag.getTextContent());
								filter.ratingRange.max = to;
							} break;

							case 21: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								int from = Integer.parseInt(fromTag.getTextContent());
								int to = Integer.parseInt(toTag.getTextContent());
								filter.revenue.unset = false;
								filter.revenue.from = from;
								filter.revenue.max = to;
								// notSpecified is set only when both bounds are -1. A single -1 is
								// stored as a bound and leaves notSpecified false. Cases 22, 23,
								// 46 and 47 follow the same rule.
								filter.revenue.notSpecified = (from == -1 && to == -1);
							} break;

							case 22: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								int from = Integer.parseInt(fromTag.getTextContent());
								int to = Integer.parseInt(toTag.getTextContent());
								filter.rating.unset = false;
								filter.rating.from = from;
								filter.rating.max = to;
								filter.rating.notSpecified = (from == -1 && to == -1);
							} break;

							case 23: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								int from = Integer.parseInt(fromTag.getTextContent());
								int to = Integer.parseInt(toTag.getTextContent());
								filter.personalRating.unset = false;
								filter.personalRating.from = from;
								filter.personalRating.max = to;
								filter.personalRating.notSpecified = (from == -1 && to == -1);
							} break;

							case 24: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								filter.budget2.unset = false;
								// The -1/-1 pair is checked as text before any date parsing, so it
								// never reaches the date parser. Case 37 does the same.
								if ("-1".equals(fromTag.getTextContent()) && "-1".equals(toTag.getTextContent())) {
									filter.budget2.from = -1;
									filter.budget2.max = -1;
									filter.budget2.notSpecified = true;
								} else {
									filter.budget2.from = MediaUtils.INSTANCE.parseDateInTimeZone(fromTag.getTextContent(), TimeZone.getTimeZone("UTC"));
									filter.budget2.max = MediaUtils.INSTANCE.parseDateInTimeZone(toTag.getTextContent(), TimeZone.getTimeZone("UTC"));
									// Otherwise the range counts as not specified only when
									// neither parsed bound is a valid timestamp. One valid bound
									// keeps the range active.
									filter.budget2.notSpecified = (!MediaUtils.INSTANCE.isValidTimestamp(filter.budget2.from) && !MediaUtils.INSTANCE.isValidTimestamp(filter.budget2.max));
								}
							} break;

							case 25: {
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
									// An unrecognised label is stored as ANY rather than being
									// skipped.
									Resolution resolution = Resolution.fromLabel(valueTag.getTextContent());
									filter.resolutionFilter.resolutions.add(resolution);
								}
							} break;

							case 27: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								// Only the exact, case-sensitive text True or False changes the
								// state. Any other text leaves the previous value, and cases 28,
								// 34 and 43 behave the same way.
								if ("True".equals(valueTag.getTextContent())) {
									filter.isSeen = TriState.YES;
								} else if ("False".equals(valueTag.getTextContent())) {
									filter.isSeen = TriState.NO;
								}
							} break;

							case 28: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								if ("True".equals(valueTag.getTextContent())) {
									filter.isFavourite = TriState.YES;
								} else if ("False".equals(valueTag.getTextContent())) {
									filter.isFavourite = TriState.NO;
								}
							} break;

							case 29: {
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

							case 30: {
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

							case 31: {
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

							case 32: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									filter.nominations.add(valueTag.getTextContent());
								}
							} break;

							case 33: {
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

							case 34: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								if ("True".equals(valueTag.getTextContent())) {
									filter.hasTrailer = TriState.YES;
								} else if ("False".equals(valueTag.getTextContent())) {
									filter.hasTrailer = TriState.NO;
								}
							} break;

							case 35: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								filter.budgetRange.unset = false;
								filter.budgetRange.from = MediaUtils.INSTANCE.parseDateInTimeZone(fromTag.getTextContent(), TimeZone.getTimeZone("UTC"));
								filter.budgetRange.max = MediaUtils.INSTANCE.parseDateInTimeZone(toTag.getTextContent(), TimeZone.getTimeZone("UTC"));
							} break;

							case 36: {
								Element valuesTag = (Element) predicateTag.getElementsByTagName("Values").item(0);
								NodeList valueTagList = valuesTag.getElementsByTagName("Value");
								for (int k = 0; k < valueTagList.getLength(); k++) {
									Element valueTag = (Element) valueTagList.item(k);
									filter.includedValues.add(valueTag.getTextContent());
								}
							} break;

							case 37: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								filter.addedDate.unset = false;
								if ("-1".equals(fromTag.getTextContent()) && "-1".equals(toTag.getTextContent())) {
									filter.addedDate.from = -1;
									filter.addedDate.max = -1;
									filter.addedDate.notSpecified = true;
								} else {
									filter.addedDate.from = MediaUtils.INSTANCE.parseDateInTimeZone(fromTag.getTextContent(), TimeZone.getTimeZone("UTC"));
									filter.addedDate.max = MediaUtils.INSTANCE.parseDateInTimeZone(toTag.getTextContent(), TimeZone.getTimeZone("UTC"));
									filter.addedDate.notSpecified = (!MediaUtils.INSTANCE.isValidTimestamp(filter.addedDate.from) && !MediaUtils.INSTANCE.isValidTimestamp(filter.addedDate.max));
								}
							} break;

							case 38: {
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

							case 39: {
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

							case 41: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								// Stored verbatim with no check. A later predicate of the same
								// type overwrites it, and the same applies to sortBy.
								filter.sortField = valueTag.getTextContent();
							} break;

							case 42: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								filter.sortBy = valueTag.getTextContent();
							} break;

							case 43: {
								Element valueTag = (Element) predicateTag.getElementsByTagName("Value").item(0);
								if ("True".equals(valueTag.getTextContent())) {
									filter.hasPoster = TriState.YES;
								} else if ("False".equals(valueTag.getTextContent())) {
									filter.hasPoster = TriState.NO;
								}
							} break;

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

							case 46: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								int from = Integer.parseInt(fromTag.getTextContent());
								int to = Integer.parseInt(toTag.getTextContent());
								filter.personalRating2.unset = false;
								filter.personalRating2.from = from;
								filter.personalRating2.max = to;
								filter.personalRating2.notSpecified = (from == -1 && to == -1);
							} break;

							case 47: {
								Element fromTag = (Element) predicateTag.getElementsByTagName("From").item(0);
								Element toTag = (Element) predicateTag.getElementsByTagName("To").item(0);
								int from = Integer.parseInt(fromTag.getTextContent());
								int to = Integer.parseInt(toTag.getTextContent());
								filter.addedDate2.unset = false;
								filter.addedDate2.from = from;
								filter.addedDate2.max = to;
								filter.addedDate2.notSpecified = (from == -1 && to == -1);
							} break;

							default:
								// Unsupported filter type, ignore
								break;
							}
						} catch (Exception e) {
						}
					}
					// A later filter with the same UUID replaces an earlier one in the map.
					filters.put(filter.key, filter);
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		return filters;
	}

}
