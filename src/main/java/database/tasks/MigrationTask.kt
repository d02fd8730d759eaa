/*
 * Adds an INTEGER column, ACTUALLY_LOADED_ACTORS with default 0, to the disc, movie, TV series and
 * episode tables when the database reports it missing. The outcome is reported through
 * notifyItemRemoved, with null meaning no error.
 */
package database.tasks

import android.os.AsyncTask
import app.database.MovieDatabase
import app.database.SearchRequest
import app.model.ItemColumn
import app.model.MediaType2
import java.util.ArrayList

class MigrationTask : AsyncTask<Unit, Void, Unit>() {
    private fun buildMigrationSql(): String? {
        val list = ArrayList<SearchRequest>()
        val actorsColumn = ItemColumn.ACTUALLY_LOADED_ACTORS.key
        list.add(SearchRequest("ALTER TABLE " + MediaType2.DISC.tableName + " ADD $actorsColumn INTEGER DEFAULT 0"))
        list.add(SearchRequest("ALTER TABLE " + MediaType2.MOVIE.tableName + " ADD $actorsColumn INTEGER DEFAULT 0"))
        list.add(SearchRequest("ALTER TABLE " + MediaType2.TV_SERIES.tableName + " ADD $actorsColumn INTEGER DEFAULT 0"))
        list.add(SearchRequest("ALTER TABLE " + MediaType2.TV_SERIES_EPISODE.tableName + " ADD $actorsColumn INTEGER DEFAULT 0"))
        // doInBackground treats the value returned by executeQueries as the error text, so null
        // means the statements succeeded.
        return MovieDatabase.instance.executeQueries(list)
    }

    override fun doInBackground(vararg params: Unit) {
        val db = MovieDatabase.instance
        db.notifyRefreshed2()

        var error: String? = null
        try {
            if (db.isActorsColumnMissing()) {
                error = buildMigrationSql()
                // These flags are set only when the column was missing; an up-to-date database
                // leaves them untouched.
                db.setLocked(true)
                db.setReady(true)
            }
            db.setStateProvider(null)
            db.notifyItemRemoved(error)
        } catch (e: Exception) {
            db.setStateProvider(null)
            db.notifyItemRemoved(e.message)
        }
    }
}
