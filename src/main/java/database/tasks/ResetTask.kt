package database.tasks

import android.os.AsyncTask
import app.database.MovieDatabase

class ResetTask : AsyncTask<Unit, Void, Unit>() {
    override fun doInBackground(vararg params: Unit) {
        val db = MovieDatabase.instance
        db.notifyResetStarted()
        // The provider is cleared on both paths. Listeners get null on success, or the exception
        // message.
        try {
            db.reset()
            db.resetProvider = null
            db.notifyResetFinished(null)
        } catch (e: Exception) {
            db.resetProvider = null
            db.notifyResetFinished(e.message)
        }
    }
}
