/*
 * Checks how the WebView client's shouldOverrideUrlLoading sorts link taps in a launched
 * MainActivity. A false return leaves the load to the WebView, and a true return means the
 * activity handled the URL itself. Pages of the start page's own site stay in the WebView, while
 * other schemes and hosts become ACTION_VIEW intents. An event_ics link asks for calendar read and
 * write permissions, and a rules PDF served by a local Host server ends in a chooser.
 */
package fi.dordenix.nabu

import android.Manifest
import android.content.Intent
import android.net.Uri
import fi.dordenix.nabu.Host.client
import fi.dordenix.nabu.Host.launch
import fi.dordenix.nabu.Host.reply
import fi.dordenix.nabu.Host.request
import fi.dordenix.nabu.Host.url
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkRoutingTest {

    @Test
    fun `job 7 own links stay, others open outside, ics and rules PDF links take their paths`() {
        val activity = launch().get()
        fun route(url: String) = client(activity).shouldOverrideUrlLoading(activity.webView, request(url))

        // lastGoodUrl is still baseUrl: pages of the start page's own site stay in the app.
        assertFalse(route(activity.lastGoodUrl + "lists/shifts.php"))
        assertFalse(route("https://webapp.example/"))
        // Neither kept link may have started any activity.
        assertNull(shadowOf(activity).nextStartedActivity)
        for (external in listOf("tel:+358401234567", "mailto:hallitus@webapp.example", "https://maps.example/x")) {
            assertTrue(route(external))
            // Robolectric's nextStartedActivity takes one intent off the queue per call, so each
            // external link is matched against its own intent.
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(external), started.data)
        }

        assertTrue(route("https://app.webapp.example/lists/event_ics.php?type=Food&epoch=1700000000"))
        assertEquals(
            listOf(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )

        val server = Host.serve { it.reply(200, "application/pdf", "%PDF-1.4".toByteArray()) }
        try {
            assertTrue(route(server.url("/media/rules/open.php?filename=saannot")))
            Host.await()
            val chooser = shadowOf(activity).nextStartedActivity
            // The chooser carries the viewing intent in EXTRA_INTENT, and that intent's type must
            // be application/pdf, the content type the local server answered with.
            val view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("application/pdf", view.type)
        } finally {
            // stop(0) shuts the server down at once, and the finally block makes it run even when
            // an assertion fails.
            server.stop(0)
        }
    }
}
