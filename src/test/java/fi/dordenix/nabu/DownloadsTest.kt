package fi.dordenix.nabu

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import fi.dordenix.nabu.Host.lastScript
import fi.dordenix.nabu.Host.launch
import fi.dordenix.nabu.Host.reply
import fi.dordenix.nabu.Host.url
import fi.dordenix.nabu.downloads.InternalDownloads
import fi.dordenix.nabu.stubs.MediaStoreStubProvider
import fi.dordenix.nabu.web.DownloadHelper
import java.io.File
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val files = mapOf(
        "/media/rules/saannot.pdf" to "application/pdf",
        "/files/nabu-1.1.apk" to "application/vnd.android.package-archive",
        "/files/kutsu.docx" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "/files/kuva.png" to "image/png",
    )
    private val release = CountDownLatch(0).let { arrayOf(it) }
    private val server = Host.serve { exchange ->
        release[0].await()
        val type = files[exchange.requestURI.path]
        if (type == null) exchange.reply(404, "text/plain") else exchange.reply(200, type, "data".toByteArray())
    }
    private val sdk = Build.VERSION.SDK_INT

    @After
    fun stop() {
        server.stop(0)
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }

    private fun download(activity: MainActivity, path: String, mimeType: String = files[path] ?: "") {
        shadowOf(activity.webView).downloadListener.onDownloadStart(server.url(path), "NabuTest", null, mimeType, 4)
        Host.await()
    }

    private fun chosen(activity: MainActivity): Intent =
        shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    private fun pageToldComplete(activity: MainActivity, ok: Boolean) =
        Regex("NabuInvitationDownloads\\.complete\\(\\s*$ok\\s*\\)").containsMatchIn(lastScript(activity)!!)

    @Test
    fun `job 10 a PDF download flags loading, lands in the cache and opens in a PDF chooser`() {
        val activity = launch().get()
        release[0] = CountDownLatch(1)
        shadowOf(activity.webView).downloadListener.onDownloadStart(server.url("/media/rules/saannot.pdf"), "NabuTest", null, "application/pdf", 4)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Regex("setPdfLoading\\(\\s*true\\s*\\)").containsMatchIn(lastScript(activity)!!))
        release[0].countDown()
        Host.await()

        assertTrue(Regex("setPdfLoading\\(\\s*false\\s*\\)").containsMatchIn(lastScript(activity)!!))
        assertEquals("data", File(activity.cacheDir, "saannot.pdf").readText())
        val view = chosen(activity)
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun `a failed PDF download says so and clears the loading flag`() {
        val activity = launch().get()
        download(activity, "/media/rules/puuttuu.pdf", "application/pdf")
        assertEquals("PDF-tiedoston lataus epäonnistui", ShadowToast.getTextOfLatestToast())
        assertTrue(Regex("setPdfLoading\\(\\s*false\\s*\\)").containsMatchIn(lastScript(activity)!!))
    }

    @Test
    fun `job 11 an APK asks for unknown sources first and installs on the next resume`() {
        val controller = launch()
        val activity = controller.get()
        download(activity, "/files/nabu-1.1.apk")
        assertTrue(File(activity.cacheDir, "nabu-1.1.apk").isFile)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:fi.dordenix.nabu", settings.dataString)

        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://fi.dordenix.nabu.fileprovider/cache/nabu-1.1.apk", install.dataString)
    }

    @Test
    fun `job 12 other files open in a chooser and images go to the gallery, the page told each time`() {
        val activity = launch().get()
        download(activity, "/files/kutsu.docx")
        assertEquals("data", File(activity.cacheDir, "invitation_downloads/kutsu.docx").readText())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("Avaa tiedosto", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertTrue(pageToldComplete(activity, true))

        val media = Robolectric.setupContentProvider(MediaStoreStubProvider::class.java, MediaStore.AUTHORITY)
        download(activity, "/files/kuva.png")
        val (id, saved) = media.rows.entries.single()
        assertEquals("Pictures/Nabu", saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        assertEquals(0, saved.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertEquals("data", media.file(id).readText())
        assertEquals("Kuva tallennettu galleriaan", ShadowToast.getTextOfLatestToast())
        assertTrue(pageToldComplete(activity, true))

        download(activity, "/files/puuttuu.docx", "application/msword")
        assertTrue(pageToldComplete(activity, false))
    }

    @Test
    fun `on Android 9 an image waits for the storage permission, and a denial reports failure`() {
        val activity = launch().get()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        download(activity, "/files/kuva.png")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions.single())
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Kuvan tallentaminen vaatii tallennustilan käyttöoikeuden", ShadowToast.getTextOfLatestToast())
        assertTrue(pageToldComplete(activity, false))
    }

    @Test
    fun `on Android 9 a granted image is saved under a name no other picture has`() {
        val activity = launch().get()
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        Host.grant(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val gallery = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Nabu")
        File(gallery.apply { mkdirs() }, "kuva.png").writeText("old")
        download(activity, "/files/kuva.png")
        assertEquals("data", File(gallery, "kuva (2).png").readText())
        assertEquals("old", File(gallery, "kuva.png").readText())
    }

    @Test
    fun `download names - unsafe characters are replaced, an ics link without a date gets today's`() {
        val activity = launch().get()
        activity.dl.enqueueFile(server.url("/files/kutsu.docx"), null, null, null, "vuosi/2025:kutsu.docx") {}
        Host.await()
        assertTrue(File(activity.cacheDir, "invitation_downloads/vuosi_2025_kutsu.docx").isFile)

        activity.dl.enqueueIcs(server.url("/files/kuva.png?type=Kokous!"), null)
        Host.await()
        val today = java.text.SimpleDateFormat("yyyyMMdd").format(java.util.Date())
        assertTrue(File(activity.cacheDir, "nabu_kokous_$today.ics").isFile)
    }

    @Test
    fun `job 20 app downloads deliver the file and a FileProvider URI on the main thread, or the HTTP error`() {
        Host.resetFileProvider()
        val results = mutableListOf<Any>()
        val onMain = { r: Any -> results.add(r); assertEquals(Looper.getMainLooper(), Looper.myLooper()) }
        InternalDownloads.downloadToAppDownloads(Host.app, server.url("/files/kutsu.docx"), "kutsu.docx", null, { onMain(it) }, { onMain(it) })
        InternalDownloads.downloadToAppDownloads(Host.app, server.url("/files/x.docx"), "x.docx", null, { onMain(it) }, { onMain(it) })
        Host.await()

        val done = results[0] as InternalDownloads.Result
        assertEquals(File(Host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "kutsu.docx"), done.file)
        assertEquals("data", done.file.readText())
        assertEquals("content://fi.dordenix.nabu.fileprovider/downloads/kutsu.docx", done.uri.toString())
        assertEquals("http_404", results[1])
    }

    @Test
    fun `job 20 an ics file opens in a calendar app directly when one is installed, else in a chooser`() {
        val ics = Uri.parse("content://fi.dordenix.nabu.fileprovider/cache/nabu_food_20250610.ics")
        val started = mutableListOf<Intent>()
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(ics, "text/calendar")
        val musicApp = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.musical"; name = "org.example.musical.Open" }
        }
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(view, musicApp)
        assertTrue(DownloadHelper.openIcsUriPreferCalendar(Host.app, { started.add(it) }, ics))
        assertEquals(Intent.ACTION_CHOOSER, started.last().action)

        val calendarApp = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "org.example.calendar"; name = "org.example.calendar.Import" }
        }
        shadowOf(Host.app.packageManager).addResolveInfoForIntent(view, calendarApp)
        assertTrue(DownloadHelper.openIcsUriPreferCalendar(Host.app, { started.add(it) }, ics))
        assertEquals("org.example.calendar.Import", started.last().component?.className)
        assertFalse(started.last().action == Intent.ACTION_CHOOSER)
    }
}
