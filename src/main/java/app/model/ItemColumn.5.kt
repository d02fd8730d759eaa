package app.model

import android.database.Cursor
import android.text.TextUtils

import dk.alvelor.mymovies3forandroidfree.R

/**
 * One entry per item field. key is what fromColumnName matches against, and columnName can differ
 * from it (ROWID: "rowid" vs "_rowid", GROUP: "_group_id" vs "group_name"). itemTypes decides
 * which getXFields lists include the entry. loader is null for every entry with an empty key and
 * also for ID_ON_SERVER, so callers must check for null before invoking it.
 */
enum class ItemColumn(
	val key: String, val columnName: String, val titleResId: Int,
	val itemTypes: ArrayList<MediaType2>, val loader: ((Item, Cursor) -> Unit)?
) {
	/**
	 * Fallback result of fromColumnName for empty or unknown keys. Its itemTypes is empty, so none
	 * of the getXFields lists ever contains it.
	 */
	UNDEFINED(
		"",
		"",
		R.string.empty_string,
		arrayListOf(),
		null
	),
	/**
	 * The SERVICE_FIELD_ entries have an empty key and no loader, so fromColumnName never returns
	 * them. They still appear in getDiscFields, and WRITER and DIRECTOR also appear in
	 * getMovieFields, so list consumers must cope with an empty key and a null loader.
	 */
	SERVICE_FIELD_PHYSICAL_DISCS_DISC_IDS(
		"",
		"",
		R.string.disc_ids,
		arrayListOf(MediaType2.DISC),
		null
	),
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
	 * Has a key but no loader: fromColumnName finds this entry, but there is no loader to run for
	 * it.
	 */
	ID_ON_SERVER(
		"id_on_server",
		"id_on_server",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		null
	),
	TITLE("title", "title", R.string.title, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE), ::TitleBinder),
	SORT_TITLE(
		"sort_title",
		"sort_title",
		R.string.sort_title,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::SortTitleBinder
	),
	DESCRIPTION(
		"description",
		"description",
		R.string.details_description,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::DescriptionReader
	),
	RATING(
		"rating",
		"rating",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::RatingBinder
	),
	/**
	 * Differs from RATING only by the leading underscore, as TITLE/PERSONAL_TITLE,
	 * SORT_TITLE/PERSONAL_SORT_TITLE and DATA_CHANGED/PERSONAL_DATA_CHANGED do. A key passed with
	 * or without the underscore therefore resolves to a different entry.
	 */
	PERSONAL_RATING(
		"_rating",
		"_rating",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::PersonalRatingSetter
	),
	/**
	 * Key and columnName differ here. fromColumnName("rowid") returns ROWID, but
	 * fromColumnName("_rowid") returns UNDEFINED.
	 */
	ROWID("rowid", "_rowid", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE), ::RowIdMapper),
	ACTORS_COUNT(
		"actors_count",
		"actors_count",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::ActorsCountSetter
	),
	ACTUALLY_LOADED_ACTORS(
		"actually_loaded_actors",
		"actually_loaded_actors",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::ActuallyLoadedActorsBinder
	),
	PERSONAL_DATA_CHANGED(
		"_data_changed",
		"_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::PersonalDataChangedBinder
	),
	IMDB(
		"imdb_id", "imdb_id",
		R.string.details_imdb_id,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::ImdbIdMapper
	),
	COMPLETENESS(
		"completeness",
		"completeness",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::CompletenessReader
	),
	PERSONAL_ONLINE(
		"_online",
		"_online",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::PersonalOnlineBinder
	),
	PERSONAL_ADDED_DATE(
		"_added_date", "_added_date",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::PersonalAddedDateSetter
	),
	CHECKED(
		"_checked",
		"_checked",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		::CheckedReader
	),
	/**
	 * Key and columnName differ here. fromColumnName("_group_id") returns GROUP, while
	 * fromColumnName("group_name") returns UNDEFINED.
	 */
	GROUP("_group_id", "group_name", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES), ::GroupReader),
	COLLECTION_NUMBER(
		"_collection_num",
		"_collection_num",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		::CollectionNumberReader
	),
	TAGS("_tags", "_tags", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES), ::TagsReader),
	NOTES("_notes", "_notes", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES), ::NotesBinder),
	INVISIBLE_TO_FRIENDS(
		"_invisible_to_friends",
		"_invisible_to_friends",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		::InvisibleToFriendsBinder
	),
	EXCLUDE_FROM_ONLINE_COLLECTION(
		"_exclude_online_collection",
		"_exclude_online_collection",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		::ExcludeFromOnlineCollectionMapper
	),
	PERSONAL_SORT_TITLE(
		"_sort_title",
		"_sort_title",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		::PersonalSortTitleMapper
	),
	PERSONAL_TITLE(
		"_title",
		"_title",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		::PersonalTitleMapper
	),
	DATA_CHANGED(
		"data_changed",
		"data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::DataChangedBinder
	),
	RUNNING_TIME(
		"running_time",
		"running_time",
		R.string.details_running_time,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES),
		::RunningTimeBinder
	),
	CONDITION(
		"_condition",
		"_condition",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		::ConditionBinder
	),
	LOCATION("_location", "_location", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE), ::LocationBinder),
	LENT_TO("_lent_to", "_lent_to", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE), ::LentToBinder),
	LENT_DUE("_lent_due", "_lent_due", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE), ::LentDueBinder),
	PURCHASE_DATE(
		"_purchase_date",
		"_purchase_date",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		::PurchaseDateBinder
	),
	PURCHASE_PRICE(
		"_purchase_price", "_purchase_price",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		::PurchasePriceBinder
	),
	PURCHASE_CURRENCY(
		"_purchase_curr", "_purchase_curr",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		::PurchaseCurrencyBinder
	),
	PURCHASE_PLACE(
		"_purchase_place",
		"_purchase_place",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		::PurchasePlaceBinder
	),
	VALUE_DATE(
		"_value_date",
		"_value_date",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		::ValueDateSetter
	),
	VALUE_PRICE(
		"_value_price", "_value_price",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		::ValuePriceSetter
	),
	VALUE_CURRENCY(
		"_value_curr", "_value_curr",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		::ValueCurrencySetter
	),
	PRODUCTION_YEAR(
		"production_year", "production_year", R.string.details_production_year,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		::ProductionYearSetter
	),
	IS_PERSONS_COMPLETE(
		"is_persons_complete", "is_persons_complete",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE), ::PersonsCompleteReader
	),
	/**
	 * Key "country_country_id" differs from columnName "country_name", and only the key resolves
	 * through fromColumnName.
	 */
	SETTINGS_COUNTRY(
		"country_country_id", "country_name",
		R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::SettingsCountryReader
	),
	SETTINGS_LANGUAGE(
		"language", "language",
		R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::SettingsLanguageReader
	),
	ONLY_DISC_CONNECTED(
		"_only_on_disc_item", "_only_on_disc_item",
		R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		::OnlyDiscConnectedBinder
	),
	PERSONAL_TYPE(
		"_type", "_type",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		::PersonalTypeBinder
	),
	COUNTRY_DATA_CHANGED(
		"country_data_changed", "country_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::CountryDataChangedBinder
	),
	COUNTRY_NEUTRAL_DATA_CHANGED(
		"country_data_changed_neutral", "country_data_changed_neutral",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		::CountryNeutralDataChangedBinder
	),
	COUNTRY_PARENTAL_RATING(
		"country_parental_rating", "country_parental_rating",
		R.string.details_parental_rating,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		::CountryParentalRatingMapper
	),
	LANGUAGE_DATA_CHANGED(
		"language_data_changed", "language_data_changed",
		R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::LanguageDataChangedMapper
	),
	LANGUAGE_ENGLISH_DATA_CHANGED(
		"language_data_changed_en", "language_data_changed_en",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::LanguageEnglishDataChangedMapper
	),
	ENGLISH_FIELDS(
		"en_fields", "en_fields",
		R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::EnglishFieldsBinder
	),
	NEUTRAL_FIELDS(
		"neutral_fields", "neutral_fields",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		::NeutralFieldsBinder
	),
	STATUS(
		"status", "status",
		R.string.status,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		::StatusBinder
	),
	POSTER_HASH("_posterHash", "_posterHash", R.string.empty_string, arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES), ::PosterHashBinder),
	PERSONAL_DISC_CONNECTED(
		"_disc_connected", "_disc_connected",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE, MediaType2.TV_SERIES),
		::PersonalDiscConnectedBinder
	),
	ORIGINAL_FIRST_AIRED(
		"first_aired",
		"first_aired",
		R.string.original_first_aired,
		arrayListOf(MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::OriginalFirstAiredBinder
	),
	COUNTRY_FIRST_AIRED(
		"country_first_aired",
		"country_first_aired",
		R.string.first_aired,
		arrayListOf(MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE),
		::CountryFirstAiredBinder
	),
	/**
	 * Shares the key "country_id" with ORIGINAL_COUNTRY. Because this entry is declared first,
	 * fromColumnName("country_id") returns RELEASE_COUNTRY. Moving either entry changes which one
	 * the lookup yields.
	 */
	RELEASE_COUNTRY(
		"country_id", "release_country_name",
		R.string.release_country, arrayListOf(MediaType2.DISC),
		::ReleaseCountryBinder
	),
	/**
	 * Shares the key "serie_item_id_on_server" with SERIE_ITEM_ID_ON_SERVER. This entry is
	 * declared first, so it is the one fromColumnName returns.
	 */
	CONNECTED_SERIE_ITEM_ID(
		"serie_item_id_on_server", "serie_item_id_on_server", R.string.tv_series_mapping,
		arrayListOf(MediaType2.DISC),
		::ConnectedSerieItemIdBinder
	),
	CONNECTED_MOVIE_ITEM_ID(
		"movie_item_id_on_server",
		"movie_item_id_on_server",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::ConnectedMovieItemIdBinder
	),
	IS_3D("is3D", "is3D", R.string.empty_string, arrayListOf(MediaType2.DISC), ::Is3dSetter),
	IS_BOX_SET("is_box_set", "is_box_set", R.string.empty_string, arrayListOf(MediaType2.DISC), ::BoxSetSetter),
	IS_BOX_SET_ON_SERVER(
		"is_box_set_on_server", "is_box_set_on_server",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::BoxSetOnServerSetter
	),
	IS_BOX_SET_PARENT_IN_COLLECTION(
		"is_box_set_parent_in_collection", "is_box_set_parent_in_collection",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::BoxSetParentReader
	),
	COVERS_CHANGED(
		"covers_changed", "covers_changed", R.string.empty_string,
		arrayListOf(MediaType2.DISC), ::CoversChangedReader
	),
	COVERS_LOCKED("covers_locked", "covers_locked", R.string.empty_string, arrayListOf(MediaType2.DISC), ::CoversLockedReader),
	DATA_LOCKED("data_locked", "data_locked", R.string.empty_string, arrayListOf(MediaType2.DISC), ::DataLockedReader),
	BARCODE(
		"barcode", "barcode", R.string.details_barcode, arrayListOf(MediaType2.DISC),
		::BarcodeBinder
	),
	ASPECT_RATIO(
		"aspect_ratio", "aspect_ratio", R.string.details_aspect_ratio,
		arrayListOf(MediaType2.DISC),
		::AspectRatioBinder
	),
	VIDEO_STANDARD(
		"video_standard", "video_standard",
		R.string.format, arrayListOf(MediaType2.DISC),
		::VideoStandardBinder
	),
	RELEASE_DATE(
		"release_date", "release_date",
		R.string.details_release_date, arrayListOf(MediaType2.DISC),
		::ReleaseDateBinder
	),
	COVER_TYPE("cover_type", "cover_type", R.string.cover_type, arrayListOf(MediaType2.DISC), ::CoverTypeMapper),
	MEDIA_TYPE("media_type", "media_type", R.string.media_type, arrayListOf(MediaType2.DISC), ::MediaTypeMapper),
	EXTRA_FEATURES(
		"extra_features",
		"extra_features",
		R.string.extra_materials,
		arrayListOf(MediaType2.DISC),
		::ExtraFeaturesBinder
	),
	MAX_COVER_WIDTH_FRONT(
		"max_cover_width_front", "max_cover_width_front",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::MaxCoverWidthFrontBinder
	),
	MAX_COVER_HEIGHT_FRONT(
		"max_cover_height_front", "max_cover_height_front",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::MaxCoverHeightFrontBinder
	),
	MAX_COVER_WIDTH_BACK(
		"max_cover_width_back", "max_cover_width_back",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::MaxCoverWidthBackBinder
	),
	MAX_COVER_HEIGHT_BACK(
		"max_cover_height_back", "max_cover_height_back",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::MaxCoverHeightBackBinder
	),
	IS_NO_EXTRA("is_no_extra", "is_no_extra", R.string.empty_string, arrayListOf(MediaType2.DISC), ::IsNoExtraBinder),
	PARENT_ID_ON_SERVER(
		"parent_id_on_server", "parent_id_on_server", R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::ParentIdOnServerBinder
	),
	LOCAL_ID("local_id", "local_id", R.string.empty_string, arrayListOf(MediaType2.DISC), ::LocalIdBinder),
	IS_LOCAL("is_local", "is_local", R.string.empty_string, arrayListOf(MediaType2.DISC), ::IsLocalBinder),
	PARENTAL_RATING(
		"parental_rating", "parental_rating", R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::ParentalRatingBinder
	),
	PARENTAL_DESCRIPTION(
		"parental_description", "parental_description",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::ParentalDescriptionSetter
	),
	SERIE_PARENTAL_RATING(
		"serie_parental_rating", "serie_parental_rating",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::SerieParentalRatingSetter
	),
	ADULT_PARENTAL_RATING(
		"adult_parental_rating", "adult_parental_rating",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::AdultParentalRatingSetter
	),
	MASTERED_IN_4K("mastered_in_4K", "mastered_in_4K", R.string.empty_string, arrayListOf(MediaType2.DISC), ::Mastered4kSetter),
	IS_SLIP_COVER("slip_cover", "slip_cover", R.string.empty_string, arrayListOf(MediaType2.DISC), ::SlipCoverReader),
	IS_NO_IMDB_ID(
		"is_no_imdb_id", "is_no_imdb_id",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::NoImdbIdReader
	),
	EDITION("edition", "edition", R.string.empty_string, arrayListOf(MediaType2.DISC), ::EditionReader),
	IS_WORK_AS_TV_SERIES(
		"work_as_tvseries", "work_as_tvseries",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::WorkAsTvSeriesReader
	),
	IS_NO_SUBTITLES(
		"is_no_subtitles", "is_no_subtitles",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::IsNoSubtitlesBinder
	),
	IS_PERSONS_INHERITED(
		"is_persons_inherited", "is_persons_inherited",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::IsPersonsInheritedBinder
	),
	IS_DATA_PERSONALIZED(
		"is_data_personalized", "is_data_personalized",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::IsDataPersonalizedBinder
	),
	IS_COVERS_PERSONALIZED(
		"is_covers_personalized", "is_covers_personalized",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC),
		::CoversPersonalizedMapper
	),
	IS_PERSONAL("_personal", "_personal", R.string.empty_string, arrayListOf(MediaType2.DISC), ::PersonalFlagMapper),
	EXCLUDE_FROM_MOBILE_SOFTWARE(
		"_exclude_mobile_software", "_exclude_mobile_software", R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE),
		::ExcludeFromMobileSoftwareMapper
	),
	TITLE_LOCATIONS(
		"_title_locations",
		"_title_locations",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.TV_SERIES_EPISODE),
		::TitleLocationsBinder
	),
	DUNE_PATHS(
		"_dune_paths",
		"_dune_paths",
		R.string.empty_string,
		arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES_EPISODE),
		::DunePathsBinder
	),
	XBMC_PATHS("_xbmc_paths", "_xbmc_paths", R.string.empty_string, arrayListOf(MediaType2.DISC), ::XbmcPathsBinder),
	ORIGINAL_TITLE(
		"original_title",
		"original_title",
		R.string.original_title,
		arrayListOf(MediaType2.MOVIE),
		::OriginalTitleBinder
	),
	TAGLINE(
		"tagline",
		"tagline",
		R.string.details_tagline,
		arrayListOf(MediaType2.MOVIE),
		::TaglineBinder
	),
	ADULT(
		"adult",
		"adult",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE),
		::AdultBinder
	),
	BUDGET(
		"budget",
		"budget",
		R.string.details_budget,
		arrayListOf(MediaType2.MOVIE),
		::BudgetMapper
	),
	REVENUE(
		"revenue",
		"revenue",
		R.string.details_revenue,
		arrayListOf(MediaType2.MOVIE),
		::RevenueMapper
	),
	/**
	 * Titles are not unique. This entry uses the same resource as RELEASE_DATE, COUNTRY_STATUS
	 * shares one with STATUS, and COUNTRY_RUNNING_TIME shares one with RUNNING_TIME. A title
	 * resource cannot identify an entry.
	 */
	COUNTRY_RELEASE_DATE(
		"country_release_date", "country_release_date",
		R.string.details_release_date,
		arrayListOf(MediaType2.MOVIE),
		::CountryReleaseDateBinder
	),
	COUNTRY_WEBSITE(
		"country_website", "country_website",
		R.string.details_website,
		arrayListOf(MediaType2.MOVIE),
		::CountryWebsiteBinder
	),
	YOUTUBE_TRAILER(
		"youtube_trailer_id", "youtube_trailer_id",
		R.string.youtube_trailer_id, arrayListOf(MediaType2.MOVIE),
		::YoutubeTrailerBinder
	),
	COUNTRY_PARENTAL_DESCRIPTION(
		"country_parental_description", "country_parental_description",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE),
		::CountryParentalDescriptionBinder
	),
	PERSONAL_PATH("_path", "_path", R.string.empty_string, arrayListOf(MediaType2.MOVIE), ::PersonalPathBinder),
	PERSONAL_PATH_TYPE(
		"_path_type", "_path_type",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE),
		::PersonalPathTypeBinder
	),
	LOCAL_TRAILER(
		"_local_trailer", "_local_trailer",
		R.string.empty_string,
		arrayListOf(MediaType2.MOVIE),
		::LocalTrailerBinder
	),
	/**
	 * The key "country_id" is also used by RELEASE_COUNTRY, which is declared earlier, so
	 * fromColumnName never returns this entry.
	 */
	ORIGINAL_COUNTRY("country_id", "original_country_name", R.string.original_country, arrayListOf(MediaType2.TV_SERIES), ::OriginalCountryBinder),
	ORIGINAL_AIR_TIME("air_time", "air_time", R.string.empty_string, arrayListOf(MediaType2.TV_SERIES), ::OriginalAirTimeBinder),
	ORIGINAL_NETWORK("network", "network", R.string.original_network, arrayListOf(MediaType2.TV_SERIES), ::OriginalNetworkBinder),
	DISC_RUNNING_TIME(
		"disc_running_time",
		"disc_running_time",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES),
		::DiscRunningTimeBinder
	),
	COUNTRY_NETWORK(
		"country_network", "country_network",
		R.string.network, arrayListOf(MediaType2.TV_SERIES),
		::NetworkSetter
	),
	COUNTRY_STATUS(
		"country_status", "country_status",
		R.string.status, arrayListOf(MediaType2.TV_SERIES),
		::CountryStatusSetter
	),
	COUNTRY_RUNNING_TIME(
		"country_running_time", "country_running_time",
		R.string.details_running_time, arrayListOf(MediaType2.TV_SERIES),
		::CountryRunningTimeSetter
	),
	COUNTRY_AIR_TIME(
		"country_air_time", "country_air_time",
		R.string.air_time, arrayListOf(MediaType2.TV_SERIES),
		::CountryAirTimeSetter
	),
	COUNTRY_AIR_DAY(
		"country_air_day", "country_air_day",
		R.string.air_day, arrayListOf(MediaType2.TV_SERIES),
		::CountryAirDaySetter
	),
	LAST_EPISODE_ADDED(
		"_last_episode_added", "_last_episode_added",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES), ::LastEpisodeAddedReader
	),
	LAST_EPISODE_PERSONAL_DATA_CHANGED(
		"_last_episode_personal_data_changed", "_last_episode_personal_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES), ::LastEpisodePersonalDataReader
	),
	LAST_EPISODE_DATA_CHANGED(
		"last_episode_data_changed", "last_episode_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES), ::LastEpisodeDataReader
	),
	LAST_EPISODE_COUNTRY_DATA_CHANGED(
		"last_episode_country_data_changed", "last_episode_country_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES), ::LastEpisodeCountryDataChangedBinder
	),
	LAST_EPISODE_NEUTRAL_COUNTRY_DATA_CHANGED(
		"last_episode_country_data_changed_neutral", "last_episode_country_data_changed_neutral",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES),
		::LastEpisodeNeutralCountryDataChangedBinder
	),
	LAST_EPISODE_LANGUAGE_DATA_CHANGED(
		"last_episode_language_data_changed", "last_episode_language_data_changed",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES),
		::LastEpisodeLanguageDataChangedBinder
	),
	LAST_EPISODE_LANGUAGE_ENGLISH_DATA_CHANGED(
		"last_episode_language_data_changed_en", "last_episode_language_data_changed_en",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES),
		::LastEpisodeLanguageChangedMapper
	),
	PRODUCTION_CODE(
		"production_code", "production_code",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::ProductionCodeMapper
	),
	ABSOLUTE_NUMBER(
		"absolut_number", "absolut_number",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::AbsoluteNumberMapper
	),
	DVD_DISC_ID(
		"dvddisc_id",
		"dvddisc_id",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::DvdDiscIdBinder
	),
	DVD_SEASON("dvdseason", "dvdseason", R.string.empty_string, arrayListOf(MediaType2.TV_SERIES_EPISODE), ::DvdSeasonBinder),
	DVD_EPISODE_NUMBER(
		"dvdepisode_number",
		"dvdepisode_number",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::DvdEpisodeNumberBinder
	),
	DVD_CHAPTER("dvdchater", "dvdchater", R.string.empty_string, arrayListOf(MediaType2.TV_SERIES_EPISODE), ::DvdChapterBinder),
	IS_IN_COLLECTION(
		"_is_in_collection", "_is_in_collection",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::IsInCollectionBinder
	),
	IS_DATA_LOADED(
		"data_loaded", "data_loaded",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::IsDataLoadedBinder
	),
	SEASON_NUMBER(
		"season_number", "season_number",
		R.string.season_number, arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::SeasonNumberBinder
	),
	EPISODE_NUMBER(
		"episode_number", "episode_number",
		R.string.episode_number, arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::EpisodeNumberBinder
	),
	/**
	 * Same key as CONNECTED_SERIE_ITEM_ID, which is declared earlier, so key lookup never yields
	 * this entry.
	 */
	SERIE_ITEM_ID_ON_SERVER(
		"serie_item_id_on_server", "serie_item_id_on_server",
		R.string.empty_string, arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::SerieItemIdOnServerBinder
	),
	FIRST_AIRED_COUNTRY(
		"first_aired_country", "first_aired_country",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::FirstAiredCountryBinder
	),
	SERIE_ITEM_ID(
		"serie_item_id", "serie_item_id",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::SerieItemIdSetter
	),
	IS_COVER_LOADED(
		"cover_loaded", "cover_loaded",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::CoverLoadedSetter
	),
	IS_IN_DATABASE(
		"_is_in_database", "_is_in_database",
		R.string.empty_string,
		arrayListOf(MediaType2.TV_SERIES_EPISODE),
		::InDatabaseSetter
	),
	IMAGE_HASH("_imageHash", "_imageHash", R.string.empty_string, arrayListOf(MediaType2.TV_SERIES_EPISODE), ::ImageHashSetter),

	/**
	 * PERSONS through SPOKEN_LANGUAGES have an empty key and a null loader. fromColumnName cannot
	 * return them, but the getXFields lists include them according to itemTypes.
	 */
	PERSONS("", "", R.string.empty_string, arrayListOf(MediaType2.DISC, MediaType2.MOVIE, MediaType2.TV_SERIES, MediaType2.TV_SERIES_EPISODE), null),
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

	companion object {
		/**
		 * Fixed order, and a new list on every call. The entries do not all share media types:
		 * ONLY_DISC_CONNECTED and PERSONAL_TYPE list only MOVIE and TV_SERIES, while CONDITION,
		 * LOCATION, LENT_*, PURCHASE_* and VALUE_* list only DISC and MOVIE. CATEGORIES and
		 * WATCHED_EVENTS have no loader. A caller working on one media type has to check itemTypes
		 * itself.
		 */
		fun getUserFields(): ArrayList<ItemColumn> = arrayListOf(
			ItemColumn.COLLECTION_NUMBER, ItemColumn.GROUP, ItemColumn.PERSONAL_RATING, ItemColumn.LOCATION,
			ItemColumn.NOTES, ItemColumn.EXCLUDE_FROM_ONLINE_COLLECTION, ItemColumn.INVISIBLE_TO_FRIENDS, ItemColumn.PURCHASE_DATE,
			ItemColumn.PURCHASE_PRICE, ItemColumn.PURCHASE_CURRENCY, ItemColumn.PURCHASE_PLACE, ItemColumn.VALUE_DATE, ItemColumn.VALUE_PRICE,
			ItemColumn.VALUE_CURRENCY, ItemColumn.CONDITION, ItemColumn.PERSONAL_TITLE, ItemColumn.PERSONAL_SORT_TITLE, ItemColumn.LENT_TO,
			ItemColumn.LENT_DUE, ItemColumn.TAGS, ItemColumn.CATEGORIES, ItemColumn.ONLY_DISC_CONNECTED, ItemColumn.PERSONAL_TYPE,
			ItemColumn.PERSONAL_DATA_CHANGED, ItemColumn.WATCHED_EVENTS
		)

		/**
		 * Result follows declaration order and is a new list on each call, built by scanning every
		 * entry. It includes entries with an empty key and a null loader, such as
		 * SERVICE_FIELD_FRONT_COVER and AUDIO_TRACKS.
		 */
		fun getDiscFields(): ArrayList<ItemColumn> = values().filterTo(arrayListOf()) { it.itemTypes.contains(MediaType2.DISC) }

		fun getMovieFields(): ArrayList<ItemColumn> = values().filterTo(arrayListOf()) { it.itemTypes.contains(MediaType2.MOVIE) }

		fun getSeriesFields(): ArrayList<ItemColumn> = values().filterTo(arrayListOf()) { it.itemTypes.contains(MediaType2.TV_SERIES) }

		/**
		 * TV_SERIES_EPISODE is checked separately from TV_SERIES. An entry listing only TV_SERIES,
		 * such as ORIGINAL_AIR_TIME, is not in this list.
		 */
		fun getEpisodeFields(): ArrayList<ItemColumn> = values().filterTo(arrayListOf()) { it.itemTypes.contains(MediaType2.TV_SERIES_EPISODE) }

		/**
		 * Matches on key, not columnName, despite the parameter name. Never returns null; any key
		 * that matches nothing yields UNDEFINED.
		 */
		fun fromColumnName(columnName: String): ItemColumn {
			// Empty input returns UNDEFINED without scanning. Otherwise the result would be the
			// first declared entry with an empty key, which is UNDEFINED only because it is
			// declared first.
			if (TextUtils.isEmpty(columnName)) {
				return UNDEFINED
			}
			// Linear scan in declaration order with an exact, case-sensitive comparison.
			// "mastered_in_4K" finds MASTERED_IN_4K, but "mastered_in_4k" returns UNDEFINED. For
			// duplicate keys, the earlier entry always wins.
			return values().firstOrNull { it.key == columnName } ?: UNDEFINED
		}
	}
}
