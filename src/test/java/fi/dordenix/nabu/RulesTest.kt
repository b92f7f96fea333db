/*
 * Unit checks of helpers used around the WebView. They cover query rewriting in UrlUtil, the reset
 * decision of AssetVersionManager, the script VersionInjector evaluates and the viewport hint
 * NabuWebViewFactory appends to the user agent. The last two tests launch the activity under
 * changed display and font settings and read the user agent and text zoom it ends up with.
 */
package fi.dordenix.nabu

import android.util.DisplayMetrics
import android.webkit.WebView
import fi.dordenix.nabu.Host.reply
import fi.dordenix.nabu.Host.url
import fi.dordenix.nabu.util.UrlUtil
import fi.dordenix.nabu.version.AssetVersionManager
import fi.dordenix.nabu.web.NabuWebViewFactory
import fi.dordenix.nabu.web.VersionInjector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun `withQuery replaces the parameter and keeps the others and the fragment`() {
        // The existing _appcv moves to the end with the new value, x and y keep their order, and
        // the #top fragment stays last.
        assertEquals("https://a.example/p?x=1&y=2&_appcv=9#top", UrlUtil.withQuery("https://a.example/p?_appcv=5&x=1&y=2#top", "_appcv", "9"))
        // The value is percent-encoded, so the space becomes %20.
        assertEquals("https://a.example/?av=v%201", UrlUtil.withQuery("https://a.example/", "av", "v 1"))
    }

    @Test
    fun `the asset version resets caches only when it changes`() {
        // The server handler reads body on each request, so changing body changes the next answer.
        var body = "v42\n"
        val server = Host.serve { it.reply(200, "text/plain", body.toByteArray()) }
        try {
            val manager = AssetVersionManager(Host.app, server.url("/"))
            val seen = mutableListOf<String?>()
            var resets = 0
            // The first "v42" (trimmed from "v42\n") resets the caches and the identical second
            // one does not. The blank body that follows reports null without a reset, so resets
            // ends at 1.
            repeat(2) { manager.hardRefreshIfNeeded({ resets++ }, { seen.add(it) }); Host.await() }
            body = " "
            manager.hardRefreshIfNeeded({ resets++ }, { seen.add(it) })
            Host.await()
            assertEquals(listOf("v42", "v42", null), seen)
            assertEquals(1, resets)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `the injected channel is dev or release, and a blank version reads 0_0_0`() {
        val webView = WebView(Host.app)
        // A blank version becomes 0.0.0, and the channel "DEV" is lowercased to dev.
        VersionInjector.inject(webView, "", "DEV")
        val js = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(js.contains("window.NABU_APP_CHANNEL = \"dev\"") && js.contains("window.NABU_APP_VERSION = \"0.0.0\""))
        VersionInjector.inject(webView, "1\"2", "beta")
        // The quote inside 1"2 is escaped with a backslash so the JavaScript string stays closed,
        // and the channel "beta" reads release.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.NABU_APP_VERSION = \"1\\\"2\""))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("window.NABU_APP_CHANNEL = \"release\""))
    }

    @Test
    fun `the viewport hint is added only inside its bounds`() {
        val webView = WebView(Host.app)
        fun ua(width: Int?, scale: Float?): String {
            NabuWebViewFactory.configureWebView(webView, "1.0", "15", "Pixel", width, scale)
            return webView.settings.userAgentString
        }
        // Width 411 and scale 0.875 lie inside the bounds, and the scale is written with four
        // decimals.
        assertEquals("NabuAndroidApp/1.0 (Android 15; Pixel) NabuViewport/411/0.8750", ua(411, 0.875f))
        // Width 279 and scale 0.49 each fall outside the bounds, and null values give no hint at
        // all.
        assertFalse(ua(279, 0.875f).contains("NabuViewport"))
        assertFalse(ua(411, 0.49f).contains("NabuViewport"))
        assertFalse(ua(null, null).contains("NabuViewport"))
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-xxxhdpi")
    fun `display zoom gives the WebView a viewport at the stable density, its scale kept at 0_5 or more`() {
        val stable = DisplayMetrics.DENSITY_DEVICE_STABLE
        // The static stable density is forced to 160 and restored in finally so later tests see
        // the real value. xxxhdpi is 640 dpi, so the 400dp screen is 1600 px wide, and the ratio
        // 160/640 = 0.25 is raised to the 0.5 floor.
        ReflectionHelpers.setStaticField(DisplayMetrics::class.java, "DENSITY_DEVICE_STABLE", 160)
        try {
            val ua = Host.launch().get().webView.settings.userAgentString
            assertTrue(ua, ua.endsWith(" NabuViewport/1600/0.5000"))
        } finally {
            ReflectionHelpers.setStaticField(DisplayMetrics::class.java, "DENSITY_DEVICE_STABLE", stable)
        }
    }

    @Test
    fun `large system fonts are capped at 100 percent, small ones kept down to 50`() {
        // Each pair gives a font scale and the zoom expected for it: the scale times 100, held
        // between 50 and 100, so 0.85 gives 85 while 1.3 is capped at 100 and 0.3 is raised to 50.
        for ((fontScale, zoom) in listOf(1.3f to 100, 0.85f to 85, 0.3f to 50)) {
            RuntimeEnvironment.setFontScale(fontScale)
            assertEquals(zoom, Host.launch().get().webView.settings.textZoom)
        }
    }
}
