/*
 * Holds one disc title of the collection and moves it between memory and the local SQLite
 * database. The rule methods derive flags and lists from the fields, and copyFrom copies a whole
 * disc over this one. saveToDatabase picks the disc columns and hands them to serialize. serialize
 * finds or inserts the disc_items row by id on server, replaces the child rows and updates the
 * simple columns in one transaction. deserialize reads child tables by the same rowid and the
 * simple columns through each ItemColumn's loader. Both take the database from
 * MovieDatabase.INSTANCE and record the row found in position.
 */
package app.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import app.database.MovieDatabase;
import kotlin.jvm.functions.Function2;

/**
 * A disc title of the collection (a DVD, Blu-ray, ... release), stored in disc_items. The disc
 * carries its covers, the discs of its box set, the physical discs inside the case, the connected
 * movie or TV series, and the technical data of the release.
 */
public class Disc extends BaseCollectionItem {

    /**
     * Final: copyFrom and the database readers fill this object in place rather than replacing it,
     * so callers may keep a reference to it.
     */
    private final CoversInfo coverInfo = new CoversInfo();
    private final MovieData boxSet = new MovieData();
    /**
     * Defaults to UNDEFINED; serialize stores this country's inner name through a lookup in the
     * countries table.
     */
    private Country releaseCountry = Country.UNDEFINED;
    /** -1 marks an unknown year. */
    private int productionYear = -1;
    private String imdbId;
    private String edition;
    private String barcode;
    private String originalTitle;
    private String extraFeatures;
    private String aspectRatio;
    private String mediaType;
    private String connectedSerieItemId;
    private String connectedMovieItemId;
    private String parentIdOnServer;
    private String localId;
    /**
     * Order matters: the first entry is the disc's main format (getDiscItemType), and only that
     * one is written to the disc_item_type_id column.
     */
    private final ArrayList<MediaFormat> discTypes = new ArrayList<>();
    /**
     * Holds both the rating value and its description, which serialize writes as two separate
     * columns; a value of 0 or less counts as unset in getMovieFields.
     */
    private final PlaylistSlot parentalRating = new PlaylistSlot();
    /**
     * -1 by default, as is serieParentalRating; both are written to the database as plain numbers.
     */
    private int adultParentalRating = -1;
    private int serieParentalRating = -1;
    /**
     * Each physical disc carries a relations map from season number to the episode numbers on that
     * disc; the episode methods below read only these maps.
     */
    private final ArrayList<MovieDetails> physicalDiscs = new ArrayList<>();
    /**
     * Besides the subtitle tracks, this list's enabled flag carries the service's "no subtitles"
     * mark (see setNoSubtitlesFlag).
     */
    private final TrackList subtitles = new TrackList();
    private VideoStandard videoStandard = VideoStandard.UNDEFINED;
    private final ArrayList<AudioTrack> audioTracks = new ArrayList<>();
    private final ArrayList<Studio> studios = new ArrayList<>();
    private final ArrayList<String> digitalCopies = new ArrayList<>();
    private final ArrayList<String> regionCodes = new ArrayList<>();
    private final ArrayList<String> highDynamicRanges = new ArrayList<>();
    /**
     * Null means no release date is known; getMovieFields then lists RELEASE_DATE.
     */
    private Long releaseDate;
    private boolean is3d;
    private boolean masteredIn4K;
    private boolean workAsTvSeries;
    private boolean dataLocked;
    private boolean coversLocked;
    private boolean noExtra;
    private boolean dataPersonalized;
    private boolean local;
    /** The match score text of a search reply. */
    private String sortTitle2;
    /** The YouTube trailer id shown for the disc. */
    private String personalTitle;

    /**
     * Every disc is created with its id on the service. serialize refuses to save a disc whose id
     * is empty, because the row is found and inserted by that id.
     */
    public Disc(String idOnServer) {
        super(idOnServer, MediaType2.DISC);
    }

    // ---- rules

    /** 0, the default -1 and the two placeholder years 1900 and 1753 count as no year. */
    public boolean hasProductionYear() {
        // For example, 1999 counts as a year, while 0, -1, 1900 and 1753 do not. getMovieFields
        // relies on this to decide whether PRODUCTION_YEAR is still unset.
        return productionYear > 0 && productionYear != 1900 && productionYear != 1753;
    }

