/*
 * Launches the app, loads the shared MovieDatabase instance, waits for its migration to finish,
 * and then uses the database directly. The tests cover the fresh database file and its seeded
 * tables, a reopen, lookup, counting and deletion by server id, and the adding queue. They also
 * cover round trips in which an item is saved and a fresh object with the same id loads back only
 * the chosen columns. count runs raw SQL for checks the API does not offer. Each test closes the
 * database at its end.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.BaseCollectionItem;
import app.model.Country;
import app.model.Disc;
import app.model.ItemColumn;
import app.model.Language;
import app.model.MediaType2;
import app.model.MovieItem;
import app.model.PersonalData;
import app.model.SearchFilter;
import app.model.TvSeries;
import app.model.TvSeriesEpisode;
import app.model.WatchedEvent;
import dk.alvelor.mymoviesforandroidcore.ui.activities.MainActivity;
import harness.App;

/** The local database: opened from the asset on a fresh install, migrated, and used through MovieDatabase's own calls. */
@RunWith(RobolectricTestRunner.class)
public class MovieDatabaseTest {

    /**
     * Reads the first column of the first row, so the SQL must return at least one row, as a count
     * query does; the cursor is closed before returning.
     */
    private static int count(String sql) {
        Cursor c = MovieDatabase.instance.getDatabase().rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /**
     * Waits up to 10000 ms until loading has finished the actors migration and no longer has a
     * state provider.
     */
    private static MovieDatabase openFresh(MainActivity activity) {
        MovieDatabase db = MovieDatabase.instance;
        db.loadDatabase(activity, "");
        assertTrue(App.waitFor(() -> !db.needsActorsMigration() && !db.hasStateProvider(), 10000));
        return db;
    }

    @Test
    public void freshInstallCreatesAndMigratesTheDatabaseAndASecondStartReopensIt() {
        MainActivity activity = App.launch();
        MovieDatabase db = openFresh(activity);
        assertNull(db.getDatabaseError());
        assertTrue(new File(StorageManager.INSTANCE.getDatabaseDir(), "movies.sqlite").exists());
        // initialize filled the countries, added the 20 custom groups to the 12 fixed ones, and LaserDisc
        assertTrue(count("SELECT count(*) FROM countries") > 10);
        assertEquals(32, count("SELECT count(*) FROM groups"));
        assertEquals(1, count("SELECT count(*) FROM disc_item_types WHERE name = 'LaserDisc'"));
        assertTrue(db.isLocked());

        // Closing and running initialize again reopens the existing file; the group count staying
        // at 32 shows that the seeding is not repeated.
        db.close();
        db.initialize(activity);
        assertNull(db.getDatabaseError());
        assertFalse(db.needsActorsMigration());
        assertEquals(32, count("SELECT count(*) FROM groups"));
        db.close();
    }

    @Test
    public void aSavedTitleIsFoundByIdCountedAndDeleted() {
        MovieDatabase db = openFresh(App.launch());
        MovieItem movie = new MovieItem("m-42");
        movie.setSortTitle("Alien");
        // serialize returns null when it succeeds; the assertions in these tests treat any
        // non-null value as an error.
        assertNull(movie.serialize(app.model.ItemColumn.Companion.movieColumns()));

        // The lookups return wrapped results that getValue unwraps, and countItems gives a pair
        // whose first part is the count.
        assertEquals(MediaType2.MOVIE, db.getItemType("m-42").getValue());
        assertTrue(db.isItemKnown("m-42").getValue());
        assertEquals(Integer.valueOf(1), db.countItems(true).getFirst());

        // Deleting by server id makes the id unknown and brings the count back to zero.
        db.deleteMovieByServerId("m-42");
        assertFalse(db.isItemKnown("m-42").getValue());
        assertEquals(Integer.valueOf(0), db.countItems(true).getFirst());
        db.close();
    }

    @Test
    public void theAddingQueueStoresAndReturnsItems() {
        MovieDatabase db = openFresh(App.launch());
        ArrayList<BaseCollectionItem> items = new ArrayList<>();
        items.add(new MovieItem("q-1"));
        // The queue calls also signal success with null.
        assertNull(db.addItemsToQueue(items, new PersonalData(), Country.UNDEFINED, Language.ENGLISH));

        assertTrue(db.hasItemsToAdd());
        assertEquals(1, db.countItemsToAdd());
        assertEquals("q-1", db.getAddingItems().get(0).getIdOnServer());
        assertTrue(db.isPendingAdd("q-1"));

        // Removing the only queued id empties the queue.
        assertNull(db.removeAddingItem("q-1"));
        assertFalse(db.hasItemsToAdd());
        db.close();
    }

    @Test
    public void aMovieWatchedEventMarkedBeforeIsStillMarkedAfterSavingAndLoading() {
        MovieDatabase db = openFresh(App.launch());
        MovieItem movie = new MovieItem("m-43");
        movie.setSortTitle("Heat");
        WatchedEvent seen = new WatchedEvent();
        // A fixed timestamp in milliseconds; the round trip checks the before flag, not the time.
        seen.setDateTimestamp(1262304000000L);
        seen.setBefore(true);
        movie.getPeople().getWatchedEvents().add(seen);
        assertNull(movie.serialize(ItemColumn.Companion.movieColumns()));

        // A new object with the same id and only WATCHED_EVENTS requested, so whatever it holds
        // afterwards came from the database.
        MovieItem loaded = new MovieItem("m-43");
        ArrayList<ItemColumn> fields = new ArrayList<>();
        fields.add(ItemColumn.WATCHED_EVENTS);
        assertNull(loaded.deserialize(fields));
        assertEquals(1, loaded.getPeople().getWatchedEvents().size());
        assertTrue(loaded.getPeople().getWatchedEvents().get(0).getBefore());
        db.close();
    }

    @Test
    public void anEpisodeCastKeepsItsRolesAfterSavingAndLoading() {
        MovieDatabase db = openFresh(App.launch());
        TvSeries series = new TvSeries("s-7");
        series.setSortTitle("Harbour Watch");
        // The series is stored before the episode that names it through its server id.
        assertNull(series.serialize(ItemColumn.Companion.tvSeriesColumns()));
        TvSeriesEpisode episode = new TvSeriesEpisode("e-71");
        episode.setSerieItemIdOnServer("s-7");
        episode.setSortTitle("Pilot");
        SearchFilter actor = new SearchFilter();
        actor.setFullName("Jane Roe");
        actor.setRole(SearchFilter.PersonRole.ACTOR);
        actor.setTitle("Inspector Hale");
        episode.getCredits().getPersons().add(actor);
        assertNull(episode.serialize(ItemColumn.Companion.episodeColumns()));

        TvSeriesEpisode loaded = new TvSeriesEpisode("e-71");
        ArrayList<ItemColumn> fields = new ArrayList<>();
        fields.add(ItemColumn.PERSONS);
        assertNull(loaded.deserialize(fields));
        assertEquals(1, loaded.getCredits().getPersons().size());
        assertEquals("Jane Roe", loaded.getCredits().getPersons().get(0).getFullName());
        assertEquals("Inspector Hale", loaded.getCredits().getPersons().get(0).getTitle());
        db.close();
    }

    @Test
    public void anEpisodeLoadedWithBothSeriesIdsKeepsItsSeriesServerId() {
        MovieDatabase db = openFresh(App.launch());
        TvSeries series = new TvSeries("s-8");
        series.setSortTitle("Dune Road");
        assertNull(series.serialize(ItemColumn.Companion.tvSeriesColumns()));
        TvSeriesEpisode episode = new TvSeriesEpisode("e-81");
        episode.setSerieItemIdOnServer("s-8");
        assertNull(episode.serialize(ItemColumn.Companion.episodeColumns()));

        TvSeriesEpisode loaded = new TvSeriesEpisode("e-81");
        ArrayList<ItemColumn> fields = new ArrayList<>();
        fields.add(ItemColumn.SERIE_ITEM_ID_ON_SERVER);
        // Loading the local series id after the server id must not overwrite the server id already
        // loaded.
        fields.add(ItemColumn.SERIE_ITEM_ID);
        assertNull(loaded.deserialize(fields));
        assertEquals("s-8", loaded.getSerieItemIdOnServer());
        db.close();
    }

    @Test
    public void aDiscKeepsItsMediaTypeAndExtraFeaturesAfterSavingAndLoading() {
        MovieDatabase db = openFresh(App.launch());
        Disc disc = new Disc("d-9");
        disc.setTitle("Harbour Watch");
        disc.setMediaType("DVD");
        disc.setExtraFeatures("Commentary");
        // A disc is stored with saveToDatabase, unlike the items above, which go through
        // serialize.
        disc.saveToDatabase();

        Disc loaded = new Disc("d-9");
        ArrayList<ItemColumn> fields = new ArrayList<>();
        fields.add(ItemColumn.MEDIA_TYPE);
        fields.add(ItemColumn.EXTRA_FEATURES);
        assertNull(loaded.deserialize(fields));
        assertEquals("DVD", loaded.getMediaType());
        assertEquals("Commentary", loaded.getExtraFeatures());
        db.close();
    }

    @Test
    public void aDiscIsFoundByItsCollectionNumberWithItsParentalRating() {
        MovieDatabase db = openFresh(App.launch());
        Disc disc = new Disc("d-10");
        disc.setTitle("Harbour Watch");
        disc.getPeople().setCollectionNumber(17);
        disc.getParentalRating().setValue(3);
        disc.saveToDatabase();

        // The result maps column names to strings, so the rating 3 comes back as "3".
        HashMap<String, String> found = db.getDiscByCollection(17);
        assertEquals("d-10", found.get("id"));
        assertEquals("Harbour Watch", found.get("title"));
        assertEquals("3", found.get("parental_rating"));
        db.close();
    }
}
