/*
 * Keeps, for each of four media types, the order of sections on an item's details screen and the
 * fields listed in each section. Both are loaded from SharedPreferences when the object is first
 * touched, with built-in defaults used when a stored string is missing or empty. Section orders
 * are stored as comma-separated enum names, and field lists as semicolon-separated entries of the
 * form SECTION,FIELD,FIELD. The save methods update the in-memory maps in place and then write the
 * same text format that the parsers read back on the next load. The nested enums carry each
 * section's and field's titles, flags and placeholder resources, and map item columns to
 * personal-data fields.
 */
package app.customization

import android.content.Context
import android.text.TextUtils
import app.core.AppSettings
import app.model.ItemColumn
import app.model.MediaType2
import dk.alvelor.mymovies3forandroidfree.R

/**
 * A Kotlin object, so the init block runs once, on first access, and every caller shares the two
 * maps below. AppSettings.instance must already be usable at that moment, because init reads its
 * preferences directly.
 */
object DetailsCustomization {
    /**
     * Ordered section list per media type. After init it holds entries for DISC, MOVIE, TV_SERIES
     * and TV_SERIES_EPISODE only. saveSectionsOrder replaces a list's contents but keeps the same
     * list instance.
     */
    val sectionsByType = HashMap<MediaType2, ArrayList<DetailsSection>>()
    /**
     * Per media type, a map from section to its ordered fields, filled for the same four types as
     * sectionsByType. A default map has a key for every section except UNDEFINED, while a parsed
     * map has keys only for the sections named in the stored string.
     */
    val fieldsByType = HashMap<MediaType2, HashMap<DetailsSection, ArrayList<DetailsField>>>()

    /**
     * Sections are loaded for all four types first, then fields. The two halves read separate
     * preference keys and neither uses the other's result, so their order does not change what
     * ends up in the maps.
     */
    init {
        // ---- DISCS ----
        var discCustomizationSections = AppSettings.instance.preferences.getString("DiscDetailsCustomizationSections", null)
        // TextUtils.isEmpty treats null and an empty string alike, so a key that was never written
        // and one saved from an empty list both give the defaults. The !! below is needed because
        // Kotlin cannot see that isEmpty returned false for null. A stored name that is not a
        // DetailsSection constant makes parseSections throw, and the exception is not caught here.
        if (TextUtils.isEmpty(discCustomizationSections))
            sectionsByType[MediaType2.DISC] = defaultSections(MediaType2.DISC)
        else
            sectionsByType[MediaType2.DISC] = parseSections(discCustomizationSections!!)

        // ---- MOVIES ----
        discCustomizationSections = AppSettings.instance.preferences.getString("MovieDetailsCustomizationSections", null)
        // The same local variable is reused for each type; only the preference key and the target
        // map entry change.
        if (TextUtils.isEmpty(discCustomizationSections))
            sectionsByType[MediaType2.MOVIE] = defaultSections(MediaType2.MOVIE)
        else
            sectionsByType[MediaType2.MOVIE] = parseSections(discCustomizationSections!!)

        // ---- TV SERIES ----
        discCustomizationSections = AppSettings.instance.preferences.getString("TvSeriesDetailsCustomizationSections", null)
        if (TextUtils.isEmpty(discCustomizationSections))
            sectionsByType[MediaType2.TV_SERIES] = defaultSections(MediaType2.TV_SERIES)
        else
            sectionsByType[MediaType2.TV_SERIES] = parseSections(discCustomizationSections!!)

        // ---- TV SERIES EPISODES ----
        discCustomizationSections = AppSettings.instance.preferences.getString("TvSeriesEpisodeDetailsCustomizationSections", null)
        if (TextUtils.isEmpty(discCustomizationSections))
            sectionsByType[MediaType2.TV_SERIES_EPISODE] = defaultSections(MediaType2.TV_SERIES_EPISODE)
        else
            sectionsByType[MediaType2.TV_SERIES_EPISODE] = parseSections(discCustomizationSections!!)

        // ---- DISCS ----
        var discCustomizationFields = AppSettings.instance.preferences.getString("DiscDetailsCustomizationFields", null)
        // Field lists follow the same pattern: an empty or missing key gives defaultFieldsByType,
        // and anything else goes through parseFields. For example, a stored value of
        // DETAILS,GENRES;DESCRIPTION,DESCRIPTION yields a map with just two keys: DETAILS to
        // [GENRES] and DESCRIPTION to [DESCRIPTION].
        if (TextUtils.isEmpty(discCustomizationFields))
            fieldsByType[MediaType2.DISC] = defaultFieldsByType(MediaType2.DISC)
        else
            fieldsByType[MediaType2.DISC] = parseFields(discCustomizationFields!!)

        // ---- MOVIES ----
        discCustomizationFields = AppSettings.instance.preferences.getString("MovieDetailsCustomizationFields", null)
        if (TextUtils.isEmpty(discCustomizationFields))
            fieldsByType[MediaType2.MOVIE] = defaultFieldsByType(MediaType2.MOVIE)
        else
            fieldsByType[MediaType2.MOVIE] = parseFields(discCustomizationFields!!)

        // ---- TV SERIES ----
        discCustomizationFields = AppSettings.instance.preferences.getString("TvSeriesDetailsCustomizationFields", null)
        if (TextUtils.isEmpty(discCustomizationFields))
            fieldsByType[MediaType2.TV_SERIES] = defaultFieldsByType(MediaType2.TV_SERIES)
        else
            fieldsByType[MediaType2.TV_SERIES] = parseFields(discCustomizationFields!!)

        // ---- TV SERIES EPISODES ----
        discCustomizationFields = AppSettings.instance.preferences.getString("TvSeriesEpisodeDetailsCustomizationFields", null)
        if (TextUtils.isEmpty(discCustomizationFields))
            fieldsByType[MediaType2.TV_SERIES_EPISODE] = defaultFieldsByType(MediaType2.TV_SERIES_EPISODE)
        else
            fieldsByType[MediaType2.TV_SERIES_EPISODE] = parseFields(discCustomizationFields!!)
    }

