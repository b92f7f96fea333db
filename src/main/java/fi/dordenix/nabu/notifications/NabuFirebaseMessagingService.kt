/*
 * Handles FCM callbacks. A new token is handed to PushTokenRegistrar.savePendingToken. Each
 * incoming message is reduced to a title, body, open URL, callsign and an optional server
 * notification id. Messages with a positive id and a kind of "notif" or none are queued as
 * database notifications. All other messages are posted directly and followed by a sync request.
 * Both callbacks ensure the channels exist first.
 */
package fi.dordenix.nabu.notifications

import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class NabuFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        NabuNotificationChannels.ensure(this)

        PushTokenRegistrar.savePendingToken(applicationContext, token)
        Log.d("NABU_FCM", "New FCM token received")
    }

    override fun onMessageReceived(message: RemoteMessage) {
        NabuNotificationChannels.ensure(this)

        // Data fields take precedence over the notification payload, and "Nabu" is the last
        // fallback for the title.
        val title = message.data["title"]
            ?: message.notification?.title
            ?: "Nabu"

        val body = message.data["body"]
            ?: message.notification?.body
            ?: ""

        val openUrl = (
            message.data["open_url"]
                ?: message.data["url"]
                ?: ""
        ).trim()

        val callsign = (message.data["callsign"] ?: "").trim()
        val type = (message.data["kind"] ?: "").trim()

        // The first id that parses as a positive Long wins. For example, notification_id "abc"
        // with notif_id "7" yields 7, and if neither qualifies the result is null.
        val serverId = sequenceOf(
            message.data["notification_id"],
            message.data["notif_id"]
        )
            .mapNotNull { it?.trim()?.toLongOrNull() }
            .firstOrNull { it > 0L }

        val isDatabaseNotification =
            (type == "notif" || type.isBlank()) &&
                    serverId != null &&
                    serverId > 0L

        if (isDatabaseNotification) {
            NabuNotificationSync.queueDatabasePush(
                context = applicationContext,
                serverNotificationId = serverId,
                title = title,
                body = body,
                openUrl = openUrl,
                callsign = callsign
            )
        } else {
            NabuNotificationSync.postOtherPush(
                context = applicationContext,
                title = title,
                body = body,
                openUrl = openUrl,
                callsign = callsign
            )

            // Only the non-database path asks for a sync here.
            NabuNotificationSync.requestSync(applicationContext)
        }
    }
}
