/*
 * Decides which social networks to post an item to for a share event, and starts the posting
 * tasks. share maps explicit share events straight to a network choice, and added or watched
 * events to the user's saved setting. It then hands off to Facebook, Twitter, both, or an ask
 * dialog. The dialog builds a message from the item's title and wires three buttons, each of which
 * starts the matching share and dismisses the dialog. Every task runs on AsyncTask's thread pool
 * and holds the activity only weakly. The "both" path starts the tweet from the Facebook task's
 * callback.
 */
package social

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.AsyncTask
import android.text.TextUtils
import android.view.View
import android.widget.Button
import app.core.AppSettings as SettingsManager
import app.database.MovieDatabase
import app.facebook.FacebookShareTask
import app.facebook.TweetTask
import app.settings.SettingKey
import app.settings.SocialNetworksSettingsFragment.NetworkShareType as NetworksShareType
import com.facebook.CallbackManager
import dk.alvelor.mymovies3forandroidfree.R
import app.model.ItemColumn as ItemColumns
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

object SocialShare {
    var callbackManager: CallbackManager? = null

    /**
     * The SHARE_ITEM_* values pick the network directly. ADDED_ITEM and WATCHED_ITEM are resolved
     * through a saved preference in share.
     */
    enum class ShareEvent {
        SHARE_ITEM_ASK,
        SHARE_ITEM_FACEBOOK,
        SHARE_ITEM_TWITTER,
        ADDED_ITEM,
        WATCHED_ITEM
    }

