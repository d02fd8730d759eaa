-- Schema of the local collection database (assets/movies.sqlite is made from this file).
-- Tables and columns are those the app's queries read and write (app/database, database/tasks,
-- app/model ItemColumn and the model classes). actually_loaded_actors is left out on purpose:
-- MigrationTask adds it on the first start. countries, the custom groups, the LaserDisc type and
-- the adding_* tables are filled or made at run time by MovieDatabase.initialize.

CREATE TABLE audiotracks (
    channels TEXT,
    disc_item_id NUMERIC,
    name TEXT,
    type TEXT
);
CREATE TABLE categories (
    disc_item_id NUMERIC,
    movie_item_id NUMERIC,
    name TEXT,
    serie_item_id NUMERIC
);
CREATE TABLE countries (
    localized_name TEXT,
    name TEXT
);
CREATE TABLE digital_copies (
    name TEXT,
    name_internal TEXT
);
CREATE TABLE disc_item_episodes (
    disc_item_id NUMERIC,
    episode_number NUMERIC,
    season_number NUMERIC
);
CREATE TABLE disc_item_types (
    name TEXT,
    sort NUMERIC
);
CREATE TABLE disc_items (
    _added_date NUMERIC,
    _checked NUMERIC DEFAULT 0,
    _collection_num NUMERIC,
    _condition TEXT,
    _data_changed NUMERIC DEFAULT 0,
    _dune_paths TEXT,
    _exclude_mobile_software NUMERIC DEFAULT 0,
    _exclude_online_collection NUMERIC DEFAULT 0,
    _group_id NUMERIC,
    _invisible_to_friends NUMERIC DEFAULT 0,
    _lent_due NUMERIC,
    _lent_to TEXT,
    _location TEXT,
    _notes TEXT,
    _online NUMERIC DEFAULT 0,
    _personal NUMERIC DEFAULT 0,
    _purchase_curr NUMERIC,
    _purchase_date NUMERIC,
    _purchase_place TEXT,
    _purchase_price NUMERIC,
    _rating NUMERIC,
    _sort_title TEXT,
    _tags TEXT,
    _title TEXT,
    _title_locations TEXT,
    _value_curr NUMERIC,
    _value_date NUMERIC,
    _value_price NUMERIC,
    _xbmc_paths TEXT,
    actors_count NUMERIC,
    adult_parental_rating NUMERIC DEFAULT 0,
    aspect_ratio NUMERIC,
    barcode TEXT,
    completeness NUMERIC,
    country_id NUMERIC,
    cover_type NUMERIC,
    covers_changed NUMERIC DEFAULT 0,
    covers_locked NUMERIC DEFAULT 0,
    data_changed NUMERIC,
    data_locked NUMERIC,
    description TEXT,
    disc_item_type_id NUMERIC,
    edition TEXT,
    extra_features NUMERIC,
    id_on_server TEXT,
    imdb_id TEXT,
    is3D NUMERIC DEFAULT 0,
    is_box_set NUMERIC DEFAULT 0,
    is_box_set_on_server NUMERIC DEFAULT 0,
    is_box_set_parent_in_collection NUMERIC DEFAULT 0,
    is_covers_personalized NUMERIC DEFAULT 0,
    is_data_personalized NUMERIC DEFAULT 0,
    is_local NUMERIC DEFAULT 0,
    is_no_extra NUMERIC DEFAULT 0,
    is_no_imdb_id NUMERIC DEFAULT 0,
    is_no_subtitles NUMERIC DEFAULT 0,
    is_persons_complete NUMERIC DEFAULT 0,
    is_persons_inherited NUMERIC DEFAULT 0,
    local_id NUMERIC,
    mastered_in_4K NUMERIC DEFAULT 0,
    max_cover_height_back NUMERIC,
    max_cover_height_front NUMERIC,
    max_cover_width_back NUMERIC,
    max_cover_width_front NUMERIC,
    media_type TEXT,
    movie_item_id_on_server TEXT,
    original_title TEXT,
    parent_id_on_server TEXT,
    parental_description TEXT,
    parental_rating NUMERIC,
    production_year NUMERIC,
    rating NUMERIC,
    release_date NUMERIC,
    running_time NUMERIC,
    serie_item_id_on_server TEXT,
    serie_parental_rating NUMERIC,
    slip_cover NUMERIC DEFAULT 0,
    sort NUMERIC,
    sort_title TEXT,
    title TEXT,
    video_standard NUMERIC,
    work_as_tvseries NUMERIC DEFAULT 0
);
CREATE TABLE disc_items_digital_copies (
    digital_copy_id NUMERIC,
    disc_item_id NUMERIC
);
CREATE TABLE disc_items_high_dynamic_ranges (
    disc_item_id NUMERIC,
    high_dynamic_range_id NUMERIC
);
CREATE TABLE disc_items_region_codes (
    disc_item_id NUMERIC,
    region_code_id TEXT
);
CREATE TABLE disc_items_types (
    disc_item_id NUMERIC,
    disc_item_type_id NUMERIC
);
CREATE TABLE discs (
    bonus_disc NUMERIC DEFAULT 0,
    digital_copy NUMERIC DEFAULT 0,
    disc_id_side_a TEXT,
    disc_id_side_b TEXT,
    disc_item_id NUMERIC,
    double_sided NUMERIC DEFAULT 0,
    name TEXT,
    sort NUMERIC
);
CREATE TABLE episode_items (
    _added_date NUMERIC,
    _data_changed NUMERIC DEFAULT 0,
    _dune_paths TEXT,
    _imagehash TEXT,
    _is_in_collection NUMERIC DEFAULT 0,
    _is_in_database NUMERIC DEFAULT 0,
    _online NUMERIC DEFAULT 0,
    _rating NUMERIC,
    _title_locations TEXT,
    absolut_number NUMERIC,
    actors_count NUMERIC,
    completeness NUMERIC,
    country_country_id NUMERIC,
    country_data_changed NUMERIC,
    country_first_aired NUMERIC,
    cover_loaded NUMERIC DEFAULT 0,
    data_changed NUMERIC,
    data_loaded NUMERIC DEFAULT 0,
    description TEXT,
    dvdchater NUMERIC,
    dvddisc_id TEXT,
    dvdepisode_number NUMERIC,
    dvdseason NUMERIC,
    en_fields TEXT,
    episode_number NUMERIC,
    first_aired NUMERIC,
    first_aired_country NUMERIC,
    id_on_server TEXT,
    imdb_id TEXT,
    language TEXT,
    language_data_changed TEXT,
    language_data_changed_en TEXT,
    production_code TEXT,
    rating NUMERIC,
    season_number NUMERIC,
    serie_item_id NUMERIC,
    serie_item_id_on_server TEXT,
    sort_title TEXT,
    title TEXT
);
CREATE TABLE genres (
    localized_name TEXT,
    name TEXT
);
CREATE TABLE groups (
    localized_name TEXT,
    name TEXT,
    name_internal TEXT
);
CREATE TABLE high_dynamic_ranges (
    name TEXT,
    name_internal TEXT
);
CREATE TABLE items_genres (
    disc_item_id NUMERIC,
    genre_id NUMERIC,
    movie_item_id NUMERIC,
    serie_item_id NUMERIC
);
CREATE TABLE media_types (
    localized_name TEXT,
    name TEXT
);
CREATE TABLE movie_items (
    _added_date NUMERIC,
    _checked NUMERIC DEFAULT 0,
    _collection_num NUMERIC,
    _condition TEXT,
    _data_changed NUMERIC DEFAULT 0,
    _disc_connected NUMERIC DEFAULT 0,
    _dune_paths TEXT,
    _exclude_mobile_software NUMERIC DEFAULT 0,
    _exclude_online_collection NUMERIC DEFAULT 0,
    _group_id NUMERIC,
    _invisible_to_friends NUMERIC DEFAULT 0,
    _lent_due NUMERIC,
    _lent_to TEXT,
    _local_trailer NUMERIC,
    _location TEXT,
    _notes TEXT,
    _online NUMERIC DEFAULT 0,
    _only_on_disc_item NUMERIC DEFAULT 0,
    _path TEXT,
    _path_type TEXT,
    _posterhash TEXT,
    _purchase_curr NUMERIC,
    _purchase_date NUMERIC,
    _purchase_place TEXT,
    _purchase_price NUMERIC,
    _rating NUMERIC,
    _sort_title TEXT,
    _tags TEXT,
    _title TEXT,
    _type TEXT,
    _value_curr NUMERIC,
    _value_date NUMERIC,
    _value_price NUMERIC,
    actors_count NUMERIC,
    adult NUMERIC DEFAULT 0,
    budget NUMERIC,
    completeness NUMERIC,
    country_country_id NUMERIC,
    country_data_changed NUMERIC,
    country_data_changed_neutral NUMERIC,
    country_parental_description TEXT,
    country_parental_rating NUMERIC,
    country_release_date NUMERIC,
    country_website TEXT,
    data_changed NUMERIC,
    description TEXT,
    en_fields TEXT,
    id_on_server TEXT,
    imdb_id TEXT,
    is_persons_complete NUMERIC DEFAULT 0,
    language TEXT,
    language_data_changed TEXT,
    language_data_changed_en TEXT,
    neutral_fields TEXT,
    original_title TEXT,
    production_year NUMERIC,
    rating NUMERIC,
    revenue NUMERIC,
    running_time NUMERIC,
    sort_title TEXT,
    status NUMERIC,
    tagline TEXT,
    title TEXT,
    youtube_trailer_id NUMERIC
);
CREATE TABLE persons (
    disc_item_id NUMERIC,
    episode_item_id NUMERIC,
    movie_item_id NUMERIC,
    name TEXT,
    role TEXT,
    serie_item_id NUMERIC,
    sort NUMERIC,
    type TEXT
);
CREATE TABLE production_companies (
    movie_item_id NUMERIC,
    name TEXT,
    sort NUMERIC
);
CREATE TABLE production_countries (
    movie_item_id NUMERIC,
    name TEXT,
    sort NUMERIC
);
CREATE TABLE region_codes (
    name TEXT,
    name_internal TEXT
);
CREATE TABLE remotes (
    episode_item_id NUMERIC,
    id NUMERIC,
    movie_item_id NUMERIC,
    name TEXT,
    serie_item_id NUMERIC
);
CREATE TABLE serie_items (
    _added_date NUMERIC,
    _checked NUMERIC DEFAULT 0,
    _collection_num NUMERIC,
    _data_changed NUMERIC DEFAULT 0,
    _disc_connected NUMERIC DEFAULT 0,
    _exclude_online_collection NUMERIC DEFAULT 0,
    _group_id NUMERIC,
    _invisible_to_friends NUMERIC DEFAULT 0,
    _last_episode_added NUMERIC,
    _last_episode_personal_data_changed NUMERIC,
    _notes TEXT,
    _online NUMERIC DEFAULT 0,
    _only_on_disc_item NUMERIC DEFAULT 0,
    _posterhash TEXT,
    _rating NUMERIC,
    _sort_title TEXT,
    _tags TEXT,
    _title TEXT,
    _type TEXT,
    actors_count NUMERIC,
    air_time NUMERIC,
    completeness NUMERIC,
    country_air_day NUMERIC,
    country_air_time NUMERIC,
    country_country_id NUMERIC,
    country_data_changed NUMERIC,
    country_data_changed_neutral NUMERIC,
    country_first_aired NUMERIC,
    country_id NUMERIC,
    country_network NUMERIC,
    country_parental_rating NUMERIC,
    country_running_time NUMERIC,
    country_status NUMERIC,
    data_changed NUMERIC,
    description TEXT,
    disc_running_time NUMERIC,
    en_fields TEXT,
    first_aired NUMERIC,
    id_on_server TEXT,
    imdb_id TEXT,
    language TEXT,
    language_data_changed TEXT,
    language_data_changed_en TEXT,
    last_episode_country_data_changed NUMERIC,
    last_episode_country_data_changed_neutral NUMERIC,
    last_episode_data_changed NUMERIC,
    last_episode_language_data_changed TEXT,
    last_episode_language_data_changed_en TEXT,
    network NUMERIC,
    neutral_fields TEXT,
    rating NUMERIC,
    running_time NUMERIC,
    sort_title TEXT,
    status NUMERIC,
    title TEXT
);
CREATE TABLE spoken_languages (
    movie_item_id NUMERIC,
    name TEXT,
    sort NUMERIC
);
CREATE TABLE studios (
    disc_item_id NUMERIC,
    name TEXT
);
CREATE TABLE subtitles (
    disc_item_id NUMERIC,
    name TEXT
);
CREATE TABLE watched_events (
    before NUMERIC,
    date NUMERIC,
    disc_item_id NUMERIC,
    episode_item_id NUMERIC,
    how TEXT,
    movie_item_id NUMERIC,
    name TEXT,
    notes TEXT
);
-- Fixed lists the app looks rows up in.
-- groups: rowid is OwnershipStatus.storageCode; the custom groups (13-32) come from ensureCustomGroups.
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (1, 'Owned', 'Owned', 'Owned');
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (2, 'Sale', 'Sale', 'Sale');
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (3, 'Trade', 'Trade', 'Trade');
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (4, 'SaleOrTrade', 'SaleOrTrade', 'SaleOrTrade');
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (5, 'PreOwned', 'PreOwned', 'PreOwned');
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (6, 'Ordered', 'Ordered', 'Ordered');
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (7, 'Wished', 'Wished', 'Wished');
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (8, 'Rented', 'Rented', 'Rented');
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (9, 'PreRented', 'PreRented', 'PreRented');
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (10, 'Digital', 'Digital', 'Digital');
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (11, 'Interested', 'Interested', 'Interested');
INSERT INTO groups (rowid, name_internal, name, localized_name) VALUES (12, 'Seen', 'Seen', 'Seen');
-- disc_item_types: rowid is MediaFormat.rank; LaserDisc (5) comes from ensureLaserDiscType.
INSERT INTO disc_item_types (rowid, name, sort) VALUES (1, '4K Ultra HD', 1);
INSERT INTO disc_item_types (rowid, name, sort) VALUES (2, 'Blu-ray', 2);
INSERT INTO disc_item_types (rowid, name, sort) VALUES (3, 'HD DVD', 3);
INSERT INTO disc_item_types (rowid, name, sort) VALUES (4, 'DVD', 4);
-- genres: every name has a string resource named after it (localizeNames, getGenreNames).
INSERT INTO genres (name, localized_name) VALUES ('Action', 'Action');
INSERT INTO genres (name, localized_name) VALUES ('Adventure', 'Adventure');
INSERT INTO genres (name, localized_name) VALUES ('Animation', 'Animation');
INSERT INTO genres (name, localized_name) VALUES ('Anime', 'Anime');
INSERT INTO genres (name, localized_name) VALUES ('Biography', 'Biography');
INSERT INTO genres (name, localized_name) VALUES ('Children', 'Children');
INSERT INTO genres (name, localized_name) VALUES ('Classic', 'Classic');
INSERT INTO genres (name, localized_name) VALUES ('Comedy', 'Comedy');
INSERT INTO genres (name, localized_name) VALUES ('Crime', 'Crime');
INSERT INTO genres (name, localized_name) VALUES ('Documentary', 'Documentary');
INSERT INTO genres (name, localized_name) VALUES ('Drama', 'Drama');
INSERT INTO genres (name, localized_name) VALUES ('Educational', 'Educational');
INSERT INTO genres (name, localized_name) VALUES ('Family', 'Family');
INSERT INTO genres (name, localized_name) VALUES ('Fantasy', 'Fantasy');
INSERT INTO genres (name, localized_name) VALUES ('Film-Noir', 'Film-Noir');
INSERT INTO genres (name, localized_name) VALUES ('Foreign', 'Foreign');
INSERT INTO genres (name, localized_name) VALUES ('History', 'History');
INSERT INTO genres (name, localized_name) VALUES ('Horror', 'Horror');
INSERT INTO genres (name, localized_name) VALUES ('Martial arts', 'Martial arts');
INSERT INTO genres (name, localized_name) VALUES ('Music', 'Music');
INSERT INTO genres (name, localized_name) VALUES ('Musical', 'Musical');
INSERT INTO genres (name, localized_name) VALUES ('Mystery', 'Mystery');
INSERT INTO genres (name, localized_name) VALUES ('Romance', 'Romance');
INSERT INTO genres (name, localized_name) VALUES ('Sci-Fi', 'Sci-Fi');
INSERT INTO genres (name, localized_name) VALUES ('Short', 'Short');
INSERT INTO genres (name, localized_name) VALUES ('Special Interest', 'Special Interest');
INSERT INTO genres (name, localized_name) VALUES ('Sport', 'Sport');
INSERT INTO genres (name, localized_name) VALUES ('Sports', 'Sports');
INSERT INTO genres (name, localized_name) VALUES ('Suspense', 'Suspense');
INSERT INTO genres (name, localized_name) VALUES ('Television', 'Television');
INSERT INTO genres (name, localized_name) VALUES ('Thriller', 'Thriller');
INSERT INTO genres (name, localized_name) VALUES ('War', 'War');
INSERT INTO genres (name, localized_name) VALUES ('Western', 'Western');
INSERT INTO genres (name, localized_name) VALUES ('Reality-TV', 'Reality-TV');
INSERT INTO genres (name, localized_name) VALUES ('Talk Show', 'Talk Show');
INSERT INTO genres (name, localized_name) VALUES ('Game Show', 'Game Show');
INSERT INTO genres (name, localized_name) VALUES ('News', 'News');
-- media_types
INSERT INTO media_types (name, localized_name) VALUES ('DVD', 'DVD');
INSERT INTO media_types (name, localized_name) VALUES ('Blu-ray', 'Blu-ray');
INSERT INTO media_types (name, localized_name) VALUES ('Blu-ray 3D', 'Blu-ray 3D');
INSERT INTO media_types (name, localized_name) VALUES ('HD DVD', 'HD DVD');
INSERT INTO media_types (name, localized_name) VALUES ('Ultra HD', 'Ultra HD');
INSERT INTO media_types (name, localized_name) VALUES ('LaserDisc', 'LaserDisc');
INSERT INTO media_types (name, localized_name) VALUES ('VHS', 'VHS');
INSERT INTO media_types (name, localized_name) VALUES ('UMD', 'UMD');
INSERT INTO media_types (name, localized_name) VALUES ('Video CD', 'Video CD');
INSERT INTO media_types (name, localized_name) VALUES ('Digital Copy', 'Digital Copy');
INSERT INTO media_types (name, localized_name) VALUES ('Custom', 'Custom');
-- name_internal holds the labels of DigitalCopyType, HdrType and RegionCode.
INSERT INTO digital_copies (name, name_internal) VALUES ('Not Included', 'Not Included');
INSERT INTO digital_copies (name, name_internal) VALUES ('Digital Copy (Code)', 'Digital Copy (Code)');
INSERT INTO digital_copies (name, name_internal) VALUES ('Digital Copy (Disc)', 'Digital Copy (Disc)');
INSERT INTO digital_copies (name, name_internal) VALUES ('Digital Copy Plus', 'Digital Copy Plus');
INSERT INTO digital_copies (name, name_internal) VALUES ('Digital HD', 'Digital HD');
INSERT INTO digital_copies (name, name_internal) VALUES ('Disney Digital Copy', 'Disney Digital Copy');
INSERT INTO digital_copies (name, name_internal) VALUES ('Disney e-copy', 'Disney e-copy');
INSERT INTO digital_copies (name, name_internal) VALUES ('iTunes Digital Copy', 'iTunes Digital Copy');
INSERT INTO digital_copies (name, name_internal) VALUES ('UltraViolet', 'UltraViolet');
INSERT INTO digital_copies (name, name_internal) VALUES ('UltraViolet HD', 'UltraViolet HD');
INSERT INTO digital_copies (name, name_internal) VALUES ('Other', 'Other');
INSERT INTO high_dynamic_ranges (name, name_internal) VALUES ('Not Included', 'Not Included');
INSERT INTO high_dynamic_ranges (name, name_internal) VALUES ('HDR10', 'HDR10');
INSERT INTO high_dynamic_ranges (name, name_internal) VALUES ('Dolby Vision', 'Dolby Vision');
INSERT INTO high_dynamic_ranges (name, name_internal) VALUES ('HDR10+', 'HDR10+');
INSERT INTO region_codes (name, name_internal) VALUES ('NoRegionCode', 'NoRegionCode');
INSERT INTO region_codes (name, name_internal) VALUES ('1', '1');
INSERT INTO region_codes (name, name_internal) VALUES ('2', '2');
INSERT INTO region_codes (name, name_internal) VALUES ('3', '3');
INSERT INTO region_codes (name, name_internal) VALUES ('4', '4');
INSERT INTO region_codes (name, name_internal) VALUES ('5', '5');
INSERT INTO region_codes (name, name_internal) VALUES ('6', '6');
INSERT INTO region_codes (name, name_internal) VALUES ('A', 'A');
INSERT INTO region_codes (name, name_internal) VALUES ('B', 'B');
INSERT INTO region_codes (name, name_internal) VALUES ('C', 'C');
