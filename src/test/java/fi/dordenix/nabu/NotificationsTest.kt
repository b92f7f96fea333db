/*
 * Checks the Firebase messaging service and how the activity handles notifications, under
 * Robolectric. Pushes reach a freshly set up NabuFirebaseMessagingService as RemoteMessage data
 * maps, and the results are read from the shadow NotificationManager. Taps, launches with open_url
 * and finished pages then go through MainActivity. Tests grant POST_NOTIFICATIONS through
 * Host.grant wherever they expect a notification to show.
 */
package fi.dordenix.nabu

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.webkit.WebSettings
import com.google.firebase.messaging.RemoteMessage
import fi.dordenix.nabu.Host.client
import fi.dordenix.nabu.Host.lastLoaded
import fi.dordenix.nabu.Host.launch
import fi.dordenix.nabu.Host.prefs
import fi.dordenix.nabu.notifications.NabuFirebaseMessagingService
import fi.dordenix.nabu.web.AndroidPTRBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val openUrl = "https://app.webapp.example/lists/notif.php?id=42"
    /**
     * As a getter, each read returns the notifications posted so far rather than a list captured
     * when the test object was built.
     */
    private val notifications get() = shadowOf(Host.app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun push(vararg data: Pair<String, String>) {
        // Every push sets up a new service instance, so whatever drops the repeated server push
        // must outlast any single instance.
        val service = Robolectric.setupService(NabuFirebaseMessagingService::class.java)
        service.onMessageReceived(RemoteMessage.Builder("nabu@fcm").setData(mapOf(*data)).build())
    }

    private fun serverPush() = push("notification_id" to "42", "title" to "Vuoro", "body" to "Huomenna", "open_url" to openUrl)

    @Test
    fun `job 14 server pushes are shown once, other pushes at once, a new token waits as pending`() {
        Host.grant(Manifest.permission.POST_NOTIFICATIONS)
        serverPush()
        serverPush()
        // The same notification_id sent twice posts a single notification.
        assertEquals(1, notifications.size)
        assertEquals("Vuoro", notifications[0].extras.getString("android.title"))

        push("kind" to "chat", "notification_id" to "43", "title" to "Viesti", "callsign" to "OH2X")
        assertEquals(2, notifications.size)
        val other = notifications.single { it.extras.getString("android.title") == "Viesti" }
        // A push with a kind shows at once, and its callsign becomes the notification's sub text.
        assertEquals("OH2X", other.extras.getCharSequence("android.subText").toString())

        Robolectric.setupService(NabuFirebaseMessagingService::class.java).onNewToken(" fcm-token ")
        // The new token is trimmed of its spaces before it is stored as pending.
        assertEquals("fcm-token", prefs("nabu_push").getString("token_pending", null))
    }

    @Test
    fun `job 15 tapping a notification loads its URL without cache, once`() {
        Host.grant(Manifest.permission.POST_NOTIFICATIONS)
        val controller = launch()
        val activity = controller.get()
        serverPush()

        notifications.single().contentIntent.send()
        val tap = shadowOf(Host.app).nextStartedActivity
        assertEquals(openUrl, tap.getStringExtra("open_url"))
        // Sending the content intent starts the activity; the started intent is taken from the
        // application's shadow and delivered with newIntent, the way the system would deliver it
        // to a running activity.
        controller.newIntent(tap)
        shadowOf(Looper.getMainLooper()).idle()
        // The tapped URL is loaded with a _push number appended, and afterwards open_url is gone
        // from the activity's intent.
        assertTrue(lastLoaded(activity)!!, lastLoaded(activity)!!.matches(Regex(Regex.escape(openUrl) + "&_push=\\d+")))
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.webView.settings.cacheMode)
        assertNull(activity.intent.getStringExtra("open_url"))
    }

    @Test
    fun `job 15 a launch with open_url on the app's domain lands there`() {
        val intent = Intent(Host.app, MainActivity::class.java).putExtra("open_url", openUrl)
        val activity = launch(intent).get()
        // At launch the URL gets a _push number and then an _appcv number, in that order.
        assertTrue(lastLoaded(activity)!!.matches(Regex(Regex.escape(openUrl) + "&_push=\\d+&_appcv=\\d+")))
    }

    @Test
    fun `job 16 a sync waits for the permission, and loading the page clears the notification`() {
        val activity = launch().get()
        serverPush()
        // Without the permission nothing is posted, and requestNotificationSync posts the held
        // notification once the permission is granted.
        assertEquals(0, notifications.size)

        Host.grant(Manifest.permission.POST_NOTIFICATIONS)
        (shadowOf(activity.webView).getJavascriptInterface("NabuAndroid") as AndroidPTRBridge).requestNotificationSync()
        assertEquals(1, notifications.size)

        // A finished page for another id leaves the notification alone. The page for its own URL
        // clears it even with _push and _appcv added, and the sync queue is left as {}.
        client(activity).onPageFinished(activity.webView, "https://app.webapp.example/lists/notif.php?id=43")
        assertEquals(1, notifications.size)
        client(activity).onPageFinished(activity.webView, "$openUrl&_push=1&_appcv=2")
        assertEquals(0, notifications.size)
        assertEquals("{}", prefs("nabu_notif_sync").getString("queue", null))
    }
}