    /**
     * Reads the text written by saveFieldsOrder back into a section-to-fields map. Each semicolon
     * entry starts with a section name followed by field names. Unknown or empty field names are
     * dropped, but an unknown section name is not tolerated. Example:
     * COMPLETENESS,X;DETAILS,GENRES,,BOGUS,IMDB_ID maps COMPLETENESS to its three fixed fields and
     * DETAILS to [GENRES, IMDB_ID].
     */
    private fun parseFields(data: String): HashMap<DetailsSection, ArrayList<DetailsField>> {
        val result = HashMap<DetailsSection, ArrayList<DetailsField>>()

        // Android's TextUtils.split returns an empty array for an empty string and otherwise keeps
        // empty pieces, including a trailing one, so the inner loop has to cope with empty parts.
        val sectionFields = TextUtils.split(data, ";")
        // An empty entry keeps the section of the previous one
        var section = DetailsSection.UNDEFINED
        for (fieldData in sectionFields) {
            // A new list is made per entry, so each section gets its own mutable list rather than
            // sharing one.
            val fields = ArrayList<DetailsField>()

            // Piece 0 is the section name and the rest are field names. saveFieldsOrder writes a
            // section with no fields as its name followed by a comma, which splits into the name
            // and one empty piece.
            val fieldDataParts = TextUtils.split(fieldData, ",")

            for (i in fieldDataParts.indices) {
                if (i == 0) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // DetailsSection constant, including an empty piece. Nothing in this method
                    // catches it, so each entry must begin with a valid section name.
                    section = DetailsSection.valueOf(fieldDataParts[i])
                } else if (!TextUtils.isEmpty(fieldDataParts[i])) {
                    var field = DetailsField.UNDEFINED
                    // A field name that is not a DetailsField constant makes valueOf throw. The
                    // exception is swallowed and field stays UNDEFINED, so one bad name does not
                    // fail the whole load.
                    try {
                        field = DetailsField.valueOf(fieldDataParts[i])
                    } catch (ex: Exception) { }
                    // This also drops a literally stored UNDEFINED. Duplicate field names within
                    // one entry are not removed; each copy is kept in its stored position.
                    if (field != DetailsField.UNDEFINED)
                        fields.add(field)
                }
            }

            // Whatever fields were stored for COMPLETENESS are ignored. They are replaced by the
            // same three fields, in the same order, that defaultFieldsForSection gives every
            // handled media type.
            if (section == DetailsSection.COMPLETENESS) {
                // Completeness section always uses its default fields
                result[section] = arrayListOf(
                    DetailsField.COMPLETENESS_SUMMARY,
                    DetailsField.COMPLETENESS_DETAILS,
                    DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON
                )
            } else {
                // If the same section appears in two entries, the later entry's list replaces the
                // earlier one, since result is keyed by section.
                result[section] = fields
            }
        }