    /** The main format of the disc: the first of its disc types, UNDEFINED when it has none. */
    public MediaFormat getDiscItemType() {
        return discTypes.isEmpty() ? MediaFormat.UNDEFINED : discTypes.get(0);
    }

    public boolean hasConnectedSerie() {
        // An empty or null id counts as no connected series, because TextUtils.isEmpty covers
        // both.
        return !TextUtils.isEmpty(connectedSerieItemId);
    }

    public boolean hasConnectedMovieItem() {
        return !TextUtils.isEmpty(connectedMovieItemId);
    }

    /** True when a physical disc of this title has TV episodes mapped to it. */
    public boolean hasEpisodes() {
        // Stops at the first physical disc whose relations map is not empty; with no physical
        // discs the result is false.
        for (MovieDetails details : physicalDiscs) {
            if (!details.getRelations().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** The seasons the disc's physical discs hold episodes of, each once, in ascending order. */
    public ArrayList<Integer> getSeasonNumbers() {
        // A TreeSet merges seasons that appear on several physical discs and sorts them. For
        // example, discs with relations {2:[1,2]} and {1:[3], 2:[4]} give [1, 2].
        java.util.TreeSet<Integer> seasons = new java.util.TreeSet<>();
        for (MovieDetails details : physicalDiscs) {
            seasons.addAll(details.getRelations().keySet());
        }
        return new ArrayList<>(seasons);
    }

    /** The episode numbers the disc's physical discs hold, one entry per episode of each season. */
    public ArrayList<Integer> getEpisodeNumbers() {
        // Nothing is merged or sorted here: the lists are concatenated in disc order, so the
        // example relations {2:[1,2]} and {1:[3], 2:[4]} give [1, 2, 3, 4], and the same number
        // can appear once per season.
        ArrayList<Integer> episodes = new ArrayList<>();
        for (MovieDetails details : physicalDiscs) {
            for (ArrayList<Integer> list : details.getRelations().values()) {
                episodes.addAll(list);
            }
        }
        return episodes;
    }

    /** The service's "not present" flag of the subtitles, held by the subtitle list. */
    public void setNoSubtitlesFlag(boolean noSubtitles) {
        // The flag is stored in the subtitle list's enabled property. getMovieFields and the
        // IS_NO_SUBTITLES column both read it back from there.
        subtitles.setEnabled(noSubtitles);
    }

    /**
     * Lists the disc fields that are still unset. Strings count as unset when empty, numbers when
     * 0 or less and lists when empty; subtitles the service marks as not present count as set.
     * Extra features and discs have no editor to add them (DiscsView binds nothing), so they are
     * not listed.
     */
    @Override
    public ArrayList<MovieField> getMovieFields() {
        ArrayList<MovieField> list = new ArrayList<>();
        // The cover type is read from the covers object, not from a field of the disc.
        if (TextUtils.isEmpty(coverInfo.getType()))
            list.add(MovieField.COVER_TYPE);
        if (TextUtils.isEmpty(mediaType))
            list.add(MovieField.MEDIA_TYPE);
        if (!hasProductionYear())
            list.add(MovieField.PRODUCTION_YEAR);
        if (getGenres().getNames().isEmpty())
            list.add(MovieField.GENRES);
        if (studios.isEmpty())
            list.add(MovieField.STUDIOS);
        if (videoStandard == VideoStandard.UNDEFINED)
            list.add(MovieField.VIDEO_FORMAT);
        // The running time is kept in the base item's count, the same value the RUNNING_TIME
        // column writes.
        if (getCount() <= 0)
            list.add(MovieField.RUNNING_TIME);
        if (TextUtils.isEmpty(aspectRatio))
            list.add(MovieField.ASPECT_RATIO);
        if (regionCodes.isEmpty())
            list.add(MovieField.REGION_CODES);
        if (releaseDate == null)
            list.add(MovieField.RELEASE_DATE);
        if (parentalRating.getValue() <= 0)
            list.add(MovieField.PARENTAL_RATING);
        if (TextUtils.isEmpty(getDescription()))
            list.add(MovieField.DESCRIPTION);
        if (TextUtils.isEmpty(originalTitle))
            list.add(MovieField.ORIGINAL_TITLE);
        if (audioTracks.isEmpty())
            list.add(MovieField.AUDIO_TRACKS);
        // A disc with no tracks counts as filled in when the subtitle list's enabled flag (the
        // no-subtitles mark) is set.
        if (subtitles.getItems().isEmpty() && !subtitles.getEnabled())
            list.add(MovieField.SUBTITLES);
        return list;
    }

    @Override
    public void copyFrom(BaseCollectionItem item) {
        // The base fields are copied first. When item is not a Disc, only those base fields change
        // and the disc fields stay as they were.
        super.copyFrom(item);
        if (!(item instanceof Disc)) {
            return;
        }
        Disc d = (Disc) item;
        // Covers and box set are copied into the existing objects, so the final fields keep their
        // identity.
        coverInfo.copyFrom(d.coverInfo);
        boxSet.copyFrom(d.boxSet);
        releaseCountry = d.releaseCountry;
        productionYear = d.productionYear;
        imdbId = d.imdbId;
        edition = d.edition;
        barcode = d.barcode;
        originalTitle = d.originalTitle;
        extraFeatures = d.extraFeatures;
        aspectRatio = d.aspectRatio;
        mediaType = d.mediaType;
        connectedSerieItemId = d.connectedSerieItemId;
        connectedMovieItemId = d.connectedMovieItemId;
        parentIdOnServer = d.parentIdOnServer;
        localId = d.localId;
        // Each list is cleared and refilled rather than replaced, which keeps the final fields.
        // The element objects themselves are shared with d, not duplicated.
        discTypes.clear();
        discTypes.addAll(d.discTypes);
        parentalRating.copyFrom(d.parentalRating);
        adultParentalRating = d.adultParentalRating;
        serieParentalRating = d.serieParentalRating;
        physicalDiscs.clear();
        physicalDiscs.addAll(d.physicalDiscs);
        subtitles.copyFrom(d.subtitles);
        videoStandard = d.videoStandard;
        audioTracks.clear();
        audioTracks.addAll(d.audioTracks);
        studios.clear();
        studios.addAll(d.studios);
        digitalCopies.clear();
        digitalCopies.addAll(d.digitalCopies);
        regionCodes.clear();
        regionCodes.addAll(d.regionCodes);
        highDynamicRanges.clear();
        highDynamicRanges.addAll(d.highDynamicRanges);
        releaseDate = d.releaseDate;
        is3d = d.is3d;
        masteredIn4K = d.masteredIn4K;
        workAsTvSeries = d.workAsTvSeries;
        dataLocked = d.dataLocked;
        coversLocked = d.coversLocked;
        noExtra = d.noExtra;
        dataPersonalized = d.dataPersonalized;
        local = d.local;
        sortTitle2 = d.sortTitle2;
        personalTitle = d.personalTitle;
    }

    // ---- local database

    /** Writes every disc column of this disc; change dates that were not loaded keep their stored values. */
    @Override
    public void saveToDatabase() {
        // The disc column list is changed here before it reaches serialize.
        ArrayList<ItemColumn> columns = ItemColumn.Companion.discColumns();
        // With a null timestamp the DATA_CHANGED column would be written as null. Dropping the
        // column leaves the stored change date in place, and COVERS_CHANGED is handled the same
        // way for a null covers media id.
        if (getTimestamp() == null) columns.remove(ItemColumn.DATA_CHANGED);
        if (coverInfo.getMediaId() == null) columns.remove(ItemColumn.COVERS_CHANGED);
        serialize(columns);
    }

    /**
     * Loads dataFields from disc_items (and its child tables) into this disc. Returns null on
     * success or the exception message.
     */
    @Override
    public String deserialize(ArrayList<ItemColumn> dataFields) {
        // Without an open database nothing is read and the disc keeps its current values.
        SQLiteDatabase db = MovieDatabase.INSTANCE.getDatabase();
        if (db == null) {
            return "The local database is not open";
        }
        try {
            // Works on a copy, so that removing the child-table fields below does not change the
            // caller's list. What remains after the four removals are the simple columns.
            ArrayList<ItemColumn> missing = new ArrayList<>(dataFields);
            // Reset to -1 first, so that a disc with no row ends with position -1 instead of the
            // rowid of an earlier disc.
            setPosition(-1);
            Cursor c = db.rawQuery("SELECT rowid FROM disc_items WHERE id_on_server = ?", new String[]{getIdOnServer()});
            if (c.moveToFirst()) {
                setPosition(c.getInt(0));
            }
            c.close();
            // The child tables are keyed by the disc row's rowid, not by the id on server, so this
            // string is the key for every query below.
            String pos = String.valueOf(getPosition());

            // remove returns true only when the field was requested, so each child table is read
            // only on demand. Its list is cleared first, which makes a reload replace rather than
            // append.
            if (missing.remove(ItemColumn.CATEGORIES)) {
                getPeople().getCategories().clear();
                c = db.rawQuery("SELECT name FROM categories WHERE disc_item_id = ?", new String[]{pos});
                while (c.moveToNext()) {
                    String name = c.getString(0);
                    // Empty category names are dropped while reading.
                    if (!TextUtils.isEmpty(name)) {
                        getPeople().getCategories().add(name);
                    }
                }
                c.close();
            }
            if (missing.remove(ItemColumn.WATCHED_EVENTS)) {
                getPeople().getWatchedEvents().clear();
                c = db.rawQuery("SELECT date, name, notes, how, before FROM watched_events WHERE disc_item_id = ?", new String[]{pos});
                while (c.moveToNext()) {
                    WatchedEvent event = new WatchedEvent();
                    // A NULL date stays null instead of becoming 0.
                    event.setDateTimestamp(c.isNull(0) ? null : c.getLong(0));
                    event.setName(c.getString(1));
                    event.setNotes(c.getString(2));
                    event.setHow(c.getString(3));
                    // The before flag is stored as 1 or 0, matching serialize.
                    event.setBefore(c.getInt(4) == 1);
                    getPeople().getWatchedEvents().add(event);
                }
                c.close();
            }
            if (missing.remove(ItemColumn.PERSONS)) {
                getCredits().getPersons().clear();
                c = db.rawQuery("SELECT name, type, role FROM persons WHERE disc_item_id = ?", new String[]{pos});
                while (c.moveToNext()) {
                    SearchFilter person = new SearchFilter();
                    person.setFullName(c.getString(0));
                    // The role column holds the ordinal of PersonRole; a value outside the enum's
                    // range throws, and that exception becomes the returned message.
                    person.setRole(SearchFilter.PersonRole.values()[c.getInt(1)]);
                    person.setTitle(c.getString(2));
                    getCredits().getPersons().add(person);
                }
                c.close();
            }
            if (missing.remove(ItemColumn.GENRES)) {
                getGenres().getNames().clear();
                // Genres are linked through items_genres, so the names come from a sub-select on
                // the genre rowids linked to this disc.
                c = db.rawQuery("SELECT name FROM genres WHERE ROWID IN (SELECT genre_id FROM items_genres WHERE disc_item_id = ?)", new String[]{pos});
                while (c.moveToNext()) {
                    getGenres().getNames().add(c.getString(0));
                }
                c.close();
            }

            StringBuilder query = new StringBuilder("SELECT ");
            boolean any = false;
            for (ItemColumn field : missing) {
                // Fields that are not disc columns, or that have no database key, are left out of
                // the SELECT; this also skips the child-table fields already handled.
                if (!field.getItemTypes().contains(MediaType2.DISC) || TextUtils.isEmpty(field.getKey())) {
                    continue;
                }
                // Group and release country are stored as rowids; the joins below turn them into
                // the group's internal name and the country name.
                if (field == ItemColumn.GROUP) {
                    query.append("groups.name_internal");
                } else if (field == ItemColumn.RELEASE_COUNTRY) {
                    query.append("countries.name");
                } else {
                    query.append("disc_items.").append(field.getKey());
                }
                // Each value is aliased to the field's column name, which is the name its loader
                // then reads from the cursor. For example, requesting GROUP and a plain field F
                // gives "SELECT groups.name_internal AS <group column>, disc_items.<F key> AS <F
                // column> FROM disc_items LEFT JOIN ...".
                query.append(" AS ").append(field.getColumnName()).append(", ");
                any = true;
            }
            if (any) {
                // Removes the trailing ", " left by the last field.
                query.setLength(query.length() - 2);
                query.append(" FROM disc_items");
                // LEFT JOINs keep the disc row even when its group or country id has no matching
                // row, in which case those columns read as NULL.
                query.append(" LEFT JOIN groups ON groups.rowid = disc_items.").append(ItemColumn.GROUP.getKey());
                query.append(" LEFT JOIN countries ON countries.rowid = disc_items.").append(ItemColumn.RELEASE_COUNTRY.getKey());
                query.append(" WHERE disc_items.id_on_server = ?");
                c = db.rawQuery(query.toString(), new String[]{getIdOnServer()});
                // Without a matching row no loader runs and the disc keeps its current values for
                // these fields.
                if (c.moveToFirst()) {
                    for (ItemColumn field : missing) {
                        Function2<? super BaseCollectionItem, ? super Cursor, kotlin.Unit> loader = field.getLoader();
                        // Each loader copies its column from the cursor into this disc.
                        if (loader != null && field.getItemTypes().contains(MediaType2.DISC)) {
                            loader.invoke(this, c);
                        }
                    }
                }
                c.close();
            }
        } catch (Exception ex) {
            // Any failure, including a bad query or an out-of-range role, is reported as the
            // exception's message and not thrown.
            return ex.getMessage();
        }
        return null;
    }

    /**
     * Writes dataFields of this disc to disc_items: an existing row gets those columns updated,
     * a missing row is inserted. Categories, genres and watched events replace their child rows.
     * Returns null on success or a message on failure.
     */
    @Override
    public String serialize(ArrayList<ItemColumn> dataFields) {
        // The row is found and created by the id on server, so an empty id stops the save before
        // the database is touched.
        if (TextUtils.isEmpty(getIdOnServer())) {
            return "Failed to save disc to local database: id on server is empty. Info: item title = " + getTitle();
        }
        SQLiteDatabase db = MovieDatabase.INSTANCE.getDatabase();
        if (db == null) {
            return "The local database is not open";
        }
        // The insert, the child-table replacements and the column update either all commit or,
        // when an exception skips setTransactionSuccessful, all roll back.
        db.beginTransaction();
        try {
            int rowId = -1;
            Cursor c = db.rawQuery("SELECT rowid FROM disc_items WHERE id_on_server = ?", new String[]{getIdOnServer()});
            if (c.moveToFirst()) {
                rowId = c.getInt(0);
            }
            c.close();
            // A disc saved for the first time gets a row holding only its id. The row is then
            // queried again to learn its rowid, and the update below fills in the rest.
            if (rowId == -1) {
                db.execSQL("INSERT INTO disc_items (id_on_server) VALUES (?)", new Object[]{getIdOnServer()});
                c = db.rawQuery("SELECT rowid FROM disc_items WHERE id_on_server = ?", new String[]{getIdOnServer()});
                if (c.moveToFirst()) {
                    rowId = c.getInt(0);
                }
                c.close();
            }
            // The disc keeps the rowid it was saved under, which deserialize also uses as its
            // position.
            setPosition(rowId);
            String pos = String.valueOf(rowId);

            StringBuilder update = new StringBuilder("UPDATE disc_items SET ");
            ArrayList<Object> args = new ArrayList<>();
            for (ItemColumn field : dataFields) {
                // Child tables are replaced, not merged: every row of this disc is deleted and the
                // current list inserted again. An empty list therefore removes them all.
                if (field == ItemColumn.CATEGORIES) {
                    db.execSQL("DELETE FROM categories WHERE disc_item_id = ?", new Object[]{pos});
                    for (String category : getPeople().getCategories()) {
                        db.execSQL("INSERT INTO categories (disc_item_id, name) VALUES (?, ?)", new Object[]{pos, category});
                    }
                    continue;
                }
                if (field == ItemColumn.GENRES) {
                    db.execSQL("DELETE FROM items_genres WHERE disc_item_id = ?", new Object[]{pos});
                    for (String genre : getGenres().getNames()) {
                        // Genre names are trimmed and matched against the genres table; a name
                        // with no row there inserts nothing, so it is silently not linked.
                        db.execSQL("INSERT INTO items_genres (disc_item_id, genre_id) SELECT ?, rowid FROM genres WHERE name = ?", new Object[]{pos, genre.trim()});
                    }
                    continue;
                }
                if (field == ItemColumn.WATCHED_EVENTS) {
                    db.execSQL("DELETE FROM watched_events WHERE disc_item_id = ?", new Object[]{pos});
                    for (WatchedEvent event : getPeople().getWatchedEvents()) {
                        db.execSQL("INSERT INTO watched_events (disc_item_id, date, name, notes, how, before) VALUES (?, ?, ?, ?, ?, ?)",
                                new Object[]{pos, event.getDateTimestamp(), event.getName(), event.getNotes(), event.getHow(), event.getBefore() ? 1 : 0});
                    }
                    continue;
                }
                if (field == ItemColumn.DISC_TYPES) {
                    // the disc's (first) format, by disc_item_types' rowid, which is MediaFormat.rank
                    update.append("disc_item_type_id = ?, ");
                    // With no disc types the column is set to NULL.
                    args.add(discTypes.isEmpty() ? null : getDiscItemType().getRank());
                    continue;
                }
                // The id and rowid identify the row and are never changed by the update. Fields
                // without a key or not used for discs are skipped.
                if (TextUtils.isEmpty(field.getKey()) || !field.getItemTypes().contains(MediaType2.DISC)
                        || field == ItemColumn.ID_ON_SERVER || field == ItemColumn.ROWID) {
                    continue;
                }
                if (field == ItemColumn.GROUP) {
                    // The group's label is turned into its rowid by a sub-select; a label with no
                    // group row stores NULL.
                    update.append(field.getKey()).append(" = (SELECT rowid FROM groups WHERE name_internal = ?), ");
                    args.add(getPeople().getGroup().getLabel());
                } else if (field == ItemColumn.RELEASE_COUNTRY) {
                    update.append(field.getKey()).append(" = (SELECT rowid FROM countries WHERE name = ?), ");
                    args.add(releaseCountry.mInnerName);
                } else {
                    // NO_COLUMN and null differ: null writes SQL NULL, while NO_COLUMN means the
                    // field has no simple column and is left out of the update.
                    Object value = columnValue(field);
                    if (value == NO_COLUMN) {
                        continue;
                    }
                    update.append(field.getKey()).append(" = ?, ");
                    args.add(value);
                }
            }
            // When only child-table fields were requested, no UPDATE is run. Otherwise the
            // trailing ", " is removed and the rowid is appended as the last argument, matching
            // the WHERE clause.
            if (!args.isEmpty()) {
                update.setLength(update.length() - 2);
                update.append(" WHERE rowid = ?");
                args.add(pos);
                db.execSQL(update.toString(), args.toArray());
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            return ex.getMessage();
        } finally {
            db.endTransaction();
        }
        return null;
    }

    /**
     * A sentinel compared by identity, since null is a valid column value and cannot mark "no
     * column".
     */
    private static final Object NO_COLUMN = new Object();

    /** The stored value of one simple disc column; flags are stored as 1 or 0. */
    private Object columnValue(ItemColumn field) {
        // Personal fields come from the base item's personal data, while disc fields come straight
        // from this object.
        PersonalData p = getPeople();
        switch (field) {
            // the service's parser and the database's readers keep the title column's value in sortTitle
            case TITLE: return getTitle() != null ? getTitle() : getSortTitle();
            case SORT_TITLE: return getSortTitle();
            case DESCRIPTION: return getDescription();
            case RATING: return getRating();
            case PERSONAL_RATING: return p.getRating();
            // The completeness column stores the count of the item's files.
            case COMPLETENESS: return getFiles().getCount();
            case DATA_CHANGED: return getTimestamp();
            case RUNNING_TIME: return getCount();
            case CONDITION: return p.getCondition();
            case LOCATION: return p.getLocation();
            case NOTES: return p.getNotes();
            case TAGS: return p.getTags();
            case COLLECTION_NUMBER: return p.getCollectionNumber();
            case INVISIBLE_TO_FRIENDS: return flag(p.getInvisibleToFriends());
            case EXCLUDE_FROM_ONLINE_COLLECTION: return flag(p.getExcludeOnline());
            case PURCHASE_DATE: return p.getPurchaseDate();
            case PURCHASE_PRICE: return p.getPurchasePrice();
            case PURCHASE_CURRENCY: return p.getPurchaseCurrency();
            case PURCHASE_PLACE: return p.getPurchasePlace();
            case VALUE_DATE: return p.getValuePerDate();
            case VALUE_PRICE: return p.getValuePerAmount();
            case VALUE_CURRENCY: return p.getValuePerCurrency();
            case PERSONAL_TITLE: return p.getTitle();
            case PERSONAL_SORT_TITLE: return p.getSortTitle();
            case LENT_TO: return p.getLoan().getLentTo();
            case LENT_DUE: return p.getLoan().getDueDate();
            case PRODUCTION_YEAR: return productionYear;
            case IMDB: return imdbId;
            case CONNECTED_SERIE_ITEM_ID: return connectedSerieItemId;
            case CONNECTED_MOVIE_ITEM_ID: return connectedMovieItemId;
            case IS_3D: return flag(is3d);
            case IS_BOX_SET: return flag(boxSet.isBoxSet());
            // the service's parser keeps BoxSetInfo's IsParent in boxSet.owned
            case IS_BOX_SET_ON_SERVER: return flag(boxSet.isBoxSetOnServer() || boxSet.getOwned());
            case IS_BOX_SET_PARENT_IN_COLLECTION: return flag(boxSet.getParentInCollection());
            // The covers' media id is stored as the covers' change time.
            case COVERS_CHANGED: return coverInfo.getMediaId();
            case COVERS_LOCKED: return flag(coversLocked);
            case DATA_LOCKED: return flag(dataLocked);
            case BARCODE: return barcode;
            case ASPECT_RATIO: return aspectRatio;
            // The video standard is stored by its value, not by the enum name.
            case VIDEO_STANDARD: return videoStandard.getValue();
            case RELEASE_DATE: return releaseDate;
            case COVER_TYPE: return coverInfo.getType();
            case MEDIA_TYPE: return mediaType;
            case EXTRA_FEATURES: return extraFeatures;
            case MAX_COVER_WIDTH_FRONT: return coverInfo.getMaxFrontWidth();
            case MAX_COVER_HEIGHT_FRONT: return coverInfo.getMaxFrontHeight();
            case MAX_COVER_WIDTH_BACK: return coverInfo.getMaxCoverWidthBack();
            case MAX_COVER_HEIGHT_BACK: return coverInfo.getMaxCoverHeightBack();
            case IS_NO_EXTRA: return flag(noExtra);
            case PARENT_ID_ON_SERVER: return parentIdOnServer;
            case LOCAL_ID: return localId;
            case IS_LOCAL: return flag(local);
            case PARENTAL_RATING: return parentalRating.getValue();
            case PARENTAL_DESCRIPTION: return parentalRating.getDescription();
            case SERIE_PARENTAL_RATING: return serieParentalRating;
            case ADULT_PARENTAL_RATING: return adultParentalRating;
            case MASTERED_IN_4K: return flag(masteredIn4K);
            // The slip-cover column stores the covers' front flag.
            case IS_SLIP_COVER: return flag(coverInfo.getFront());
            case EDITION: return edition;
            case IS_WORK_AS_TV_SERIES: return flag(workAsTvSeries);
            // Written from the subtitle list's enabled flag, the same flag setNoSubtitlesFlag
            // sets.
            case IS_NO_SUBTITLES: return flag(subtitles.getEnabled());
            case IS_DATA_PERSONALIZED: return flag(dataPersonalized);
            case IS_COVERS_PERSONALIZED: return flag(coverInfo.isPersonalized());
            case IS_PERSONAL: return flag(getOwned());
            // Whatever the disc holds, this column is written as 0.
            case CHECKED: return 0;
            // Fields without a case here are left out of the update by serialize.
            default: return NO_COLUMN;
        }
    }

    /**
     * Booleans are stored as 1 for true and 0 for false, the form deserialize's readers compare
     * against.
     */
    private static int flag(boolean value) {
        return value ? 1 : 0;
    }

    // ---- accessors

    public CoversInfo getCoverInfo() { return coverInfo; }
    public MovieData getBoxSet() { return boxSet; }
    public Country getReleaseCountry() { return releaseCountry; }
    public void setReleaseCountry(Country releaseCountry) { this.releaseCountry = releaseCountry; }
    public int getProductionYear() { return productionYear; }
    public void setProductionYear(int productionYear) { this.productionYear = productionYear; }
    public String getImdbId() { return imdbId; }
    public void setImdbId(String imdbId) { this.imdbId = imdbId; }
    public String getEdition() { return edition; }
    public void setEdition(String edition) { this.edition = edition; }
    public String getBarcode() { return barcode; }
    public void setBarcode(String barcode) { this.barcode = barcode; }
    public String getOriginalTitle() { return originalTitle; }
    public void setOriginalTitle(String originalTitle) { this.originalTitle = originalTitle; }
    public String getExtraFeatures() { return extraFeatures; }
    public void setExtraFeatures(String extraFeatures) { this.extraFeatures = extraFeatures; }
    public String getAspectRatio() { return aspectRatio; }
    public void setAspectRatio(String aspectRatio) { this.aspectRatio = aspectRatio; }
    public String getMediaType() { return mediaType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }
    public String getConnectedSerieItemId() { return connectedSerieItemId; }
    public void setConnectedSerieItemId(String id) { this.connectedSerieItemId = id; }
    public String getConnectedMovieItemId() { return connectedMovieItemId; }
    public void setConnectedMovieItemId(String id) { this.connectedMovieItemId = id; }
    public String getParentIdOnServer() { return parentIdOnServer; }
    public void setParentIdOnServer(String parentIdOnServer) { this.parentIdOnServer = parentIdOnServer; }
    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }
    /**
     * Returns the live list; changing it changes the disc, and its first entry is what
     * getDiscItemType and the DISC_TYPES column use.
     */
    public ArrayList<MediaFormat> getDiscTypes() { return discTypes; }
    public PlaylistSlot getParentalRating() { return parentalRating; }
    public int getAdultParentalRating() { return adultParentalRating; }
    public void setAdultParentalRating(int value) { this.adultParentalRating = value; }
    public int getSerieParentalRating() { return serieParentalRating; }
    public void setSerieParentalRating(int value) { this.serieParentalRating = value; }
    public ArrayList<MovieDetails> getPhysicalDiscs() { return physicalDiscs; }
    /**
     * The live subtitle list, including the no-subtitles flag kept in its enabled property.
     */
    public TrackList getSubtitles() { return subtitles; }
    public VideoStandard getVideoStandard() { return videoStandard; }
    public void setVideoStandard(VideoStandard videoStandard) { this.videoStandard = videoStandard; }
    public ArrayList<AudioTrack> getAudioTracks() { return audioTracks; }
    public ArrayList<Studio> getStudios() { return studios; }
    public ArrayList<String> getDigitalCopies() { return digitalCopies; }
    public ArrayList<String> getRegionCodes() { return regionCodes; }
    public ArrayList<String> getHighDynamicRanges() { return highDynamicRanges; }
    public Long getReleaseDate() { return releaseDate; }
    public void setReleaseDate(Long releaseDate) { this.releaseDate = releaseDate; }
    /**
     * Saved through the IS_3D column as 1 or 0.
     */
    public boolean getIs3d() { return is3d; }
    public void setIs3d(boolean is3d) { this.is3d = is3d; }
    public boolean isMasteredIn4K() { return masteredIn4K; }
    public void setMasteredIn4K(boolean masteredIn4K) { this.masteredIn4K = masteredIn4K; }
    public boolean isWorkAsTvSeries() { return workAsTvSeries; }
    public void setWorkAsTvSeries(boolean workAsTvSeries) { this.workAsTvSeries = workAsTvSeries; }
    public boolean isDataLocked() { return dataLocked; }
    public void setDataLocked(boolean dataLocked) { this.dataLocked = dataLocked; }
    public boolean isCoversLocked() { return coversLocked; }
    public void setCoversLocked(boolean coversLocked) { this.coversLocked = coversLocked; }
    public boolean isNoExtra() { return noExtra; }
    public void setNoExtra(boolean noExtra) { this.noExtra = noExtra; }
    public boolean getDataPersonalized() { return dataPersonalized; }
    public void setDataPersonalized(boolean dataPersonalized) { this.dataPersonalized = dataPersonalized; }
    public boolean isLocal() { return local; }
    public void setLocal(boolean local) { this.local = local; }
    /**
     * Plain getter of the field described above; it is copied by copyFrom but has no case in
     * columnValue, so it is never written to the database.
     */
    public String getSortTitle2() { return sortTitle2; }
    public String getPersonalTitle() { return personalTitle; }
    public void setPersonalTitle(String personalTitle) { this.personalTitle = personalTitle; }
    public void setSortTitle2(String sortTitle2) { this.sortTitle2 = sortTitle2; }
}
