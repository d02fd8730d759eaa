/*
 * Shows each incoming Firebase Cloud Messaging message as a local notification with the message's
 * title and body, posted on a fallback channel that is created first.
 */
package dk.alvelor.mymoviesforandroidcore.fcm

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import dk.alvelor.mymovies3forandroidfree.R

class PushNotificationsService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            // Android 8 and later show a notification only on a channel; this is the channel
            // Firebase itself shows pushes on while the app is in the background.
            val channelId = "fcm_fallback_notification_channel"
            // Title and text are null when the message has no notification payload, so a data-only
            // message shows only the icon.
            val notificationBuilder = NotificationCompat.Builder(this, channelId)
                .setContentTitle(remoteMessage.notification?.title)
                .setContentText(remoteMessage.notification?.body)
                .setSmallIcon(R.drawable.ic_mm_notification)
                .build()
            val notificationCompatManager = NotificationManagerCompat.from(applicationContext)
            // Creating a channel that already exists with this id does not duplicate it, so
            // repeating this on every message is harmless.
            notificationCompatManager.createNotificationChannel(NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.fcm_fallback_notification_channel_label)).build())
            // Because the id is fixed, each new message replaces the previous notification instead
            // of adding another.
            notificationCompatManager.notify(1100220033, notificationBuilder)
        } catch (exception: Exception) {
        }
    }
}
