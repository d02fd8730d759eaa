/*
 * Runs FilterManager.syncCrossPlatformFilters once off the main thread when executed, with no
 * result or progress.
 */
package tasks.startup

import android.os.AsyncTask
import app.filter.FilterManager

class BackgroundTask : AsyncTask<Unit, Void, Unit>() {
    override fun doInBackground(vararg params: Unit) {
        FilterManager.syncCrossPlatformFilters()
    }
}
