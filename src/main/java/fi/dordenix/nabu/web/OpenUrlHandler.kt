package fi.dordenix.nabu.web

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import fi.dordenix.nabu.util.UrlUtil

/**
 * Handles an "open_url" extra (e.g. from a tapped push notification) or
 * direct http(s) deep links pointing at the app's own domain.
 */

class OpenUrlHandler(
    private val webView: WebView
) {

    private var pendingOpenUrl: String? = null

    fun handleIntent(intent: Intent?) {
        if (intent == null) return

        // The open_url extra takes precedence over the intent data.
        val rawUrl = intent.getStringExtra("open_url")?.trim()
            ?: intent.data?.toString()?.trim()

        if (rawUrl.isNullOrBlank()) return
        if (!(rawUrl.startsWith("https://") || rawUrl.startsWith("http://"))) return

        val host = try { Uri.parse(rawUrl).host } catch (_: Exception) { null }
        // Requires a subdomain, so a URL whose host is exactly "webapp.example" returns here.
        if (host == null || !host.endsWith(".webapp.example")) return

        // Force cache bust for notification-triggered navigation (best-effort).
        NabuWebViewFactory.setCacheModeNoCache(webView)
        // The timestamp makes each URL unique, e.g. "...?_push=<millis>".
        val bustedUrl = UrlUtil.withQuery(rawUrl, "_push", System.currentTimeMillis().toString())

        val curr = webView.url
        // With no page loaded yet, the URL is stashed for chooseInitialUrl. Otherwise it loads
        // now.
        if (curr.isNullOrBlank()) {
            pendingOpenUrl = bustedUrl
        } else { webView.post { webView.loadUrl(bustedUrl) } }

        // Consume so back/resume doesn't re-trigger navigation.
        intent.removeExtra("open_url")
        intent.data = null
    }

    fun chooseInitialUrl(defaultUrl: String): String {
        // One-shot: the pending URL is cleared once read, so later calls get defaultUrl.
        val url = pendingOpenUrl ?: defaultUrl
        pendingOpenUrl = null
        return url
    }
}
