/*
 * Describes each item field and loads it from an Android Cursor row into a BaseCollectionItem.
 * Each entry holds a lookup key, the cursor column name, a title resource, the item types it
 * applies to and an optional loader. The companion filters entries by type in declaration order
 * and resolves a key string to an entry by first match. The nested objects are loaders of type
 * (BaseCollectionItem, Cursor) -> Unit. Each finds its own column on the cursor's current row and
 * does nothing when the column is absent; otherwise it converts the cell and writes it into the
 * item, mostly after switching on itemType and casting.
 */
package app.model

import android.database.Cursor
import android.text.TextUtils
import app.core.MediaUtils
import app.model.MediaType2.DISC
import app.model.MediaType2.MOVIE
import app.model.MediaType2.TV_SERIES
import app.model.MediaType2.TV_SERIES_EPISODE

import dk.alvelor.mymovies3forandroidfree.R

/**
 * One entry per item field. key is what fromString matches against, and columnName can differ
 * from it (ROWID: "rowid" vs "_rowid", GROUP: "_group_id" vs "group_name"). itemTypes decides
 * which xColumns lists include the entry. loader is null for every entry with an empty key and
 * also for ID_ON_SERVER, so callers must check for null before invoking it.
 */
enum class ItemColumn(
	val key: String, val columnName: String, val titleResId: Int,
	val itemTypes: ArrayList<MediaType2>, val loader: ((BaseCollectionItem, Cursor) -> Unit)?
) {
	/**
	 * Fallback result of fromString for empty or unknown keys. Its itemTypes is empty, so none
	 * of the xColumns lists ever contains it.
	 */
	UNDEFINED(
		"",
		"",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	/**
	 * The SERVICE_FIELD_ entries have an empty key and no loader, so fromString never returns
	 * them. They still appear in discColumns, and WRITER and DIRECTOR also appear in
	 * movieColumns, so list consumers must cope with an empty key and a null loader.
	 */
	SERVICE_FIELD_PHYSICAL_DISCS_DISC_IDS(
		"",
		"",
		R.string.disc_ids,
		arrayListOf(MediaType2.DISC),
		null
	),
	/**
	 * All SERVICE_FIELD_ entries have identical key, columnName and null loader, and differ only
	 * in titleResId and itemTypes. Code that must tell them apart has to compare the enum
	 * constants themselves, because comparing key or columnName makes them all equal to one
	 * another and to UNDEFINED.
	 */
	SERVICE_FIELD_CONNECTED_TV_SERIES_EPISODES(
		"",
		"",
		R.string.tv_episode_mapping,
		arrayListOf(MediaType2.DISC),
		null
	),
	SERVICE_FIELD_FRONT_COVER(
		"",
		"",
		R.string.front_cover,
		arrayListOf(MediaType2.DISC),
		null
	),
	SERVICE_FIELD_BACK_COVER(
		"",
		"",
		R.string.back_cover,
		arrayListOf(MediaType2.DISC),
		null
	),
	SERVICE_FIELD_FRONT_COVER_AREA(
		"",
		"",
		R.string.front_cover_area,
		arrayListOf(MediaType2.DISC),
		null
	),
	SERVICE_FIELD_BACK_COVER_AREA(
		"",
		"",
		R.string.back_cover_area,
		arrayListOf(MediaType2.DISC),
		null
	),
	SERVICE_FIELD_FRONT_COVER_QUALITY(
		"",
		"",
		R.string.front_cover_quality,
		arrayListOf(MediaType2.DISC),
		null
	),
	SERVICE_FIELD_BACK_COVER_QUALITY(
		"",
		"",
		R.string.back_cover_quality,
		arrayListOf(MediaType2.DISC),
		null
	),
	SERVICE_FIELD_WRITER(
		"",
		"",
		R.string.writer_role,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		null
	),
	SERVICE_FIELD_DIRECTOR(
		"",
		"",
		R.string.directorRole,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		null
	),
	/**
	 * Has a key but no loader: fromString finds this entry, but there is no loader to run for
	 * it.
	 */
	ID_ON_SERVER(
		"id_on_server",
		"id_on_server",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		null
	),
	/**
	 * TITLE is listed for all four item types and its key equals its columnName. So
	 * fromString("title") returns it, and it appears in every one of the four xColumns lists.
	 */
	TITLE("title", "title", R.string.title, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE), TitleBinder),
	SORT_TITLE(
		"sort_title",
		"sort_title",
		R.string.sort_title,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		SortTitleBinder
	),
	/**
	 * DescriptionReader writes the raw string into item.description for any item type, with no
	 * itemType check and no special case for a null cell.
	 */
	DESCRIPTION(
		"description",
		"description",
		R.string.details_description,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		DescriptionReader
	),
	/**
	 * The key "rating" and PERSONAL_RATING's "_rating" differ only by the leading underscore, and
	 * fromString matches exactly, so each resolves to its own entry. RatingBinder reads this
	 * column as a Double into item.rating, while PersonalRatingSetter reads "_rating" as an Int
	 * into people.rating.
	 */
	RATING(
		"rating",
		"rating",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		RatingBinder
	),
	PERSONAL_RATING(
		"_rating",
		"_rating",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		PersonalRatingSetter
	),
	/**
	 * Key and columnName differ here. fromString("rowid") returns ROWID, but
	 * fromString("_rowid") returns UNDEFINED.
	 */
	ROWID("rowid", "_rowid", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE), RowIdMapper),
	/**
	 * ActorsCountSetter stores this column as an Int in item.credits.count for any item type.
	 */
	ACTORS_COUNT(
		"actors_count",
		"actors_count",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		ActorsCountSetter
	),
	ACTUALLY_LOADED_ACTORS(
		"actually_loaded_actors",
		"actually_loaded_actors",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		ActuallyLoadedActorsBinder
	),
	/**
	 * This is a separate column from DATA_CHANGED ("data_changed"). PersonalDataChangedBinder
	 * loads "_data_changed" into people.personalDataChanged, and stores null for a null cell or
	 * for a timestamp that MediaUtils.isValidTimestamp rejects.
	 */
	PERSONAL_DATA_CHANGED(
		"_data_changed",
		"_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		PersonalDataChangedBinder
	),
	/**
	 * Where the value goes depends on the item type. Discs keep it in Disc.imdbId, while movies,
	 * series and episodes put it into their remotes under "IMDB" (see ImdbIdMapper).
	 */
	IMDB(
		"imdb_id", "imdb_id",
		R.string.details_imdb_id,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		ImdbIdMapper
	),
	/**
	 * CompletenessReader stores this column as an Int in item.files.count, with no itemType check.
	 */
	COMPLETENESS(
		"completeness",
		"completeness",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		CompletenessReader
	),
	/**
	 * PersonalOnlineBinder writes this column to item.watched, and the flag is true only for a
	 * cell equal to 1.
	 */
	PERSONAL_ONLINE(
		"_online",
		"_online",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		PersonalOnlineBinder
	),
	PERSONAL_ADDED_DATE(
		"_added_date", "_added_date",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		PersonalAddedDateSetter
	),
	/**
	 * CHECKED lists DISC, MOVIE and TV_SERIES but not TV_SERIES_EPISODE, so episodeColumns() omits
	 * it. CheckedReader itself has no type check and sets item.favorite for any item whose row
	 * carries a _checked column.
	 */
	CHECKED(
		"_checked",
		"_checked",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		CheckedReader
	),
	/**
	 * Key and columnName differ here. fromString("_group_id") returns GROUP, while
	 * fromString("group_name") returns UNDEFINED.
	 */
	GROUP("_group_id", "group_name", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES), GroupReader),
	/**
	 * A null cell loads as -1 and any other cell as its Int value. So -1 in
	 * people.collectionNumber is what a null cell becomes; a stored -1 looks the same.
	 */
	COLLECTION_NUMBER(
		"_collection_num",
		"_collection_num",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		CollectionNumberReader
	),
	/**
	 * TAGS loads as one raw string into people.tags, with no splitting. The column is not listed
	 * for episodes.
	 */
	TAGS("_tags", "_tags", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES), TagsReader),
	NOTES("_notes", "_notes", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES), NotesBinder),
	INVISIBLE_TO_FRIENDS(
		"_invisible_to_friends",
		"_invisible_to_friends",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		InvisibleToFriendsBinder
	),
	/**
	 * ExcludeFromOnlineCollectionMapper writes people.excludeOnline with no itemType check. An
	 * episode row that carries this column therefore also sets it, even though episodes are not in
	 * itemTypes.
	 */
	EXCLUDE_FROM_ONLINE_COLLECTION(
		"_exclude_online_collection",
		"_exclude_online_collection",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		ExcludeFromOnlineCollectionMapper
	),
	/**
	 * PERSONAL_SORT_TITLE and PERSONAL_TITLE are the underscore counterparts of SORT_TITLE and
	 * TITLE. Their mappers write people.sortTitle and people.title for any item type and do not
	 * touch the item's own title fields.
	 */
	PERSONAL_SORT_TITLE(
		"_sort_title",
		"_sort_title",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		PersonalSortTitleMapper
	),
	PERSONAL_TITLE(
		"_title",
		"_title",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		PersonalTitleMapper
	),
	DATA_CHANGED(
		"data_changed",
		"data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		DataChangedBinder
	),
	RUNNING_TIME(
		"running_time",
		"running_time",
		R.string.details_running_time,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		RunningTimeBinder
	),
	CONDITION(
		"_condition",
		"_condition",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		ConditionBinder
	),
	/**
	 * LocationBinder's type check matches itemTypes exactly. Only MOVIE and DISC rows write
	 * people.location; series and episode rows are ignored, and unknown types do not throw.
	 */
	LOCATION("_location", "_location", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE), LocationBinder),
	/**
	 * LENT_TO and LENT_DUE both fill people.loan, for movies and discs only. A null cell sets
	 * lentTo or dueDate to null, and LENT_DUE also turns timestamps that
	 * MediaUtils.isValidTimestamp rejects into null.
	 */
	LENT_TO("_lent_to", "_lent_to", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE), LentToBinder),
	LENT_DUE("_lent_due", "_lent_due", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE), LentDueBinder),
	/**
	 * All the purchase columns land in item.people. Only PURCHASE_DATE checks the item type (MOVIE
	 * and DISC); the price, currency and place binders write for any item type whose row has the
	 * column.
	 */
	PURCHASE_DATE(
		"_purchase_date",
		"_purchase_date",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		PurchaseDateBinder
	),
	/**
	 * A null price loads as -1.0, so -1.0 in people.purchasePrice is what a null cell becomes.
	 * Example: NULL gives -1.0, while 12.5 gives 12.5.
	 */
	PURCHASE_PRICE(
		"_purchase_price", "_purchase_price",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		PurchasePriceBinder
	),
	PURCHASE_CURRENCY(
		"_purchase_curr", "_purchase_curr",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		PurchaseCurrencyBinder
	),
	PURCHASE_PLACE(
		"_purchase_place",
		"_purchase_place",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		PurchasePlaceBinder
	),
	/**
	 * The three VALUE_ columns go to people.valuePerDate, valuePerAmount and valuePerCurrency.
	 * Their setters act only for DISC and MOVIE items and ignore every other type without error.
	 */
	VALUE_DATE(
		"_value_date",
		"_value_date",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		ValueDateSetter
	),
	VALUE_PRICE(
		"_value_price", "_value_price",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		ValuePriceSetter
	),
	VALUE_CURRENCY(
		"_value_curr", "_value_curr",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		ValueCurrencySetter
	),
	PRODUCTION_YEAR(
		"production_year", "production_year", R.string.details_production_year,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		ProductionYearSetter
	),
	IS_PERSONS_COMPLETE(
		"is_persons_complete", "is_persons_complete",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE), PersonsCompleteReader
	),
	/**
	 * Key "country_country_id" differs from columnName "country_name", and only the key resolves
	 * through fromString.
	 */
	SETTINGS_COUNTRY(
		"country_country_id", "country_name",
		R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		SettingsCountryReader
	),
	/**
	 * For movies, series and episodes the cell becomes a Language through
	 * Language.fromLanguageCodeString. A disc row is ignored even when it carries the column.
	 */
	SETTINGS_LANGUAGE(
		"language", "language",
		R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		SettingsLanguageReader
	),
	ONLY_DISC_CONNECTED(
		"_only_on_disc_item", "_only_on_disc_item",
		R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		OnlyDiscConnectedBinder
	),
	PERSONAL_TYPE(
		"_type", "_type",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		PersonalTypeBinder
	),
	COUNTRY_DATA_CHANGED(
		"country_data_changed", "country_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		CountryDataChangedBinder
	),
	COUNTRY_NEUTRAL_DATA_CHANGED(
		"country_data_changed_neutral", "country_data_changed_neutral",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		CountryNeutralDataChangedBinder
	),
	/**
	 * Movies and series take their parental rating value from this column, while discs use
	 * PARENTAL_RATING. Both loaders write parentalRating.value, but only ParentalRatingBinder
	 * turns a null cell into -1.
	 */
	COUNTRY_PARENTAL_RATING(
		"country_parental_rating", "country_parental_rating",
		R.string.details_parental_rating,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		CountryParentalRatingMapper
	),
	/**
	 * LanguageDataChangedMapper fills languageDataChanged on movies, episodes and series, storing
	 * null for a null cell or a rejected timestamp. Discs and other types are ignored rather than
	 * thrown on.
	 */
	LANGUAGE_DATA_CHANGED(
		"language_data_changed", "language_data_changed",
		R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		LanguageDataChangedMapper
	),
	LANGUAGE_ENGLISH_DATA_CHANGED(
		"language_data_changed_en", "language_data_changed_en",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		LanguageEnglishDataChangedMapper
	),
	ENGLISH_FIELDS(
		"en_fields", "en_fields",
		R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		EnglishFieldsBinder
	),
	NEUTRAL_FIELDS(
		"neutral_fields", "neutral_fields",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		NeutralFieldsBinder
	),
	/**
	 * STATUS and COUNTRY_STATUS share the title resource R.string.status, so the title alone
	 * cannot tell them apart. COUNTRY_STATUS applies only to TV_SERIES.
	 */
	STATUS(
		"status", "status",
		R.string.status,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		StatusBinder
	),
	/**
	 * Movies and series store the hash string, or null for a null cell. PosterHashBinder skips
	 * disc and episode rows.
	 */
	POSTER_HASH("_posterHash", "_posterHash", R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES), PosterHashBinder),
	PERSONAL_DISC_CONNECTED(
		"_disc_connected", "_disc_connected",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		PersonalDiscConnectedBinder
	),
	/**
	 * ORIGINAL_FIRST_AIRED and COUNTRY_FIRST_AIRED both apply to series and episodes, and both
	 * filter their values through MediaUtils.isValidTimestamp. Their titles come from different
	 * resources, original_first_aired and first_aired.
	 */
	ORIGINAL_FIRST_AIRED(
		"first_aired",
		"first_aired",
		R.string.original_first_aired,
		arrayListOf(MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		OriginalFirstAiredBinder
	),
	COUNTRY_FIRST_AIRED(
		"country_first_aired",
		"country_first_aired",
		R.string.first_aired,
		arrayListOf(MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		CountryFirstAiredBinder
	),
	/**
	 * Shares the key "country_id" with ORIGINAL_COUNTRY. Because this entry is declared first,
	 * fromString("country_id") returns RELEASE_COUNTRY. Moving either entry changes which one
	 * the lookup yields.
	 */
	RELEASE_COUNTRY(
		"country_id", "release_country_name",
		R.string.release_country, arrayListOf(MediaType2.DISC),
		ReleaseCountryBinder
	),
	/**
	 * Shares the key "serie_item_id_on_server" with SERIE_ITEM_ID_ON_SERVER. This entry is
	 * declared first, so it is the one fromString returns.
	 */
	CONNECTED_SERIE_ITEM_ID(
		"serie_item_id_on_server", "serie_item_id_on_server", R.string.tv_series_mapping,
		arrayListOf(MediaType2.DISC),
		ConnectedSerieItemIdBinder
	),
	/**
	 * This column is read as a string into Disc.connectedMovieItemId. Rows of other item types are
	 * left untouched.
	 */
	CONNECTED_MOVIE_ITEM_ID(
		"movie_item_id_on_server",
		"movie_item_id_on_server",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		ConnectedMovieItemIdBinder
	),
	/**
	 * Boolean disc columns such as is3D, is_box_set and mastered_in_4K are stored as integers and
	 * read as true only when the cell is exactly 1. Keys match case-sensitively, so
	 * fromString("is3d") returns UNDEFINED.
	 */
	IS_3D("is3D", "is3D", R.string.empty_string, arrayListOf(MediaType2.DISC), Is3dSetter),
	IS_BOX_SET("is_box_set", "is_box_set", R.string.empty_string, arrayListOf(MediaType2.DISC), BoxSetSetter),
	IS_BOX_SET_ON_SERVER(
		"is_box_set_on_server", "is_box_set_on_server",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		BoxSetOnServerSetter
	),
	IS_BOX_SET_PARENT_IN_COLLECTION(
		"is_box_set_parent_in_collection", "is_box_set_parent_in_collection",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		BoxSetParentReader
	),
	/**
	 * CoversChangedReader passes this value to coverInfo.setMediaId. Besides valid timestamps and
	 * null, it also lets Long.MIN_VALUE through.
	 */
	COVERS_CHANGED(
		"covers_changed", "covers_changed", R.string.empty_string,
		arrayListOf(MediaType2.DISC), CoversChangedReader
	),
	COVERS_LOCKED("covers_locked", "covers_locked", R.string.empty_string, arrayListOf(MediaType2.DISC), CoversLockedReader),
	DATA_LOCKED("data_locked", "data_locked", R.string.empty_string, arrayListOf(MediaType2.DISC), DataLockedReader),
	BARCODE(
		"barcode", "barcode", R.string.details_barcode, arrayListOf(MediaType2.DISC),
		BarcodeBinder
	),
	ASPECT_RATIO(
		"aspect_ratio", "aspect_ratio", R.string.details_aspect_ratio,
		arrayListOf(MediaType2.DISC),
		AspectRatioBinder
	),
	VIDEO_STANDARD(
		"video_standard", "video_standard",
		R.string.format, arrayListOf(MediaType2.DISC),
		VideoStandardBinder
	),
	/**
	 * RELEASE_DATE (discs) and COUNTRY_RELEASE_DATE (movies) share the title resource
	 * details_release_date. RUNNING_TIME and COUNTRY_RUNNING_TIME likewise share
	 * details_running_time.
	 */
	RELEASE_DATE(
		"release_date", "release_date",
		R.string.details_release_date, arrayListOf(MediaType2.DISC),
		ReleaseDateBinder
	),
	COVER_TYPE("cover_type", "cover_type", R.string.cover_type, arrayListOf(MediaType2.DISC), CoverTypeMapper),
	MEDIA_TYPE("media_type", "media_type", R.string.media_type, arrayListOf(MediaType2.DISC), MediaTypeMapper),
	EXTRA_FEATURES(
		"extra_features",
		"extra_features",
		R.string.extra_materials,
		arrayListOf(MediaType2.DISC),
		ExtraFeaturesBinder
	),
	MAX_COVER_WIDTH_FRONT(
		"max_cover_width_front", "max_cover_width_front",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		MaxCoverWidthFrontBinder
	),
	MAX_COVER_HEIGHT_FRONT(
		"max_cover_height_front", "max_cover_height_front",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		MaxCoverHeightFrontBinder
	),
	MAX_COVER_WIDTH_BACK(
		"max_cover_width_back", "max_cover_width_back",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		MaxCoverWidthBackBinder
	),
	MAX_COVER_HEIGHT_BACK(
		"max_cover_height_back", "max_cover_height_back",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		MaxCoverHeightBackBinder
	),
	IS_NO_EXTRA("is_no_extra", "is_no_extra", R.string.empty_string, arrayListOf(MediaType2.DISC), IsNoExtraBinder),
	/**
	 * PARENT_ID_ON_SERVER, LOCAL_ID and IS_LOCAL are read only for DISC items. The first two are
	 * read as strings, and IS_LOCAL is a flag where 1 means true.
	 */
	PARENT_ID_ON_SERVER(
		"parent_id_on_server", "parent_id_on_server", R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		ParentIdOnServerBinder
	),
	LOCAL_ID("local_id", "local_id", R.string.empty_string, arrayListOf(MediaType2.DISC), LocalIdBinder),
	IS_LOCAL("is_local", "is_local", R.string.empty_string, arrayListOf(MediaType2.DISC), IsLocalBinder),
	/**
	 * A null cell loads as -1 in Disc.parentalRating.value. PARENTAL_DESCRIPTION fills
	 * parentalRating.description on the same object, while SERIE_PARENTAL_RATING and
	 * ADULT_PARENTAL_RATING go to separate Disc fields.
	 */
	PARENTAL_RATING(
		"parental_rating", "parental_rating", R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		ParentalRatingBinder
	),
	PARENTAL_DESCRIPTION(
		"parental_description", "parental_description",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		ParentalDescriptionSetter
	),
	SERIE_PARENTAL_RATING(
		"serie_parental_rating", "serie_parental_rating",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		SerieParentalRatingSetter
	),
	ADULT_PARENTAL_RATING(
		"adult_parental_rating", "adult_parental_rating",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		AdultParentalRatingSetter
	),
	MASTERED_IN_4K("mastered_in_4K", "mastered_in_4K", R.string.empty_string, arrayListOf(MediaType2.DISC), Mastered4kSetter),
	IS_SLIP_COVER("slip_cover", "slip_cover", R.string.empty_string, arrayListOf(MediaType2.DISC), SlipCoverReader),
	IS_NO_IMDB_ID(
		"is_no_imdb_id", "is_no_imdb_id",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		NoImdbIdReader
	),
	EDITION("edition", "edition", R.string.empty_string, arrayListOf(MediaType2.DISC), EditionReader),
	IS_WORK_AS_TV_SERIES(
		"work_as_tvseries", "work_as_tvseries",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		WorkAsTvSeriesReader
	),
	IS_NO_SUBTITLES(
		"is_no_subtitles", "is_no_subtitles",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		IsNoSubtitlesBinder
	),
	IS_PERSONS_INHERITED(
		"is_persons_inherited", "is_persons_inherited",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		IsPersonsInheritedBinder
	),
	IS_DATA_PERSONALIZED(
		"is_data_personalized", "is_data_personalized",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		IsDataPersonalizedBinder
	),
	IS_COVERS_PERSONALIZED(
		"is_covers_personalized", "is_covers_personalized",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		CoversPersonalizedMapper
	),
	/**
	 * PersonalFlagMapper turns this column into Disc.owned, true for 1. Other item types are
	 * ignored.
	 */
	IS_PERSONAL("_personal", "_personal", R.string.empty_string, arrayListOf(MediaType2.DISC), PersonalFlagMapper),
	/**
	 * This column is listed for DISC and MOVIE, but ExcludeFromMobileSoftwareMapper writes
	 * people.excludeFromMobile for any item type whose row includes the column.
	 */
	EXCLUDE_FROM_MOBILE_SOFTWARE(
		"_exclude_mobile_software", "_exclude_mobile_software", R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		ExcludeFromMobileSoftwareMapper
	),
	/**
	 * Its itemTypes pairs DISC with TV_SERIES_EPISODE, so it appears in discColumns() and
	 * episodeColumns() but in neither movieColumns() nor tvSeriesColumns(). DUNE_PATHS below adds
	 * MOVIE to the same pair.
	 */
	TITLE_LOCATIONS(
		"_title_locations",
		"_title_locations",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.TV_SERIES_EPISODE),
		TitleLocationsBinder
	),
	DUNE_PATHS(
		"_dune_paths",
		"_dune_paths",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES_EPISODE),
		DunePathsBinder
	),
	XBMC_PATHS("_xbmc_paths", "_xbmc_paths", R.string.empty_string, arrayListOf(MediaType2.DISC), XbmcPathsBinder),
	ORIGINAL_TITLE(
		"original_title",
		"original_title",
		R.string.original_title,
		arrayListOf(MediaType2.MOVIE),
		OriginalTitleBinder
	),
	/**
	 * Movie taglines load into MovieItem.tagline2. The base tagline field is filled from
	 * sort_title by SortTitleBinder.
	 */
	TAGLINE(
		"tagline",
		"tagline",
		R.string.details_tagline,
		arrayListOf(MediaType2.MOVIE),
		TaglineBinder
	),
	ADULT(
		"adult",
		"adult",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE),
		AdultBinder
	),
	/**
	 * BUDGET and REVENUE are read with getLong into MovieItem.budget and revenue. Values beyond
	 * the Int range, for example 3000000000, therefore load without truncation.
	 */
	BUDGET(
		"budget",
		"budget",
		R.string.details_budget,
		arrayListOf(MediaType2.MOVIE),
		BudgetMapper
	),
	REVENUE(
		"revenue",
		"revenue",
		R.string.details_revenue,
		arrayListOf(MediaType2.MOVIE),
		RevenueMapper
	),
	COUNTRY_RELEASE_DATE(
		"country_release_date", "country_release_date",
		R.string.details_release_date,
		arrayListOf(MediaType2.MOVIE),
		CountryReleaseDateBinder
	),
	COUNTRY_WEBSITE(
		"country_website", "country_website",
		R.string.details_website,
		arrayListOf(MediaType2.MOVIE),
		CountryWebsiteBinder
	),
	YOUTUBE_TRAILER(
		"youtube_trailer_id", "youtube_trailer_id",
		R.string.youtube_trailer_id, arrayListOf(MediaType2.MOVIE),
		YoutubeTrailerBinder
	),
	COUNTRY_PARENTAL_DESCRIPTION(
		"country_parental_description", "country_parental_description",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE),
		CountryParentalDescriptionBinder
	),
	/**
	 * PERSONAL_PATH, PERSONAL_PATH_TYPE and LOCAL_TRAILER are listed only for MOVIE. Yet their
	 * binders have no itemType check and write people.personalPath, personalPathType and
	 * localTrailer for any item whose row has the column.
	 */
	PERSONAL_PATH("_path", "_path", R.string.empty_string, arrayListOf(MediaType2.MOVIE), PersonalPathBinder),
	PERSONAL_PATH_TYPE(
		"_path_type", "_path_type",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE),
		PersonalPathTypeBinder
	),
	LOCAL_TRAILER(
		"_local_trailer", "_local_trailer",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE),
		LocalTrailerBinder
	),
	/**
	 * The key "country_id" is also used by RELEASE_COUNTRY, which is declared earlier, so
	 * fromString never returns this entry.
	 */
	ORIGINAL_COUNTRY("country_id", "original_country_name", R.string.original_country, arrayListOf(MediaType2.TV_SERIES), OriginalCountryBinder),
	/**
	 * Unlike COUNTRY_AIR_TIME, this value is stored without a MediaUtils.isValidTimestamp check. A
	 * non-null cell goes to TvSeries.originalAirTime as read, and only a null cell becomes null.
	 */
	ORIGINAL_AIR_TIME("air_time", "air_time", R.string.empty_string, arrayListOf(MediaType2.TV_SERIES), OriginalAirTimeBinder),
	ORIGINAL_NETWORK("network", "network", R.string.original_network, arrayListOf(MediaType2.TV_SERIES), OriginalNetworkBinder),
	/**
	 * A null cell loads as -1 in TvSeries.discRunningTime.
	 */
	DISC_RUNNING_TIME(
		"disc_running_time",
		"disc_running_time",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES),
		DiscRunningTimeBinder
	),
	/**
	 * The COUNTRY_ series fields load only for TV_SERIES items. Network and status are read as
	 * strings, running time and air day as Ints, and air time as a timestamp checked by
	 * MediaUtils.isValidTimestamp.
	 */
	COUNTRY_NETWORK(
		"country_network", "country_network",
		R.string.network, arrayListOf(MediaType2.TV_SERIES),
		CountryNetworkSetter
	),
	COUNTRY_STATUS(
		"country_status", "country_status",
		R.string.status, arrayListOf(MediaType2.TV_SERIES),
		CountryStatusSetter
	),
	COUNTRY_RUNNING_TIME(
		"country_running_time", "country_running_time",
		R.string.details_running_time, arrayListOf(MediaType2.TV_SERIES),
		CountryRunningTimeSetter
	),
	COUNTRY_AIR_TIME(
		"country_air_time", "country_air_time",
		R.string.air_time, arrayListOf(MediaType2.TV_SERIES),
		CountryAirTimeSetter
	),
	COUNTRY_AIR_DAY(
		"country_air_day", "country_air_day",
		R.string.air_day, arrayListOf(MediaType2.TV_SERIES),
		CountryAirDaySetter
	),
	/**
	 * LAST_EPISODE_ADDED and LAST_EPISODE_PERSONAL_DATA_CHANGED go into TvSeries.people, while
	 * LAST_EPISODE_DATA_CHANGED and LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED are fields on
	 * TvSeries itself. In all four, a null cell or a rejected timestamp becomes null.
	 */
	LAST_EPISODE_ADDED(
		"_last_episode_added", "_last_episode_added",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES), LastEpisodeAddedReader
	),
	LAST_EPISODE_PERSONAL_DATA_CHANGED(
		"_last_episode_personal_data_changed", "_last_episode_personal_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES), LastEpisodePersonalDataReader
	),
	LAST_EPISODE_DATA_CHANGED(
		"last_episode_data_changed", "last_episode_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES), LastEpisodeDataReader
	),
	LAST_EPISODE_COUNTRY_DATA_CHANGED(
		"last_episode_country_data_changed", "last_episode_country_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES), LastEpisodeCountryDataChangedBinder
	),
	LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED(
		"last_episode_country_data_changed_neutral", "last_episode_country_data_changed_neutral",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES),
		LastEpisodeNeutralCountryDataChangedBinder
	),
	LAST_EPISODE_LANGUAGE_DATA_CHANGED(
		"last_episode_language_data_changed", "last_episode_language_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES),
		LastEpisodeLanguageDataChangedBinder
	),
	LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED(
		"last_episode_language_data_changed_en", "last_episode_language_data_changed_en",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES),
		LastEpisodeLanguageChangedMapper
	),
	PRODUCTION_CODE(
		"production_code", "production_code",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		ProductionCodeMapper
	),
	/**
	 * Key and columnName are both "absolut_number", so fromString("absolute_number") returns
	 * UNDEFINED. AbsoluteNumberMapper stores the cell as an Int in TvSeriesEpisode.absoluteNumber.
	 */
	ABSOLUTE_NUMBER(
		"absolut_number", "absolut_number",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		AbsoluteNumberMapper
	),
	DVD_DISC_ID(
		"dvddisc_id",
		"dvddisc_id",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		DvdDiscIdBinder
	),
	DVD_SEASON("dvdseason", "dvdseason", R.string.empty_string, arrayListOf(MediaType2.TV_SERIES_EPISODE), DvdSeasonBinder),
	DVD_EPISODE_NUMBER(
		"dvdepisode_number",
		"dvdepisode_number",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		DvdEpisodeNumberBinder
	),
	/**
	 * fromString matches the key "dvdchater" exactly. DvdChapterBinder reads it as an Int into
	 * TvSeriesEpisode.dvdChapter.
	 */
	DVD_CHAPTER("dvdchater", "dvdchater", R.string.empty_string, arrayListOf(MediaType2.TV_SERIES_EPISODE), DvdChapterBinder),
	IS_IN_COLLECTION(
		"_is_in_collection", "_is_in_collection",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		IsInCollectionBinder
	),
	IS_DATA_LOADED(
		"data_loaded", "data_loaded",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		IsDataLoadedBinder
	),
	/**
	 * SEASON_NUMBER and EPISODE_NUMBER load as -1 for a null cell. An episode row without numbers
	 * therefore carries -1 in both seasonNumber and episodeNumber.
	 */
	SEASON_NUMBER(
		"season_number", "season_number",
		R.string.season_number, arrayListOf(MediaType2.TV_SERIES_EPISODE),
		SeasonNumberBinder
	),
	EPISODE_NUMBER(
		"episode_number", "episode_number",
		R.string.episode_number, arrayListOf(MediaType2.TV_SERIES_EPISODE),
		EpisodeNumberBinder
	),
	/**
	 * SerieItemIdOnServerBinder reads the same "serie_item_id_on_server" column as
	 * ConnectedSerieItemIdBinder. Each writes only for its own type: episodes here, discs there.
	 */
	SERIE_ITEM_ID_ON_SERVER(
		"serie_item_id_on_server", "serie_item_id_on_server",
		R.string.empty_string, arrayListOf(MediaType2.TV_SERIES_EPISODE),
		SerieItemIdOnServerBinder
	),
	FIRST_AIRED_COUNTRY(
		"first_aired_country", "first_aired_country",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		FirstAiredCountryBinder
	),
	/**
	 * SERIE_ITEM_ID is read with getLong into TvSeriesEpisode.serieItemId, whereas
	 * SERIE_ITEM_ID_ON_SERVER is kept as a string.
	 */
	SERIE_ITEM_ID(
		"serie_item_id", "serie_item_id",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		SerieItemIdSetter
	),
	IS_COVER_LOADED(
		"cover_loaded", "cover_loaded",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		CoverLoadedSetter
	),
	IS_IN_DATABASE(
		"_is_in_database", "_is_in_database",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		InDatabaseSetter
	),
	IMAGE_HASH("_imageHash", "_imageHash", R.string.empty_string, arrayListOf(MediaType2.TV_SERIES_EPISODE), ImageHashSetter),

	/**
	 * Columns that no item type loads or lists (empty itemTypes, no loader): the file rows of a
	 * title (PERSON_ID .. WHEN_ADDED_TO_COLLECTION), the trailers table's TRAILER_STATUS, and a
	 * few personal flags.
	 */
	DOWNLOADED(
		"downloaded",
		"downloaded",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	/**
	 * These entries have non-empty keys, so fromString does return them, yet their loader is null.
	 * A caller that resolves a name such as "path" and then invokes loader must check for null
	 * first.
	 */
	LOCATION_TYPES(
		"location_types",
		"location_types",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	PERSONAL_COMPUTER(
		"personal_computer",
		"personal_computer",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	WATCHED_COUNT(
		"watched_count",
		"watched_count",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	PERSON_ID(
		"person_id",
		"person_id",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	NUMBER(
		"number",
		"number",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	TYPE(
		"type",
		"type",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	FILE_SIZE(
		"file_size",
		"file_size",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	PATH(
		"path",
		"path",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	IS_SYSTEM(
		"is_system",
		"is_system",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	IS_WATCHED(
		"is_watched",
		"is_watched",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	WHEN_ADDED_TO_COLLECTION(
		"when_added_to_collection",
		"when_added_to_collection",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	TRAILER_STATUS(
		"trailer_status",
		"trailer_status",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	/**
	 * PERSONS through SPOKEN_LANGUAGES have an empty key and a null loader. fromString cannot
	 * return them, but the xColumns lists include them according to itemTypes.
	 */
	PERSONS("", "", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE), null),
	/**
	 * GENRES and the list fields after it carry real title resources even though loader is null.
	 * Column lists can therefore show a label for them.
	 */
	GENRES("", "", R.string.details_genres, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES), null),
	CATEGORIES("", "", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES), null),
	WATCHED_EVENTS("", "", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES_EPISODE), null),
	REGION_CODES("", "", R.string.region_code, arrayListOf(MediaType2.DISC), null),
	HIGH_DYNAMIC_RANGES("", "", R.string.high_dynamic_range, arrayListOf(MediaType2.DISC), null),
	DIGITAL_COPIES(
		"",
		"",
		R.string.digital_copy,
		arrayListOf(MediaType2.DISC),
		null
	),
	AUDIO_TRACKS(
		"",
		"",
		R.string.audio_tracks,
		arrayListOf(MediaType2.DISC),
		null
	),
	SUBTITLES(
		"",
		"",
		R.string.details_subtitles,
		arrayListOf(MediaType2.DISC),
		null
	),
	STUDIOS("", "", R.string.details_studios, arrayListOf(MediaType2.DISC), null),
	PHYSICAL_DISCS("", "", R.string.details_discs, arrayListOf(MediaType2.DISC), null),
	DISC_TYPES("", "", R.string.disc_type_title, arrayListOf(MediaType2.DISC), null),
	SEASONS_AND_EPISODES_INFO(
		"",
		"",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES),
		null
	),

	PRODUCTION_COMPANIES("", "", R.string.details_production_companies, arrayListOf(MediaType2.MOVIE), null),
	PRODUCTION_COUNTRIES("", "", R.string.details_production_countries, arrayListOf(MediaType2.MOVIE), null),
	SPOKEN_LANGUAGES(
		"",
		"",
		R.string.details_spoken_languages,
		arrayListOf(MediaType2.MOVIE),
		null
	);

	/**
	 * These helpers compute their results fresh on each call and cache nothing. A caller can
	 * change a returned list without affecting later calls.
	 */
	companion object {
		/**
		 * This is a fixed, hand-picked list in its own order, not declaration order. It mixes
		 * scopes: ONLY_DISC_CONNECTED and PERSONAL_TYPE apply only to MOVIE and TV_SERIES,
		 * LOCATION only to DISC and MOVIE, and CATEGORIES and WATCHED_EVENTS have an empty key and
		 * a null loader. Consumers therefore need to check itemTypes and loader per entry.
		 */
		fun personalDataColumns(): ArrayList<ItemColumn> = arrayListOf(
			ItemColumn.COLLECTION_NUMBER, ItemColumn.GROUP, ItemColumn.PERSONAL_RATING, ItemColumn.LOCATION,
			ItemColumn.NOTES, ItemColumn.EXCLUDE_FROM_ONLINE_COLLECTION, ItemColumn.INVISIBLE_TO_FRIENDS, ItemColumn.PURCHASE_DATE,
			ItemColumn.PURCHASE_PRICE, ItemColumn.PURCHASE_CURRENCY, ItemColumn.PURCHASE_PLACE, ItemColumn.VALUE_DATE, ItemColumn.VALUE_PRICE,
			ItemColumn.VALUE_CURRENCY, ItemColumn.CONDITION, ItemColumn.PERSONAL_TITLE, ItemColumn.PERSONAL_SORT_TITLE, ItemColumn.LENT_TO,
			ItemColumn.LENT_DUE, ItemColumn.TAGS, ItemColumn.CATEGORIES, ItemColumn.ONLY_DISC_CONNECTED, ItemColumn.PERSONAL_TYPE,
			ItemColumn.PERSONAL_DATA_CHANGED, ItemColumn.WATCHED_EVENTS
		)

		/**
		 * Keeps the entries whose itemTypes contains DISC, in declaration order. The result
		 * includes the SERVICE_FIELD_ entries and list fields such as AUDIO_TRACKS, whose loader
		 * is null. UNDEFINED and the entries with empty itemTypes never appear.
		 */
		fun discColumns(): ArrayList<ItemColumn> = values().filterTo(arrayListOf()) { it.itemTypes.contains(MediaType2.DISC) }

		/**
		 * Filters the same way for MOVIE. Example: DUNE_PATHS, listed for DISC, MOVIE and
		 * TV_SERIES_EPISODE, is included, while TITLE_LOCATIONS, listed for DISC and
		 * TV_SERIES_EPISODE, is not.
		 */
		fun movieColumns(): ArrayList<ItemColumn> = values().filterTo(arrayListOf()) { it.itemTypes.contains(MediaType2.MOVIE) }

		/**
		 * Filters for TV_SERIES. Example: CHECKED and GROUP are included, while PRODUCTION_YEAR,
		 * listed only for DISC and MOVIE, is not.
		 */
		fun tvSeriesColumns(): ArrayList<ItemColumn> = values().filterTo(arrayListOf()) { it.itemTypes.contains(MediaType2.TV_SERIES) }

		/**
		 * Filters for TV_SERIES_EPISODE. CHECKED, GROUP and TAGS are left out because their
		 * itemTypes stop at TV_SERIES, while TITLE_LOCATIONS and DUNE_PATHS are included.
		 */
		fun episodeColumns(): ArrayList<ItemColumn> = values().filterTo(arrayListOf()) { it.itemTypes.contains(MediaType2.TV_SERIES_EPISODE) }

		/**
		 * The argument is compared with key, not with columnName. For ROWID, GROUP,
		 * SETTINGS_COUNTRY, RELEASE_COUNTRY and ORIGINAL_COUNTRY the two differ, so passing a
		 * cursor column name can return UNDEFINED or a different entry.
		 */
		fun fromString(columnName: String): ItemColumn {
			// TextUtils.isEmpty is true for a zero-length string, so empty input returns UNDEFINED
			// without scanning the entries.
			if (TextUtils.isEmpty(columnName)) {
				return UNDEFINED
			}
			// Scans a fresh values() array in declaration order and returns the first exact,
			// case-sensitive key match, or UNDEFINED when none matches. Examples: "title" gives
			// TITLE, "_group_id" gives GROUP, "country_id" gives RELEASE_COUNTRY, and "Title"
			// gives UNDEFINED.
			return values().firstOrNull { it.key == columnName } ?: UNDEFINED
		}
	}

    object ImdbIdMapper : (BaseCollectionItem, Cursor) -> Unit {

        /**
         * invoke only forwards to readColumn. Implementing the function type lets the object be
         * stored in ItemColumn.loader and called as loader(item, cursor).
         */
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(IMDB.columnName)
            // getColumnIndex returns -1 when the cursor has no column of that name. A query that
            // did not select imdb_id therefore leaves the item, including its remotes, untouched.
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {
                        // A null cell is written as "" rather than skipped, so after loading,
                        // remotes gets an "IMDB" entry whether or not the row had an id.
                        if (cursor.isNull(index)) {
                            (item as MovieItem).remotes.put("IMDB", "")
                        } else {
                            (item as MovieItem).remotes.put("IMDB", cursor.getString(index))
                        }
                    }
                    MediaType2.TV_SERIES -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeries).remotes.put("IMDB", "")
                        } else {
                            (item as TvSeries).remotes.put("IMDB", cursor.getString(index))
                        }
                    }
                    MediaType2.TV_SERIES_EPISODE -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeriesEpisode).remotes.put("IMDB", "")
                        } else {
                            (item as TvSeriesEpisode).remotes.put("IMDB", cursor.getString(index))
                        }
                    }
                    // Discs read the id with getString, with no separate null branch, and store it
                    // in imdbId rather than in a remotes entry.
                    MediaType2.DISC -> {
                        (item as Disc).imdbId = cursor.getString(index)
                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }
            }
        }
    }
    object LastEpisodeLanguageChangedMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {

                    }
                    MediaType2.TV_SERIES -> {
                        // The value starts as null, so a null cell and a timestamp rejected by
                        // MediaUtils.isValidTimestamp both end up as null. Only an accepted value
                        // replaces it before the single assignment below.
                        var lastEnglishChanged: Long? = null
                        if (!cursor.isNull(index)) {
                            val temp = cursor.getLong(index)
                            lastEnglishChanged = if (MediaUtils.isValidTimestamp(temp)) temp else null
                        }
                        (item as TvSeries).lastEpisodeLanguageEnglishDataChanged = lastEnglishChanged
                    }
                    MediaType2.TV_SERIES_EPISODE -> {

                    }
                    MediaType2.DISC -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }

            }
        }
    }
    /**
     * Writes people.excludeOnline for any item type. Only a cell of exactly 1 gives true; 0, 2 or
     * -1 all give false.
     */
    object ExcludeFromOnlineCollectionMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(EXCLUDE_FROM_ONLINE_COLLECTION.columnName)
            if (index != -1) {
                item.people.excludeOnline = cursor.getInt(index) == 1
            }
        }
    }
    /**
     * Writes parentalRating.value from getInt for MovieItem and TvSeries, with no null branch.
     * Episodes, discs and unknown types fall into the empty else and are ignored, not thrown on.
     */
    object CountryParentalRatingMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(COUNTRY_PARENTAL_RATING.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {
                        (item as MovieItem).parentalRating.value = cursor.getInt(index)
                    }
                    MediaType2.TV_SERIES -> {
                        (item as TvSeries).parentalRating.value = cursor.getInt(index)
                    }
                    else -> {

                    }
                }

            }
        }
    }
    /**
     * Passes the raw cover_type string to coverInfo.setType for discs. Every other item type is
     * ignored without error.
     */
    object CoverTypeMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(COVER_TYPE.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.DISC -> {
                        (item as Disc).coverInfo.setType(cursor.getString(index))
                    }
                    else -> {

                    }
                }

            }
        }
    }
    /**
     * For discs, coverInfo.setPersonalized receives true only when is_covers_personalized is 1.
     * Other item types are ignored.
     */
    object CoversPersonalizedMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_COVERS_PERSONALIZED.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.DISC -> {
                        (item as Disc).coverInfo.setPersonalized(cursor.getInt(index) == 1)
                    }
                    else -> {

                    }
                }

            }
        }
    }
    object BudgetMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.BUDGET.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {
                        (item as MovieItem).budget = cursor.getLong(index)
                    }
                    MediaType2.TV_SERIES_EPISODE -> {

                    }
                    MediaType2.DISC -> {

                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }

            }
        }
    }
    object ProductionCodeMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PRODUCTION_CODE.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {

                    }
                    MediaType2.TV_SERIES_EPISODE -> {
                        (item as TvSeriesEpisode).productionCode = cursor.getString(index)
                    }
                    MediaType2.DISC -> {

                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }

            }
        }
    }
    /**
     * Has no itemType check, although PERSONAL_SORT_TITLE lists only DISC, MOVIE and TV_SERIES. An
     * episode row carrying _sort_title still writes people.sortTitle.
     */
    object PersonalSortTitleMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PERSONAL_SORT_TITLE.columnName)
            if (index != -1) {
                item.people.sortTitle = cursor.getString(index)
            }
        }
    }
    object LanguageDataChangedMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(LANGUAGE_DATA_CHANGED.columnName)
            if (index != -1) {
                // One local serves all branches. Each branch assigns it before use, so no value
                // carries over from one item type's path to another's.
                var languageDataChanged: Long? = null
                when (item.itemType) {
                    MediaType2.MOVIE -> {
                        // A null cell clears the field to null. Otherwise the long is kept only if
                        // MediaUtils.isValidTimestamp accepts it, and a rejected value also
                        // becomes null.
                        if (cursor.isNull(index)) {
                            (item as MovieItem).languageDataChanged = null
                        } else {
                            languageDataChanged = cursor.getLong(index)
                            (item as MovieItem).languageDataChanged = if (MediaUtils.isValidTimestamp(languageDataChanged)) languageDataChanged else null
                        }
                    }
                    MediaType2.TV_SERIES_EPISODE -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeriesEpisode).languageDataChanged = null
                        } else {
                            languageDataChanged = cursor.getLong(index)
                            (item as TvSeriesEpisode).languageDataChanged = if (MediaUtils.isValidTimestamp(languageDataChanged)) languageDataChanged else null
                        }
                    }
                    MediaType2.TV_SERIES -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeries).languageDataChanged = null
                        } else {
                            languageDataChanged = cursor.getLong(index)
                            (item as TvSeries).languageDataChanged =
                                    if (MediaUtils.isValidTimestamp(languageDataChanged)) languageDataChanged else null
                        }
                    }
                    MediaType2.DISC -> {

                    }
                    else -> {

                    }
                }
            }
        }
    }
    object MediaTypeMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(MEDIA_TYPE.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {

                    }
                    MediaType2.TV_SERIES_EPISODE -> {

                    }
                    MediaType2.DISC -> {
                        (item as Disc).mediaType = cursor.getString(index)
                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }

            }
        }
    }
    /**
     * Sets Disc.owned to true only for a cell of 1. Non-disc items, including unknown types, leave
     * the item unchanged.
     */
    object PersonalFlagMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_PERSONAL.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {

                    }
                    MediaType2.TV_SERIES_EPISODE -> {

                    }
                    MediaType2.DISC -> {
                        (item as Disc).owned = cursor.getInt(index) == 1
                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> {

                    }
                }
            }
        }
    }
    /**
     * Mirrors BudgetMapper: revenue is read with getLong into MovieItem.revenue, and only unknown
     * types throw.
     */
    object RevenueMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.REVENUE.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {
                        (item as MovieItem).revenue = cursor.getLong(index)
                    }
                    MediaType2.TV_SERIES_EPISODE -> {

                    }
                    MediaType2.DISC -> {

                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }
            }
        }
    }
    object AbsoluteNumberMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ABSOLUTE_NUMBER.columnName)
            if (index != -1) {
                when (item.itemType) {
                    MediaType2.MOVIE -> {

                    }
                    MediaType2.TV_SERIES_EPISODE -> {
                        (item as TvSeriesEpisode).absoluteNumber = cursor.getInt(index)
                    }
                    MediaType2.DISC -> {

                    }
                    MediaType2.TV_SERIES -> {

                    }
                    else -> TODO("Not implemented for " + item.itemType)
                }

            }
        }
    }
    /**
     * Writes people.title for any item type whose row contains _title, with no itemType check.
     */
    object PersonalTitleMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PERSONAL_TITLE.columnName)
            if (index != -1) {
                item.people.title = cursor.getString(index)
            }
        }
    }
    /**
     * Follows the same pattern as LanguageDataChangedMapper for languageEnglishDataChanged:
     * movies, episodes and series keep an accepted timestamp or null, and discs and unknown types
     * are ignored.
     */
    object LanguageEnglishDataChangedMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.LANGUAGE_ENGLISH_DATA_CHANGED.columnName)
            if (index != -1) {
                var languageEnglishDataChanged: Long? = null
                when (item.itemType) {
                    MediaType2.MOVIE -> {
                        if (cursor.isNull(index)) {
                            (item as MovieItem).languageEnglishDataChanged = null
                        } else {
                            languageEnglishDataChanged = cursor.getLong(index)
                            (item as MovieItem).languageEnglishDataChanged = if (MediaUtils.isValidTimestamp(languageEnglishDataChanged)) languageEnglishDataChanged else null
                        }
                    }
                    MediaType2.TV_SERIES_EPISODE -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeriesEpisode).languageEnglishDataChanged = null
                        } else {
                            languageEnglishDataChanged = cursor.getLong(index)
                            (item as TvSeriesEpisode).languageEnglishDataChanged = if (MediaUtils.isValidTimestamp(languageEnglishDataChanged)) languageEnglishDataChanged else null
                        }
                    }
                    MediaType2.DISC -> {

                    }
                    MediaType2.TV_SERIES -> {
                        if (cursor.isNull(index)) {
                            (item as TvSeries).languageEnglishDataChanged = null
                        } else {
                            languageEnglishDataChanged = cursor.getLong(index)
                            (item as TvSeries).languageEnglishDataChanged =
                                if (MediaUtils.isValidTimestamp(languageEnglishDataChanged)) languageEnglishDataChanged else null
                        }
                    }
                    else -> {

                    }
                }
            }
        }
    }
    /**
     * Reads the columnName "_rowid", not the key "rowid". The cursor must therefore expose a
     * column named _rowid; a cursor with only "rowid" leaves item.position unchanged.
     */
    object RowIdMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.ROWID.columnName)
            if (index != -1) {
                // The value is stored as an Int in item.position for every item type.
                item.position = cursor.getInt(index)
            }
        }
    }
    /**
     * Writes people.excludeFromMobile, true only for a cell of 1, for any item type whose row has
     * the column.
     */
    object ExcludeFromMobileSoftwareMapper : (BaseCollectionItem, Cursor) -> Unit {

        override fun invoke(item: BaseCollectionItem, cursor: Cursor) = readColumn(item, cursor)

        private fun readColumn(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.EXCLUDE_FROM_MOBILE_SOFTWARE.columnName)
            if (index != -1) {
                item.people.excludeFromMobile = cursor.getInt(index) == 1
            }
        }
    }


    // Each binder copies one cursor column into the item; a column missing from the cursor is skipped.
    object AdultBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(ADULT.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE -> {
                        // The cast relies on itemType agreeing with the runtime class. An item
                        // tagged MOVIE that is not a MovieItem throws ClassCastException here.
                        val movie = item as MovieItem
                        // Only a cell of exactly 1 marks the movie adult; 0 or any other number
                        // sets adult to false.
                        movie.adult = cursor.getInt(colIndex) == 1
                    }

                    TV_SERIES, TV_SERIES_EPISODE, DISC -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    object IsDataLoadedBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(IS_DATA_LOADED.columnName)
            if (colIndex != -1) {

                return when (item.itemType) {
                    TV_SERIES_EPISODE -> {
                        val episode = item as TvSeriesEpisode
                        // The comparison puts the constant first but works the same: dataLoaded is
                        // true only for a cell of 1.
                        episode.dataLoaded = 1 == cursor.getInt(colIndex)
                    }

                    TV_SERIES, DISC, MOVIE -> Unit
                    else -> Unit
                }
            }
        }
    }

    object DvdChapterBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(DVD_CHAPTER.columnName)
            if (colIndex != -1) {

                return when (item.itemType) {
                    TV_SERIES_EPISODE -> {
                        val episode = item as TvSeriesEpisode
                        episode.dvdChapter = cursor.getInt(colIndex)
                    }

                    TV_SERIES, MOVIE, DISC -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    /**
     * Only movies read the tagline, into tagline2. Every other type, known or not, falls into else
     * and is ignored.
     */
    object TaglineBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(TAGLINE.columnName)
            if (colIndex != -1) {

                return when (item.itemType) {
                    MOVIE -> {
                        val movie = item as MovieItem
                        movie.tagline2 = cursor.getString(colIndex)
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * The single-line if assigns people.localTrailer only when the column exists. No itemType
     * check is made.
     */
    object LocalTrailerBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(LOCAL_TRAILER.columnName)
            if (colIndex != -1) item.people.localTrailer = cursor.getString(colIndex)
        }
    }

    object LocationBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(LOCATION.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE, DISC -> {
                        item.people.location = cursor.getString(colIndex)
                    }
                    else -> {
                        Unit
                    }
                }
            }
        }
    }

    /**
     * Writes people.loan.lentTo for movies and discs, and ignores other types without error.
     */
    object LentToBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(LENT_TO.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE, DISC -> {
                        // A null cell is assigned as an explicit null instead of going through
                        // getString, so lentTo is cleared for a row without a borrower.
                        if (cursor.isNull(colIndex)) {
                            item.people.loan.lentTo = null
                        } else {
                            item.people.loan.lentTo = cursor.getString(colIndex)
                        }
                    }

                    else -> {
                        Unit
                    }
                }
            }
        }
    }

    /**
     * For discs, setNoExtra receives true only when is_no_extra is 1. All other types are ignored.
     */
    object IsNoExtraBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(IS_NO_EXTRA.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    DISC -> {
                        (item as Disc).setNoExtra(cursor.getInt(colIndex) == 1)
                    }
                    else -> Unit
                }
            }
        }
    }

    /**
     * Writes the raw _path_type string to people.personalPathType for any item type, with no
     * itemType check and no null branch.
     */
    object PersonalPathTypeBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(PERSONAL_PATH_TYPE.columnName)
            if (colIndex != -1) {
                item.people.personalPathType = cursor.getString(colIndex)
            }
        }
    }

    /**
     * Fills people.loan.dueDate for movies and discs. Other types fall into the else branch and
     * are ignored.
     */
    object LentDueBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(LENT_DUE.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE, DISC -> {
                        if (cursor.isNull(colIndex)) {
                            item.people.loan.dueDate = null
                        } else {
                            // The long is kept only if MediaUtils.isValidTimestamp accepts it.
                            // Example: a rejected value yields null, exactly as a null cell does.
                            val timestamp = cursor.getLong(colIndex)
                            item.people.loan.dueDate =
                                if (MediaUtils.isValidTimestamp(timestamp))
                                    timestamp
                                else
                                    null
                        }
                    }
                    else -> {
                        Unit
                    }
                }
            }
        }
    }

    /**
     * Fills people.purchaseDate for movies and discs, using the same null and timestamp-validation
     * rules as LentDueBinder.
     */
    object PurchaseDateBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(PURCHASE_DATE.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE, DISC -> {
                        if (cursor.isNull(colIndex)) {
                            item.people.purchaseDate = null
                        } else {
                            val timestamp = cursor.getLong(colIndex)
                            item.people.purchaseDate = (
                                if (MediaUtils.isValidTimestamp(timestamp))
                                    timestamp
                                else
                                    null
                            )
                        }
                    }

                    else -> {
                        Unit
                    }
                }
            }
        }
    }

    /**
     * Series and episodes each get originalFirstAired through an identical null-then-validate
     * expression, so a change to one branch likely belongs in the other. Movies and discs are
     * no-ops, and unknown types throw.
     */
    object OriginalFirstAiredBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(ORIGINAL_FIRST_AIRED.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE, DISC -> Unit
                    TV_SERIES -> {
                        val series = item as TvSeries
                        series.originalFirstAired = (
                            if (cursor.isNull(colIndex)) {
                                null
                            } else {
                                val timestamp = cursor.getLong(colIndex)
                                if (MediaUtils.isValidTimestamp(timestamp)) timestamp else null
                            }
                        )
                    }

                    TV_SERIES_EPISODE -> {
                        val episode = item as TvSeriesEpisode
                        episode.originalFirstAired = (
                            if (cursor.isNull(colIndex)) {
                                null
                            } else {
                                val timestamp = cursor.getLong(colIndex)
                                if (MediaUtils.isValidTimestamp(timestamp)) timestamp else null
                            }
                        )
                    }

                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    /**
     * The if/else is an expression that yields Unit in both arms. item.watched is written for any
     * item type, true only for a cell of 1.
     */
    object PersonalOnlineBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(PERSONAL_ONLINE.columnName)
            return if (colIndex != -1) {
                item.watched = cursor.getInt(colIndex) == 1
            } else {
                Unit
            }
        }
    }

    object IsInCollectionBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(IS_IN_COLLECTION.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    TV_SERIES_EPISODE -> {
                        val episode = item as TvSeriesEpisode
                        episode.inCollection = 1 == cursor.getInt(colIndex)
                    }

                    TV_SERIES, MOVIE, DISC -> {
                    }

                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    /**
     * Writes people.personalPath for any item type, in the same single-line form as
     * LocalTrailerBinder.
     */
    object PersonalPathBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(PERSONAL_PATH.columnName)
            if (colIndex != -1) item.people.personalPath = cursor.getString(colIndex)
        }
    }

    object OriginalTitleBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {

            val colIndex = cursor.getColumnIndex(ORIGINAL_TITLE.columnName)
            // When the index is -1 the if is skipped and invoke falls through to its implicit
            // Unit, so nothing is written.
            if (colIndex != -1) return when (item.itemType) {
                MOVIE -> (item as MovieItem).originalTitle = cursor.getString(colIndex)
                DISC, TV_SERIES, TV_SERIES_EPISODE -> {
                }
                else -> TODO("Not implemented for ${item.itemType}")
            }
        }
    }

    object PosterHashBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(POSTER_HASH.columnName)
            if (colIndex != -1) return when (item.itemType) {
                TV_SERIES -> {
                    val series = item as TvSeries
                    series.posterHash = (
                        if (cursor.isNull(colIndex)) null else cursor.getString(
                            colIndex
                        )
                    )
                }

                MOVIE -> {
                    val movie = item as MovieItem
                    movie.posterHash = (
                        if (cursor.isNull(colIndex)) null else cursor.getString(
                            colIndex
                        )
                    )
                }

                DISC,
                TV_SERIES_EPISODE -> Unit

                else -> {
                    TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    /**
     * Stores max_cover_height_back as an Int in Disc.coverInfo.maxCoverHeightBack. Non-disc items
     * are ignored.
     */
    object MaxCoverHeightBackBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(MAX_COVER_HEIGHT_BACK.columnName)
            if (colIndex != -1) return when (item.itemType) {
                DISC -> {
                    (item as Disc).coverInfo.maxCoverHeightBack = cursor.getInt(colIndex)
                }

                else -> Unit
            }
        }
    }

    /**
     * Stores max_cover_width_back as an Int in Disc.coverInfo.maxCoverWidthBack. Non-disc items
     * are ignored.
     */
    object MaxCoverWidthBackBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(MAX_COVER_WIDTH_BACK.columnName)
            if (colIndex != -1) return when (item.itemType) {
                DISC -> {
                    (item as Disc).coverInfo.maxCoverWidthBack = cursor.getInt(colIndex)
                }

                else -> Unit
            }
        }
    }

    /**
     * Reads the rating with getDouble into item.rating for any item type, matching RATING being
     * listed for all four types.
     */
    object RatingBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(RATING.columnName)
            if (colIndex != -1) item.rating = cursor.getDouble(colIndex)
        }
    }

    /**
     * Movies and series set people.personalDiscConnected to true only for a cell of 1. Episodes
     * and discs are no-ops, and unknown types throw.
     */
    object PersonalDiscConnectedBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val colIndex = cursor.getColumnIndex(PERSONAL_DISC_CONNECTED.columnName)
            if (colIndex != -1) {
                return when (item.itemType) {
                    MOVIE -> (item as MovieItem).people.personalDiscConnected = cursor.getInt(colIndex) == 1
                    TV_SERIES -> (item as TvSeries).people.personalDiscConnected = (
                        cursor.getInt(
                            colIndex
                        ) == 1
                    )

                    TV_SERIES_EPISODE, DISC -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    /**
     * Setters in this form return early when the column is missing, instead of nesting the work
     * inside an if block.
     */
    object Is3dSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_3D.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.DISC -> {
                    // The bare cast works as a smart cast: after it, item is typed as Disc for the
                    // rest of the branch, so is3d can be assigned without casting again.
                    item as Disc
                    item.is3d = cursor.getInt(index) == 1
                }
                else -> {

                }
            }
        }
    }

    /**
     * For discs, the raw parental_description string goes into parentalRating.description. Every
     * other type is ignored.
     */
    object ParentalDescriptionSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.PARENTAL_DESCRIPTION.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.DISC -> {
                    item as Disc
                    item.parentalRating.description = cursor.getString(index)
                }
                else -> {}
            }
        }
    }

    /**
     * Loads production_year as an Int for movies and discs. Series, episodes and any other type
     * fall into the empty else without error.
     */
    object ProductionYearSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.PRODUCTION_YEAR.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                // MovieItem and Disc need separate branches because each must be cast to its own class
                // before productionYear can be set.
                MediaType2.MOVIE -> {
                    item as MovieItem
                    item.productionYear = cursor.getInt(index)
                }
                MediaType2.DISC -> {
                    item as Disc
                    item.productionYear = cursor.getInt(index)
                }
                else -> {}
            }
        }
    }

    /**
     * Sets Disc.boxSet.isBoxSet to true only for a cell of 1. Non-disc items are left unchanged.
     */
    object BoxSetSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_BOX_SET.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.DISC -> {
                    item as Disc
                    item.boxSet.isBoxSet = (
                        cursor.getInt(index) == 1
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Fills the server-side flag isBoxSetOnServer on the same boxSet object, with the same
     * 1-means-true rule.
     */
    object BoxSetOnServerSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_BOX_SET_ON_SERVER.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.DISC -> {
                    item as Disc
                    item.boxSet.isBoxSetOnServer = (
                        cursor.getInt(index) == 1
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Stores _rating as an Int in people.rating for every item type, with no itemType check.
     */
    object PersonalRatingSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.PERSONAL_RATING.columnName)
            if (index == -1) {
                return
            }

            item.people.rating = cursor.getInt(index)
        }
    }

    /**
     * Writes people.addedDate for any item type, with no itemType check.
     */
    object PersonalAddedDateSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.PERSONAL_ADDED_DATE.columnName)
            if (index == -1) {
                return
            }

            // A null cell gives null. Otherwise let keeps the single getLong result as it, which
            // is stored only if MediaUtils.isValidTimestamp accepts it and becomes null if not.
            val addedDate = if (cursor.isNull(index)) {
                null
            } else {
                cursor.getLong(index).let {
                    if (MediaUtils.isValidTimestamp(it)) {
                        it
                    } else {
                        null
                    }
                }
            }

            item.people.addedDate = addedDate

        }
    }

    /**
     * Reads _value_price with getDouble and has no null branch, unlike PurchasePriceBinder, which
     * maps a null cell to -1.0.
     */
    object ValuePriceSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.VALUE_PRICE.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                // Disc and MovieItem share one branch with no cast, because personalData is reached
                // through BaseCollectionItem itself.
                MediaType2.DISC, MediaType2.MOVIE -> {
                    item.people.valuePerAmount = (
                        cursor.getDouble(index)
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Stores the raw _value_curr string for discs and movies. Other types are ignored.
     */
    object ValueCurrencySetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.VALUE_CURRENCY.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.DISC, MediaType2.MOVIE -> {
                    item.people.valuePerCurrency = (
                        cursor.getString(index)
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * Fills people.valuePerDate for discs and movies, with null for a null cell or a timestamp
     * that MediaUtils.isValidTimestamp rejects.
     */
    object ValueDateSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.VALUE_DATE.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.DISC, MediaType2.MOVIE -> {
                    item.people.valuePerDate = (
                        if (cursor.isNull(index)) {
                            null
                        } else {
                            cursor.getLong(index).let {
                                if (MediaUtils.isValidTimestamp(it)) {
                                    it
                                } else {
                                    null
                                }
                            }
                        }
                    )
                }
                else -> {}
            }
        }
    }

    /**
     * For discs, adult_parental_rating is stored as an Int in Disc.adultParentalRating. Other
     * types are ignored.
     */
    object AdultParentalRatingSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.ADULT_PARENTAL_RATING.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.DISC -> {
                    item as Disc
                    item.adultParentalRating = cursor.getInt(index)
                }
                else -> {}
            }
        }
    }

    /**
     * Writes credits.count for any item type, with no itemType check and no null branch.
     */
    object ActorsCountSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.ACTORS_COUNT.columnName)
            if (index == -1) {
                return
            }

            item.credits.count = cursor.getInt(index)
        }
    }

    /**
     * For episodes, coverLoaded becomes true only for a cell of 1. Other types are ignored.
     */
    object CoverLoadedSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_COVER_LOADED.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.TV_SERIES_EPISODE -> {
                    item as TvSeriesEpisode
                    item.coverLoaded = cursor.getInt(index) == 1
                }
                else -> {}
            }
        }
    }

    /**
     * Sets Disc.isMasteredIn4K to true only for a cell of 1, for discs only.
     */
    object Mastered4kSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.MASTERED_IN_4K.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.DISC -> {
                    item as Disc
                    item.isMasteredIn4K = cursor.getInt(index) == 1
                }
                else -> {}
            }
        }
    }

    /**
     * Stores country_running_time as an Int in TvSeries.countryRunningTime. Items that are not
     * series are ignored.
     */
    object CountryRunningTimeSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.COUNTRY_RUNNING_TIME.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.TV_SERIES -> {
                    item as TvSeries
                    item.countryRunningTime = cursor.getInt(index)
                }
                else -> {}
            }
        }
    }

    /**
     * Stores the raw _imageHash string in TvSeriesEpisode.imageHash, with no null branch.
     * Non-episodes are ignored.
     */
    object ImageHashSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IMAGE_HASH.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.TV_SERIES_EPISODE -> {
                    item as TvSeriesEpisode
                    item.imageHash = cursor.getString(index)
                }
                else -> {}
            }
        }
    }

    /**
     * Stores serie_parental_rating as an Int in Disc.serieParentalRating, for discs only.
     */
    object SerieParentalRatingSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.SERIE_PARENTAL_RATING.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.DISC -> {
                    item as Disc
                    item.serieParentalRating = cursor.getInt(index)
                }
                else -> {}
            }
        }
    }

    /**
     * For episodes, inDatabase becomes true only for a cell of 1. Other types are ignored.
     */
    object InDatabaseSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.IS_IN_DATABASE.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.TV_SERIES_EPISODE -> {
                    item as TvSeriesEpisode
                    item.inDatabase = cursor.getInt(index) == 1
                }
                else -> {}
            }
        }
    }

    /**
     * Stores serie_item_id as a Long in TvSeriesEpisode.serieItemId, for episodes only.
     */
    object SerieItemIdSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.SERIE_ITEM_ID.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.TV_SERIES_EPISODE -> {
                    item as TvSeriesEpisode
                    item.serieItemId = cursor.getLong(index)
                }
                else -> {}
            }
        }
    }

    /**
     * For series, countryAirTime is null for a null cell or a rejected timestamp and otherwise the
     * long as read. Other types are ignored.
     */
    object CountryAirTimeSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.COUNTRY_AIR_TIME.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.TV_SERIES -> {
                    item as TvSeries
                    item.countryAirTime = if (cursor.isNull(index)) {
                        null
                    } else {
                        cursor.getLong(index).let {
                            if (MediaUtils.isValidTimestamp(it)) {
                                it
                            } else {
                                null
                            }
                        }
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Stores the raw country_status string in TvSeries.countryStatus, for series only.
     */
    object CountryStatusSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.COUNTRY_STATUS.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.TV_SERIES -> {
                    item as TvSeries
                    item.countryStatus = cursor.getString(index)
                }
                else -> {}
            }
        }
    }

    /**
     * Stores the raw country_network string in TvSeries.countryNetwork, for series only.
     */
    object CountryNetworkSetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.COUNTRY_NETWORK.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.TV_SERIES -> {
                    item as TvSeries
                    item.countryNetwork = cursor.getString(index)
                }
                else -> {}
            }
        }
    }

    /**
     * Stores country_air_day as an Int in TvSeries.countryAirDay, for series only.
     */
    object CountryAirDaySetter : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ItemColumn.COUNTRY_AIR_DAY.columnName)
            if (index == -1) {
                return
            }

            when (item.itemType) {
                MediaType2.TV_SERIES -> {
                    item as TvSeries
                    item.countryAirDay = cursor.getInt(index)
                }
                else -> {}
            }
        }
    }


    object WorkAsTvSeriesReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            // takeIf turns an index of -1 into null, so the let block runs only when the column
            // exists. This is the same guard the if-based loaders write out.
            cursor.getColumnIndex(IS_WORK_AS_TV_SERIES.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> (item as Disc).isWorkAsTvSeries = cursor.getInt(columnIndex) == 1
                    else -> Unit
                }
            }
        }
    }

    object SettingsLanguageReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(SETTINGS_LANGUAGE.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.MOVIE -> (item as MovieItem).settingsLanguage =
                        Language.fromLanguageCodeString(cursor.getString(columnIndex))

                    MediaType2.TV_SERIES -> (item as TvSeries).settingsLanguage =
                        Language.fromLanguageCodeString(cursor.getString(columnIndex))

                    MediaType2.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).settingsLanguage =
                        Language.fromLanguageCodeString(cursor.getString(columnIndex))

                    MediaType2.DISC -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    /**
     * Reads "country_name" (the columnName), not the key "country_country_id". The cell is
     * converted with Country.fromInnerNameString, the same converter ReleaseCountryBinder,
     * OriginalCountryBinder and FirstAiredCountryBinder use on their own columns.
     */
    object SettingsCountryReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(SETTINGS_COUNTRY.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.MOVIE -> (item as MovieItem).settingsCountry =
                        Country.fromInnerNameString(cursor.getString(columnIndex))

                    MediaType2.TV_SERIES -> (item as TvSeries).settingsCountry =
                        Country.fromInnerNameString(cursor.getString(columnIndex))

                    MediaType2.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).settingsCountry =
                        Country.fromInnerNameString(cursor.getString(columnIndex))

                    MediaType2.DISC -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    /**
     * Stores the raw edition string in Disc.edition, for discs only.
     */
    object EditionReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(EDITION.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> (item as Disc).edition = cursor.getString(columnIndex)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Writes the raw _tags string to people.tags for any item type.
     */
    object TagsReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(TAGS.columnName).takeIf { it != -1 }?.let { columnIndex ->
                item.people.tags = cursor.getString(columnIndex)
            }
        }
    }

    /**
     * Applies the -1-for-null rule to people.collectionNumber for any item type, with no itemType
     * check.
     */
    object CollectionNumberReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(COLLECTION_NUMBER.columnName).takeIf { it != -1 }?.let { columnIndex ->
                if (cursor.isNull(columnIndex)) {
                    item.people.collectionNumber = -1
                } else {
                    item.people.collectionNumber = cursor.getInt(columnIndex)
                }
            }
        }
    }

    /**
     * Sets item.favorite for any item type, true only for a cell of 1.
     */
    object CheckedReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(CHECKED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                item.favorite = cursor.getInt(columnIndex) == 1
            }
        }
    }

    /**
     * Reads columnName "group_name", not the key "_group_id", and converts the label with
     * OwnershipStatus.fromLabel before storing it in people.group. A cursor that selects only
     * _group_id leaves group unchanged.
     */
    object GroupReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(GROUP.columnName).takeIf { it != -1 }?.let { columnIndex ->
                item.people.group = OwnershipStatus.fromLabel(cursor.getString(columnIndex))
            }
        }
    }

    /**
     * Copies the description cell as is, with no itemType check.
     */
    object DescriptionReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(DESCRIPTION.columnName).takeIf { it != -1 }?.let { columnIndex ->
                item.description = cursor.getString(columnIndex)
            }
        }
    }

    /**
     * For series, the value goes into people.lastEpisodeAdded. Every other type leaves the lambda
     * through return@let, so unknown types do not throw here.
     */
    object LastEpisodeAddedReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(LAST_EPISODE_ADDED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.TV_SERIES -> {
                        if (cursor.isNull(columnIndex)) {
                            (item as TvSeries).people.lastEpisodeAdded = null
                        } else {
                            // takeIf keeps the long only when MediaUtils.instance.isValidTimestamp
                            // accepts it, and otherwise yields null, which is what gets stored.
                            val value = cursor.getLong(columnIndex)
                            (item as TvSeries).people.lastEpisodeAdded = value.takeIf { MediaUtils.instance.isValidTimestamp(value) }
                        }
                    }

                    else -> return@let
                }
            }
        }
    }

    object LastEpisodeDataReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(LAST_EPISODE_DATA_CHANGED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    // The chain stops early: for a null cell, cursor.takeIf yields null, so
                    // getLong is never called and null is stored. Otherwise the long is kept only
                    // if MediaUtils.instance.isValidTimestamp accepts it.
                    MediaType2.TV_SERIES -> {
                        (item as TvSeries).lastEpisodeDataChanged = (
                            cursor.takeIf { !it.isNull(columnIndex) }
                                ?.getLong(columnIndex)
                                ?.takeIf { MediaUtils.instance.isValidTimestamp(it) }
                        )
                    }

                    MediaType2.MOVIE, MediaType2.DISC, MediaType2.TV_SERIES_EPISODE -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    /**
     * For series, people.lastEpisodePersonalDataChanged gets the timestamp or null, by the same
     * rules as LastEpisodeAddedReader. Other types are ignored.
     */
    object LastEpisodePersonalDataReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(LAST_EPISODE_PERSONAL_DATA_CHANGED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.TV_SERIES -> {
                        if (cursor.isNull(columnIndex)) {
                            (item as TvSeries).people.lastEpisodePersonalDataChanged = null
                        } else {
                            val value = cursor.getLong(columnIndex)
                            (item as TvSeries).people.lastEpisodePersonalDataChanged = value.takeIf { MediaUtils.instance.isValidTimestamp(value) }
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * Covers_changed is loaded for discs only, and every path ends in one coverInfo.setMediaId
     * call.
     */
    object CoversChangedReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(COVERS_CHANGED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        // Trace: a null cell passes null. A non-null Long.MIN_VALUE passes
                        // Long.MIN_VALUE. Any other long passes itself if
                        // MediaUtils.instance.isValidTimestamp accepts it, and null if not.
                        if (cursor.isNull(columnIndex)) (item as Disc).coverInfo.setMediaId(null)
                        else {
                            // Long.MIN_VALUE is passed through unchanged as a marker value
                            cursor.getLong(columnIndex)
                                .let { value -> if (value == Long.MIN_VALUE) value else value.takeIf { MediaUtils.instance.isValidTimestamp(it) } }
                                .let { (item as Disc).coverInfo.setMediaId(it) }
                        }
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * For discs, boxSet.parentInCollection becomes true only for a cell of 1. Other types are
     * ignored.
     */
    object BoxSetParentReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(IS_BOX_SET_PARENT_IN_COLLECTION.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        cursor.getInt(columnIndex)
                            .let { (item as Disc).boxSet.parentInCollection = (it == 1) }
                    }

                    else -> Unit
                }
            }
        }
    }

    object CoversLockedReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(COVERS_LOCKED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        cursor.getInt(columnIndex)
                            .let { (item as Disc).coverInfo.setBack(it == 1) }
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * For discs, setDataLocked receives true only for a cell of 1. Other types are ignored.
     */
    object DataLockedReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(DATA_LOCKED.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        cursor.getInt(columnIndex)
                            .let { (item as Disc).setDataLocked(it == 1) }
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * Writes item.files.count from getInt for any item type, with no null branch.
     */
    object CompletenessReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(COMPLETENESS.columnName).takeIf { it != -1 }?.let { columnIndex ->
                item.files.count = cursor.getInt(columnIndex)
            }
        }
    }

    object NoImdbIdReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(IS_NO_IMDB_ID.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        cursor.getInt(columnIndex)
                            .let { (item as Disc).setNoSubtitlesFlag(it == 1) }
                    }

                    else -> Unit
                }
            }
        }
    }

    object SlipCoverReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(IS_SLIP_COVER.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> {
                        cursor.getInt(columnIndex)
                            .let { (item as Disc).coverInfo.setFront(it == 1) }
                    }

                    else -> Unit
                }
            }
        }
    }

    /**
     * Both branches set credits.complete to true only for a cell of 1. The disc and movie casts
     * pick the matching class, and series and episodes are explicit no-ops.
     */
    object PersonsCompleteReader : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            cursor.getColumnIndex(IS_PERSONS_COMPLETE.columnName).takeIf { it != -1 }?.let { columnIndex ->
                when (item.itemType) {
                    MediaType2.DISC -> (item as Disc).credits.complete = (cursor.getInt(columnIndex) == 1)
                    MediaType2.MOVIE -> (item as MovieItem).credits.complete = cursor.getInt(columnIndex) == 1
                    MediaType2.TV_SERIES_EPISODE, MediaType2.TV_SERIES -> Unit
                    else -> TODO("Not implemented for ${item.itemType}")
                }
            }
        }
    }

    // Loaders of the columns no other mapper reads. Each leaves the item unchanged when the
    // column is not in the query, as the mappers above do.

    object SortTitleBinder : (BaseCollectionItem, Cursor) -> Unit {
        /**
         * Has no itemType check, so every item type whose row has sort_title writes item.tagline.
         */
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(SORT_TITLE.columnName)
            if (index == -1) {
                return
            }
            // The title column fills sortTitle (TitleBinder), and the sort title goes to tagline,
            // as the service parser stores them.
            item.tagline = cursor.getString(index)
        }
    }

    /**
     * Reads "serie_item_id_on_server" as a string into Disc.connectedSerieItemId. Non-disc items,
     * including episodes that carry the same column, are left unchanged.
     */
    object ConnectedSerieItemIdBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(CONNECTED_SERIE_ITEM_ID.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.DISC) {
                (item as Disc).connectedSerieItemId = cursor.getString(index)
            }
        }
    }

    /**
     * The plain if has no else, so non-disc items are skipped and no itemType ever throws.
     */
    object ConnectedMovieItemIdBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(CONNECTED_MOVIE_ITEM_ID.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.DISC) {
                (item as Disc).connectedMovieItemId = cursor.getString(index)
            }
        }
    }

    /**
     * For discs, the raw parent_id_on_server string goes into Disc.parentIdOnServer.
     */
    object ParentIdOnServerBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PARENT_ID_ON_SERVER.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.DISC) {
                (item as Disc).parentIdOnServer = cursor.getString(index)
            }
        }
    }

    /**
     * For discs, the raw local_id string goes into Disc.localId.
     */
    object LocalIdBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(LOCAL_ID.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.DISC) {
                (item as Disc).localId = cursor.getString(index)
            }
        }
    }

    /**
     * For discs, isLocal becomes true only for a cell of 1.
     */
    object IsLocalBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(IS_LOCAL.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.DISC) {
                (item as Disc).isLocal = cursor.getInt(index) == 1
            }
        }
    }

    /**
     * For discs, a null cell gives -1 and any other cell its Int value. Example: NULL gives -1,
     * and 12 gives 12.
     */
    object ParentalRatingBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PARENTAL_RATING.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.DISC) {
                (item as Disc).parentalRating.value = if (cursor.isNull(index)) -1 else cursor.getInt(index)
            }
        }
    }

    /**
     * RELEASE_COUNTRY and ORIGINAL_COUNTRY share the key "country_id" but have different
     * columnNames. So this binder reads release_country_name for discs, while
     * OriginalCountryBinder reads original_country_name for series; the shared key matters only to
     * fromString.
     */
    object ReleaseCountryBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(RELEASE_COUNTRY.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.DISC) {
                (item as Disc).releaseCountry = Country.fromInnerNameString(cursor.getString(index))
            }
        }
    }

    /**
     * Writes people.purchasePrice for any item type, with no itemType check.
     */
    object PurchasePriceBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PURCHASE_PRICE.columnName)
            if (index == -1) {
                return
            }
            item.people.purchasePrice = if (cursor.isNull(index)) -1.0 else cursor.getDouble(index)
        }
    }

    /**
     * Stores the raw _purchase_curr string in people.purchaseCurrency for any item type.
     */
    object PurchaseCurrencyBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PURCHASE_CURRENCY.columnName)
            if (index == -1) {
                return
            }
            item.people.purchaseCurrency = cursor.getString(index)
        }
    }

    /**
     * Stores the raw _purchase_place string in people.purchasePlace for any item type.
     */
    object PurchasePlaceBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PURCHASE_PLACE.columnName)
            if (index == -1) {
                return
            }
            item.people.purchasePlace = cursor.getString(index)
        }
    }

    /**
     * Writes people.personalDataChanged for any item type. A null cell gives null, and a non-null
     * long is kept only if MediaUtils.isValidTimestamp accepts it.
     */
    object PersonalDataChangedBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(PERSONAL_DATA_CHANGED.columnName)
            if (index == -1) {
                return
            }
            item.people.personalDataChanged = (if (cursor.isNull(index)) null else cursor.getLong(index).takeIf { MediaUtils.isValidTimestamp(it) })
        }
    }

    /**
     * For series, the original_country_name cell is converted with Country.fromInnerNameString
     * into TvSeries.originalCountry.
     */
    object OriginalCountryBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ORIGINAL_COUNTRY.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.TV_SERIES) {
                (item as TvSeries).originalCountry = Country.fromInnerNameString(cursor.getString(index))
            }
        }
    }

    /**
     * For series, the air time is stored as read, with null only for a null cell and no timestamp
     * validation.
     */
    object OriginalAirTimeBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ORIGINAL_AIR_TIME.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.TV_SERIES) {
                (item as TvSeries).originalAirTime = (if (cursor.isNull(index)) null else cursor.getLong(index))
            }
        }
    }

    /**
     * For series, the raw network string goes into TvSeries.originalNetwork.
     */
    object OriginalNetworkBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(ORIGINAL_NETWORK.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.TV_SERIES) {
                (item as TvSeries).originalNetwork = cursor.getString(index)
            }
        }
    }

    /**
     * For series, a null cell gives -1, otherwise the Int value.
     */
    object DiscRunningTimeBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(DISC_RUNNING_TIME.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.TV_SERIES) {
                (item as TvSeries).discRunningTime = if (cursor.isNull(index)) -1 else cursor.getInt(index)
            }
        }
    }

    /**
     * Series and episodes each store countryFirstAired as null for a null cell or a rejected
     * timestamp. Other types fall into else -> Unit, so nothing throws.
     */
    object CountryFirstAiredBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(COUNTRY_FIRST_AIRED.columnName)
            if (index == -1) {
                return
            }
            when (item.itemType) {
                MediaType2.TV_SERIES -> (item as TvSeries).countryFirstAired = (if (cursor.isNull(index)) null else cursor.getLong(index).takeIf { MediaUtils.isValidTimestamp(it) })
                MediaType2.TV_SERIES_EPISODE -> (item as TvSeriesEpisode).countryFirstAired = (if (cursor.isNull(index)) null else cursor.getLong(index).takeIf { MediaUtils.isValidTimestamp(it) })
                else -> Unit
            }
        }
    }

    /**
     * For episodes, a null cell gives -1 in seasonNumber, otherwise the Int value.
     */
    object SeasonNumberBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(SEASON_NUMBER.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.TV_SERIES_EPISODE) {
                (item as TvSeriesEpisode).seasonNumber = if (cursor.isNull(index)) -1 else cursor.getInt(index)
            }
        }
    }

    /**
     * For episodes, a null cell gives -1 in episodeNumber, otherwise the Int value.
     */
    object EpisodeNumberBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(EPISODE_NUMBER.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.TV_SERIES_EPISODE) {
                (item as TvSeriesEpisode).episodeNumber = if (cursor.isNull(index)) -1 else cursor.getInt(index)
            }
        }
    }

    /**
     * Stores the raw serie_item_id_on_server string on episodes only, leaving disc rows to
     * ConnectedSerieItemIdBinder.
     */
    object SerieItemIdOnServerBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(SERIE_ITEM_ID_ON_SERVER.columnName)
            if (index == -1) {
                return
            }
            if (item.itemType == MediaType2.TV_SERIES_EPISODE) {
                (item as TvSeriesEpisode).serieItemIdOnServer = cursor.getString(index)
            }
        }
    }

    /**
     * For episodes, converts first_aired_country with Country.fromInnerNameString, the same
     * converter used for the other country columns. Non-episodes are ignored.
     */
    object FirstAiredCountryBinder : (BaseCollectionItem, Cursor) -> Unit {
        override fun invoke(item: BaseCollectionItem, cursor: Cursor) {
            val index = cursor.getColumnIndex(FIRST_AIRED_COUNTRY.columnName)
            if (index == -1) {
                return
            }
            // TvSeriesEpisode stores the inner name of the country in this column.
            if (item.itemType == MediaType2.TV_SERIES_EPISODE) {
                (item as TvSeriesEpisode).firstAiredCountry = Country.fromInnerNameString(cursor.getString(index))
            }
        }
    }
}
