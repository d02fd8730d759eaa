/*
 * Uploads group configurations on a background thread and, when the upload returns nothing, writes
 * each uploaded timestamp, enabled flag and label into GroupConfigManager's stored configs and
 * saves them. doInBackground yields null on success, and otherwise passes through the non-empty
 * string from uploadConfig. onPreExecute shows a wait message; onPostExecute dismisses progress
 * and hands the result to the callback only while the fragment and its activity are still usable.
 * The fragment is held weakly, so a running task does not keep it alive.
 */
package app.upload

import android.os.AsyncTask
import android.text.TextUtils
import app.groups.GroupConfigManager
import app.groups.GroupsFragment
import app.model.GroupConfig
import app.model.OwnershipStatus
import dk.alvelor.mymoviesforandroidcore.ui.activities.base.MainBaseActivity
import java.lang.ref.WeakReference

class GroupUploadTask(private val fragmentWeakRef: WeakReference<GroupsFragment>, private val groupConfigToUpload: HashMap<OwnershipStatus, GroupConfig>, private val callback: UploadCallback?) : AsyncTask<Unit,Unit,String?>() {

    interface UploadCallback {
        fun onResult(result: String?)
    }

    override fun doInBackground(vararg params: Unit?): String? {
        val uploadSuccess = GroupConfigManager.uploadConfig(groupConfigToUpload);
        if (TextUtils.isEmpty(uploadSuccess)) {
            // nothing returned: copy the uploaded values into the stored configs
            for ((key, value) in groupConfigToUpload) {
                // Every uploaded key must already exist in groupConfigs, otherwise !! throws a
                // NullPointerException on the background thread after the upload has already
                // happened.
                GroupConfigManager.groupConfigs.get(key)!!.timestamp = value.timestamp
                GroupConfigManager.groupConfigs.get(key)!!.enabled = value.enabled
                GroupConfigManager.groupConfigs.get(key)!!.label = value.label
            }

            GroupConfigManager.saveConfig()
            return null
        }
        return uploadSuccess
    }

    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        val fragment = fragmentWeakRef.get()
        val activity = fragment?.activity

        // If the fragment is gone, its activity is finishing, or isUnusable is true, neither the
        // progress dismissal nor the callback runs, so the caller then receives no result.
        if (fragment != null && activity != null && !activity.isFinishing && fragmentWeakRef.get()?.isUnusable == false) {
            (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.dismissProgress()
            callback?.onResult(result);
        }
    }

    override fun onPreExecute() {
        super.onPreExecute()
        (fragmentWeakRef.get()?.activity as? MainBaseActivity)?.showWaitMessage()
    }

}