        // Sections absent from the stored text get no key at all, unlike defaultFieldsByType,
        // which fills every section but UNDEFINED. A lookup in fieldsByType for such a section
        // therefore returns null.
        return result
    }

    /**
     * Turns a comma-separated list of section names, as written by saveSectionsOrder, into an
     * ordered list. Order and duplicates are kept exactly as stored; for example,
     * TOP_VIEW,DETAILS,FOOTER_VIEW gives three entries in that order.
     */
    private fun parseSections(data: String): ArrayList<DetailsSection> {
        val result = ArrayList<DetailsSection>()

        val sections = TextUtils.split(data, ",")
        for (detailsSection in sections) {
            // valueOf throws for any piece that is not a DetailsSection constant, including an
            // empty piece from a doubled or trailing comma. The exception is not caught, so the
            // stored text must contain only valid names.
            result.add(DetailsSection.valueOf(detailsSection))
        }

        return result
    }

    /**
     * Builds the default map for one media type by asking defaultFieldsForSection about each
     * section. The result has 15 keys, one per section except UNDEFINED. A key is present even
     * when its list is empty, such as TOP_VIEW, and even when the section is not in that type's
     * default order, such as AUDIO_TRACKS for MOVIE.
     */
    fun defaultFieldsByType(collectionItemType: MediaType2): HashMap<DetailsSection, ArrayList<DetailsField>> {
        val fieldsBySection = HashMap<DetailsSection, ArrayList<DetailsField>>()

        for (section in DetailsSection.values()) {
            // UNDEFINED is left out, so it never becomes a key in a default map; saveFieldsOrder
            // skips it too when writing.
            if (section == DetailsSection.UNDEFINED)
                continue

            fieldsBySection[section] = defaultFieldsForSection(collectionItemType, section)
        }

        return fieldsBySection
    }

    /**
     * Returns a new mutable list of the default fields for one section of one media type, in
     * display order. Sections with empty branches, and media types other than the four handled
     * ones, give an empty list. The list is chosen by the section argument, not by each field's
     * own section property: COUNTRY_RELEASE_DATE declares UNDEFINED but is listed under
     * DETAILS_COUNTRY for movies.
     */
    fun defaultFieldsForSection(collectionItemType: MediaType2, section: DetailsSection): ArrayList<DetailsField> {
        val fields = ArrayList<DetailsField>()

        // Each handled media type has its own when over the section; the outer else leaves the
        // list empty for any other MediaType2 value.
        when (collectionItemType) {
            MediaType2.DISC -> {
                when (section) {
                    // Empty branches leave the disc list empty for these sections. Such sections
                    // still get a key with an empty list in defaultFieldsByType.
                    DetailsSection.UNDEFINED -> {}
                    DetailsSection.TOP_VIEW -> {}
                    DetailsSection.FOOTER_VIEW -> {}
                    // Discs get all four connected-item fields, TV series get two, and movies and
                    // episodes get none.
                    DetailsSection.CONNECTED_ITEMS ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.CONNECTED_EPISODES,
                                DetailsField.CONNECTED_TV_SERIES,
                                DetailsField.CONNECTED_MOVIE_ITEM,
                                DetailsField.CONNECTED_DISC_TITLES))
                    // 21 fields for discs, from ORIGINAL_TITLE to DIRECTOR, the longest default
                    // list here. DETAILS_COUNTRY stays empty for discs.
                    DetailsSection.DETAILS ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.ORIGINAL_TITLE,
                                DetailsField.COUNTRY_NAME,
                                DetailsField.EDITION,
                                DetailsField.MEDIA_TYPE,
                                DetailsField.DISC_ITEM_TYPES,
                                DetailsField.DIGITAL_COPIES,
                                DetailsField.REGION_CODES,
                                DetailsField.HIGH_DYNAMIC_RANGES,
                                DetailsField.COVER_TYPE,
                                DetailsField.GENRES,
                                DetailsField.RUNNING_TIME,
                                DetailsField.BARCODE,
                                DetailsField.RELEASE_DATE,
                                DetailsField.MASTERED4K,
                                DetailsField.ASPECT_RATIO,
                                DetailsField.VIDEO_STANDARD,
                                DetailsField.PARENTAL_RATING,
                                DetailsField.DISCS,
                                DetailsField.IMDB_ID,
                                DetailsField.STUDIOS,
                                DetailsField.DIRECTOR))
                    DetailsSection.DETAILS_COUNTRY -> {}
                    DetailsSection.DESCRIPTION ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.DESCRIPTION))
                    DetailsSection.EXTRA_FEATURES ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.EXTRA_FEATURES))
                    DetailsSection.PERSONS -> {}
                    DetailsSection.AUDIO_TRACKS -> {}
                    DetailsSection.SUBTITLES -> {}
                    DetailsSection.COUNTRY_AND_LANGUAGE -> {}
                    DetailsSection.PRODUCTION_COUNTRIES -> {}
                    DetailsSection.SPOKEN_LANGUAGES -> {}
                    // Discs get 15 personal-data fields; unlike movies, they leave out
                    // PERSONAL_TYPE.
                    DetailsSection.PERSONAL_DATA ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.PERSONAL_COLLECTION_NUMBER,
                                DetailsField.PERSONAL_GROUP,
                                DetailsField.PERSONAL_LENT,
                                DetailsField.PERSONAL_PURCHASED,
                                DetailsField.PERSONAL_ESTIMATED_VALUE,
                                DetailsField.PERSONAL_CONDITION,
                                DetailsField.PERSONAL_LOCATION,
                                DetailsField.PERSONAL_RATING,
                                DetailsField.PERSONAL_CATEGORIES,
                                DetailsField.PERSONAL_TITLE,
                                DetailsField.PERSONAL_SORT_TITLE,
                                DetailsField.PERSONAL_TAGS,
                                DetailsField.PERSONAL_NOTES,
                                DetailsField.PERSONAL_INVISIBLE_TO_FRIENDS,
                                DetailsField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION))
                    // Every handled media type gets this same three-field list, and parseFields
                    // forces it for stored text too. Whenever the completeness section is present,
                    // it holds these fields in this order.
                    DetailsSection.COMPLETENESS ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.COMPLETENESS_SUMMARY,
                                DetailsField.COMPLETENESS_DETAILS,
                                DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON
                            )
                        )
                }
            }
            // Movies get no connected-item fields, ten detail fields and three per-country fields.
            MediaType2.MOVIE -> {
                when (section) {
                    DetailsSection.UNDEFINED -> {}
                    DetailsSection.TOP_VIEW -> {}
                    DetailsSection.FOOTER_VIEW -> {}
                    DetailsSection.CONNECTED_ITEMS -> {}
                    DetailsSection.DETAILS ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.ORIGINAL_TITLE,
                                DetailsField.STATUS,
                                DetailsField.GENRES,
                                DetailsField.RUNNING_TIME,
                                DetailsField.PRODUCTION_COMPANIES,
                                DetailsField.BUDGET,
                                DetailsField.REVENUE,
                                DetailsField.TAG_LINE,
                                DetailsField.DIRECTOR,
                                DetailsField.IMDB_ID))
                    // These three fields declare UNDEFINED as their own section in DetailsField.
                    // Code grouping fields by DetailsField.section would therefore not find them
                    // under DETAILS_COUNTRY.
                    DetailsSection.DETAILS_COUNTRY ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.COUNTRY_RELEASE_DATE,
                                DetailsField.COUNTRY_PARENTAL_RATING,
                                DetailsField.COUNTRY_WEBSITE))
                    DetailsSection.DESCRIPTION ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.DESCRIPTION))
                    DetailsSection.EXTRA_FEATURES -> {}
                    DetailsSection.PERSONS -> {}
                    DetailsSection.AUDIO_TRACKS -> {}
                    DetailsSection.SUBTITLES -> {}
                    // Movies, TV series and episodes all get the settings country name and
                    // language here. Discs leave this section empty and do not include it in their
                    // default order.
                    DetailsSection.COUNTRY_AND_LANGUAGE -> {
                        fields.addAll(
                            arrayListOf(
                                DetailsField.SETTINGS_COUNTRY_NAME,
                                DetailsField.SETTINGS_LANGUAGE))
                    }
                    DetailsSection.PRODUCTION_COUNTRIES -> {}
                    DetailsSection.SPOKEN_LANGUAGES -> {}
                    // 16 fields: the disc list plus PERSONAL_TYPE, placed after PERSONAL_LOCATION.
                    DetailsSection.PERSONAL_DATA ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.PERSONAL_COLLECTION_NUMBER,
                                DetailsField.PERSONAL_GROUP,
                                DetailsField.PERSONAL_LENT,
                                DetailsField.PERSONAL_PURCHASED,
                                DetailsField.PERSONAL_ESTIMATED_VALUE,
                                DetailsField.PERSONAL_CONDITION,
                                DetailsField.PERSONAL_LOCATION,
                                DetailsField.PERSONAL_TYPE,
                                DetailsField.PERSONAL_RATING,
                                DetailsField.PERSONAL_CATEGORIES,
                                DetailsField.PERSONAL_TITLE,
                                DetailsField.PERSONAL_SORT_TITLE,
                                DetailsField.PERSONAL_TAGS,
                                DetailsField.PERSONAL_NOTES,
                                DetailsField.PERSONAL_INVISIBLE_TO_FRIENDS,
                                DetailsField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION))
                    DetailsSection.COMPLETENESS ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.COMPLETENESS_SUMMARY,
                                DetailsField.COMPLETENESS_DETAILS,
                                DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON
                            )
                        )
                }
            }
            // TV series get two connected-item fields, nine detail fields and seven per-country
            // fields.
            MediaType2.TV_SERIES -> {
                when (section) {
                    DetailsSection.UNDEFINED -> {}
                    DetailsSection.TOP_VIEW -> {}
                    DetailsSection.FOOTER_VIEW -> {}
                    DetailsSection.CONNECTED_ITEMS ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.CONNECTED_EPISODES,
                                DetailsField.CONNECTED_DISC_TITLES))
                    DetailsSection.DETAILS ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.STATUS,
                                DetailsField.COUNTRY_NAME,
                                DetailsField.NETWORK,
                                DetailsField.GENRES,
                                DetailsField.RUNNING_TIME,
                                DetailsField.FIRST_AIRED,
                                DetailsField.AIRTIME,
                                DetailsField.DIRECTOR,
                                DetailsField.IMDB_ID))
                    DetailsSection.DETAILS_COUNTRY ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.COUNTRY_STATUS,
                                DetailsField.COUNTRY_NETWORK,
                                DetailsField.COUNTRY_RUNNING_TIME,
                                DetailsField.COUNTRY_FIRST_AIRED,
                                DetailsField.COUNTRY_AIR_DAY,
                                DetailsField.COUNTRY_AIR_TIME,
                                DetailsField.COUNTRY_PARENTAL_RATING))
                    DetailsSection.DESCRIPTION ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.DESCRIPTION))
                    DetailsSection.EXTRA_FEATURES -> {}
                    DetailsSection.PERSONS -> {}
                    DetailsSection.AUDIO_TRACKS -> {}
                    DetailsSection.SUBTITLES -> {}
                    DetailsSection.COUNTRY_AND_LANGUAGE -> {
                        fields.addAll(
                            arrayListOf(
                                DetailsField.SETTINGS_COUNTRY_NAME,
                                DetailsField.SETTINGS_LANGUAGE))
                    }
                    DetailsSection.PRODUCTION_COUNTRIES -> {}
                    DetailsSection.SPOKEN_LANGUAGES -> {}
                    // 11 fields. The lent, purchased, estimated value, condition and location
                    // fields used for discs and movies are not included.
                    DetailsSection.PERSONAL_DATA ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.PERSONAL_COLLECTION_NUMBER,
                                DetailsField.PERSONAL_GROUP,
                                DetailsField.PERSONAL_TYPE,
                                DetailsField.PERSONAL_RATING,
                                DetailsField.PERSONAL_CATEGORIES,
                                DetailsField.PERSONAL_TITLE,
                                DetailsField.PERSONAL_SORT_TITLE,
                                DetailsField.PERSONAL_TAGS,
                                DetailsField.PERSONAL_NOTES,
                                DetailsField.PERSONAL_INVISIBLE_TO_FRIENDS,
                                DetailsField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION))
                    DetailsSection.COMPLETENESS ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.COMPLETENESS_SUMMARY,
                                DetailsField.COMPLETENESS_DETAILS,
                                DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON
                            )
                        )
                }
            }
            // Episodes get four detail fields, one per-country field and a single personal-data
            // field.
            MediaType2.TV_SERIES_EPISODE -> {
                when (section) {
                    DetailsSection.UNDEFINED -> {}
                    DetailsSection.TOP_VIEW -> {}
                    DetailsSection.FOOTER_VIEW -> {}
                    DetailsSection.CONNECTED_ITEMS -> {}
                    DetailsSection.DETAILS ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.FIRST_AIRED,
                                DetailsField.FIRST_AIRED_COUNTRY,
                                DetailsField.IMDB_ID,
                                DetailsField.DIRECTOR))
                    DetailsSection.DETAILS_COUNTRY ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.COUNTRY_FIRST_AIRED))
                    DetailsSection.DESCRIPTION ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.DESCRIPTION))
                    DetailsSection.EXTRA_FEATURES -> {}
                    DetailsSection.PERSONS -> {}
                    DetailsSection.AUDIO_TRACKS -> {}
                    DetailsSection.SUBTITLES -> {}
                    DetailsSection.COUNTRY_AND_LANGUAGE -> {
                        fields.addAll(
                            arrayListOf(
                                DetailsField.SETTINGS_COUNTRY_NAME,
                                DetailsField.SETTINGS_LANGUAGE))
                    }
                    DetailsSection.PRODUCTION_COUNTRIES -> {}
                    DetailsSection.SPOKEN_LANGUAGES -> {}
                    // The personal rating is the only default personal-data field for episodes.
                    DetailsSection.PERSONAL_DATA ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.PERSONAL_RATING))
                    DetailsSection.COMPLETENESS ->
                        fields.addAll(
                            arrayListOf(
                                DetailsField.COMPLETENESS_SUMMARY,
                                DetailsField.COMPLETENESS_DETAILS,
                                DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON
                            )
                        )
                }
            }
            else -> {}
        }

        // A caller may change the returned list freely, since each call builds a new one.
        return fields
    }

    /**
     * Returns a new list with the default section order for a media type. Each of the four handled
     * types starts with TOP_VIEW then COMPLETENESS and ends with FOOTER_VIEW; any other type gets
     * an empty list.
     */
    fun defaultSections(collectionItemType: MediaType2): ArrayList<DetailsSection> {
        val sections = ArrayList<DetailsSection>()

        when (collectionItemType) {
            // 11 sections for discs. Disc is the only type whose default order includes
            // EXTRA_FEATURES, AUDIO_TRACKS and SUBTITLES, and it has no COUNTRY_AND_LANGUAGE or
            // DETAILS_COUNTRY.
            MediaType2.DISC -> {
                sections.addAll(
                    arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.CONNECTED_ITEMS,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.EXTRA_FEATURES,
                        DetailsSection.PERSONS,
                        DetailsSection.AUDIO_TRACKS,
                        DetailsSection.SUBTITLES,
                        DetailsSection.FOOTER_VIEW))
            }
            // 12 sections for movies, the only default order with PRODUCTION_COUNTRIES and
            // SPOKEN_LANGUAGES.
            MediaType2.MOVIE -> {
                sections.addAll(
                    arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.CONNECTED_ITEMS,
                        DetailsSection.COUNTRY_AND_LANGUAGE,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DETAILS_COUNTRY,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.PERSONS,
                        DetailsSection.PRODUCTION_COUNTRIES,
                        DetailsSection.SPOKEN_LANGUAGES,
                        DetailsSection.FOOTER_VIEW)
                )
            }
            // 10 sections: the movie order without PRODUCTION_COUNTRIES and SPOKEN_LANGUAGES.
            MediaType2.TV_SERIES -> {
                sections.addAll(
                    arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.CONNECTED_ITEMS,
                        DetailsSection.COUNTRY_AND_LANGUAGE,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DETAILS_COUNTRY,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.PERSONS,
                        DetailsSection.FOOTER_VIEW))
            }
            // 9 sections: the TV series order without CONNECTED_ITEMS.
            MediaType2.TV_SERIES_EPISODE -> {
                sections.addAll(
                    arrayListOf(
                        DetailsSection.TOP_VIEW,
                        DetailsSection.COMPLETENESS,
                        DetailsSection.COUNTRY_AND_LANGUAGE,
                        DetailsSection.PERSONAL_DATA,
                        DetailsSection.DETAILS,
                        DetailsSection.DETAILS_COUNTRY,
                        DetailsSection.DESCRIPTION,
                        DetailsSection.PERSONS,
                        DetailsSection.FOOTER_VIEW))
            }
            else -> { }
        }

        return sections
    }

    /**
     * Stores a new section-to-fields map for one media type, first in fieldsByType and then in
     * SharedPreferences. For a media type outside the four handled ones it returns before touching
     * either. The written text is what parseFields reads back on the next load.
     */
    fun saveFieldsOrder(collectionItemType: MediaType2, newFieldsOrder: HashMap<DetailsSection, ArrayList<DetailsField>>) {
        // These keys must match the ones read in init, or a saved layout would not be found on the
        // next load.
        val preferenceName = when (collectionItemType) {
            MediaType2.DISC -> "DiscDetailsCustomizationFields"
            MediaType2.MOVIE -> "MovieDetailsCustomizationFields"
            MediaType2.TV_SERIES -> "TvSeriesDetailsCustomizationFields"
            MediaType2.TV_SERIES_EPISODE -> "TvSeriesEpisodeDetailsCustomizationFields"
            else -> return // Nothing is saved for other media types
        }

        // The existing map is emptied and refilled instead of replaced, so code holding a
        // reference to it sees the new fields. The !! relies on init having filled all four types.
        // newFieldsOrder must be a different map instance, because clear runs first and would
        // otherwise empty the source before putAll.
        fieldsByType[collectionItemType]!!.clear()
        fieldsByType[collectionItemType]!!.putAll(newFieldsOrder)

        val sectionsFields = ArrayList<String>()
        // Entries are written in DetailsSection declaration order, not HashMap iteration order, so
        // the same map always serializes to the same text. UNDEFINED and sections absent from the
        // map are skipped.
        for (detailsSection in DetailsSection.values()) {
            if (detailsSection != DetailsSection.UNDEFINED && newFieldsOrder.containsKey(detailsSection))
                // Each entry is the section name, a comma, then the joined field names, relying on
                // enum toString giving the constant name. Example: DESCRIPTION to [DESCRIPTION]
                // and DETAILS to [GENRES, IMDB_ID] become
                // DETAILS,GENRES,IMDB_ID;DESCRIPTION,DESCRIPTION. A section with an empty list
                // becomes its name with a trailing comma.
                sectionsFields.add(detailsSection.name + "," +
                        TextUtils.join(",", newFieldsOrder[detailsSection]!!))
        }
        // An empty map joins to an empty string, which init treats as missing, so the defaults are
        // loaded next time.
        val sectionsFieldsString = TextUtils.join(";", sectionsFields)

        // apply writes to disk asynchronously. The in-memory map was already updated above, so
        // reads in this process see the change at once.
        AppSettings.instance.preferences.edit().putString(preferenceName, sectionsFieldsString).apply()
    }

    /**
     * Stores a new section order for one media type in sectionsByType and in SharedPreferences.
     * Other media types are ignored and nothing changes.
     */
    fun saveSectionsOrder(collectionItemType: MediaType2, newSectionsOrder: ArrayList<DetailsSection>) {
        val preferenceName = when (collectionItemType) {
            MediaType2.DISC -> "DiscDetailsCustomizationSections"
            MediaType2.MOVIE -> "MovieDetailsCustomizationSections"
            MediaType2.TV_SERIES -> "TvSeriesDetailsCustomizationSections"
            MediaType2.TV_SERIES_EPISODE -> "TvSeriesEpisodeDetailsCustomizationSections"
            else -> return // Nothing is saved for other media types
        }

        // The list is cleared and refilled in place, so holders of the same list see the new
        // order. newSectionsOrder must be a different list, since clearing the stored list first
        // would otherwise leave nothing to add.
        sectionsByType[collectionItemType]!!.clear()
        sectionsByType[collectionItemType]!!.addAll(newSectionsOrder)

        // Joined from the updated stored list, so [TOP_VIEW, DETAILS, FOOTER_VIEW] is written as
        // TOP_VIEW,DETAILS,FOOTER_VIEW. An empty list writes an empty string, which makes the next
        // init fall back to defaultSections.
        val sectionsOrder = TextUtils.join(",", sectionsByType[collectionItemType]!!)
        AppSettings.instance.preferences.edit().putString(preferenceName, sectionsOrder).apply()
    }

    /**
     * The sections a details screen can show. Each constant's name is the text stored in
     * preferences, so renaming a constant makes previously saved strings that use it throw in
     * parseSections and parseFields.
     */
    enum class DetailsSection constructor(private val expandable: Boolean) {
        /**
         * UNDEFINED is the fallback section. parseFields starts from it, defaultFieldsByType and
         * saveFieldsOrder skip it, and several DetailsField constants declare it as their own
         * section.
         */
        UNDEFINED(false),
        TOP_VIEW(false),
        FOOTER_VIEW(false),
        CONNECTED_ITEMS(true),
        DETAILS(true),
        DETAILS_COUNTRY(true),
        DESCRIPTION(false),
        EXTRA_FEATURES(false),
        PERSONS(false),
        AUDIO_TRACKS(false),
        SUBTITLES(false),
        COUNTRY_AND_LANGUAGE(true),
        PRODUCTION_COUNTRIES(false),
        SPOKEN_LANGUAGES(false),
        PERSONAL_DATA(true),
        COMPLETENESS(false);

        /**
         * Returns the localized section title. The specific argument is used only for
         * DETAILS_COUNTRY, where it is appended in parentheses. UNDEFINED has no title and gives
         * an empty string.
         */
        fun getTitle(context: Context, specific: String): String {
            return when (this) {
                TOP_VIEW -> context.getString(R.string.top_view)
                FOOTER_VIEW -> context.getString(R.string.footer_view)
                CONNECTED_ITEMS -> context.getString(R.string.connected_items)
                DETAILS -> context.getString(R.string.details)
                // If R.string.details resolves to Details and specific is US, the result is
                // Details (US).
                DETAILS_COUNTRY -> context.getString(R.string.details) + " (" + specific + ")"
                DESCRIPTION -> context.getString(R.string.details_description)
                EXTRA_FEATURES -> context.getString(R.string.details_extra_features)
                PERSONS -> context.getString(R.string.details_cast)
                AUDIO_TRACKS -> context.getString(R.string.audio_tracks)
                SUBTITLES -> context.getString(R.string.subtitles)
                COUNTRY_AND_LANGUAGE -> context.getString(R.string.country_and_language)
                PRODUCTION_COUNTRIES -> context.getString(R.string.details_production_countries)
                SPOKEN_LANGUAGES -> context.getString(R.string.details_spoken_languages)
                PERSONAL_DATA -> context.getString(R.string.personal_data)
                COMPLETENESS -> context.getString(R.string.completeness)
                else -> ""
            }
        }

        /**
         * The flag is true only for CONNECTED_ITEMS, DETAILS, DETAILS_COUNTRY,
         * COUNTRY_AND_LANGUAGE and PERSONAL_DATA.
         */
        fun isExpandable(): Boolean {
            return expandable
        }
    }

    /**
     * Describes one field a details section can show: the section it declares, whether it is
     * customizable, whether it is optional, and the string resource used as its placeholder.
     * saveFieldsOrder stores the names; unknown names are skipped on load, so renaming a constant
     * silently drops it from saved layouts.
     */
    enum class DetailsField(val section: DetailsSection,
                            private val customizable: Boolean,
                            private val optional: Boolean,
                            val placeholderResId: Int) {
        /**
         * The placeholder follows the field group: empty_string for UNDEFINED and the four
         * connected-item fields, tap_to_add for every PERSONAL_ field, and no_data_placeholder for
         * all others.
         */
        UNDEFINED(DetailsSection.UNDEFINED, false, false, R.string.empty_string),
        CONNECTED_EPISODES(DetailsSection.CONNECTED_ITEMS, true, true, R.string.empty_string),
        CONNECTED_TV_SERIES(DetailsSection.CONNECTED_ITEMS, true, true, R.string.empty_string),
        CONNECTED_MOVIE_ITEM(DetailsSection.CONNECTED_ITEMS, true, true, R.string.empty_string),
        CONNECTED_DISC_TITLES(DetailsSection.CONNECTED_ITEMS, true, true, R.string.empty_string),
        ORIGINAL_TITLE(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        STATUS(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        COUNTRY_NAME(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        EDITION(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        MEDIA_TYPE(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        DISC_ITEM_TYPES(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        DIGITAL_COPIES(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        REGION_CODES(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        HIGH_DYNAMIC_RANGES(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        COVER_TYPE(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        GENRES(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        RUNNING_TIME(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        PRODUCTION_COMPANIES(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        BUDGET(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        REVENUE(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        TAG_LINE(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        BARCODE(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        RELEASE_DATE(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        MASTERED4K(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        ASPECT_RATIO(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        VIDEO_STANDARD(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        PARENTAL_RATING(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        DISCS(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        /**
         * IMDB_ID and DIRECTOR are the only DETAILS fields whose optional flag is true.
         */
        IMDB_ID(DetailsSection.DETAILS, true, true, R.string.no_data_placeholder),
        STUDIOS(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        DIRECTOR(DetailsSection.DETAILS, true, true, R.string.no_data_placeholder),
        NETWORK(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        FIRST_AIRED(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        FIRST_AIRED_COUNTRY(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        AIRTIME(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        REMOTE(DetailsSection.DETAILS, true, false, R.string.no_data_placeholder),
        /**
         * customizable is false only for UNDEFINED, EXTRA_FEATURES, DESCRIPTION, PERSON,
         * AUDIO_TRACK, SUBTITLE and the three COMPLETENESS_ fields.
         */
        EXTRA_FEATURES(DetailsSection.EXTRA_FEATURES, false, false, R.string.no_data_placeholder),
        SETTINGS_COUNTRY_NAME(DetailsSection.COUNTRY_AND_LANGUAGE, true, true, R.string.no_data_placeholder),
        SETTINGS_LANGUAGE(DetailsSection.COUNTRY_AND_LANGUAGE, true, true, R.string.no_data_placeholder),
        /**
         * The COUNTRY_ fields declare UNDEFINED as their section, as do PERSON,
         * PRODUCTION_COUNTRY, SPOKEN_LANGUAGE, AUDIO_TRACK and SUBTITLE. Even so, the defaults
         * list the COUNTRY_ fields under DETAILS_COUNTRY.
         */
        COUNTRY_RELEASE_DATE(DetailsSection.UNDEFINED, true, false, R.string.no_data_placeholder),
        COUNTRY_PARENTAL_RATING(DetailsSection.UNDEFINED, true, false, R.string.no_data_placeholder),
        COUNTRY_WEBSITE(DetailsSection.UNDEFINED, true, true, R.string.no_data_placeholder),
        COUNTRY_STATUS(DetailsSection.UNDEFINED, true, false, R.string.no_data_placeholder),
        COUNTRY_NETWORK(DetailsSection.UNDEFINED, true, false, R.string.no_data_placeholder),
        COUNTRY_RUNNING_TIME(DetailsSection.UNDEFINED, true, false, R.string.no_data_placeholder),
        COUNTRY_FIRST_AIRED(DetailsSection.UNDEFINED, true, false, R.string.no_data_placeholder),
        COUNTRY_AIR_DAY(DetailsSection.UNDEFINED, true, false, R.string.no_data_placeholder),
        COUNTRY_AIR_TIME(DetailsSection.UNDEFINED, true, false, R.string.no_data_placeholder),
        DESCRIPTION(DetailsSection.DESCRIPTION, false, false, R.string.no_data_placeholder),
        PERSON(DetailsSection.UNDEFINED, false, true, R.string.no_data_placeholder),
        PRODUCTION_COUNTRY(DetailsSection.UNDEFINED, true, false, R.string.no_data_placeholder),
        SPOKEN_LANGUAGE(DetailsSection.UNDEFINED, true, false, R.string.no_data_placeholder),
        AUDIO_TRACK(DetailsSection.UNDEFINED, false, false, R.string.no_data_placeholder),
        SUBTITLE(DetailsSection.UNDEFINED, false, false, R.string.no_data_placeholder),
        /**
         * The three completeness fields are fixed. They are not customizable, and parseFields
         * replaces any stored completeness list with exactly these.
         */
        COMPLETENESS_SUMMARY(DetailsSection.COMPLETENESS, false, false, R.string.no_data_placeholder),
        COMPLETENESS_DETAILS(DetailsSection.COMPLETENESS, false, false, R.string.no_data_placeholder),
        COMPLETENESS_ADD_MISSING_DATA_BUTTON(DetailsSection.COMPLETENESS, false, true, R.string.no_data_placeholder),
        /**
         * Every PERSONAL_ field is customizable and optional. Several, such as the purchase and
         * value date, price, currency and place fields, appear in no default list, but
         * fromDataField can return them.
         */
        PERSONAL_GROUP(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_COLLECTION_NUMBER(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_RATING(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_LOCATION(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_NOTES(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_TAGS(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_TYPE(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_PURCHASE_DATE(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_PURCHASE_PRICE(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_PURCHASE_CURRENCY(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_PURCHASE_PLACE(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_VALUE_DATE(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_VALUE_PRICE(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_VALUE_CURRENCY(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_CONDITION(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_CATEGORIES(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_INVISIBLE_TO_FRIENDS(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_TITLE(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_SORT_TITLE(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_LENT(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_PURCHASED(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add),
        PERSONAL_ESTIMATED_VALUE(DetailsSection.PERSONAL_DATA, true, true, R.string.tap_to_add);

        /**
         * Returns the localized title for a field. Constants without a branch, such as
         * PERSONAL_TYPE, DESCRIPTION, REMOTE, the COMPLETENESS_ fields and most COUNTRY_ fields,
         * fall back to the raw constant name rather than an empty string.
         */
        fun getTitle(context: Context): String {
            when (this) {
                CONNECTED_EPISODES -> return context.getString(R.string.connected_episodes)
                CONNECTED_DISC_TITLES -> return context.getString(R.string.connected_disc_titles)
                CONNECTED_MOVIE_ITEM -> return context.getString(R.string.connected_movie_item)
                CONNECTED_TV_SERIES -> return context.getString(R.string.connected_tv_series)
                ORIGINAL_TITLE -> return context.getString(R.string.details_original_title)
                STATUS -> return context.getString(R.string.status)
                COUNTRY_NAME -> return context.getString(R.string.details_country)
                EDITION -> return context.getString(R.string.edition)
                MEDIA_TYPE -> return context.getString(R.string.media_type)
                DISC_ITEM_TYPES -> return context.getString(R.string.menu_DiskType)
                DIGITAL_COPIES -> return context.getString(R.string.digital_copy)
                REGION_CODES -> return context.getString(R.string.region_codes)
                HIGH_DYNAMIC_RANGES -> return context.getString(R.string.high_dynamic_range)
                COVER_TYPE -> return context.getString(R.string.cover_type)
                GENRES -> return context.getString(R.string.details_genres)
                RUNNING_TIME -> return context.getString(R.string.details_running_time)
                PRODUCTION_COMPANIES -> return context.getString(R.string.details_production_companies)
                BUDGET -> return context.getString(R.string.details_budget)
                REVENUE -> return context.getString(R.string.details_revenue)
                TAG_LINE -> return context.getString(R.string.details_tagline)
                BARCODE -> return context.getString(R.string.details_barcode)
                RELEASE_DATE -> return context.getString(R.string.details_release_date)
                MASTERED4K -> return context.getString(R.string.standard)
                ASPECT_RATIO -> return context.getString(R.string.details_aspect_ratio)
                VIDEO_STANDARD -> return context.getString(R.string.details_video_standard)
                PARENTAL_RATING -> return context.getString(R.string.parental_rating)
                DISCS -> return context.getString(R.string.details_discs)
                IMDB_ID -> return context.getString(R.string.imdb)
                STUDIOS -> return context.getString(R.string.details_studios)
                DIRECTOR -> return context.getString(R.string.details_director)
                NETWORK -> return context.getString(R.string.network)
                FIRST_AIRED -> return context.getString(R.string.first_aired)
                FIRST_AIRED_COUNTRY -> return context.getString(R.string.first_aired_country)
                AIRTIME -> return context.getString(R.string.air_time)
                PRODUCTION_COUNTRY -> return context.getString(R.string.production_country)
                SPOKEN_LANGUAGE -> return context.getString(R.string.details_spoken_languages)
                AUDIO_TRACK -> return context.getString(R.string.details_audio_tracks)
                PERSONAL_GROUP -> return context.getString(R.string.details_group)
                PERSONAL_COLLECTION_NUMBER -> return context.getString(R.string.details_columns)
                PERSONAL_RATING -> return context.getString(R.string.rating)
                PERSONAL_LOCATION -> return context.getString(R.string.location)
                PERSONAL_NOTES -> return context.getString(R.string.notes)
                PERSONAL_TAGS -> return context.getString(R.string.tags)
                PERSONAL_PURCHASE_DATE -> return context.getString(R.string.purchase_date)
                PERSONAL_PURCHASE_PRICE -> return context.getString(R.string.est_value)
                PERSONAL_CONDITION -> return context.getString(R.string.condition)
                PERSONAL_CATEGORIES -> return context.getString(R.string.categories)
                PERSONAL_INVISIBLE_TO_FRIENDS -> return context.getString(R.string.details_invisible_to_friends)
                PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION -> return context.getString(R.string.details_exclude_online_collection)
                PERSONAL_TITLE -> return context.getString(R.string.title)
                PERSONAL_SORT_TITLE -> return context.getString(R.string.sort_title)
                PERSONAL_LENT -> return context.getString(R.string.lent)
                PERSONAL_PURCHASED -> return context.getString(R.string.purchased)
                PERSONAL_ESTIMATED_VALUE -> return context.getString(R.string.est_value)
                SETTINGS_COUNTRY_NAME -> return context.getString(R.string.details_country)
                SETTINGS_LANGUAGE -> return context.getString(R.string.language)
                COUNTRY_WEBSITE -> return context.getString(R.string.details_website)
                else -> return this.name
            }
        }

        /**
         * Resource-id counterpart of getTitle with the same mapping, except that unmapped
         * constants give R.string.empty_string instead of the constant name. A new field needs a
         * branch in both tables to get a real title.
         */
        val titleResId: Int
            get() {
                return when (this) {
                    CONNECTED_EPISODES -> R.string.connected_episodes
                    CONNECTED_DISC_TITLES -> R.string.connected_disc_titles
                    CONNECTED_MOVIE_ITEM -> R.string.connected_movie_item
                    CONNECTED_TV_SERIES -> R.string.connected_tv_series
                    ORIGINAL_TITLE -> R.string.details_original_title
                    STATUS -> R.string.status
                    // Two constants share one resource here, matching getTitle, which also returns
                    // details_country for both.
                    COUNTRY_NAME, SETTINGS_COUNTRY_NAME -> R.string.details_country
                    EDITION -> R.string.edition
                    MEDIA_TYPE -> R.string.media_type
                    DISC_ITEM_TYPES -> R.string.menu_DiskType
                    DIGITAL_COPIES -> R.string.digital_copy
                    REGION_CODES -> R.string.region_codes
                    HIGH_DYNAMIC_RANGES -> R.string.high_dynamic_range
                    COVER_TYPE -> R.string.cover_type
                    GENRES -> R.string.details_genres
                    RUNNING_TIME -> R.string.details_running_time
                    PRODUCTION_COMPANIES -> R.string.details_production_companies
                    BUDGET -> R.string.details_budget
                    REVENUE -> R.string.details_revenue
                    TAG_LINE -> R.string.details_tagline
                    BARCODE -> R.string.details_barcode
                    RELEASE_DATE -> R.string.details_release_date
                    MASTERED4K -> R.string.standard
                    ASPECT_RATIO -> R.string.details_aspect_ratio
                    VIDEO_STANDARD -> R.string.details_video_standard
                    PARENTAL_RATING -> R.string.parental_rating
                    DISCS -> R.string.details_discs
                    IMDB_ID -> R.string.imdb
                    STUDIOS -> R.string.details_studios
                    DIRECTOR -> R.string.details_director
                    NETWORK -> R.string.network
                    FIRST_AIRED -> R.string.first_aired
                    FIRST_AIRED_COUNTRY -> R.string.first_aired_country
                    AIRTIME -> R.string.air_time
                    PRODUCTION_COUNTRY -> R.string.production_country
                    SPOKEN_LANGUAGE -> R.string.details_spoken_languages
                    AUDIO_TRACK -> R.string.details_audio_tracks
                    PERSONAL_GROUP -> R.string.details_group
                    PERSONAL_COLLECTION_NUMBER -> R.string.details_columns
                    PERSONAL_RATING -> R.string.rating
                    PERSONAL_LOCATION -> R.string.location
                    PERSONAL_NOTES -> R.string.notes
                    PERSONAL_TAGS -> R.string.tags
                    PERSONAL_PURCHASE_DATE -> R.string.purchase_date
                    // The purchase price and estimated value fields share the est_value title, as
                    // they do in getTitle.
                    PERSONAL_PURCHASE_PRICE, PERSONAL_ESTIMATED_VALUE -> R.string.est_value
                    PERSONAL_CONDITION -> R.string.condition
                    PERSONAL_CATEGORIES -> R.string.categories
                    PERSONAL_INVISIBLE_TO_FRIENDS -> R.string.details_invisible_to_friends
                    PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION -> R.string.details_exclude_online_collection
                    PERSONAL_TITLE -> R.string.title
                    PERSONAL_SORT_TITLE -> R.string.sort_title
                    PERSONAL_LENT -> R.string.lent
                    PERSONAL_PURCHASED -> R.string.purchased
                    SETTINGS_LANGUAGE -> R.string.language
                    COUNTRY_WEBSITE -> R.string.details_website
                    else -> R.string.empty_string
                }
            }

        /**
         * Exposes the private customizable flag set in each constant's declaration.
         */
        fun isCustomizable(): Boolean {
            return customizable
        }

        /**
         * Exposes the private optional flag, which is true for every connected-item and PERSONAL_
         * field, among others.
         */
        fun isOptional(): Boolean {
            return optional
        }

        /**
         * A named companion object, so the mapper can be called as DetailsField.fromDataField or
         * as DetailsField.DataFieldMapper.fromDataField.
         */
        companion object DataFieldMapper {
            /**
             * Maps an item data column to the personal-data field that shows it. 21 columns are
             * mapped, and any other column gives UNDEFINED. No column maps to PERSONAL_PURCHASED
             * or PERSONAL_ESTIMATED_VALUE.
             */
            fun fromDataField(dataField: ItemColumn): DetailsField {
                return when (dataField) {
                    ItemColumn.GROUP -> PERSONAL_GROUP
                    ItemColumn.COLLECTION_NUMBER -> PERSONAL_COLLECTION_NUMBER
                    ItemColumn.PERSONAL_RATING -> PERSONAL_RATING
                    ItemColumn.LOCATION -> PERSONAL_LOCATION
                    ItemColumn.NOTES -> PERSONAL_NOTES
                    ItemColumn.TAGS -> PERSONAL_TAGS
                    ItemColumn.PERSONAL_TYPE -> PERSONAL_TYPE
                    ItemColumn.PURCHASE_DATE -> PERSONAL_PURCHASE_DATE
                    ItemColumn.PURCHASE_PRICE -> PERSONAL_PURCHASE_PRICE
                    ItemColumn.PURCHASE_CURRENCY -> PERSONAL_PURCHASE_CURRENCY
                    ItemColumn.PURCHASE_PLACE -> PERSONAL_PURCHASE_PLACE
                    ItemColumn.VALUE_DATE -> PERSONAL_VALUE_DATE
                    ItemColumn.VALUE_PRICE -> PERSONAL_VALUE_PRICE
                    ItemColumn.VALUE_CURRENCY -> PERSONAL_VALUE_CURRENCY
                    ItemColumn.CONDITION -> PERSONAL_CONDITION
                    ItemColumn.CATEGORIES -> PERSONAL_CATEGORIES
                    ItemColumn.INVISIBLE_TO_FRIENDS -> PERSONAL_INVISIBLE_TO_FRIENDS
                    ItemColumn.EXCLUDE_FROM_ONLINE_COLLECTION -> PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION
                    ItemColumn.PERSONAL_TITLE -> PERSONAL_TITLE
                    ItemColumn.PERSONAL_SORT_TITLE -> PERSONAL_SORT_TITLE
                    // Here the column name differs from the field name: LENT_TO maps to
                    // PERSONAL_LENT.
                    ItemColumn.LENT_TO -> PERSONAL_LENT
                    else -> UNDEFINED
                }
            }
        }
    }
}
