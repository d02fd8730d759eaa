package app.facebook

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.text.TextUtils
import app.database.MovieDatabase
import app.model.ItemColumn
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import social.SocialShare
import java.lang.ref.WeakReference

/**
 * Posts an item to Twitter: reads the item's title off the main thread, then opens Twitter's
 * tweet page with that text (the Twitter app or the browser takes it from there). The activity is
 * held weakly, like FacebookShareTask.
 */
class TweetTask(
        private val activityWeakRef: WeakReference<MainBaseActivity>,
        private val event: SocialShare.ShareEvent,
        private val itemId: String
) : AsyncTask<Unit, Unit, String?>() {

    override fun doInBackground(vararg params: Unit?): String? {
        return try {
            val item = MovieDatabase.instance.resolveItem(itemId)
            val collectionItem = item.value ?: return null
            collectionItem.deserialize(arrayListOf(ItemColumn.TITLE, ItemColumn.PRODUCTION_YEAR))
            collectionItem.sortTitle?.toString()
        } catch (e: Exception) {
            null
        }
    }

    override fun onPostExecute(title: String?) {
        super.onPostExecute(title)
        val activity = activityWeakRef.get() ?: return
        if (activity.isFinishing || TextUtils.isEmpty(title)) return
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(title))))
        } catch (e: ActivityNotFoundException) {
            activity.showErrorMessage(e.message)
        }
    }
}
