package app.customization

import android.content.Context
import android.text.TextUtils
import app.core.AppSettings
import app.core.DateFormatter
import app.core.LocalizedStrings
import app.core.MediaUtils
import app.database.MovieDatabase
import app.groups.GroupConfigManager
import app.model.BaseCollectionItem
import app.model.Country
import app.model.Disc
import app.model.HdrType
import app.model.MediaType2 as ItemType
import app.model.Language
import app.model.MovieItem
import app.model.SearchFilter
import app.model.RegionCode
import app.model.TvSeries
import app.model.TvSeriesEpisode
import app.settings.SettingKey
import app.settings.SettingsDefaults
import app.util.ScoreIconMapper
import app.util.ThemeUtils
import dk.alvelor.mymovies3forandroidfree.R
import java.io.InvalidClassException
import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Open, so subclasses can override single answers. fieldType is fixed at construction and selects
 * every branch below, so one instance serves one kind of row for any number of items passed in.
 */
open class DetailField(val fieldType: DetailsCustomization.DetailsField): BaseDetailField() {

    /**
     * Alignment depends on fieldType alone, not on the item. The explicit MEDIA_TYPE, IMDB_ID and
     * DIRECTOR branch returns the same SINGLE_LINE_DETAILS as the fallback. A new field needs a
     * branch here only if it needs a different layout.
     */
    override fun getViewType(): Alignment {
        return when (fieldType) {
            DetailsCustomization.DetailsField.MEDIA_TYPE,
            DetailsCustomization.DetailsField.IMDB_ID,
            DetailsCustomization.DetailsField.DIRECTOR -> {
                Alignment.SINGLE_LINE_DETAILS
            }
            // COMPLETENESS_SUMMARY is the only field given the non-configurable single-line
            // variant. isConfigurable below returns false for every field of this class anyway.
            DetailsCustomization.DetailsField.COMPLETENESS_SUMMARY -> {
                Alignment.SINGLE_LINE_DETAILS_NOT_CONFIGURABLE
            }
            DetailsCustomization.DetailsField.PERSONAL_RATING -> {
                Alignment.PERSONAL_RATING
            }
            DetailsCustomization.DetailsField.COMPLETENESS_DETAILS,
            DetailsCustomization.DetailsField.EXTRA_FEATURES,
            DetailsCustomization.DetailsField.DESCRIPTION -> {
                Alignment.MULTILINE_TEXT
            }
            // These three get the two-line layout, yet getValue throws NotImplementedError for all
            // of them. Rows of these kinds must get their text from somewhere other than getValue
            // of this class.
            DetailsCustomization.DetailsField.PERSON,
            DetailsCustomization.DetailsField.SUBTITLE,
            DetailsCustomization.DetailsField.AUDIO_TRACK -> {
                Alignment.DOUBLE_LINE_DETAILS
            }
            else -> {
                Alignment.SINGLE_LINE_DETAILS
            }
        }
    }