    /**
     * Lets the user pick Facebook, Twitter or both for this item. The event decides the dialog's
     * title and message, and it is passed on to whichever task is started.
     */
    private fun showAskDialog(activity: MainBaseActivity, event: ShareEvent, itemId: String) {
        val db = MovieDatabase
        val playListItemResult =
            db.resolveItem(itemId)
        var title: String? = null
        // If the item cannot be resolved, title stays null and the generic message is used below.
        if (!playListItemResult.hasError()) {
            val item =
                playListItemResult.value
            val columns: Set<ItemColumns> =
                mutableSetOf(ItemColumns.TITLE)
            // Only the TITLE column is deserialized; the text shown is sortTitle.
            item!!.deserialize(ArrayList(columns))
            title = item.sortTitle
        }

        var dialogTitle: Int
        var message: String? = null
        when (event) {
            ShareEvent.ADDED_ITEM -> {
                dialogTitle = R.string.social
                // With a title, the formatted string includes it, for example "…Alien…"; without
                // one, a fixed question is shown.
                message = if (TextUtils.isEmpty(title)) activity.getString(R.string.ask_post_add_title) else String.format(
                    activity.getString(R.string.ask_post_added_title),
                    title
                )
            }

            ShareEvent.WATCHED_ITEM -> {
                dialogTitle = R.string.social
                message =
                    if (TextUtils.isEmpty(title)) activity.getString(R.string.ask_post_watch_title) else String.format(
                        activity.getString(R.string.ask_post_watched_title),
                        title
                    )
            }

            // Explicit share events get a title but no message, so setMessage is skipped below.
            ShareEvent.SHARE_ITEM_FACEBOOK, ShareEvent.SHARE_ITEM_TWITTER -> dialogTitle =
                R.string.share

            ShareEvent.SHARE_ITEM_ASK -> dialogTitle = R.string.share
        }

        val view =
            activity.layoutInflater.inflate(R.layout.dialog_select_social_for_sharing, null)

        val facebookButton = view.findViewById<View>(R.id.facebook_button) as Button
        val twitterButton = view.findViewById<View>(R.id.twitter_button) as Button
        val bothSocialButton = view.findViewById<View>(R.id.both_button) as Button

        val builder = AlertDialog.Builder(activity)
        builder.setTitle(dialogTitle)

        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message)
        }
        builder.setView(view)
        builder.setNegativeButton(R.string.cancel) { dialog: DialogInterface, which: Int ->
            onCancelClick(
                dialog,
                which
            )
        }

        // The dialog is created before the button listeners are set, so each handler can dismiss
        // it.
        val dialog = builder.create()

        bothSocialButton.setOnClickListener { v: View ->
            onBothClick(
                activity,
                event,
                itemId,
                dialog,
                v
            )
        }
        twitterButton.setOnClickListener { v: View ->
            onTwitterClick(
                activity,
                event,
                itemId,
                dialog,
                v
            )
        }
        facebookButton.setOnClickListener { v: View ->
            onFacebookClick(
                activity,
                event,
                itemId,
                dialog,
                v
            )
        }

        dialog.show()
    }

    private fun onFacebookClick(
        activity: MainBaseActivity, event: ShareEvent, itemId: String, dialog: AlertDialog,
        v: View
    ) {
        // The share is started before the dismiss. The task holds only a weak reference, so it
        // keeps running after the dialog closes.
        shareFacebook(activity, event, itemId)
        dialog.dismiss()
    }

    private fun onTwitterClick(
        activity: MainBaseActivity, event: ShareEvent, itemId: String, dialog: AlertDialog,
        v: View
    ) {
        shareTwitter(activity, event, itemId)
        dialog.dismiss()
    }

    private fun onBothClick(
        activity: MainBaseActivity, event: ShareEvent, itemId: String, dialog: AlertDialog,
        v: View
    ) {
        shareBoth(activity, event, itemId)
        dialog.dismiss()
    }


    // Posts to Facebook first; the tweet is sent once the Facebook task calls back.
    private fun shareBoth(activity: MainBaseActivity, event: ShareEvent, itemId: String) {
        // Unlike shareFacebook, which passes null, this passes a callback that starts the Twitter
        // post.
        FacebookShareTask(
            WeakReference(activity),
            event,
            itemId
        ) { shareTwitterAfterFacebook(activity, event, itemId) }
            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    /**
     * Reached only through the Facebook task's callback in shareBoth.
     */
    private fun shareTwitterAfterFacebook(
        activity: MainBaseActivity, event: ShareEvent, itemId: String
    ) {
        TweetTask(WeakReference(activity), event, itemId).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR
        )
    }

    private fun shareFacebook(
        activity: MainBaseActivity, event: ShareEvent, itemId: String
    ) {
        // The null callback means nothing runs after the Facebook post.
        FacebookShareTask(
            WeakReference(activity),
            event,
            itemId,
            null
        ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun shareTwitter(
        activity: MainBaseActivity, event: ShareEvent, itemId: String
    ) {
        TweetTask(WeakReference(activity), event, itemId).executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR
        )
    }

    /**
     * Entry point for all events. For example, WATCHED_ITEM with the stored value "TWITTER_ONLY"
     * leads to shareTwitter. With no stored value, the default NO leads to the else branch, and
     * nothing is posted.
     */
    fun share(activity: MainBaseActivity, event: ShareEvent, itemId: String) {
        val networkShareType: NetworksShareType
        when (event) {
            ShareEvent.SHARE_ITEM_FACEBOOK -> networkShareType = NetworksShareType.FACEBOOK_ONLY
            ShareEvent.SHARE_ITEM_TWITTER -> networkShareType = NetworksShareType.TWITTER_ONLY
            ShareEvent.SHARE_ITEM_ASK -> networkShareType = NetworksShareType.ASK_ME
            ShareEvent.ADDED_ITEM -> {
                val share_prefs = SettingsManager.getInstance().defaultPreferences
                val v = share_prefs.getString(
                    SettingKey.ADD_TITLE_SOCIAL_SETTING.name, NetworksShareType.NO.name
                )
                // valueOf throws IllegalArgumentException if the stored string is not a
                // NetworkShareType name.
                networkShareType = NetworksShareType.valueOf(v ?: NetworksShareType.NO.name)
            }

            ShareEvent.WATCHED_ITEM -> {
                val share_prefs = SettingsManager.getInstance().defaultPreferences
                val v = share_prefs.getString(
                    SettingKey.WATCH_TITLE_SOCIAL_SETTING.name, NetworksShareType.NO.name
                )
                networkShareType = NetworksShareType.valueOf(v ?: NetworksShareType.NO.name)
            }
        }

        // NO, and any other unmatched type, falls through to the empty else branch without
        // sharing.
        when (networkShareType) {
            NetworksShareType.FACEBOOK_ONLY -> shareFacebook(activity, event, itemId)
            NetworksShareType.TWITTER_ONLY -> shareTwitter(activity, event, itemId)
            NetworksShareType.FACEBOOK_AND_TWITTER -> shareBoth(activity, event, itemId)
            NetworksShareType.ASK_ME -> showAskDialog(activity, event, itemId)
            else -> {}
        }
    }

    /**
     * Cancel only closes the dialog; no task is started.
     */
    private fun onCancelClick(dialogInterface: DialogInterface, i: Int) {
        dialogInterface.dismiss()
    }
}
