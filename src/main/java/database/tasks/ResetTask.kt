/*
 * Resets the database in the background, then clears the sync provider and reports through
 * notifyTitleChanged, passing null on success or the exception message.
 */
package database.tasks

import android.os.AsyncTask
import app.database.MovieDatabase

class ResetTask : AsyncTask<Unit, Void, Unit>() {
    override fun doInBackground(vararg params: Unit) {
        val db = MovieDatabase.instance
        db.notifyDataReloaded()
        try {
            db.reset()
            db.setSyncProvider(null)
            db.notifyTitleChanged(null)
        } catch (e: Exception) {
            db.setSyncProvider(null)
            db.notifyTitleChanged(e.message)
        }
    }
}