    override fun getLabel(context: Context, baseCollectionItem: BaseCollectionItem): String {
        return when (fieldType) {
            DetailsCustomization.DetailsField.CONNECTED_EPISODES,
            DetailsCustomization.DetailsField.CONNECTED_DISC_TITLES,
            DetailsCustomization.DetailsField.CONNECTED_MOVIE_ITEM,
            DetailsCustomization.DetailsField.CONNECTED_TV_SERIES,
            DetailsCustomization.DetailsField.COMPLETENESS_SUMMARY,
            DetailsCustomization.DetailsField.COMPLETENESS_DETAILS,
            DetailsCustomization.DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON -> ""
            // Reads the same PREFER_ORIGINAL_TITLE preference as getValue does for this field,
            // with SettingsDefaults.showHidden as the default. When it is true the caption is
            // local_title and getValue shows the sort title. When it is false the caption is
            // details_original_title over the original title. Each call reads the setting
            // separately, so caption and value match only if the setting does not change between
            // the two calls.
            DetailsCustomization.DetailsField.ORIGINAL_TITLE -> {
                if (AppSettings.getInstance().getDefaultPreferences().getBoolean(SettingKey.PREFER_ORIGINAL_TITLE.name, SettingsDefaults.showHidden)) {
                    context.getString(R.string.local_title)
                } else {
                    context.getString(R.string.details_original_title)
                }
            }
            DetailsCustomization.DetailsField.STATUS -> context.getString(R.string.status)
            // TV series get release_country_short; every other type gets details_country. This
            // goes with getIconResIds and getValue, which read originalCountry for TV series under
            // this field.
            DetailsCustomization.DetailsField.COUNTRY_NAME -> {
                when (baseCollectionItem.itemType) {
                    ItemType.TV_SERIES -> context.getString(R.string.release_country_short)
                    else -> context.getString(R.string.details_country)
                }
            }
            DetailsCustomization.DetailsField.EDITION -> context.getString(R.string.edition)
            DetailsCustomization.DetailsField.MEDIA_TYPE -> context.getString(R.string.media_type)
            DetailsCustomization.DetailsField.DISC_ITEM_TYPES -> context.getString(R.string.menu_DiskType)
            DetailsCustomization.DetailsField.DIGITAL_COPIES -> context.getString(R.string.digital_copy)
            DetailsCustomization.DetailsField.REGION_CODES -> context.getString(R.string.region_codes)
            DetailsCustomization.DetailsField.HIGH_DYNAMIC_RANGES -> context.getString(R.string.high_dynamic_range)
            DetailsCustomization.DetailsField.COVER_TYPE -> context.getString(R.string.cover_type)
            DetailsCustomization.DetailsField.GENRES -> context.getString(R.string.details_genres)
            DetailsCustomization.DetailsField.RUNNING_TIME -> context.getString(R.string.details_running_time)
            DetailsCustomization.DetailsField.PRODUCTION_COMPANIES -> context.getString(R.string.details_production_companies)
            DetailsCustomization.DetailsField.BUDGET -> context.getString(R.string.details_budget)
            DetailsCustomization.DetailsField.REVENUE -> context.getString(R.string.details_revenue)
            DetailsCustomization.DetailsField.TAG_LINE -> context.getString(R.string.details_tagline)
            DetailsCustomization.DetailsField.BARCODE -> context.getString(R.string.details_barcode)
            DetailsCustomization.DetailsField.COUNTRY_RELEASE_DATE,
            DetailsCustomization.DetailsField.RELEASE_DATE -> context.getString(R.string.details_release_date)
            DetailsCustomization.DetailsField.MASTERED4K -> context.getString(R.string.standard)
            DetailsCustomization.DetailsField.ASPECT_RATIO -> context.getString(R.string.details_aspect_ratio)
            DetailsCustomization.DetailsField.VIDEO_STANDARD -> context.getString(R.string.details_video_standard)
            DetailsCustomization.DetailsField.PARENTAL_RATING -> context.getString(R.string.parental_rating)
            DetailsCustomization.DetailsField.DISCS -> context.getString(R.string.details_discs)
            DetailsCustomization.DetailsField.IMDB_ID -> context.getString(R.string.imdb)
            DetailsCustomization.DetailsField.STUDIOS -> context.getString(R.string.details_studios)
            DetailsCustomization.DetailsField.DIRECTOR -> context.getString(R.string.details_director)
            DetailsCustomization.DetailsField.NETWORK -> context.getString(R.string.network)
            DetailsCustomization.DetailsField.FIRST_AIRED -> context.getString(R.string.first_aired)
            DetailsCustomization.DetailsField.FIRST_AIRED_COUNTRY -> context.getString(R.string.first_aired_country)
            DetailsCustomization.DetailsField.AIRTIME -> context.getString(R.string.air_time)
            DetailsCustomization.DetailsField.REMOTE -> context.getString(R.string.empty_string)
            DetailsCustomization.DetailsField.EXTRA_FEATURES -> context.getString(R.string.details_extra_features)
            DetailsCustomization.DetailsField.PRODUCTION_COUNTRY -> context.getString(R.string.production_country)
            DetailsCustomization.DetailsField.SPOKEN_LANGUAGE -> context.getString(R.string.details_spoken_languages)
            DetailsCustomization.DetailsField.AUDIO_TRACK -> context.getString(R.string.details_audio_tracks)
            DetailsCustomization.DetailsField.PERSONAL_GROUP -> context.getString(R.string.details_group)
            DetailsCustomization.DetailsField.PERSONAL_COLLECTION_NUMBER -> context.getString(R.string.details_columns)
            DetailsCustomization.DetailsField.PERSONAL_RATING -> context.getString(R.string.rating)
            DetailsCustomization.DetailsField.PERSONAL_LOCATION -> context.getString(R.string.location)
            DetailsCustomization.DetailsField.PERSONAL_NOTES -> context.getString(R.string.notes)
            DetailsCustomization.DetailsField.PERSONAL_TAGS -> context.getString(R.string.tags)
            DetailsCustomization.DetailsField.PERSONAL_PURCHASE_DATE -> context.getString(R.string.purchase_date)
            DetailsCustomization.DetailsField.PERSONAL_PURCHASE_PRICE -> context.getString(R.string.est_value)
            DetailsCustomization.DetailsField.PERSONAL_CONDITION -> context.getString(R.string.condition)
            DetailsCustomization.DetailsField.PERSONAL_CATEGORIES -> context.getString(R.string.categories)
            DetailsCustomization.DetailsField.PERSONAL_INVISIBLE_TO_FRIENDS -> context.getString(R.string.details_invisible_to_friends)
            DetailsCustomization.DetailsField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION -> context.getString(R.string.details_exclude_online_collection)
            DetailsCustomization.DetailsField.PERSONAL_TITLE -> context.getString(R.string.title)
            DetailsCustomization.DetailsField.PERSONAL_SORT_TITLE -> context.getString(R.string.sort_title)
            DetailsCustomization.DetailsField.PERSONAL_LENT -> context.getString(R.string.lent)
            DetailsCustomization.DetailsField.PERSONAL_TYPE -> context.getString(R.string.type)
            DetailsCustomization.DetailsField.PERSONAL_PURCHASED -> context.getString(R.string.purchased)
            DetailsCustomization.DetailsField.PERSONAL_ESTIMATED_VALUE -> context.getString(R.string.est_value)
            DetailsCustomization.DetailsField.SETTINGS_COUNTRY_NAME -> context.getString(R.string.details_country)
            DetailsCustomization.DetailsField.SETTINGS_LANGUAGE -> context.getString(R.string.language)
            DetailsCustomization.DetailsField.COUNTRY_WEBSITE -> context.getString(R.string.details_website)
            DetailsCustomization.DetailsField.COUNTRY_PARENTAL_RATING -> context.getString(R.string.details_parental_rating)
            DetailsCustomization.DetailsField.COUNTRY_STATUS -> context.getString(R.string.status)
            DetailsCustomization.DetailsField.COUNTRY_NETWORK -> context.getString(R.string.network)
            DetailsCustomization.DetailsField.COUNTRY_RUNNING_TIME -> context.getString(R.string.details_running_time)
            DetailsCustomization.DetailsField.COUNTRY_FIRST_AIRED -> context.getString(R.string.first_aired)
            DetailsCustomization.DetailsField.COUNTRY_AIR_DAY -> context.getString(R.string.air_day)
            DetailsCustomization.DetailsField.COUNTRY_AIR_TIME -> context.getString(R.string.air_time)
            else -> TODO("Implement for ${fieldType.name}")
        }
    }

