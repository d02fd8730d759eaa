package app.filter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Xml;

import app.core.DateFormatter;

import dk.alvelor.mymovies3forandroidfree.R;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import org.xmlpull.v1.XmlSerializer;

public class FilterManager {

    private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);
    private Activity activity = null;

    /**
     * Integer id selection with a separate not-specified flag. isEmpty is true only when no ids
     * are chosen and the flag is clear, so a set flag counts as a criterion even with no ids.
     */
    public static class IntSelection implements Serializable {
        public ArrayList<Integer> ids = new ArrayList<>();
        public boolean notSpecified = false;

        public Boolean isEmpty() {
            return this.ids.isEmpty() && this.notSpecified == false;
        }
    }

    /**
     * String selection with the same emptiness rule: a set notSpecified flag makes it non-empty
     * even when values has no entries.
     */
    public static class StringFilter implements Serializable {
        public ArrayList<String> values = new ArrayList<String>();
        public boolean notSpecified = false;

        public Boolean isEmpty() {
            return this.values.isEmpty() && this.notSpecified == false;
        }
    }

    /**
     * Numeric range where -1 is the default for both ends. unset decides whether the range is
     * written at all. isDefault needs all four fields at their initial values, so assigning from
     * alone makes it non-default even while unset is still true.
     */
    public static class RangeFilter implements Serializable {
        public long from = -1;
        public long max = -1;
        public boolean unset = true;
        public boolean notSpecified = false;

        public Boolean isDefault() {
            return this.from == -1 && this.max == -1 && this.unset == true && this.notSpecified == false;
        }
    }

    /**
     * Date range like RangeFilter but without a not-specified flag; from and max are passed to
     * DateFormatter when written.
     */
    public static class DateRangeFilter implements Serializable {
        public long from = -1;
        public long max = -1;
        public boolean unset = true;

        public Boolean isDefault() {
            return this.from == -1 && this.max == -1 && this.unset == true;
        }
    }

    /**
     * Resolution selection; a set notSpecified flag makes it non-empty even when resolutions has
     * no entries.
     */
    public static class ResolutionFilter implements Serializable {
        public ArrayList<Resolution> resolutions = new ArrayList<>();
        public boolean notSpecified = false;

        public Boolean isEmpty() {
            return this.resolutions.isEmpty() && this.notSpecified == false;
        }
    }

    /**
     * Selection of Item entries. isDefault follows the same rule as the other selections: empty
     * and not flagged.
     */
    public static class ItemSet implements Serializable {
        public ArrayList<Item> mediaTypes = new ArrayList<>();
        public boolean notSpecified = false;

        public Boolean isDefault() {
            return this.mediaTypes.isEmpty() && this.notSpecified == false;
        }
    }

    /**
     * Video resolutions keyed by the label that is written to XML and read back through fromLabel.
     */
    public enum Resolution {
        ANY(""), PAL("PAL"), NTSC("NTSC"), _480i("408i"), _480p("480p"),
        _720i("720i"), _720p("720p"), _1080i("1080i"), _1080p("1080p"),
        _2160i("2160i"), _2160p("2160p");
        private String label;
        private Resolution(String label) {
            this.label = label;
        }
        // Unknown labels fall back to ANY.
        public static Resolution fromLabel(String label) {
            for (Resolution value : values()) {
                // The match is exact and case-sensitive. A null label matches nothing and so also
                // returns ANY.
                if (value.label.equals(label)) {
                    return value;
                }
            }
            return ANY;
        }
        /**
         * Builds label-to-value entries in declaration order for selection lists; with includeAny
         * false, ANY is left out.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(boolean includeAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
            for (Resolution val : values()) {
                if (includeAny || val != Resolution.ANY) {
                    entries.add(new AbstractMap.SimpleEntry(val.getLabel(), val));
                }
            }
            return entries;
        }
        public String getLabel() {
            return this.label;
        }
    }

    /**
     * Three-way choice where ANY means no criterion. Labels are string resource ids, resolved to
     * text only when entries are built.
     */
    public enum TriState {
        ANY(R.string.any), YES(R.string.yes), NO(R.string.no);
        private int labelRes;
        private TriState(int labelRes) {
            this.labelRes = labelRes;
        }
        /**
         * The activity is used only to resolve labels, so the entries carry text in the current
         * locale at call time. With includeAny false, ANY is left out.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(Activity activity,
                                                                          boolean includeAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
            for (TriState val : values()) {
                if (includeAny || val != TriState.ANY) {
                    entries.add(new AbstractMap.SimpleEntry(activity.getString(val.getLabelRes()), val));
                }
            }
            return entries;
        }
        public int getLabelRes() {
            return this.labelRes;
        }
    }

    /**
     * Serializes the filters into one XML document: a Data root holding Filters, with one Filter
     * element per entry in iteration order. An empty collection yields Data with an empty Filters
     * element. A null collection or null entry throws NullPointerException, which the IOException
     * handler below does not catch.
     */
    public static String toXml(Collection<Filter> filters) {
        XmlSerializer xml = Xml.newSerializer();
        StringWriter w = new StringWriter();
        try {
            xml.setOutput(w);
            // The header declares UTF-8 and writes standalone as no. The StringWriter holds
            // characters, so the declared encoding matters only when the returned string is later
            // turned into bytes.
            xml.startDocument("UTF-8", false);
            xml.startTag("", "Data");
            xml.startTag("", "Filters");

            for (Filter filter : filters) {
                xml.startTag("", "Filter");
                // Title and placeholder are optional and are skipped when null or empty.
                // DataChanged and UUID below are written for every filter.
                if (!TextUtils.isEmpty(filter.title)) {
                    xml.startTag("", "FilterName");
                    xml.text(filter.title);
                    xml.endTag("", "FilterName");
                }
                if (!TextUtils.isEmpty(filter.placeholder)) {
                    xml.startTag("", "FilterPlaceholder");
                    xml.text(filter.placeholder);
                    xml.endTag("", "FilterPlaceholder");
                }
                xml.startTag("", "DataChanged");
                // The change date goes out exactly as DateFormatter produces it, without the UTC
                // conversion applied to predicate dates.
                xml.text(DateFormatter.toDateString(filter.dateChanged));
                xml.endTag("", "DataChanged");

                xml.startTag("", "UUID");
                xml.text(filter.uuid);
                xml.endTag("", "UUID");

                // The order of predicates is fixed by the order of the blocks below, with at most
                // one Predicate per criterion. A filter with every criterion at its default still
                // gets an empty Predicates element.
                xml.startTag("", "Predicates");
                // Item types, countries, audio channels and lent-to are plain lists with no
                // not-specified form; null and empty both write nothing.
                if (filter.itemTypes != null && filter.itemTypes.size() > 0) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.ITEM_TYPE.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Values");
                    for (String val : filter.itemTypes) {
                        xml.startTag("", "Value");
                        xml.text(val);
                        xml.endTag("", "Value");
                    }
                    xml.endTag("", "Values");
                    xml.endTag("", "Predicate");
                }
                // For list predicates the not-specified flag wins over any selection. A single
                // marker Value is written and the list itself is ignored. With the flag clear, an
                // empty list writes no predicate, which matches isDefault on ItemSet.
                if (filter.mediaTypeFilter != null) {
                    if (filter.mediaTypeFilter.notSpecified) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.MEDIA_TYPE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        xml.startTag("", "Value");
                        // Every list-style predicate in this method uses this same marker literal,
                        // so changing it in one place only would make that predicate differ from
                        // the rest.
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
                if (filter.digitalCopies != null) {
                    if (filter.digitalCopies.notSpecified) {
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
                    } else if (filter.digitalCopies.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.DIGITALCOPY.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.digitalCopies.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                if (filter.regionCodes != null) {
                    if (filter.regionCodes.notSpecified) {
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
                    } else if (filter.regionCodes.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.REGIONCODE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.regionCodes.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                if (filter.highDynamicRanges != null) {
                    if (filter.highDynamicRanges.notSpecified) {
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
                    } else if (filter.highDynamicRanges.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.HIGHDYNAMICRANGE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.highDynamicRanges.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                if (filter.coverTypes != null) {
                    if (filter.coverTypes.notSpecified) {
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
                    } else if (filter.coverTypes.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.COVERTYPE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.coverTypes.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                if (filter.countries != null && filter.countries.size() > 0) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.COUNTRY.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Values");
                    for (String val : filter.countries) {
                        xml.startTag("", "Value");
                        xml.text(val);
                        xml.endTag("", "Value");
                    }
                    xml.endTag("", "Values");
                    xml.endTag("", "Predicate");
                }
                if (filter.genres != null) {
                    if (filter.genres.notSpecified) {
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
                    } else if (filter.genres.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.GENRE.key);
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
                if (filter.categories != null) {
                    if (filter.categories.notSpecified) {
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
                    } else if (filter.categories.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.CATEGORIES.key);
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
                // Only unset is checked for added dates. Once the range is set, both bounds are
                // always written together, each taken from from and max as they stand.
                if (filter.addedDate != null && !filter.addedDate.unset) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.ADDED_DATE.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "From");
                    // Local date string is converted to UTC; the unconverted string is written if that fails.
                    try {
                        // The pattern uses a 12-hour clock with an AM/PM marker. Locale.ENGLISH
                        // keeps that marker as AM or PM whatever the device language, so parsing
                        // and formatting agree. Parsing succeeds only when the formatted string
                        // fits this pattern; otherwise the catch below writes the text unchanged.
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String formattedDate = DateFormatter.toDateString(filter.addedDate.from);
                        // The string is read back in the device's default zone, so the parsed
                        // instant matches the local wall-clock text it was formatted from. This
                        // has to happen before the zone switch below; otherwise the output would
                        // equal the input.
                        sdf.setTimeZone(TimeZone.getDefault());
                        Date date = sdf.parse(formattedDate);
                        // Formatting the same instant in UTC shifts the wall-clock text by the
                        // device offset. In a zone two hours ahead of UTC, 02:30:00 PM becomes
                        // 12:30:00 PM. A local time before 02:00:00 AM moves back to the previous
                        // calendar day.
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String strDate = sdf.format(date);
                        xml.text(strDate);
                    } catch (Exception e) {
                        // Any exception here, not just a parse failure, still leaves a complete
                        // From element holding the local, unconverted text, so the predicate is
                        // never dropped.
                        xml.text(DateFormatter.toDateString(filter.addedDate.from));
                    }
                    xml.endTag("", "From");
                    xml.startTag("", "To");
                    // The To bound is converted on its own, so one bound can end up in UTC while
                    // the other falls back to local text.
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
                // Only the first entry of the watched list is read, and later entries are dropped.
                // Exact "Watched" and "NotWatched" become a Watched predicate with True or False.
                // Prefixed entries become NotWatchedBy or WatchedBy with the prefix removed. Any
                // other first entry writes no predicate.
                if (filter.watched != null && filter.watched.size() > 0) {
                    if ("Watched".equals(filter.watched.get(0))) {
                        // The Type here is literal text rather than a FilterKey, and the single
                        // Value sits directly under Predicate with no Values wrapper.
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text("Watched");
                        xml.endTag("", "Type");
                        xml.startTag("", "Value");
                        xml.text("True");
                        xml.endTag("", "Value");
                        xml.endTag("", "Predicate");
                    } else if ("NotWatched".equals(filter.watched.get(0))) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text("Watched");
                        xml.endTag("", "Type");
                        xml.startTag("", "Value");
                        xml.text("False");
                        xml.endTag("", "Value");
                        xml.endTag("", "Predicate");
                    } else if (filter.watched.get(0).startsWith("NotWatchedBy")) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text("NotWatchedBy");
                        xml.endTag("", "Type");
                        xml.startTag("", "Value");
                        // The rest of the entry after the prefix becomes the value. For example,
                        // "NotWatchedBy42" writes 42, and a bare "NotWatchedBy" writes an empty
                        // Value.
                        xml.text(filter.watched.get(0).substring("NotWatchedBy".length()));
                        xml.endTag("", "Value");
                        xml.endTag("", "Predicate");
                    } else if (filter.watched.get(0).startsWith("WatchedBy")) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text("WatchedBy");
                        xml.endTag("", "Type");
                        xml.startTag("", "Value");
                        xml.text(filter.watched.get(0).substring("WatchedBy".length()));
                        xml.endTag("", "Value");
                        xml.endTag("", "Predicate");
                    }
                }
                // Each parental rating id is written as a From/To pair with equal ends; id 3 gives
                // From 3 and To 3. Not specified is one pair of -1 and -1 rather than the text
                // marker used by the string lists.
                if (filter.parentalRatingsForMovies != null) {
                    if (filter.parentalRatingsForMovies.notSpecified) {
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
                    } else if (filter.parentalRatingsForMovies.ids.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PARENTAL_RATING_FOR_MOVIES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (Integer val : filter.parentalRatingsForMovies.ids) {
                            xml.startTag("", "Value");
                            xml.startTag("", "From");
                            // String.valueOf on a boxed Integer writes its decimal text; a null
                            // entry in ids would write the text null.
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
                if (filter.parentalRatingsForTvSeries != null) {
                    if (filter.parentalRatingsForTvSeries.notSpecified) {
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
                    } else if (filter.parentalRatingsForTvSeries.ids.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PARENTAL_RATING_FOR_TV_SERIES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (Integer val : filter.parentalRatingsForTvSeries.ids) {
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
                // The rating range has no not-specified branch. Once unset is false, from and max
                // are written as they stand, including their -1 defaults if never assigned.
                if (filter.rating != null && !filter.rating.unset) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.RATING.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "From");
                    xml.text(String.valueOf(filter.rating.from));
                    xml.endTag("", "From");
                    xml.startTag("", "To");
                    xml.text(String.valueOf(filter.rating.max));
                    xml.endTag("", "To");
                    xml.endTag("", "Predicate");
                }
                // A range predicate is written only when unset is false. A notSpecified flag on a
                // range that is still unset produces no predicate at all. Not specified is written
                // as -1 for both bounds, which is the same text as a set range whose from and max
                // are both -1.
                if (filter.personalRating != null && !filter.personalRating.unset) {
                    if (filter.personalRating.notSpecified) {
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
                        xml.text(String.valueOf(filter.personalRating.from));
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text(String.valueOf(filter.personalRating.max));
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                // Running time uses the same encoding as the personal rating: nothing while unset,
                // -1 to -1 when not specified, otherwise from and max as decimal numbers.
                if (filter.runningTime != null && !filter.runningTime.unset) {
                    if (filter.runningTime.notSpecified) {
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
                        xml.text(String.valueOf(filter.runningTime.from));
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text(String.valueOf(filter.runningTime.max));
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                // Year uses the same three-way encoding as the personal rating.
                if (filter.year != null && !filter.year.unset) {
                    if (filter.year.notSpecified) {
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
                        xml.text(String.valueOf(filter.year.from));
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text(String.valueOf(filter.year.max));
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                // A release-date range is checked for notSpecified before its bounds are used.
                // When the flag is set, from and max are ignored and both bounds get the fixed
                // text below, which bypasses the UTC conversion.
                if (filter.releaseDate != null && !filter.releaseDate.unset) {
                    if (filter.releaseDate.notSpecified) {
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
                        // This is the same conversion as for added dates: parse in the default
                        // zone, format in UTC, and fall back to the raw text on any failure.
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                            String formattedDate = DateFormatter.toDateString(filter.releaseDate.from);
                            sdf.setTimeZone(TimeZone.getDefault());
                            Date date = sdf.parse(formattedDate);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String strDate = sdf.format(date);
                            xml.text(strDate);
                        } catch (Exception e) {
                            xml.text(DateFormatter.toDateString(filter.releaseDate.from));
                        }
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        // The max bound is converted independently of the from bound above.
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                            String formattedDate = DateFormatter.toDateString(filter.releaseDate.max);
                            sdf.setTimeZone(TimeZone.getDefault());
                            Date date = sdf.parse(formattedDate);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String strDate = sdf.format(date);
                            xml.text(strDate);
                        } catch (Exception e) {
                            xml.text(DateFormatter.toDateString(filter.releaseDate.max));
                        }
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                if (filter.studios != null) {
                    if (filter.studios.notSpecified) {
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
                    } else if (filter.studios.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.STUDIO.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.studios.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                if (filter.videoFormats != null) {
                    if (filter.videoFormats.notSpecified) {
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
                    } else if (filter.videoFormats.resolutions.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.VIDEO_FORMAT.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        // Resolutions are written by label so that Resolution.fromLabel can map
                        // them back. Labels need to stay distinct, because fromLabel returns the
                        // first match in declaration order.
                        for (Resolution val : filter.videoFormats.resolutions) {
                            xml.startTag("", "Value");
                            xml.text(val.getLabel());
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // Tri-state predicates are skipped when null or ANY. YES writes True and NO writes
                // False, as a single Value with no Values wrapper.
                if (filter.masteredIn4k != null && filter.masteredIn4k != TriState.ANY) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.IS_MASTEREDIN4K.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.masteredIn4k == TriState.YES ? "True" : "False");
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                if (filter.is3d != null && filter.is3d != TriState.ANY) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.IS_3D.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.is3d == TriState.YES ? "True" : "False");
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                if (filter.aspectRatios != null) {
                    if (filter.aspectRatios.notSpecified) {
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
                    } else if (filter.aspectRatios.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.ASPECT_RATIO.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.aspectRatios.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                if (filter.audioTrackLanguages != null) {
                    if (filter.audioTrackLanguages.notSpecified) {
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
                    } else if (filter.audioTrackLanguages.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.AUDIOTRACK_LANGUAGE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.audioTrackLanguages.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                if (filter.subtitleLanguages != null) {
                    if (filter.subtitleLanguages.notSpecified) {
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
                    } else if (filter.subtitleLanguages.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.SUBTITLE_LANGUAGE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.subtitleLanguages.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                if (filter.audioFormats != null) {
                    if (filter.audioFormats.notSpecified) {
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
                    } else if (filter.audioFormats.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.AUDIOFORMAT.key);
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
                if (filter.audioChannels != null && filter.audioChannels.size() > 0) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.AUDIOCHANNELS.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Values");
                    for (String val : filter.audioChannels) {
                        xml.startTag("", "Value");
                        xml.text(val);
                        xml.endTag("", "Value");
                    }
                    xml.endTag("", "Values");
                    xml.endTag("", "Predicate");
                }
                if (filter.loanedOut != null && filter.loanedOut != TriState.ANY) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.LOANED_OUT.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.loanedOut == TriState.YES ? "True" : "False");
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                if (filter.lentDue != null && !filter.lentDue.unset) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.LENT_DUE.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "From");
                    // Lent-due ranges follow the added-date rules: only unset is checked, and each
                    // bound is converted to UTC separately.
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String formattedDate = DateFormatter.toDateString(filter.lentDue.from);
                        sdf.setTimeZone(TimeZone.getDefault());
                        Date date = sdf.parse(formattedDate);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String strDate = sdf.format(date);
                        xml.text(strDate);
                    } catch (Exception e) {
                        xml.text(DateFormatter.toDateString(filter.lentDue.from));
                    }
                    xml.endTag("", "From");
                    xml.startTag("", "To");
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                        String formattedDate = DateFormatter.toDateString(filter.lentDue.max);
                        sdf.setTimeZone(TimeZone.getDefault());
                        Date date = sdf.parse(formattedDate);
                        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String strDate = sdf.format(date);
                        xml.text(strDate);
                    } catch (Exception e) {
                        xml.text(DateFormatter.toDateString(filter.lentDue.max));
                    }
                    xml.endTag("", "To");
                    xml.endTag("", "Predicate");
                }
                if (filter.lentTo != null && filter.lentTo.size() > 0) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.LENT_TO.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Values");
                    for (String val : filter.lentTo) {
                        xml.startTag("", "Value");
                        xml.text(val);
                        xml.endTag("", "Value");
                    }
                    xml.endTag("", "Values");
                    xml.endTag("", "Predicate");
                }
                // Purchase dates follow the release-date rules. A not-specified range gets the
                // fixed text in both bounds; otherwise each bound is converted to UTC on its own.
                if (filter.purchaseDate != null && !filter.purchaseDate.unset) {
                    if (filter.purchaseDate.notSpecified) {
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
                            String formattedDate = DateFormatter.toDateString(filter.purchaseDate.from);
                            sdf.setTimeZone(TimeZone.getDefault());
                            Date date = sdf.parse(formattedDate);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String strDate = sdf.format(date);
                            xml.text(strDate);
                        } catch (Exception e) {
                            xml.text(DateFormatter.toDateString(filter.purchaseDate.from));
                        }
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.ENGLISH);
                            String formattedDate = DateFormatter.toDateString(filter.purchaseDate.max);
                            sdf.setTimeZone(TimeZone.getDefault());
                            Date date = sdf.parse(formattedDate);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String strDate = sdf.format(date);
                            xml.text(strDate);
                        } catch (Exception e) {
                            xml.text(DateFormatter.toDateString(filter.purchaseDate.max));
                        }
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                if (filter.purchasePlaces != null) {
                    if (filter.purchasePlaces.notSpecified) {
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
                    } else if (filter.purchasePlaces.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PURCHASE_PLACE.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.purchasePlaces.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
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
                if (filter.locations != null) {
                    if (filter.locations.notSpecified) {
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
                    } else if (filter.locations.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.LOCATION.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.locations.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // TextUtils.isEmpty treats null and zero-length text alike, so either one writes
                // no notes predicate. Notes and tags are written as one free-text Value, not as a
                // list.
                if (!TextUtils.isEmpty(filter.notes)) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.NOTES.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.notes);
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                if (!TextUtils.isEmpty(filter.tags)) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.TAGS.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.tags);
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                if (filter.online != null && filter.online != TriState.ANY) {
                    xml.startTag("", "Predicate");
                    xml.startTag("", "Type");
                    xml.text(FilterKey.ONLINE.key);
                    xml.endTag("", "Type");
                    xml.startTag("", "Value");
                    xml.text(filter.online == TriState.YES ? "True" : "False");
                    xml.endTag("", "Value");
                    xml.endTag("", "Predicate");
                }
                if (filter.productionCompanies != null) {
                    if (filter.productionCompanies.notSpecified) {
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
                    } else if (filter.productionCompanies.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.PRODUCTION_COMPANIES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.productionCompanies.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                if (filter.spokenLanguages != null) {
                    if (filter.spokenLanguages.notSpecified) {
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
                    } else if (filter.spokenLanguages.values.size() > 0) {
                        xml.startTag("", "Predicate");
                        xml.startTag("", "Type");
                        xml.text(FilterKey.SPOKEN_LANGUAGES.key);
                        xml.endTag("", "Type");
                        xml.startTag("", "Values");
                        for (String val : filter.spokenLanguages.values) {
                            xml.startTag("", "Value");
                            xml.text(val);
                            xml.endTag("", "Value");
                        }
                        xml.endTag("", "Values");
                        xml.endTag("", "Predicate");
                    }
                }
                // Budget and revenue are longs written with String.valueOf, so large amounts keep
                // every digit; 150000000 stays 150000000 rather than exponent form. Not specified
                // is again -1 to -1.
                if (filter.budget != null && !filter.budget.unset) {
                    if (filter.budget.notSpecified) {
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
                        xml.text(String.valueOf(filter.budget.from));
                        xml.endTag("", "From");
                        xml.startTag("", "To");
                        xml.text(String.valueOf(filter.budget.max));
                        xml.endTag("", "To");
                        xml.endTag("", "Predicate");
                    }
                }
                // Revenue follows the budget encoding exactly.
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
            xml.endDocument();
        } catch (IOException e) {
            // On a write error the output written so far is returned.
        }
        return w.toString();
    }
}
