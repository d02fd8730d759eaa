package app.filter;

import android.app.Activity;
import android.text.TextUtils;

import dk.alvelor.mymovies3forandroidfree.R;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FilterManager {
    private static FilterManager instance;

    private Filter quickFilter = new Filter(FilterMode.QUICK_FILTER);

    private final ArrayList<Filter> filters = new ArrayList<>();

    private Activity activity = null;
    private Filter currentFilter = noFilter;

    /**
     * Chosen strings plus a flag for the "no value set" choice. The flag alone makes the filter
     * active.
     */
    public static class StringFilter implements Serializable {
        public ArrayList<String> values = new ArrayList<>();
        public boolean notSpecified = false;

        /**
         * Empty only when nothing is chosen and the flag is off.
         */
        public Boolean isEmpty() {
            return values.isEmpty() && !notSpecified;
        }
    }

    /**
     * Bounds use -1 as "not set". The setters turn unset off only after both parts of "from:max"
     * parse.
     */
    public static class RangeFilter implements Serializable {
        public long from = -1;
        public long max = -1;
        public boolean unset = true;
        public boolean notSpecified = false;

        /**
         * Default needs both bounds at -1, unset true and the flag off. A -1 to -1 range with
         * unset false is therefore not default.
         */
        public Boolean isDefault() {
            return (from == -1) && (max == -1) && unset && !notSpecified;
        }
    }

    /**
     * Uses the same -1 sentinel as RangeFilter but has no notSpecified flag, so its setters have
     * no marker case.
     */
    public static class DateRangeFilter implements Serializable {
        public long from = -1;
        public long max = -1;
        public boolean unset = true;

        public Boolean isDefault() {
            return (from == -1) && (max == -1) && unset;
        }
    }

    public static class ResolutionFilter implements Serializable {
        public ArrayList<Resolution> resolutions = new ArrayList<>();
        public boolean notSpecified = false;

        /**
         * Empty only when no resolution is chosen and the flag is off.
         */
        public Boolean isEmpty() {
            return resolutions.isEmpty() && !notSpecified;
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

        /**
         * Labels are matched exactly and case-sensitively. A label with no match, null included,
         * falls back to ANY instead of failing.
         */
        public static Resolution fromLabel(String label) {
            Resolution[] items = values();
            for (Resolution score : items) {
                if (score.getLabel().equals(label)) {
                    return score;
                }
            }
            return ANY;
        }

        /**
         * Entries come in declaration order, keyed by label with the constant as value. With
         * includeAny false, ANY is left out.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(boolean includeAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
            Resolution[] items = values();
            for (Resolution score : items) {
                if (!includeAny && score == Resolution.ANY)
                    continue;
                entries.add(new AbstractMap.SimpleEntry<>(score.getLabel(), (Object) score));
            }
            return entries;
        }

        public String getLabel() {
            return label;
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
         * Keys are strings resolved through the activity, so they depend on its current resources.
         * The constant is the value, which makes it the stable thing to compare.
         */
        public static ArrayList<AbstractMap.SimpleEntry<String, Object>> toEntries(Activity activity, boolean includeAny) {
            ArrayList<AbstractMap.SimpleEntry<String, Object>> entries = new ArrayList<>();
            TriState[] items = values();
            for (TriState score : items) {
                if (!includeAny && score == TriState.ANY)
                    continue;
                entries.add(new AbstractMap.SimpleEntry<>(activity.getString(score.getLabelRes()), (Object) score));
            }
            return entries;
        }

        public int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Holder for every criterion. Fields with an initializer start empty or default, and the
     * fields declared after setYear start null.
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
        public IntSelection durations = new IntSelection();
        public IntSelection playlistIds = new IntSelection();
        public DateRangeFilter ratingRange = new DateRangeFilter();
        public RangeFilter addedDate2 = new RangeFilter();
        public RangeFilter personalRating = new RangeFilter();
        public RangeFilter personalRating2 = new RangeFilter();
        public RangeFilter budget2 = new RangeFilter();
        public StringFilter genres = new StringFilter();
        public ResolutionFilter resolutionFilter = new ResolutionFilter();

        /**
         * Replaces the NO_FILTER default with the given mode.
         */
        public Filter(FilterMode type) {
            this.type = type;
        }

        // The "notspecified" marker stands for the "no value set" choice in a selection.
        public Set<String> getGenres() {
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
         * Same shape as getGenres, for actors.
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
         * A null resolutionFilter gives an empty set. The flag gives the marker alone.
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
                // Adds the constant name, not its label, because Resolution does not override
                // toString: _720p yields "_720p" while getLabel gives "720p". Matching these
                // strings back takes valueOf, since fromLabel compares labels.
                result.add(l.toString());
            }
            return result;
        }

        /**
         * Returns a copy, and duplicate awards in the list collapse into one entry.
         */
        public Set<String> getAwards() {
            if (awards == null)
                return new HashSet<String>();
            return new HashSet<String>(awards);
        }

        /**
         * Returns "" unless both bounds of personalRating2 are set. From 90 and max 120 give
         * "90:120".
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
         * The fields declared after setYear have no initializer, so they must be assigned before
         * this runs. The chain stops at the first false term. A null tri-state compares unequal to
         * ANY and makes the result false without being dereferenced.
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
            // Resetting first makes an empty value clear any previous range.
            budgetRange.from = -1;
            budgetRange.max = -1;
            budgetRange.unset = true;
            if (TextUtils.isEmpty(s))
                return;
            try {
                // "1990:2000" gives from 1990 and max 2000.
                budgetRange.from = Long.parseLong(s.split(":")[0]);
                budgetRange.max = Long.parseLong(s.split(":")[1]);
                budgetRange.unset = false;
            } catch (Exception ex) {
                budgetRange.from = -1;
                budgetRange.max = -1;
                budgetRange.unset = true;
            }
        }

        public TriState hasTrailer;
        public TriState hasPoster;
        public StringFilter countries2;
        public StringFilter lentTo;
        public StringFilter actors;
        public StringFilter conditionsSet;
        public ArrayList<String> directors;
        public TriState isSeen;
        public DateRangeFilter budget;
        public ArrayList<String> nominations;
        public RangeFilter addedDate;
        public StringFilter cast;
        public StringFilter conditions;
        public StringFilter bookmarks;
        public String sortBy, sortField;
        public TriState isFavourite;
        public StringFilter categories;
        public StringFilter excludedLanguages;
        public RangeFilter rating, revenue;

        /**
         * A null selection only clears the values. It returns before notSpecified is reset, so an
         * earlier true survives and getCountries keeps answering with the marker alone.
         * "notspecified" turns on the flag and is never stored among the values.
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
         * A plain list with no marker handling, so "notspecified" is stored like any other name. A
         * null selection leaves the list empty.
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
         * Same marker and null rules as setCountries, applied to conditionsSet.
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
         * Same marker and null rules as setCountries, applied to lentTo.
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
         * selection must be non-null, because equals is called on it before the emptiness check.
         * The input is "from:max": "1:5" gives from 1, max 5 and unset false, and "3:7:9" also
         * gives 3 to 7 because extra parts are ignored.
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
         * Same marker and null rules as setCountries, applied to companies.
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
         * Same marker and null rules as setCountries, applied to conditions.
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
         * A plain list with no marker handling. A null selection leaves it empty.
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
         * Same marker and null rules as setCountries, applied to audio.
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
         * Same marker and null rules as setCountries, applied to formats.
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
         * Same marker and null rules as setCountries, applied to countries.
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
         * Same marker and null rules as setCountries, applied to certificates.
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
            // A plain list with no marker handling. A null selection leaves it empty.
            items.clear();
            if (selection == null)
                return;
            for (String s : selection) {
                items.add(s);
            }
        }

        /**
         * Same parsing as setYear, applied to budget. There is no marker case.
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
         * The "from:max" result round-trips through setYear. A bound of -1 reads back as "".
         */
        public String getYear() {
            if (budgetRange == null || budgetRange.unset || budgetRange.max == -1 || budgetRange.from == -1)
                return "";
            return String.valueOf(budgetRange.from) + ":" + String.valueOf(budgetRange.max);
        }

        /**
         * A plain list with no marker handling. A null selection leaves it empty.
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
         * Returns a copy of countries2, or the marker alone while its flag is set.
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
         * Same marker and null rules as setCountries, applied to bookmarks.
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
         * Returns a copy. The list may hold "notspecified" as an ordinary entry.
         */
        public Set<String> getDirectors() {
            if (directors == null)
                return new HashSet<String>();
            return new HashSet<String>(directors);
        }

        /**
         * Every entry other than the marker goes through Item.valueOf, so each must be a name it
         * accepts. The media types are cleared even when the selection is null.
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
         * Returns a copy of conditionsSet, or the marker alone while its flag is set.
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
         * Integer.parseInt is not caught here. A non-numeric entry throws NumberFormatException
         * out of this method, and the ids added before it stay in the list. Which ids those are
         * depends on the set's iteration order.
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
         * Returns a copy of lentTo, or the marker alone while its flag is set.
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
         * Same rules as setDurations, applied to playlistIds. A non-numeric entry throws and
         * leaves a partial list.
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
         * Returns "" unless both bounds were parsed. A bound parsed as -1 also reads back as "",
         * because -1 is the unset sentinel. Otherwise the result has the same "from:max" shape
         * that setRating accepts.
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
         * Same rules as setRating, applied to addedDate2. selection must be non-null.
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
         * Returns a copy of companies, or the marker alone while its flag is set.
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
         * Same marker and null rules as setCountries, applied to categories.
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
         * Returns a copy of conditions, or the marker alone while its flag is set.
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
         * Same rules as setRating, applied to addedDate. selection must be non-null.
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
         * Returns a copy of audioLanguages, with duplicates collapsed.
         */
        public Set<String> getLabels() {
            if (audioLanguages == null)
                return new HashSet<String>();
            return new HashSet<String>(audioLanguages);
        }

        /**
         * Same marker and null rules as setCountries, applied to cast.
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
         * Returns a copy of audio, or the marker alone while its flag is set.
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
         * Same parsing as setYear, applied to ratingRange.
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
         * Returns a copy of formats, or the marker alone while its flag is set.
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
         * Same marker and null rules as setCountries, applied to audioFormats.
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
         * Returns a copy of countries, or the marker alone while its flag is set.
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
         * Same rules as setRating, applied to budget2. selection must be non-null.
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
         * Returns a copy of certificates, or the marker alone while its flag is set.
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
         * Same rules as setRating, applied to revenue. selection must be non-null.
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
         * Returns a copy of items, with duplicates collapsed.
         */
        public Set<String> getRatings() {
            if (items == null)
                return new HashSet<String>();
            return new HashSet<String>(items);
        }

        /**
         * Same rules as setRating, applied to personalRating. selection must be non-null.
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
         * Returns "" unless both bounds of budget are set. The result round-trips through
         * setReleaseYear.
         */
        public String getReleaseYear() {
            if (budget == null || budget.unset || budget.max == -1 || budget.from == -1)
                return "";
            return String.valueOf(budget.from) + ":" + String.valueOf(budget.max);
        }

        /**
         * Same marker and null rules as setCountries, applied to excludedLanguages.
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
         * Returns a copy of nominations, with duplicates collapsed.
         */
        public Set<String> getNominations() {
            if (nominations == null)
                return new HashSet<String>();
            return new HashSet<String>(nominations);
        }

        //genres
        public void setGenres(Set<String> selection) {
            // Same marker and null rules as setCountries, applied to genres.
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

    }
}
