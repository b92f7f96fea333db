package fi.dordenix.nabu

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import fi.dordenix.nabu.Host.client
import fi.dordenix.nabu.Host.launch
import fi.dordenix.nabu.Host.reply
import fi.dordenix.nabu.Host.request
import fi.dordenix.nabu.Host.url
import fi.dordenix.nabu.calendar.CalendarHelper
import fi.dordenix.nabu.stubs.CalendarStubProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    // 2025-06-10 12:00 and 00:30 Helsinki time (the latter is still June 9th in UTC).
    private val noon = 1749546000L
    private val halfPastMidnight = 1749504600L
    private val shiftLink = "https://app.webapp.example/lists/event_ics.php?type=Barshift&epoch=$noon&user=Pekka"

    @Before
    fun calendarProvider() {
        Robolectric.setupContentProvider(CalendarStubProvider::class.java, CalendarContract.AUTHORITY)
    }

    private fun addCalendar(name: String, primary: Boolean = false, access: Int = Calendars.CAL_ACCESS_OWNER): Long {
        val values = ContentValues().apply {
            put(Calendars.CALENDAR_DISPLAY_NAME, name)
            put(Calendars.ACCOUNT_NAME, "pekka@example.org")
            put(Calendars.IS_PRIMARY, if (primary) 1 else 0)
            put(Calendars.CALENDAR_ACCESS_LEVEL, access)
        }
        return Host.app.contentResolver.insert(Calendars.CONTENT_URI, values)!!.lastPathSegment!!.toLong()
    }

    private fun events(): List<Map<String, String?>> =
        Host.app.contentResolver.query(Events.CONTENT_URI, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.columnNames.associateWith { c.getString(c.getColumnIndexOrThrow(it)) } else null }.toList()
        }

    private fun grantCalendar() = Host.grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)

    private fun follow(activity: MainActivity, url: String) =
        client(activity).shouldOverrideUrlLoading(activity.webView, request(url))

    @Test
    fun `job 8 a shift link is saved into the stored calendar`() {
        grantCalendar()
        val id = addCalendar("Nabu")
        CalendarHelper.setSelectedCalendarId(Host.app, id)
        follow(launch().get(), shiftLink)

        val event = events().single()
        assertEquals("Väijy", event[Events.TITLE])
        assertEquals(id.toString(), event[Events.CALENDAR_ID])
        assertEquals("1749571200000", event[Events.DTSTART])
        assertEquals("1749607200000", event[Events.DTEND])
        assertEquals("Europe/Helsinki", event[Events.EVENT_TIMEZONE])
        assertTrue(event[Events.DESCRIPTION]!!.startsWith("Väijy — 10.06.2025\nJäsen: Pekka"))
        assertEquals("Kalenterimerkintä tallennettiin", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `job 8 with no stored choice the picker offers writable calendars, primary first, and keeps the pick`() {
        grantCalendar()
        val work = addCalendar("Työ")
        addCalendar("Juhlapyhät", access = Calendars.CAL_ACCESS_READ)
        val home = addCalendar("Koti", primary = true)
        follow(launch().get(), shiftLink)

        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        val labels = (0 until picker.listView.adapter.count).map { picker.listView.adapter.getItem(it).toString() }
        assertEquals(listOf("Koti\npekka@example.org", "Työ\npekka@example.org"), labels)
        picker.listView.performItemClick(null, 1, 1)
        assertEquals(work, CalendarHelper.getSelectedCalendarId(Host.app))
        assertEquals(work.toString(), events().single()[Events.CALENDAR_ID])
        assertTrue(home != work)
    }

    @Test
    fun `an invalid shift link saves nothing and says so`() {
        grantCalendar()
        CalendarHelper.setSelectedCalendarId(Host.app, addCalendar("Nabu"))
        follow(launch().get(), "https://app.webapp.example/lists/event_ics.php?type=Party&epoch=$noon")
        assertEquals("Kalenterimerkinnän tiedot eivät ole kelvolliset", ShadowToast.getTextOfLatestToast())
        assertEquals(0, events().size)
    }

    @Test
    fun `event rules - Food is 18 to 19 Helsinki time, Shop is all day in UTC on the Helsinki date`() {
        grantCalendar()
        val id = addCalendar("Nabu")
        val base = "https://app.webapp.example/lists/event_ics.php?epoch=$halfPastMidnight&type="
        CalendarHelper.saveEventFromIcsUrl(Host.app, base + "Food", id)
        CalendarHelper.saveEventFromIcsUrl(Host.app, base + "Shop", id)
        val (food, shop) = events()
        assertEquals(listOf("1749567600000", "1749571200000", "0"), listOf(food[Events.DTSTART], food[Events.DTEND], food[Events.ALL_DAY]))
        assertEquals(listOf("1749513600000", "1749600000000", "1", "UTC"),
            listOf(shop[Events.DTSTART], shop[Events.DTEND], shop[Events.ALL_DAY], shop[Events.EVENT_TIMEZONE]))
        assertTrue(shop[Events.DESCRIPTION]!!.startsWith("Kauppavuoro — 10.06.2025"))
    }

    @Test
    fun `job 9 without calendar permission the ics file is downloaded and offered in the dialog`() {
        val server = Host.serve { it.reply(200, "text/calendar", "BEGIN:VCALENDAR\nEND:VCALENDAR\n".toByteArray()) }
        try {
            val activity = launch().get()
            follow(activity, server.url("/lists/event_ics.php?type=Barshift&epoch=$noon"))
            val asked = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
            Host.await()

            assertTrue(File(activity.cacheDir, "nabu_barshift_20250610.ics").isFile)
            val dialog = ShadowDialog.getLatestDialog()
            assertEquals("nabu_barshift_20250610.ics", dialog.findViewById<TextView>(R.id.dlgMsg).text.toString())
            dialog.findViewById<Button>(R.id.btnOpen).performClick()
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `with permission but no writable calendar the ics file is downloaded instead`() {
        grantCalendar()
        addCalendar("Juhlapyhät", access = Calendars.CAL_ACCESS_READ)
        val server = Host.serve { it.reply(200, "text/calendar", "BEGIN:VCALENDAR\nEND:VCALENDAR\n".toByteArray()) }
        try {
            val activity = launch().get()
            follow(activity, server.url("/lists/event_ics.php?type=Food&epoch=$noon"))
            Host.await()
            assertTrue(ShadowToast.showedToast("Kirjoitettavaa kalenteria ei löytynyt. Avataan kalenteritiedosto."))
            assertTrue(File(activity.cacheDir, "nabu_food_20250610.ics").isFile)
        } finally {
            server.stop(0)
        }
    }
}
