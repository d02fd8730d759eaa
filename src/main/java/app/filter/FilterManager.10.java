package app.filter;

import android.app.Activity;
import android.text.TextUtils;

import dk.alvelor.mymovies3forandroidfree.R;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Keeps one quick filter, a list of saved filters and the current filter. The quick filter is
 * built with mode QUICK_FILTER.
 */
public class FilterManager {

    private static FilterManager instance;
    private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);
    private final ArrayList<Filter> filters = new ArrayList<>();
    private Activity activity = null;
    private Filter currentFilter = noFilter;

    /**
     * Serializable, and every sub-filter type it holds is Serializable too, so the whole filter
     * can be serialized. The set getters build a new HashSet on each call, so editing the result
     * never changes the filter. The string "notspecified" in a set stands for the notSpecified
     * flag.
     */
    public static class Filter implements Serializable {

        /**
         * A null sub-filter gives an empty set. When notSpecified is set, the result is the
         * sentinel alone and any stored values are left out.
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
         * Clears the values first. Null input returns before the flag is reset, so notSpecified
         * keeps its old value in that case.
         */
        public void setGenres2(Set<String> data) {
            actors.values.clear();
            if (data == null) {
                return;
            }

            actors.notSpecified = false;
            // The sentinel sets the flag instead of being stored as a value. The input is a Set,
            // so no value is added twice.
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
         * Uses Item.toString(), which for an enum without an override is the constant name. For
         * example, TV_SERIES gives "TV_SERIES", not its getValue() of "TV Serie".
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
            resolutionFilter.resolutions.clear();
            if (data == null) {
                return;
            }

            // The flag is cleared only after the null check, so a null set leaves notSpecified as
            // it was.
            resolutionFilter.notSpecified = false;
            for(String item : data) {
                if (item.equals("notspecified")) {
                    resolutionFilter.notSpecified = true;
                }
                else {
                    // valueOf needs the exact constant name, e.g. "_1080p" and not the label
                    // "1080p". An unknown name throws IllegalArgumentException. Values added
                    // before it stay, and the flag has already been cleared.
                    resolutionFilter.resolutions.add(Resolution.valueOf(item));
                }
            }
        }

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
         * Each id becomes its decimal string, e.g. 1999 gives "1999".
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
         * Replaces the list contents. Null just empties it. List order follows the iteration order
         * of the given set.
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
         * Same shape as getYears: a null selection gives an empty set, notSpecified gives the
         * sentinel alone, otherwise each id becomes its decimal string.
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
            // Reset to the default state first, so every early return leaves a consistent range.
            personalRating2.from = -1;
            personalRating2.max = -1;
            personalRating2.unset = true;
            if ("notspecified".equals(value)) {
                personalRating2.notSpecified = true;
            }
            else {
                personalRating2.notSpecified = false;
            }

            // Null or "" leaves the range in that default state, with both bounds at -1.
            if (TextUtils.isEmpty(value)) {
                return;
            }

            try {
                // "90:180" gives from 90 and max 180.
                personalRating2.from = Long.parseLong(value.split(":")[0]);
                personalRating2.max = Long.parseLong(value.split(":")[1]);
                personalRating2.unset = false;
                personalRating2.notSpecified = false;
            }
            catch (Exception ignored) {
                // A value without a colon, such as "90", throws on index [1] after from was
                // already set to 90. A non-number throws too. So all four fields are reset here,
                // not just max.
                personalRating2.from = -1;
                personalRating2.max = -1;
                personalRating2.unset = true;
                personalRating2.notSpecified = false;
            }
        }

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
         * Reads addedDate2. Returns "" if unset is true or either bound is -1. That check runs
         * before notSpecified, so "notspecified" is returned only when both bounds are set.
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
         * Same rules as getReleaseDate, applied to addedDate. A null addedDate gives "".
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
         * DateRangeFilter has no notSpecified flag. from 3 and max 8 give "3:8". A -1 bound or
         * unset gives "".
         */
        public String getRatingRange() {
            if (ratingRange == null || (ratingRange.unset || (ratingRange.max == -1) || (ratingRange.from == -1))) {
                return "";
            }
            else {
                return String.valueOf(ratingRange.from) + ":" + String.valueOf(ratingRange.max);
            }

        }

        private FilterMode type = FilterMode.NO_FILTER;

        public String title = "";
        public String description = "";

        public ItemSet mediaTypeFilter = new ItemSet();
        public StringFilter audioFormats = new StringFilter();
        public ArrayList<String> awards = new ArrayList<>();
        public IntSelection playlistIds = new IntSelection();
        public IntSelection durations = new IntSelection();
        public DateRangeFilter ratingRange = new DateRangeFilter();
        public RangeFilter addedDate2 = new RangeFilter();
        public RangeFilter budget2 = new RangeFilter();
        public RangeFilter personalRating2 = new RangeFilter();
        public RangeFilter revenue2 = new RangeFilter();
        public ResolutionFilter resolutionFilter = new ResolutionFilter();
        /**
         * Unlike the fields above, these have no initializer and start out null.
         */
        public StringFilter actors;
        public RangeFilter addedDate;
        public StringFilter categories;
        public StringFilter bookmarks;
        public StringFilter cast;

        public FilterMode getMode() {
            return type;
        }

        /**
         * An empty or null title falls back to description.
         */
        public String getDisplayTitle() {
            if (TextUtils.isEmpty(title)) {
                return description;
            }

            return title;
        }

    }

    /**
     * A set of integer ids, plus a flag for items with no value. isEmpty() is true only when there
     * are no ids and the flag is clear, so the flag alone counts as a selection.
     */
    public static class IntSelection implements Serializable {
        public ArrayList<Integer> ids;
        public boolean notSpecified;

        public IntSelection() {
            ids = new ArrayList<>();
            notSpecified = false;
        }

        public Boolean isEmpty() {
            return ids.isEmpty() && !notSpecified;
        }
    }

    /**
     * Same rule as IntSelection, for string values.
     */
    public static class StringFilter implements Serializable {
        public ArrayList<String> values;
        public boolean notSpecified;

        public StringFilter() {
            values = new ArrayList<>();
            notSpecified = false;
        }

        public Boolean isEmpty() {
            return values.isEmpty() && !notSpecified;
        }
    }

    /**
     * -1 marks a missing bound. isDefault() is true only for the exact constructor state. Any
     * change to one of the four fields makes it false.
     */
    public static class RangeFilter implements Serializable {
        public long from;
        public long max;
        public boolean unset;
        public boolean notSpecified;

        public RangeFilter() {
            from = -1;
            max = -1;
            unset = true;
            notSpecified = false;
        }

        public Boolean isDefault() {
            return from == -1 && max == -1 && unset && !notSpecified;
        }
    }

    /**
     * Like RangeFilter but without the notSpecified flag. The default state is both bounds at -1
     * with unset true.
     */
    public static class DateRangeFilter implements Serializable {
        public long from;
        public long max;
        public boolean unset;

        public DateRangeFilter() {
            from = -1;
            max = -1;
            unset = true;
        }

        public Boolean isDefault() {
            return from == -1 && max == -1 && unset;
        }
    }

    /**
     * Empty means no resolutions and the flag clear.
     */
    public static class ResolutionFilter implements Serializable {
        public ArrayList<Resolution> resolutions;
        public boolean notSpecified;

        public ResolutionFilter() {
            resolutions = new ArrayList<>();
            notSpecified = false;
        }

        public Boolean isEmpty() {
            return resolutions.isEmpty() && !notSpecified;
        }
    }

    public enum FilterMode {
        NO_FILTER,
        QUICK_FILTER,
        FILTER
    }

    /**
     * The last argument is the key that fromKey matches. Several constants share "", and both
     * parental rating constants share "ParentalRating".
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
         * Scans in declaration order, so a shared key returns the first constant. "" gives
         * UNDEFINED and "ParentalRating" gives PARENTAL_RATING_FOR_MOVIES. Null or unknown keys
         * give UNDEFINED.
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
         * Unknown, null and "" values all give ANY. Matching is exact, including the space in "TV
         * Serie".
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
         * Pairs a localized label with the Item constant, in declaration order. With withAny
         * false, ANY is left out.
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

    public static class ItemSet implements Serializable {
        public ArrayList<Item> mediaTypes = new ArrayList<Item>();
        public boolean notSpecified = false;

        public Boolean isDefault() {
            return mediaTypes.isEmpty() && !notSpecified;
        }
    }

    public enum TriState {
        ANY(R.string.any),
        YES(R.string.yes),
        NO(R.string.no);

        private int labelRes;

        TriState(int labelRes) {
            this.labelRes = labelRes;
        }

        /**
         * Same as Item.getEntries: localized label with the constant, in declaration order, and
         * ANY only when withAny is true.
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

    /**
     * ANY has an empty label, and the other labels are the display strings. Constant names start
     * with an underscore only because Java names cannot begin with a digit.
     */
    public enum Resolution {
        ANY(""),
        PAL("PAL"),
        NTSC("NTSC"),
        _480i("480i"),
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
            return label;
        }

        /**
         * "", null and unknown labels all give ANY.
         */
        public static Resolution fromLabel(String label) {
            for (Resolution item : values()) {
                if (item.label.equals(label)) {
                    return item;
                }
            }

            return ANY;
        }

        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(boolean withAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
            Resolution []values = Resolution.values();
            for (Resolution item : values) {
                if (!withAny && item == Resolution.ANY) {
                    continue;
                }

                // Labels are used as they are, with no string resource lookup.
                entries.add(new AbstractMap.SimpleEntry<>(item.getLabel(), item));
            }
            return entries;
        }
    }
}
