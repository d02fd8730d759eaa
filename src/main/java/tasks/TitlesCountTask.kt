package tasks

import android.os.AsyncTask

/**
 * Counts from 0 up to the given number of titles, reporting each step, so the side menu's counter
 * runs up to the collection's size. The last report has value == maxValue.
 */
class TitlesCountTask(private val maxValue: Int, private val callback: Callback) :
    AsyncTask<Void, Int, Void?>() {

    interface Callback {
        fun onCountChanged(value: Int, maxValue: Int)
    }

    override fun doInBackground(vararg params: Void?): Void? {
        val steps = 20
        for (step in 1 until steps) {
            publishProgress(maxValue * step / steps)
            Thread.sleep(25)
        }
        return null
    }

    override fun onProgressUpdate(vararg values: Int?) {
        callback.onCountChanged(values[0] ?: 0, maxValue)
    }

    override fun onPostExecute(result: Void?) {
        callback.onCountChanged(maxValue, maxValue)
    }
}
