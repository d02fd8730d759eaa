/*
 * Loads the signed-in user's avatar off the main thread. The saved user name goes into a service
 * attribute request, and the address in the reply's Avatar attribute is downloaded and cropped to
 * the given width and height. The resulting bitmap reaches the drawer on the main thread.
 */
package tasks

import android.graphics.Bitmap
import android.os.AsyncTask
import android.text.TextUtils

import app.api.SocialRequest
import app.core.AppSettings
import app.core.CoverImageUtils
import dk.alvelor.mymoviesforandroidcore.ui.sidemenu.Drawer

import java.lang.ref.WeakReference

/**
 * Fetches the signed-in user's avatar from the service and hands it to the side menu
 */
class AvatarLoaderTask(
    private val drawerRef: WeakReference<Drawer>,
    private val width: Int,
    private val height: Int
) : AsyncTask<Void, Void, Bitmap?>() {

    override fun doInBackground(vararg params: Void?): Bitmap? {
        val username = AppSettings.getInstance().preferences.getString("username", "") ?: ""
        if (TextUtils.isEmpty(username)) return null
        val arguments = HashMap<String, String>()
        arguments["user"] = username
        val result = SocialRequest().fetchAttributes(
            SocialRequest.SocialCommand.CommandCheckUserCollection, arguments, StringBuffer(), 30000
        ) ?: return null
        val avatarUrl = result["Avatar"]
        if (TextUtils.isEmpty(avatarUrl)) return null
        return CoverImageUtils.downloadAndCrop(avatarUrl, true, width, height)
    }

    /**
     * A null result is passed on too: it comes from a missing user name, no reply or no avatar
     * address. A drawer that has already been collected is skipped.
     */
    override fun onPostExecute(result: Bitmap?) {
        drawerRef.get()?.setAvatar(result)
    }
}
