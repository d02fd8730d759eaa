/*
 * Requests the current Firebase messaging token. When the token is non-empty and differs from the
 * one saved under "FirebaseDeviceToken", it starts a TokenRegistrationTask on the thread pool to
 * register it.
 */
package messaging

import android.os.AsyncTask
import android.text.TextUtils
import app.core.AppSettings
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging

object FcmTokenManager {

    fun fetchToken() {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener {
                task: Task<String> -> uploadIfChanged(task)
            }
        } catch (_: Exception) {
        }
    }

    private fun uploadIfChanged(task: Task<String>) {
        // A failed or cancelled fetch is dropped here, with no retry.
        if (!task.isSuccessful) return

        val token = task.result
        val storedToken = AppSettings.getInstance().preferences.getString("FirebaseDeviceToken", "")
        if (TextUtils.isEmpty(token) || storedToken == token) return

        TokenRegistrationTask(token!!).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

}
