/*
 * Applies the WebView's one-time settings and switches the cache mode, for both the page and
 * service workers, between two states. setCacheModeNoCache and restoreDefaultCacheMode form a
 * pair: the first forces network loads and empties the cache, and the second returns to
 * LOAD_DEFAULT once the load ends.
 */
package fi.dordenix.nabu.web

import android.webkit.CookieManager
import android.webkit.ServiceWorkerController
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import java.util.Locale

/**
 * Factory responsible for configuring the WebView and its cache modes.
 */
object NabuWebViewFactory {

    fun configureWebView(
        webView: WebView,
        appVersion: String,
        androidVersion: String,
        deviceModel: String,
        viewportWidth: Int? = null,
        viewportScale: Float? = null,
    ) {
        // WebView must keep cookies
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView, which is why the view is passed in.
        cm.setAcceptThirdPartyCookies(webView, true)

        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.cacheMode = WebSettings.LOAD_DEFAULT

        // Viewport hint appended to the user agent when width and scale are in range.
        val vp = if ((viewportWidth ?: 0) in 280..2000 && viewportScale != null && viewportScale in 0.5f..1.0f)
            " NabuViewport/${viewportWidth}/${"%.4f".format(Locale.US, viewportScale)}" else ""
        // For example, width 360 and scale 0.75 append " NabuViewport/360/0.7500". A null width
        // counts as 0 and fails the range check, which leaves the suffix empty. Locale.US keeps
        // the decimal separator a dot.
        s.userAgentString =
            "NabuAndroidApp/$appVersion (Android $androidVersion; $deviceModel)$vp"

        s.mediaPlaybackRequiresUserGesture = true

        s.loadWithOverviewMode = true
        s.useWideViewPort = true

        // This replaces any existing chrome client with a plain one, so a custom client must be
        // set after this call.
        webView.webChromeClient = WebChromeClient()
    }

    fun setCacheModeNoCache(webView: WebView) {
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        ServiceWorkerController.getInstance().serviceWorkerWebSettings.cacheMode = WebSettings.LOAD_NO_CACHE
        // Passing true also deletes disk-cached files, not only the in-memory cache.
        webView.clearCache(true)
    }

    fun restoreDefaultCacheMode(webView: WebView) {
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        // This restores the mode only and clears nothing.
        ServiceWorkerController.getInstance().serviceWorkerWebSettings.cacheMode = WebSettings.LOAD_DEFAULT
    }
}
