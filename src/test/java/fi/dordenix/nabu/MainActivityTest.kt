/*
 * Drives MainActivity under Robolectric and checks how its WebView behaves. The tests cover the
 * settings and bridges at launch, the work done after a page finishes and the console results of
 * push registration. They also cover pull to refresh, the page's modal flag, the offline page,
 * back navigation, refreshes on resume and restoring state after recreation. Each test launches
 * the activity and plays a system or page event by calling the WebView client, the chrome client
 * or a JavaScript bridge object directly. Where the activity's reaction is posted to the main
 * looper, the test runs that looper before it checks anything.
 */
package fi.dordenix.nabu

import android.app.NotificationManager
import android.os.Looper
import android.provider.Settings
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.ServiceWorkerController
import android.webkit.WebResourceError
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.dordenix.nabu.Host.client
import fi.dordenix.nabu.Host.lastLoaded
import fi.dordenix.nabu.Host.lastScript
import fi.dordenix.nabu.Host.launch
import fi.dordenix.nabu.Host.prefs
import fi.dordenix.nabu.Host.request
import fi.dordenix.nabu.Host.swipe
import fi.dordenix.nabu.notifications.PushTokenRegistrar
import fi.dordenix.nabu.web.AndroidPTRBridge
import fi.dordenix.nabu.web.NabuWebViewFactory
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val page = "https://app.webapp.example/lists?x=1"
    /**
     * Matches page with an _appcv number appended, the shape of a cache-busting reload; the
     * number's value is not checked.
     */
    private val cacheBusted = Regex("https://app\\.webapp\\.example/lists\\?x=1&_appcv=\\d+")

    private fun bridge(activity: MainActivity) =
        shadowOf(activity.webView).getJavascriptInterface("NabuAndroid") as AndroidPTRBridge

    private fun pullToRefresh(activity: MainActivity) {
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and its onRefresh is called the way a real swipe would call
        // it.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe(activity)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /**
     * This is a minimal WebResourceError carrying ERROR_HOST_LOOKUP, the failure after which job 6
     * expects the offline page.
     */
    private fun hostLookupError() = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    @Test
    fun `job 1 launch configures the WebView, bridges and channels and loads the start URL`() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        val settings = activity.webView.settings
        assertTrue(settings.userAgentString, settings.userAgentString.matches(Regex("NabuAndroidApp/1\\.0\\.3\\.1 \\(Android 15; .+\\)")))
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        // RulesTest checks the exact zoom for each font scale; here it is only held to the 50 to
        // 100 range.
        assertTrue(settings.textZoom in 50..100)
        assertNotNull(web.getJavascriptInterface("NabuAndroid"))
        assertNotNull(web.getJavascriptInterface("AndroidRetry"))
        val channels = Host.app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf("nabu_general_v1", "nabu_birthday_v1"), channels.toSet())
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.matches(Regex("https://app\\.webapp\\.example/\\?_appcv=\\d+")))
    }

    @Test
    fun `job 2 a finished page stops the spinner, restores caching, injects the version and the push registration`() {
        val activity = launch().get()
        PushTokenRegistrar.savePendingToken(Host.app, "tok-1")
        for (c in listOf("nabu_sessid=1", "nabu_sessuser=2", "nabu_sesshash=3")) {
            CookieManager.getInstance().setCookie("https://app.webapp.example/", c)
        }
        // The test starts from no-cache so that it can see onPageFinished put LOAD_DEFAULT back on
        // the WebView and on the service workers.
        NabuWebViewFactory.setCacheModeNoCache(activity.webView)
        swipe(activity).isRefreshing = true

        client(activity).onPageFinished(activity.webView, page)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(page, activity.lastGoodUrl)
        assertFalse(swipe(activity).isRefreshing)
        assertEquals(WebSettings.LOAD_DEFAULT, activity.webView.settings.cacheMode)
        assertEquals(WebSettings.LOAD_DEFAULT, ServiceWorkerController.getInstance().serviceWorkerWebSettings.cacheMode)
        assertTrue(lastScript(activity)!!.contains("window.NABU_APP_VERSION = \"1.0.3.1\""))
        assertTrue(lastScript(activity)!!.contains("window.NABU_APP_CHANNEL = \"release\""))

        // The push registration script is expected only 800 ms later, so the looper's clock is
        // moved on before the token is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertTrue(lastScript(activity)!!.contains("var token = \"tok-1\""))
    }

    @Test
    fun `push registration waits for all three session cookies`() {
        val activity = launch().get()
        PushTokenRegistrar.savePendingToken(Host.app, "tok-1")
        CookieManager.getInstance().setCookie("https://app.webapp.example/", "nabu_sessid=1")
        CookieManager.getInstance().setCookie("https://app.webapp.example/", "nabu_sessuser=2")
        client(activity).onPageFinished(activity.webView, page)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        assertTrue(lastScript(activity)!!.contains("NABU_APP_VERSION"))
    }

    @Test
    fun `job 3 console results mark the token registered only when ok`() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        // Each line reaches the chrome client as the page's console would log it, and the client
        // must answer true for each of these lines.
        fun console(line: String) = chrome.onConsoleMessage(ConsoleMessage(line, "", 0, ConsoleMessage.MessageLevel.LOG))
        fun registered() = prefs("nabu_push").getString("token_registered", null)

        assertTrue(console("NABU_PUSH_OK tok-a"))
        assertEquals("tok-a", registered())
        assertTrue(console("NABU_PUSH_RESULT tok-b status=500 {\"ok\":false}"))
        // A RESULT line with status 500 and ok false leaves the token registered earlier in place.
        assertEquals("tok-a", registered())
        assertTrue(console("NABU_PUSH_RESULT tok-c status=200 {\"ok\":true}"))
        // With status 200 and ok true, the token named in the RESULT line is stored.
        assertEquals("tok-c", registered())
    }

    @Test
    fun `job 4 pull to refresh reloads without cache online, shows the offline page offline, and waits for a modal`() {
        val activity = launch().get()
        activity.webView.loadUrl(page)
        pullToRefresh(activity)
        // Online, the refresh reloads the current page with an _appcv number and switches the
        // WebView to LOAD_NO_CACHE.
        assertTrue(lastLoaded(activity)!!, lastLoaded(activity)!!.matches(cacheBusted))
        assertEquals(WebSettings.LOAD_NO_CACHE, activity.webView.settings.cacheMode)

        activity.webView.loadUrl(page)
        bridge(activity).setModalOpen("1")
        shadowOf(Looper.getMainLooper()).idle()
        pullToRefresh(activity)
        // While the page reports a modal as open, a refresh loads nothing new, so the last loaded
        // URL is still the plain page.
        assertEquals(page, lastLoaded(activity))

        bridge(activity).setModalOpen("0")
        // The modal is closed first so that it cannot hold back the offline refresh, which must
        // show the bundled offline page and a toast.
        Host.setOnline(false)
        shadowOf(Looper.getMainLooper()).idle()
        pullToRefresh(activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("file:///android_asset/offline.html", lastLoaded(activity))
        assertEquals("Ei verkkoyhteyttä", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun `job 5 a page modal turns pull to refresh off and back asks the page to close it`() {
        val controller = launch()
        val activity = controller.get()
        // The flag arrives as a string; "TRUE" counts as open and "0" as closed.
        bridge(activity).setModalOpen("TRUE")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(swipe(activity).isEnabled)

        activity.onBackPressed()
        assertTrue(lastScript(activity)!!.contains("window.NABU_LISTS.modal.close()"))
        // The page closes its own modal, so the back press must not finish the activity.
        assertFalse(activity.isFinishing)

        bridge(activity).setModalOpen("0")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(swipe(activity).isEnabled)
    }

    @Test
    fun `job 6 a lookup error shows the offline page, retry reloads the last good page, settings open Wi-Fi`() {
        val activity = launch().get()
        client(activity).onPageFinished(activity.webView, page)
        // The error comes after page has finished, for a later URL, so page stays the last good
        // one for retry to reload.
        client(activity).onReceivedError(activity.webView, request("https://app.webapp.example/next"), hostLookupError())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("file:///android_asset/offline.html", lastLoaded(activity))

        val retry = shadowOf(activity.webView).getJavascriptInterface("AndroidRetry") as OfflineBridge
        retry.retry()
        assertTrue(lastLoaded(activity)!!.matches(cacheBusted))

        retry.openNetworkSettings()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun `job 17 back goes back in history, else leaves`() {
        val activity = launch().get()
        // The shadow's canGoBack flag picks the branch: true gives exactly one goBack call, and
        // false lets the activity finish.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `job 18 resume refreshes after an hour away and after an app update`() {
        val controller = launch()
        val activity = controller.get()
        activity.webView.loadUrl(page)
        // A pause and resume right after a load must not reload, because the last refresh is
        // recent.
        controller.pause().resume()
        assertEquals(page, lastLoaded(activity))

        // Setting last_fresh_ts 61 minutes back, just past the hour, makes the next resume reload
        // with cache busting.
        prefs("nabu").edit().putLong("last_fresh_ts", System.currentTimeMillis() - 61 * 60 * 1000L).commit()
        controller.pause().resume()
        assertTrue(lastLoaded(activity)!!.matches(cacheBusted))

        activity.webView.loadUrl(page)
        val apk = File(activity.cacheDir, "old.apk").apply { writeText("apk") }
        prefs("nabu").edit().putString("last_app_version", "1.0.2").commit()
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lastLoaded(activity)!!.matches(cacheBusted))
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
        assertFalse(apk.exists())
        assertEquals("1.0.3.1", prefs("nabu").getString("last_app_version", null))
    }

    @Test
    fun `job 19 recreating restores the history and makes no launch load`() {
        val controller = launch()
        // A history entry is pushed before recreate so that the new activity has a page to
        // restore.
        shadowOf(controller.get().webView).pushEntryToHistory(page)
        controller.recreate()
        Host.await()
        val restored = controller.get()
        // The restored page stands, not a new launch URL with _appcv.
        assertEquals(page, lastLoaded(restored))
    }
}