    /**
     * Builds a new list on every call, so callers may keep or change it. Fields without a branch
     * return it empty, which leaves the row without icons. Each branch adds one id, except DISCS,
     * which can add several.
     */
    override fun getIconResIds(context: Context, baseCollectionItem: BaseCollectionItem): ArrayList<Int> {
        val iconResIds = ArrayList<Int>()

        when (fieldType) {
            // COUNTRY_NAME and SETTINGS_COUNTRY_NAME pick the same country for every type except
            // TV series: this branch reads originalCountry and the next reads settingsCountry.
            // Types outside the four listed fall back to Country.UNDEFINED, and its flag is still
            // added, so this branch always adds one id.
            DetailsCustomization.DetailsField.COUNTRY_NAME -> {
                val country = when (baseCollectionItem.itemType) {
                    ItemType.DISC -> (baseCollectionItem as Disc).releaseCountry
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).settingsCountry
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).originalCountry
                    ItemType.TV_SERIES_EPISODE -> (baseCollectionItem as TvSeriesEpisode).settingsCountry
                    else -> Country.UNDEFINED
                }
                iconResIds.add(country.flagResId)
            }
            DetailsCustomization.DetailsField.SETTINGS_COUNTRY_NAME -> {
                val country = when (baseCollectionItem.itemType) {
                    ItemType.DISC -> (baseCollectionItem as Disc).releaseCountry
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).settingsCountry
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).settingsCountry
                    ItemType.TV_SERIES_EPISODE -> (baseCollectionItem as TvSeriesEpisode).settingsCountry
                    else -> Country.UNDEFINED
                }
                iconResIds.add(country.flagResId)
            }
            // Discs have no branch, so a disc gets the Language.UNDEFINED flag. getValue uses the
            // same mapping for this field, so the flag and the shown name describe the same
            // language.
            DetailsCustomization.DetailsField.SETTINGS_LANGUAGE -> {
                val language  = when (baseCollectionItem.itemType) {
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).settingsLanguage
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).settingsLanguage
                    ItemType.TV_SERIES_EPISODE -> (baseCollectionItem as TvSeriesEpisode).settingsLanguage
                    else -> Language.UNDEFINED
                }
                iconResIds.add(language.flagResId)
            }
            DetailsCustomization.DetailsField.IMDB_ID -> {
                iconResIds.add(R.drawable.ic_imdb_icon)
            }
            DetailsCustomization.DetailsField.DISCS -> {
                when (baseCollectionItem.itemType) {
                    ItemType.DISC ->  {
                        // Max 5 disc icons are shown
                        val maxDiscs = 5
                        val disc = baseCollectionItem as Disc
                        // The limit is all or nothing. With six or more physical discs the list
                        // stays empty instead of holding the first five. getValue for DISCS still
                        // reports the full count: 7 discs give no icons and the value 7.
                        if (disc.physicalDiscs.size <= maxDiscs) {
                            // Adds one icon per disc, in list order. The checks run locked, then
                            // watched, then extra, so a disc with several flags set gets only the
                            // first icon that matches. The icons are theme attributes passed
                            // through ThemeUtils.getThemeResourceId with the context, not drawable
                            // ids used directly.
                            disc.physicalDiscs.forEach {physicalDisc ->
                                if (physicalDisc.locked) iconResIds.add(ThemeUtils.getThemeResourceId(context, R.attr.ic_disc_double_sided))
                                else if (physicalDisc.watched) iconResIds.add(ThemeUtils.getThemeResourceId(context, R.attr.ic_disc_bonus))
                                else if (physicalDisc.extra) iconResIds.add(ThemeUtils.getThemeResourceId(context, R.attr.ic_disc_digital_copy))
                                else iconResIds.add(ThemeUtils.getThemeResourceId(context, R.attr.ic_disc))
                            }
                        }
                    }
                    else -> TODO("Not implemented for ${baseCollectionItem.itemType}")
                }
            }
            // Uses the group's own iconRes. getValue takes the group's name from
            // GroupConfigManager instead.
            DetailsCustomization.DetailsField.PERSONAL_GROUP -> {
                iconResIds.add(baseCollectionItem.people.group.iconRes)
            }
            // Only episodes are handled here; any other type throws NotImplementedError. getValue
            // returns an empty string for those same types.
            DetailsCustomization.DetailsField.FIRST_AIRED_COUNTRY -> {
                when(baseCollectionItem.itemType) {
                    ItemType.TV_SERIES_EPISODE -> {
                        iconResIds.add((baseCollectionItem as TvSeriesEpisode).firstAiredCountry.flagResId)
                    }
                    else -> TODO("Not implemented for ${baseCollectionItem.itemType}")
                }
            }
            // files.count is the same completeness score that getValue prints as a percentage.
            // ScoreIconMapper turns it into a single icon id.
            DetailsCustomization.DetailsField.COMPLETENESS_SUMMARY -> {
                iconResIds.add(ScoreIconMapper.INSTANCE.iconForScore(baseCollectionItem.files.count))
            }
            else -> {}
        }

        return iconResIds
    }

    /**
     * Every field of this class returns empty extra text, whatever the item.
     */
    override fun getExtraText(context: Context, baseCollectionItem: BaseCollectionItem): String {
        return ""
    }

    /**
     * Produces the display string. Most branches check itemType before casting. STUDIOS,
     * VIDEO_STANDARD, EDITION, MEDIA_TYPE, ASPECT_RATIO, BARCODE and RELEASE_DATE cast to Disc
     * unconditionally, and COUNTRY_RELEASE_DATE casts to MovieItem, so asking these for another
     * item type throws ClassCastException. A few branches use return directly instead of yielding
     * a value from the when; the result is the same.
     */
    override fun getValue(context: Context, baseCollectionItem: BaseCollectionItem) : String {
        return when (fieldType) {
            // Starts with the missing text. It then appends one " - heading: labels" segment for
            // each non-empty field list, in the fixed order actorFields, directorFields,
            // writerFields, otherFields, each with its own heading resource. Example: if only
            // writerFields is non-empty, the result is missing, then " - ", then
            // language_specific, then ": ", then getWriterLabels(context). If all four lists are
            // empty, the result is the missing text alone.
            DetailsCustomization.DetailsField.COMPLETENESS_DETAILS -> {
                val global: String = if (baseCollectionItem.files.actorFields.size > 0) {
                    String.format(" - %s: %s", context.getString(R.string.global), baseCollectionItem.files.getActorLabels(context))
                } else ""
                val country: String = if (baseCollectionItem.files.directorFields.size > 0) {
                    String.format(" - %s: %s", context.getString(R.string.country_specific), baseCollectionItem.files.getDirectorLabels(context))
                } else ""
                val language: String = if (baseCollectionItem.files.writerFields.size > 0) {
                    String.format(" - %s: %s", context.getString(R.string.language_specific), baseCollectionItem.files.getWriterLabels(context))
                } else ""
                val improvable: String = if (baseCollectionItem.files.otherFields.size > 0) {
                    String.format(" - %s: %s", context.getString(R.string.improvable), baseCollectionItem.files.getOtherLabels(context))
                } else ""

                return "${context.getString(R.string.missing)}" +
                        (if (TextUtils.isEmpty(global)) "" else global) +
                        (if (TextUtils.isEmpty(country)) "" else country) +
                        (if (TextUtils.isEmpty(language)) "" else language) +
                        (if (TextUtils.isEmpty(improvable)) "" else improvable)
            }
            // formatTimestamp returns a nullable string, and null becomes empty here. The date
            // fields below follow the same pattern.
            DetailsCustomization.DetailsField.PERSONAL_VALUE_DATE -> DateFormatter.formatTimestamp(baseCollectionItem.people.valuePerDate) ?: ""
            // -1.0 marks an unset amount. Any other amount is printed in Kotlin's Double form,
            // with no grouping or currency: 12.5 gives 12.5 and 10 gives 10.0.
            // PERSONAL_ESTIMATED_VALUE uses formattedValuePerAmount instead.
            DetailsCustomization.DetailsField.PERSONAL_VALUE_PRICE -> if (baseCollectionItem.people.valuePerAmount != -1.0) "${baseCollectionItem.people.valuePerAmount}" else ""
            DetailsCustomization.DetailsField.PERSONAL_VALUE_CURRENCY -> baseCollectionItem.people.valuePerCurrency ?: ""
            // Only -1 counts as no collection number. Every other value, including 0 and other
            // negatives, is printed as it is.
            DetailsCustomization.DetailsField.PERSONAL_COLLECTION_NUMBER -> {
                if(baseCollectionItem.people.collectionNumber == -1) {
                    ""
                } else {
                    "${baseCollectionItem.people.collectionNumber}"
                }
            }
            DetailsCustomization.DetailsField.PERSONAL_LOCATION -> {
                baseCollectionItem.people.location ?: ""
            }
            DetailsCustomization.DetailsField.PERSONAL_TAGS -> {
                baseCollectionItem.people.tags ?: ""
            }
            DetailsCustomization.DetailsField.PERSONAL_NOTES -> {
                baseCollectionItem.people.notes ?: ""
            }
            DetailsCustomization.DetailsField.PERSONAL_RATING -> {
                // One decimal place, with the device locale's decimal separator: the whole-point
                // rating 7 shows as "7.0" or "7,0". Without a rating the value is empty.
                if(baseCollectionItem.people.hasRating()) String.format(Locale.getDefault(), "%1\$.1f", baseCollectionItem.people.rating.toFloat()) else ""
            }
            DetailsCustomization.DetailsField.DESCRIPTION -> baseCollectionItem.description ?: ""
            DetailsCustomization.DetailsField.PERSONAL_CONDITION -> baseCollectionItem.people.condition ?: ""
            DetailsCustomization.DetailsField.PERSONAL_PURCHASE_DATE -> DateFormatter.formatTimestamp(baseCollectionItem.people.purchaseDate) ?: ""
            DetailsCustomization.DetailsField.PERSONAL_PURCHASE_PRICE -> if (baseCollectionItem.people.purchasePrice != -1.0) "${baseCollectionItem.people.purchasePrice}" else ""
            DetailsCustomization.DetailsField.PERSONAL_TYPE -> baseCollectionItem.people.type ?: ""
            // Blank or null studio names are dropped before joining, so the names A, empty, B give
            // "A, B" with no stray separator. The !! is reached only after TextUtils.isEmpty has
            // ruled out null.
            DetailsCustomization.DetailsField.STUDIOS -> {
                val stringArrayList = ArrayList<String>()
                (baseCollectionItem as Disc).studios.forEach {studio ->
                    if(!TextUtils.isEmpty(studio.name)) {
                        stringArrayList.add(studio.name!!)
                    }
                }
                return stringArrayList.joinToString(", ")
            }
            // Takes the first person in credits order whose role is DIRECTOR; further directors
            // are not shown. No director, or a director with a null fullName, gives an empty
            // string.
            DetailsCustomization.DetailsField.DIRECTOR -> {
                val directors = baseCollectionItem.credits.persons.filter { person -> person.role == SearchFilter.PersonRole.DIRECTOR }
                if (directors.isNotEmpty()) directors[0].fullName ?: "" else ""
            }
            // With the preference on, discs and movies show sortTitle, captioned local_title by
            // getLabel; with it off they show originalTitle. TV series and episodes get an empty
            // string. A null title also becomes empty through the trailing elvis.
            DetailsCustomization.DetailsField.ORIGINAL_TITLE -> {
                val showOriginalTitle = AppSettings.getInstance().getDefaultPreferences().getBoolean(SettingKey.PREFER_ORIGINAL_TITLE.name, SettingsDefaults.showHidden)

                when (baseCollectionItem.itemType) {
                    ItemType.DISC -> if (showOriginalTitle) (baseCollectionItem as Disc).sortTitle else (baseCollectionItem as Disc).originalTitle
                    ItemType.MOVIE -> if (showOriginalTitle) (baseCollectionItem as MovieItem).sortTitle else (baseCollectionItem as MovieItem).originalTitle
                    else -> ""
                } ?: ""
            }
            DetailsCustomization.DetailsField.PERSONAL_SORT_TITLE -> baseCollectionItem.people.sortTitle ?: ""
            DetailsCustomization.DetailsField.PERSONAL_TITLE -> baseCollectionItem.people.title ?: ""
            // Only TV series and movies have a status. The elvis after the when turns a null
            // status into an empty string.
            DetailsCustomization.DetailsField.STATUS -> {
                when (baseCollectionItem.itemType) {
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).status
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).status
                    else -> ""
                } ?: ""
            }
            DetailsCustomization.DetailsField.COUNTRY_STATUS -> {
                when (baseCollectionItem.itemType) {
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).countryStatus
                    else -> ""
                } ?: ""
            }
            // Uses the same country for each type as the COUNTRY_NAME icon branch. Other item
            // types give an empty string here, while the icon branch still adds the
            // Country.UNDEFINED flag.
            DetailsCustomization.DetailsField.COUNTRY_NAME -> {
                when (baseCollectionItem.itemType) {
                    ItemType.DISC -> context.getString((baseCollectionItem as Disc).releaseCountry.nameResId)
                    ItemType.MOVIE -> context.getString((baseCollectionItem as MovieItem).settingsCountry.nameResId)
                    ItemType.TV_SERIES -> context.getString((baseCollectionItem as TvSeries).originalCountry.nameResId)
                    ItemType.TV_SERIES_EPISODE -> context.getString((baseCollectionItem as TvSeriesEpisode).settingsCountry.nameResId)
                    else -> ""
                } ?: ""
            }
            // Unlike COUNTRY_NAME, an unknown type still gets a name: the localized name of
            // Country.UNDEFINED.
            DetailsCustomization.DetailsField.SETTINGS_COUNTRY_NAME -> {
                val country = when (baseCollectionItem.itemType) {
                    ItemType.DISC -> (baseCollectionItem as Disc).releaseCountry
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).settingsCountry
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).settingsCountry
                    ItemType.TV_SERIES_EPISODE -> (baseCollectionItem as TvSeriesEpisode).settingsCountry
                    else -> Country.UNDEFINED
                }
                context.getString(country.nameResId)
            }
            // Discs fall to Language.UNDEFINED, so their value is that constant's localized name
            // rather than an empty string.
            DetailsCustomization.DetailsField.SETTINGS_LANGUAGE -> {
                val language = when (baseCollectionItem.itemType) {
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).settingsLanguage
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).settingsLanguage
                    ItemType.TV_SERIES_EPISODE -> (baseCollectionItem as TvSeriesEpisode).settingsLanguage
                    else -> Language.UNDEFINED
                }
                context.getString(language.nameResId)
            }
            // Casts to MovieItem without checking the type. getLabel gives this field the same
            // caption as the disc RELEASE_DATE field.
            DetailsCustomization.DetailsField.COUNTRY_RELEASE_DATE -> {
                DateFormatter.formatTimestamp((baseCollectionItem as MovieItem).countryReleaseDate) ?: ""
            }
            DetailsCustomization.DetailsField.VIDEO_STANDARD -> {
                (baseCollectionItem as Disc).videoStandard.value
            }
            // Each disc type adds its label, joined with comma and space. An empty discTypes list
            // gives an empty string.
            DetailsCustomization.DetailsField.DISC_ITEM_TYPES -> {
                when (baseCollectionItem.itemType) {
                    ItemType.DISC -> {
                        val discTypes = ArrayList<String>()
                        (baseCollectionItem as Disc).discTypes.forEach { discType ->
                            discTypes.add(discType.label)
                        }
                        discTypes.joinToString(", ")
                    }
                    else -> ""
                } ?: ""
            }
            DetailsCustomization.DetailsField.EDITION -> {
                (baseCollectionItem as Disc).edition ?: ""
            }
            DetailsCustomization.DetailsField.MEDIA_TYPE -> {
                (baseCollectionItem as Disc).mediaType ?: ""
            }
            // Non-disc items throw InvalidClassException. Most disc-only fields here return an
            // empty string for other types instead; MASTERED4K also throws.
            DetailsCustomization.DetailsField.DIGITAL_COPIES -> {
                when (baseCollectionItem.itemType) {
                    ItemType.DISC -> {
                        (baseCollectionItem as Disc).digitalCopies.joinToString(", ")
                    }
                    else -> {
                        throw InvalidClassException("Field $fieldType implemented only for Disc")
                    }
                }
            }
            // Each stored code goes through RegionCode.LOOKUP.fromCode to a localized region name.
            // The stored order is kept.
            DetailsCustomization.DetailsField.REGION_CODES -> {
                when (baseCollectionItem.itemType) {
                    ItemType.DISC -> {
                        val regionCodes = ArrayList<String>()
                        (baseCollectionItem as Disc).regionCodes.forEach { regionCode ->
                            regionCodes.add(context.getString(RegionCode.LOOKUP.fromCode(regionCode).nameStringResId))
                        }
                        regionCodes.joinToString(", ")
                    }
                    else -> ""
                }
            }
            // Each stored HDR label goes through HdrType.fromLabel, so the shown names come from
            // string resources, not from the stored labels.
            DetailsCustomization.DetailsField.HIGH_DYNAMIC_RANGES -> {
                when (baseCollectionItem.itemType) {
                    ItemType.DISC -> {
                        val highDynamicRanges = ArrayList<String>()
                        (baseCollectionItem as Disc).highDynamicRanges.forEach { hdrType ->
                            highDynamicRanges.add(context.getString(HdrType.fromLabel(hdrType).nameStringResId))
                        }
                        highDynamicRanges.joinToString(", ")
                    }
                    else -> ""
                }
            }
            DetailsCustomization.DetailsField.RELEASE_DATE -> {
                DateFormatter.formatTimestamp((baseCollectionItem as Disc).releaseDate) ?: ""
            }
            DetailsCustomization.DetailsField.BARCODE -> {
                (baseCollectionItem as Disc).barcode ?: ""
            }
            // A disc not mastered in 4K shows an empty value, not a negative text.
            DetailsCustomization.DetailsField.MASTERED4K-> {
                when (baseCollectionItem.itemType) {
                    ItemType.DISC -> {
                        if ((baseCollectionItem as Disc).isMasteredIn4K)
                            context.getString(R.string.is_MasteredIn4K) else ""
                    }
                    else -> {
                        throw InvalidClassException("Field $fieldType implemented only for Disc")
                    }
                }

            }
            DetailsCustomization.DetailsField.ASPECT_RATIO -> {
                (baseCollectionItem as Disc).aspectRatio ?: ""
            }
            DetailsCustomization.DetailsField.COVER_TYPE -> {
                when (baseCollectionItem.itemType) {
                    ItemType.DISC -> (baseCollectionItem as Disc).coverInfo.type
                    else -> ""
                } ?: ""
            }
            // Shows the disc count as a plain number: 3 physical discs give 3. Other item types
            // throw NotImplementedError.
            DetailsCustomization.DetailsField.DISCS -> {
                when (baseCollectionItem.itemType) {
                    ItemType.DISC -> (baseCollectionItem as Disc).physicalDiscs.size.toString()
                    else -> TODO("Implement for $fieldType")
                }
            }
            // Discs keep the id in imdbId. The other types look it up under the key IMDB in their
            // remotes map. A missing key gives null, which the elvis turns into an empty string.
            DetailsCustomization.DetailsField.IMDB_ID -> {
                when (baseCollectionItem.itemType) {
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).remotes["IMDB"]
                    ItemType.DISC -> (baseCollectionItem as Disc).imdbId
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).remotes["IMDB"]
                    ItemType.TV_SERIES_EPISODE -> (baseCollectionItem as TvSeriesEpisode).remotes["IMDB"]
                    else -> ""
                } ?: ""
            }
            // Categories are joined with comma and space; no categories give an empty string.
            DetailsCustomization.DetailsField.PERSONAL_CATEGORIES -> baseCollectionItem.people.categories.joinToString(", ")
            // Booleans are shown as the localized enabled or disabled text;
            // PERSONAL_INVISIBLE_TO_FRIENDS below does the same.
            DetailsCustomization.DetailsField.PERSONAL_EXCLUDE_FROM_ONLINE_COLLECTION -> context.getString(if(baseCollectionItem.people.excludeOnline) R.string.enabled else R.string.disabled)
            DetailsCustomization.DetailsField.PERSONAL_GROUP -> {
                GroupConfigManager.getConfiguredName(context, baseCollectionItem.people.group)
            }
            DetailsCustomization.DetailsField.PERSONAL_INVISIBLE_TO_FRIENDS -> context.getString(if(baseCollectionItem.people.invisibleToFriends) R.string.enabled else R.string.disabled)
            // Combines a country-specific rating label with the free-text description. Rating and
            // country are both taken by item type. Types other than disc, movie and TV series get
            // a null rating and an empty result. COUNTRY_PARENTAL_RATING below repeats this logic
            // without the disc branch, so a change here must be made there too.
            DetailsCustomization.DetailsField.PARENTAL_RATING -> {
                val parentalRating = when (baseCollectionItem.itemType) {
                    ItemType.DISC -> (baseCollectionItem as Disc).parentalRating
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).parentalRating
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).parentalRating
                    else -> null
                }

                val country = when (baseCollectionItem.itemType) {
                    ItemType.DISC -> (baseCollectionItem as Disc).releaseCountry
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).settingsCountry
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).settingsCountry
                    else -> Country.UNDEFINED
                }

                if (parentalRating != null) {
                    if (parentalRating.value >= 0) {
                        // A value of 0 or more is looked up in the label table for the item's
                        // country. A country with no table gives an empty label. The result is
                        // built as follows: with label L and description D it is "L (D)"; with
                        // only L it is L; with only D it is D; with neither it is empty. A
                        // negative value skips the lookup and shows only the description.
                        val rating = LocalizedStrings.otherRatingLabels.get(country)?.get(parentalRating.value) ?: ""

                        if (TextUtils.isEmpty(rating)) {
                            parentalRating.description ?: ""
                        } else {
                            if (TextUtils.isEmpty(parentalRating.description)) {
                                rating
                            } else {
                                "$rating (${parentalRating.description ?: ""})"
                            }
                        }
                    } else {
                        parentalRating.description ?: ""
                    }
                } else {
                    ""
                }
            }
            // When lent, fills the lent_to_due format with the borrower first and the formatted
            // due date second. When not lent, the value is empty, whatever loan details are
            // stored.
            DetailsCustomization.DetailsField.PERSONAL_LENT -> {
                if (baseCollectionItem.people.loan.isLent) {
                    String.format(context.getString(R.string.lent_to_due), baseCollectionItem.people.loan.lentTo, DateFormatter.formatTimestamp(baseCollectionItem.people.loan.dueDate))
                } else ""
            }
            // Only TV series with a valid timestamp get a time. The pattern h:mm a with Locale.US
            // gives a 12-hour time with an English AM or PM marker on every device, for example
            // 8:30 PM, in the device's default time zone.
            DetailsCustomization.DetailsField.AIRTIME -> {
                if (baseCollectionItem.itemType == ItemType.TV_SERIES) {
                    if (MediaUtils.isValidTimestamp((baseCollectionItem as TvSeries).originalAirTime)) {
                        SimpleDateFormat("h:mm a", Locale.US).format((baseCollectionItem as TvSeries).originalAirTime)
                    } else ""
                } else ""
            }
            // Formats the country-specific air time the same way as AIRTIME.
            DetailsCustomization.DetailsField.COUNTRY_AIR_TIME -> {
                if (baseCollectionItem.itemType == ItemType.TV_SERIES) {
                    if (MediaUtils.isValidTimestamp((baseCollectionItem as TvSeries).countryAirTime)) {
                        SimpleDateFormat("h:mm a", Locale.US).format((baseCollectionItem as TvSeries).countryAirTime)
                    } else ""
                } else ""
            }
            DetailsCustomization.DetailsField.GENRES -> baseCollectionItem.genres.toString()
            // count holds minutes and is shown as hours:minutes, with the minutes padded to two
            // digits: 125 gives 2:05, 59 gives 0:59 and 600 gives 10:00. A count of zero or less
            // gives an empty string.
            DetailsCustomization.DetailsField.RUNNING_TIME -> {
                if (baseCollectionItem.count > 0) {
                    val minutes = (baseCollectionItem.count % 60).toString()
                    (baseCollectionItem.count / 60).toString() + ":" + if (minutes.toInt() in (0..9)) {
                        "0$minutes"
                    } else {
                        minutes
                    }
                } else ""
            }
            // Unlike RUNNING_TIME, the country running time is printed as a raw number without
            // h:mm conversion; -1 means unset. Because && short-circuits, the cast never runs for
            // items that are not TV series.
            DetailsCustomization.DetailsField.COUNTRY_RUNNING_TIME -> {
                if (baseCollectionItem.itemType == ItemType.TV_SERIES && (baseCollectionItem as TvSeries).countryRunningTime != -1) {
                    (baseCollectionItem as TvSeries).countryRunningTime.toString()
                } else ""
            }
            DetailsCustomization.DetailsField.PRODUCTION_COMPANIES -> {
                when (baseCollectionItem.itemType) {
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).productionCompanies.joinToString(", ")
                    else -> ""
                }
            }
            // Prints a literal dollar sign followed by the amount, grouped by the default locale.
            // For example, 1500000 becomes $1,500,000 in an English locale and $1.500.000 in a
            // German one. Zero or negative amounts, and items that are not movies, give an empty
            // string.
            DetailsCustomization.DetailsField.BUDGET -> {
                when (baseCollectionItem.itemType) {
                    ItemType.MOVIE -> {
                        if ((baseCollectionItem as MovieItem).budget > 0) {
                            "$" + (NumberFormat.getInstance(Locale.getDefault()) as DecimalFormat).format((baseCollectionItem as MovieItem).budget)
                        } else ""
                    }
                    else -> ""
                }
            }
            // Same rule and format as BUDGET, applied to revenue.
            DetailsCustomization.DetailsField.REVENUE -> {
                when (baseCollectionItem.itemType) {
                    ItemType.MOVIE -> {
                        if ((baseCollectionItem as MovieItem).revenue > 0) {
                            "$" + (NumberFormat.getInstance(Locale.getDefault()) as DecimalFormat).format((baseCollectionItem as MovieItem).revenue)
                        } else ""
                    }
                    else -> ""
                }
            }
            DetailsCustomization.DetailsField.TAG_LINE -> {
                when (baseCollectionItem.itemType) {
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).tagline2 ?: ""
                    else -> ""
                }
            }
            // NETWORK reads the original network and COUNTRY_NETWORK the country-specific one.
            // Both apply to TV series only.
            DetailsCustomization.DetailsField.NETWORK -> {
                when (baseCollectionItem.itemType) {
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).originalNetwork ?: ""
                    else -> ""
                }
            }
            DetailsCustomization.DetailsField.COUNTRY_NETWORK -> {
                when (baseCollectionItem.itemType) {
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).countryNetwork ?: ""
                    else -> ""
                }
            }
            // Series and episodes both have an original first-aired date. COUNTRY_FIRST_AIRED
            // below applies to series only.
            DetailsCustomization.DetailsField.FIRST_AIRED -> {
                when (baseCollectionItem.itemType) {
                    ItemType.TV_SERIES -> DateFormatter.formatTimestamp((baseCollectionItem as TvSeries).originalFirstAired) ?: ""
                    ItemType.TV_SERIES_EPISODE -> DateFormatter.formatTimestamp((baseCollectionItem as TvSeriesEpisode).originalFirstAired) ?: ""
                    else -> ""
                }
            }
            DetailsCustomization.DetailsField.COUNTRY_FIRST_AIRED -> {
                when (baseCollectionItem.itemType) {
                    ItemType.TV_SERIES -> DateFormatter.formatTimestamp((baseCollectionItem as TvSeries).countryFirstAired) ?: ""
                    else -> ""
                }
            }
            // Any value outside 1 to 7 gives an empty string, as does any item that is not a TV
            // series.
            DetailsCustomization.DetailsField.COUNTRY_AIR_DAY -> {
                when (baseCollectionItem.itemType) {
                    ItemType.TV_SERIES -> {
                        // Day of the week: 1 = Monday .. 7 = Sunday, -1 = not set
                        when ((baseCollectionItem as TvSeries).countryAirDay) {
                            1 -> context.getString(R.string.monday)
                            2 -> context.getString(R.string.tuesday)
                            3 -> context.getString(R.string.wednesday)
                            4 -> context.getString(R.string.thursday)
                            5 -> context.getString(R.string.friday)
                            6 -> context.getString(R.string.saturday)
                            7 -> context.getString(R.string.sunday)
                            else -> ""
                        }
                    }
                    else -> ""
                }
            }
            DetailsCustomization.DetailsField.FIRST_AIRED_COUNTRY -> {
                when (baseCollectionItem.itemType) {
                    // Shows the localized name of the same country whose flag getIconResIds
                    // returns for this field. Types other than episodes give an empty string.
                    ItemType.TV_SERIES_EPISODE -> context.getString((baseCollectionItem as TvSeriesEpisode).firstAiredCountry.nameResId)
                    else -> ""
                }
            }
            // For a series, fills number_of_number twice, collected against total, first for
            // seasons and then for episodes; for example 2 of 5 seasons and 10 of 50 episodes. For
            // a disc, passes how many season and episode numbers it lists, as strings, into
            // seasons_episodes.
            DetailsCustomization.DetailsField.CONNECTED_EPISODES -> {
                when (baseCollectionItem.itemType) {
                    ItemType.TV_SERIES -> {
                        val tvSeries = baseCollectionItem as TvSeries
                        String.format(context.getString(R.string.number_of_number), tvSeries.collectedSeasonCount, tvSeries.totalSeasonCount)+" "+
                        context.getString(R.string.seasons)+", "+
                         String.format(context.getString(R.string.number_of_number), tvSeries.collectedEpisodeCount, tvSeries.totalEpisodeCount)+" "+
                        context.getString(R.string.episodes)
                    }
                    ItemType.DISC -> {
                        val disc = baseCollectionItem as Disc
                        String.format(context.getString(R.string.seasons_episodes), disc.seasonNumbers.size.toString(), disc.episodeNumbers.size.toString())
                    }
                    else -> ""
                }
            }
            DetailsCustomization.DetailsField.CONNECTED_DISC_TITLES -> {
                when (baseCollectionItem.itemType) {
                    ItemType.TV_SERIES -> {
                        // Runs a MovieDatabase query keyed by idOnServer on every call. Counts
                        // above 1 pick the plural resource, so 0 and 1 both use
                        // counted_disc_title; 0 gives the singular text with 0.
                        val discs = MovieDatabase.countDiscsInSeries((baseCollectionItem as TvSeries).idOnServer)
                        String.format(context.getString(if (discs > 1) R.string.counted_disc_titles else R.string.counted_disc_title), discs.toString())
                    }
                    // For a disc the count is the number of items in its box set, with the same
                    // rule for singular and plural.
                    ItemType.DISC -> {
                        val disc = baseCollectionItem as Disc
                        String.format(context.getString(if (disc.boxSet.items.size > 1) R.string.counted_disc_titles else R.string.counted_disc_title), disc.boxSet.items.size.toString())
                    }
                    else -> ""
                }
            }
            // Connected items show fixed text naming the target kind; getLabel gives these rows no
            // caption.
            DetailsCustomization.DetailsField.CONNECTED_MOVIE_ITEM -> context.getString(R.string.movie)
            DetailsCustomization.DetailsField.CONNECTED_TV_SERIES -> context.getString(R.string.tv_series)
            DetailsCustomization.DetailsField.COUNTRY_WEBSITE -> {
                when (baseCollectionItem.itemType) {
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).countryWebsite ?: ""
                    else -> ""
                }
            }
            DetailsCustomization.DetailsField.COUNTRY_PARENTAL_RATING -> {
                val parentalRating = when (baseCollectionItem.itemType) {
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).parentalRating
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).parentalRating
                    else -> null
                }

                // The country comes from settingsCountry for both movies and series, as in
                // PARENTAL_RATING.
                val country = when (baseCollectionItem.itemType) {
                    ItemType.MOVIE -> (baseCollectionItem as MovieItem).settingsCountry
                    ItemType.TV_SERIES -> (baseCollectionItem as TvSeries).settingsCountry
                    else -> Country.UNDEFINED
                }

                if (parentalRating != null) {
                    if (parentalRating.value >= 0) {
                        val rating = LocalizedStrings.otherRatingLabels.get(country)?.get(parentalRating.value) ?: ""

                        if (TextUtils.isEmpty(rating)) {
                            parentalRating.description ?: ""
                        } else {
                            if (TextUtils.isEmpty(parentalRating.description)) {
                                rating
                            } else {
                                "$rating (${parentalRating.description ?: ""})"
                            }
                        }
                    } else {
                        parentalRating.description ?: ""
                    }
                } else {
                    ""
                }
            }
            // Below 100, the score is formatted into completeness_summary. At 100 or above it
            // becomes count% followed by the complete text. If otherFields is non-empty, the
            // profile_can_be_improved text is appended after a space: 100 with two other fields
            // gives 100% complete followed by that text.
            DetailsCustomization.DetailsField.COMPLETENESS_SUMMARY -> {
                if (baseCollectionItem.files.count < 100) {
                    String.format(context.getString(R.string.completeness_summary), baseCollectionItem.files.count)
                } else {
                    val text = "${baseCollectionItem.files.count}% ${context.getString(R.string.complete)}"
                    if (baseCollectionItem.files.otherFields.size > 0) {
                        String.format("%s %s", text, context.getString(R.string.profile_can_be_improved))
                    } else text
                }
            }
            DetailsCustomization.DetailsField.COMPLETENESS_ADD_MISSING_DATA_BUTTON -> context.getString(R.string.addmissingdata)
            // These fields always have an empty value.
            DetailsCustomization.DetailsField.REMOTE,
            DetailsCustomization.DetailsField.PERSONAL_PURCHASE_CURRENCY,
            DetailsCustomization.DetailsField.PERSONAL_PURCHASE_PLACE -> {
                ""
            }
            DetailsCustomization.DetailsField.EXTRA_FEATURES -> {
                when (baseCollectionItem.itemType) {
                    ItemType.DISC -> (baseCollectionItem as Disc).extraFeatures ?: ""
                    else -> ""
                }

            }
            // getValue throws NotImplementedError for these fields. getLabel still gives captions
            // to the first three, and getViewType gives layouts to all of them, so their text must
            // come from code other than this method.
            DetailsCustomization.DetailsField.PRODUCTION_COUNTRY,
            DetailsCustomization.DetailsField.SPOKEN_LANGUAGE,
            DetailsCustomization.DetailsField.AUDIO_TRACK,
            DetailsCustomization.DetailsField.PERSON,
            DetailsCustomization.DetailsField.SUBTITLE -> {
                TODO("Field ${fieldType} handled by a separate class.")
            }
            // The place part is "date, place" when the purchase date is valid, and just the place
            // otherwise. The price part is the formatted price followed by the currency, unless
            // the price is -1.0.
            DetailsCustomization.DetailsField.PERSONAL_PURCHASED -> {
                val place = if (MediaUtils.isValidTimestamp(baseCollectionItem.people.purchaseDate))
                    "${DateFormatter.formatTimestamp(baseCollectionItem.people.purchaseDate)}, ${baseCollectionItem.people.purchasePlace ?: ""}"
                else "${baseCollectionItem.people.purchasePlace ?: ""}"
                val price = if (baseCollectionItem.people.purchasePrice != -1.0) "${baseCollectionItem.people.formattedPurchasePrice()} ${baseCollectionItem.people.purchaseCurrency ?: ""}" else ""

                // Trimming removes the space left by a null currency. The parts combine as
                // follows: price only gives the price, place only gives the place, and both give
                // "price (place)". For example, price P with currency EUR, valid date D and place
                // S give "P EUR (D, S)".
                if (TextUtils.isEmpty(price.trim())) {
                    place.trim()
                } else if (TextUtils.isEmpty(place.trim())) {
                    price.trim()
                } else {
                    "${price.trim()} (${place.trim()})"
                }
            }
            // Combines the parts the same way as PERSONAL_PURCHASED, but the second part holds
            // only the valuation date, with no place.
            DetailsCustomization.DetailsField.PERSONAL_ESTIMATED_VALUE -> {
                val place = if (MediaUtils.isValidTimestamp(baseCollectionItem.people.valuePerDate)) DateFormatter.formatTimestamp(baseCollectionItem.people.valuePerDate) ?: "" else ""
                val price = if (baseCollectionItem.people.valuePerAmount != -1.0) "${baseCollectionItem.people.formattedValuePerAmount()} ${baseCollectionItem.people.valuePerCurrency ?: ""}" else ""

                if (TextUtils.isEmpty(price.trim())) {
                    place.trim()
                } else if (TextUtils.isEmpty(place.trim())) {
                    price.trim()
                } else {
                    "${price.trim()} (${place.trim()})"
                }
            }
            else -> TODO("Implement for field ${fieldType}.")
        }
    }

    /**
     * The placeholder depends only on the field, so it needs no item.
     */
    override fun getPlaceholderText(context: Context): String {
        return context.getString(fieldType.placeholderResId)
    }

    /**
     * Every field of this class reports itself as not configurable, whatever its alignment.
     */
    override fun isConfigurable(): Boolean {
        return false
    }
}
