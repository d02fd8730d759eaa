package app.database

import app.core.AppSettings
import app.core.LocalizedStrings
import app.filter.FilterManager
import app.model.SortField
import app.model.SortOrder
import app.settings.SettingKey
import app.settings.SettingsDefaults

object MovieDatabase {

    // Builds the sort part of the item queries: reads the saved sort field and
    // direction, adds the matching select columns, joins and grouping, and returns
    // the disc columns, disc joins, query, GROUP BY, filter clause and ORDER BY.
    private fun buildSortQuery(
        serieColumns: StringBuffer,
        serieJoins: StringBuffer,
        discColumns: String,
        discJoins: String,
        movieColumns: StringBuffer,
        movieJoins: StringBuffer,
        groupColumns: StringBuffer,
        query: String
    ): String {
        // Disc columns and joins arrive as immutable strings, so they are extended in locals and
        // returned. The StringBuffer arguments are changed in place.
        var finalDiscColumns = discColumns
        var finalDiscJoins = discJoins

        val sort_field: SortField
        val sort_order: SortOrder
        // order stays empty for fields that neither branch handles.
        var order = ""

        // The !! throws if there are no default preferences; there is no fallback.
        val defaultPrefs = AppSettings.getInstance().getDefaultPreferences()!!
        val dontUseSortTitle = defaultPrefs.getBoolean("DontUseSortTitleSetting", false)
        val preferOriginalTitle = defaultPrefs.getBoolean(SettingKey.PREFER_ORIGINAL_TITLE.name, SettingsDefaults.showHidden)

        // A stored code that maps to UNDEFINED falls back to the default sort field.
        sort_field = SortField.LOOKUP.fromCode(
            AppSettings.getInstance().getPreferences().getInt("sort_item_position", AppSettings.DEFAULT_COLLECTION_SORT_TYPE.code)
        ).takeUnless { it == SortField.UNDEFINED } ?: AppSettings.DEFAULT_COLLECTION_SORT_TYPE

        // A missing key reads the default direction. A stored code that maps to UNDEFINED instead
        // falls back to the chosen field's own direction, not the default.
        sort_order = SortOrder.LOOKUP.fromCode(
            AppSettings.getInstance().getPreferences().getInt("sort_direction_option", AppSettings.DEFAULT_COLLECTION_SORT_DIRECTION.code)
        ).takeUnless { it == SortOrder.UNDEFINED } ?: sort_field.direction

        // Each COALESCE takes the first non-empty title. The CASE wrappers turn '' into NULL so an
        // empty column is skipped, and the localized unknown title is the last resort. With
        // dontUseSortTitle the sort titles come last, otherwise first, and the underscored column
        // of each pair comes before the plain one. Example: if _title is '' and title is 'Alien',
        // the first branch yields 'Alien'.
        if (dontUseSortTitle) {
            when (preferOriginalTitle) {
                true -> {
                    finalDiscColumns += ", COALESCE(" +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title"
                    movieColumns.append(", COALESCE(" +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title")
                    // Series lists have no original_title term, so for series the original-title
                    // preference only reorders the sort and plain titles.
                    serieColumns.append(", COALESCE(" +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title")
                }
                false -> {
                    finalDiscColumns += ", COALESCE(" +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title"
                    movieColumns.append(", COALESCE(" +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title")
                    serieColumns.append(", COALESCE(" +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title")
                }
            }
        } else {
            when (preferOriginalTitle) {
                true -> {
                    finalDiscColumns += ", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title"
                    movieColumns.append(", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title")
                    serieColumns.append(", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title")
                }
                false -> {
                    finalDiscColumns += ", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title"
                    movieColumns.append(", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "CASE WHEN original_title='' OR original_title=null THEN NULL ELSE original_title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title")
                    serieColumns.append(", COALESCE(" +
                        "CASE WHEN _sort_title='' OR _sort_title=null THEN NULL ELSE _sort_title END, " +
                        "CASE WHEN sort_title='' OR sort_title=null THEN NULL ELSE sort_title END, " +
                        "CASE WHEN _title='' OR _title=null THEN NULL ELSE _title END, " +
                        "CASE WHEN title='' OR _title=null THEN NULL ELSE title END, " +
                        "'${LocalizedStrings.getUnknownTitle()}')" +
                        " AS sort_order_title")
                }
            }
        }

        // By default there is one row per disc item. GENRES, CATEGORY and STUDIOS add a second
        // key, so an item repeats once per genre, category or studio. DIRECTOR replaces the key
        // with the person row.
        var groupby = " GROUP BY disc_items.rowid"

        // Ascending replaces missing values with high placeholders so unknowns sort after real
        // ones. Descending leaves them NULL, and SQLite orders NULL below every value, so it lands
        // last under DESC. Either way unknowns end up at the bottom.
        if (sort_order == SortOrder.ASCENDING) {
            when (sort_field) {
                SortField.TITLE -> order = " ORDER BY sort_order_title COLLATE LOCALIZED ASC"
                SortField.COLLECTION_NUM -> order = " ORDER BY _collection_num ASC"
                SortField.RATING -> {
                    // Missing ratings and ratings of 0 or below become 10000, above any real
                    // rating. _rating takes precedence over rating.
                    serieColumns.append(", case when IFNULL(_rating, rating) > 0.0 then IFNULL(_rating, rating) else '10000' end as sort_rating")
                    finalDiscColumns += ", case when IFNULL(_rating, rating) > 0.0 then IFNULL(_rating, rating) else  '10000' end as sort_rating"
                    movieColumns.append(", case when IFNULL(_rating, rating) > 0.0 then IFNULL(_rating, rating) else '10000' end as sort_rating")
                    order = " ORDER BY sort_rating ASC"
                }
                SortField.PRODUCTION_YEAR -> {
                    serieColumns.append(", '10000' as sort_production_year")
                    // A year of 0 or 1900 counts as unknown and becomes 10000. Series always get
                    // 10000.
                    finalDiscColumns += ", case when production_year = '0' or production_year = '1900' then '10000' else production_year end as sort_production_year"
                    movieColumns.append(", case when production_year = '0' or production_year = '1900' then '10000' else production_year end as sort_production_year")
                    order = " ORDER BY sort_production_year ASC"
                }
                SortField.RUNNING_TIME -> {
                    // A zero running time becomes 10000. Movies also map values below zero.
                    serieColumns.append(", case when running_time = '0' then '10000' else running_time end as sort_running_time")
                    finalDiscColumns += ", case when running_time = '0' then '10000' else running_time end as sort_running_time"
                    movieColumns.append(", case when running_time <= '0' then '10000' else running_time end as sort_running_time")
                    order = " ORDER BY sort_running_time ASC"
                }
                SortField.PARENTAL_RATING -> {
                    // Adding to '10000' keeps the two unset codes apart: -1 gives 9999 and 0 gives
                    // 10000. Both stay after real ratings, with -1 before 0. Discs use
                    // parental_rating, while series and movies use country_parental_rating. Ties
                    // are broken by country_name.
                    serieColumns.append(", case when country_parental_rating = '-1' or country_parental_rating = '0' then '10000' + country_parental_rating else country_parental_rating end as sort_parental_rating")
                    finalDiscColumns += ", case when parental_rating = '-1' or parental_rating = '0' then '10000' + parental_rating else parental_rating end as sort_parental_rating"
                    movieColumns.append(", case when country_parental_rating = '-1' or country_parental_rating = '0' then '10000' + country_parental_rating else country_parental_rating end as sort_parental_rating")
                    order = " ORDER BY sort_parental_rating ASC, country_name ASC"
                }
                SortField.RELEASE_DATE -> {
                    // The large date placeholder puts undated rows after dated ones in ascending
                    // order. Series always get it, and movies also treat an empty date as missing.
                    serieColumns.append(", '4102434000000' as sort_release_date")
                    finalDiscColumns += ", case when release_date = 0 then '4102434000000' else release_date end as sort_release_date"
                    movieColumns.append(", case when country_release_date = 0 or country_release_date = '' then '4102434000000' else country_release_date end as sort_release_date")
                    order = " ORDER BY sort_release_date ASC"
                }
                SortField.ADDED_DATE -> order = " ORDER BY _added_date ASC"
                SortField.WATCHED_DATE -> {
                    serieColumns.append(", '4102434000000' as watched_date")
                    // Items with no watched event get the same placeholder as undated releases.
                    finalDiscColumns += ", IFNULL(watched_events.date, '4102434000000') as watched_date"
                    movieColumns.append(", IFNULL(watched_events.date, '4102434000000') as watched_date")
                    order = " ORDER BY watched_date ASC"
                }
                SortField.GENRES -> {
                    // 'zzzzzzzzzz' stands in for a missing name so it sorts after most real names.
                    // all_genres comes from a subquery grouped per item, so that join adds one row
                    // per item. localized_genre reads genres from the query's own joins.
                    serieColumns.append(", all_genres, IFNULL(genres.localized_name, 'zzzzzzzzzz') as localized_genre")
                    serieJoins.append(" LEFT JOIN (SELECT serie_item_id as si, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY si) " +
                        " ON si = serie_items.rowid")

                    finalDiscColumns += ", all_genres, IFNULL(genres.localized_name, 'zzzzzzzzzz') as localized_genre"
                    finalDiscJoins += " LEFT JOIN (SELECT disc_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY ti) " +
                        " ON ti = disc_items.rowid"

                    movieColumns.append(", all_genres, IFNULL(genres.localized_name, 'zzzzzzzzzz') as localized_genre")
                    movieJoins.append(" LEFT JOIN (SELECT movie_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY ti) " +
                        " ON ti = movie_items.rowid")

                    // Grouping by items_genres.rowid as well lists an item once under each of its
                    // genres. groupColumns gets the same key so both groupings match.
                    groupColumns.append(", items_genres.rowid")
                    groupby = " GROUP BY disc_items.rowid, items_genres.rowid"
                    order = " ORDER BY localized_genre COLLATE LOCALIZED ASC"
                }
                SortField.CATEGORY -> {
                    serieColumns.append(", 'zzzzzzzzzz' as category")
                    finalDiscColumns += ", case when categories.name = '' then 'zzzzzzzzzz' else IFNULL(categories.name, 'zzzzzzzzzz') end as category"
                    movieColumns.append(", case when categories.name = '' then 'zzzzzzzzzz' else IFNULL(categories.name, 'zzzzzzzzzz') end as category")

                    groupColumns.append(", categories.rowid")
                    groupby = " GROUP BY disc_items.rowid, categories.rowid"
                    order = " ORDER BY category COLLATE LOCALIZED ASC"
                }
                SortField.DIRECTOR -> {
                    serieColumns.append(", IFNULL(persons.name, 'zzzzzzzzzz') as director")
                    // Only persons rows with type '2' are joined. An item with two such rows
                    // appears twice, and grouping by persons.rowid alone drops the per-item key.
                    serieJoins.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.serie_item_id = serie_items.rowid")

                    finalDiscColumns += ", IFNULL(persons.name, 'zzzzzzzzzz') as director"
                    finalDiscJoins += " LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.disc_item_id = disc_items.rowid"

                    movieColumns.append(", IFNULL(persons.name, 'zzzzzzzzzz') as director")
                    movieJoins.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.movie_item_id = movie_items.rowid")

                    groupby = " GROUP BY persons.rowid"
                    order = " ORDER BY director COLLATE LOCALIZED ASC"
                }
                SortField.DISC_TYPE -> order = " ORDER BY disc_item_types.name ASC"
                SortField.GROUPS -> {
                    serieColumns.append(", IFNULL(groups.localized_name, groups.name_internal) as localized_group")
                    finalDiscColumns += ", IFNULL(groups.localized_name, groups.name_internal) as localized_group"
                    movieColumns.append(", IFNULL(groups.localized_name, groups.name_internal) as localized_group")
                    order = " ORDER BY localized_group COLLATE LOCALIZED ASC"
                }
                SortField.COUNTRY -> {
                    serieColumns.append(", IFNULL(countries.localized_name, 'zzzzzzzzzz') as localized_country")
                    finalDiscColumns += ", IFNULL(countries.localized_name, 'zzzzzzzzzz') as localized_country"
                    movieColumns.append(", IFNULL(countries.localized_name, 'zzzzzzzzzz') as localized_country")
                    order = " ORDER BY localized_country COLLATE LOCALIZED ASC"
                }
                SortField.MEDIA_TYPES -> {
                    // Series and movies get fixed localized labels. Only discs join media_types to
                    // look up a name.
                    serieColumns.append(", '${LocalizedStrings.getTvSerieLabel()}' as localized_media_type")
                    finalDiscColumns += ", IFNULL(media_types.localized_name, 'zzzzzzzzzz') as localized_media_type"
                    finalDiscJoins += " LEFT JOIN media_types ON media_type = media_types.name"
                    movieColumns.append(", '${LocalizedStrings.getMovieLabel()}' as localized_media_type")
                    order = " ORDER BY localized_media_type COLLATE LOCALIZED ASC"
                }
                SortField.STUDIOS -> {
                    // Studios are joined for discs only; series and movies all share the
                    // placeholder.
                    serieColumns.append(", 'zzzzzzzzzz' as studio")
                    finalDiscColumns += ", IFNULL(studios.name, 'zzzzzzzzzz') as studio"
                    finalDiscJoins += " LEFT JOIN studios ON studios.disc_item_id = disc_items.rowid"

                    movieColumns.append(", 'zzzzzzzzzz' as studio")

                    groupby = " GROUP BY disc_items.rowid, studios.rowid"
                    order = " ORDER BY studio COLLATE LOCALIZED ASC"
                }
                SortField.COMPLETENESS -> {
                    order = " ORDER BY completeness ASC"
                }

                else -> {}
            }
        } else if (sort_order == SortOrder.DESCENDING) {
            when (sort_field) {
                SortField.TITLE -> order = " ORDER BY sort_order_title COLLATE LOCALIZED DESC"
                SortField.COLLECTION_NUM -> order = " ORDER BY _collection_num DESC"
                // Descending sorts the raw columns. Zero values and unset years are small, so they
                // already fall at the end.
                SortField.RATING -> order = " ORDER BY rating DESC"
                SortField.PRODUCTION_YEAR -> order = " ORDER BY production_year DESC"
                SortField.RUNNING_TIME -> order = " ORDER BY running_time DESC"
                SortField.PARENTAL_RATING -> order = " ORDER BY parental_rating DESC, country_name ASC"
                SortField.RELEASE_DATE -> {
                    serieColumns.append(", null as sort_release_date")
                    // A zero release date becomes NULL and sorts last under DESC; series are
                    // always NULL.
                    finalDiscColumns += ", case when release_date = 0 then null else release_date end as sort_release_date"
                    movieColumns.append(", case when country_release_date = 0 or country_release_date = '' then null else country_release_date end as sort_release_date")
                    order = " ORDER BY sort_release_date DESC"
                }
                SortField.ADDED_DATE -> order = " ORDER BY _added_date DESC"
                SortField.WATCHED_DATE -> {
                    serieColumns.append(", null as watched_date")
                    finalDiscColumns += ", watched_events.date as watched_date"
                    movieColumns.append(", watched_events.date as watched_date")
                    // Rows without a watched event have a NULL date and sort last.
                    order = " ORDER BY watched_events.date DESC"
                }
                SortField.GENRES -> {
                    serieColumns.append(", all_genres, genres.localized_name as localized_genre")
                    serieJoins.append(" LEFT JOIN (SELECT serie_item_id as si, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY si) " +
                        " ON si = serie_items.rowid")

                    finalDiscColumns += ", all_genres, genres.localized_name as localized_genre"
                    finalDiscJoins += " LEFT JOIN (SELECT disc_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres  LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY ti) " +
                        " ON ti = disc_items.rowid"

                    movieColumns.append(", all_genres, genres.localized_name as localized_genre")
                    movieJoins.append(" LEFT JOIN (SELECT movie_item_id as ti, group_concat(genres.name, ', ') as all_genres From items_genres LEFT JOIN genres ON items_genres.genre_id = genres.rowid GROUP BY ti) " +
                        " ON ti = movie_items.rowid")

                    groupColumns.append(", items_genres.rowid")
                    groupby = " GROUP BY disc_items.rowid, items_genres.rowid"
                    order = " ORDER BY localized_genre COLLATE LOCALIZED DESC"
                }
                SortField.CATEGORY -> {
                    // Empty-string placeholders are the smallest text, so uncategorized rows fall
                    // last under DESC.
                    serieColumns.append(", '' as category")
                    finalDiscColumns += ", categories.name"
                    movieColumns.append(", case when categories.name = '' then '' else IFNULL(categories.name, '') end as category")

                    groupColumns.append(", categories.rowid")
                    groupby = " GROUP BY disc_items.rowid, categories.rowid"
                    order = " ORDER BY categories.name COLLATE LOCALIZED DESC"
                }
                SortField.DIRECTOR -> {
                    serieColumns.append(", persons.name as director")
                    serieJoins.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.serie_item_id = serie_items.rowid")

                    finalDiscColumns += ", persons.name as director"
                    finalDiscJoins += " LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.disc_item_id = disc_items.rowid"

                    movieColumns.append(", persons.name as director")
                    movieJoins.append(" LEFT JOIN (SELECT * From persons where persons.type = '2') persons" +
                        " ON persons.movie_item_id = movie_items.rowid")

                    groupby = " GROUP BY persons.rowid"
                    order = " ORDER BY director COLLATE LOCALIZED DESC"
                }
                SortField.DISC_TYPE -> order = " ORDER BY disc_item_types.name DESC"
                SortField.GROUPS -> {
                    serieColumns.append(", IFNULL(groups.localized_name, groups.name_internal) as localized_group")
                    finalDiscColumns += ", IFNULL(groups.localized_name, groups.name_internal) as localized_group"
                    movieColumns.append(", IFNULL(groups.localized_name, groups.name_internal) as localized_group")
                    order = " ORDER BY localized_group COLLATE LOCALIZED DESC"
                }
                SortField.COUNTRY -> {
                    serieColumns.append(", countries.localized_name as localized_country")
                    finalDiscColumns += ", countries.localized_name as localized_country"
                    movieColumns.append(", countries.localized_name as localized_country")
                    order = " ORDER BY localized_country COLLATE LOCALIZED DESC"
                }
                SortField.MEDIA_TYPES -> {
                    serieColumns.append(", '${LocalizedStrings.getTvSerieLabel()}' as localized_media_type")
                    finalDiscColumns += ", media_types.localized_name as localized_media_type"
                    finalDiscJoins += " LEFT JOIN media_types ON media_type = media_types.name"
                    movieColumns.append(", '${LocalizedStrings.getMovieLabel()}' as localized_media_type")
                    order = " ORDER BY localized_media_type COLLATE LOCALIZED DESC"
                }
                SortField.STUDIOS -> {
                    // NULL studio rows sort last under DESC.
                    serieColumns.append(", null as studio")
                    finalDiscColumns += ", studios.name as studio"
                    finalDiscJoins += " LEFT JOIN studios ON studios.disc_item_id = disc_items.rowid"
                    movieColumns.append(", null as studio")

                    groupby = " GROUP BY disc_items.rowid, studios.rowid"
                    order = " ORDER BY studio COLLATE LOCALIZED DESC"
                }
                SortField.COMPLETENESS -> {
                    order = " ORDER BY completeness DESC"
                }

                else -> {}
            }
        }

        // Unless the title is already the sort key, titles break ties.
        var order_title = ""
        // sort_order_title exists in every query because all four title branches add it to the
        // serie, disc and movie columns. Removing it from any branch breaks this tiebreak.
        if (sort_field != SortField.TITLE) {
            order_title = ", sort_order_title COLLATE LOCALIZED ASC"
        }

        // The result is the disc columns, then the disc joins, then the caller's query, then GROUP
        // BY, so the query text must read correctly right after the disc joins. The
        // blocked-category text from FilterManager sits between GROUP BY and ORDER BY, so it must
        // be empty or a HAVING clause. Serie and movie additions are not in this string; the
        // caller reads them from the buffers it passed in.
        return "$finalDiscColumns$finalDiscJoins$query$groupby " +
            FilterManager.getInstance().buildBlockedCategoriesHaving() +
            " $order$order_title"
    }
}
