/*
 * Drives the pull-to-refresh spinner and cache mode from page-load events and decides which URLs
 * stay inside the WebView. onPageStarted turns the spinner on, while onPageFinished and main-frame
 * errors turn it off and call onRestoreCacheMode, so a no-cache mode set for one load lasts only
 * until that load ends. A finished non-file load is reported through onMainFrameOk, then version
 * injection runs on the view's queue, followed 800 ms later by a push registration attempt.
 * Main-frame errors that look like lost connectivity, or that occur while isOnline reports false,
 * go to onOfflineMainFrame instead of the default error handling.
 */
package fi.dordenix.nabu.web

import android.content.Intent
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import fi.dordenix.nabu.notifications.PushTokenRegistrar

/**
 * WebViewClient that:
 * - Centralizes page finished / error handling
 * - Injects version/channel after each page load (caller-provided callbacks)
 * - Restores the default cache mode after loads and errors
 * - Routes external links (tel:, mailto:, foreign domains)
 */
open class NabuWebViewClient(
    private val swipe: SwipeRefreshLayout,
    private val appVersionProvider: () -> String,
    private val channelProvider: () -> String,
    private val onRestoreCacheMode: () -> Unit,
    private val startExternal: (Intent) -> Unit,
    private val isOnline: (() -> Boolean)? = null,
    private val onOfflineMainFrame: ((originalUrl: String?) -> Unit)? = null,
    private val onMainFrameOk: ((url: String) -> Unit)? = null,
) : WebViewClient() {

    /**
     * The spinner is shown on every page start, not only on starts triggered by a swipe.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        swipe.isRefreshing = true
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Best-effort: persist cookies across lifecycle/process deaths.
        CookieManager.getInstance().flush()

        swipe.isRefreshing = false
        onRestoreCacheMode()

        // Local file pages don't count as a successful main-frame load.
        if (url != null && !url.startsWith("file:///")) onMainFrameOk?.invoke(url)

        // Posting defers the work until after this callback returns. Exceptions from injection or
        // registration are swallowed, so a failure there never escapes into the WebView callback.
        view?.post {
            try {
                VersionInjector.inject(view, appVersionProvider(), channelProvider())

                // After version injection, retry background push registration
                view.postDelayed({
                    try {
                        // This runs after every finished load, including file pages, so
                        // registration is retried on each navigation.
                        PushTokenRegistrar.tryRegister(view.context.applicationContext, view)
                    } catch (_: Exception) {
                    }
                }, 800)
            } catch (_: Exception) {
                // Ignore injection failures
            }
        }

        super.onPageFinished(view, url)
    }


    @Deprecated("Deprecated in Java")
    override fun onReceivedError(
        view: WebView?,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        swipe.isRefreshing = false
        onRestoreCacheMode()

        val isOfflineLike = (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT ||
                errorCode == ERROR_TIMEOUT || errorCode == ERROR_UNKNOWN)

        // Either an offline-like code or a false isOnline result is enough. When isOnline is null,
        // only the error code decides, and the default handling is skipped.
        if (isOfflineLike || isOnline?.invoke() == false) {
            onOfflineMainFrame?.invoke(failingUrl)
            return
        }

        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        // Subresource errors leave the spinner and cache mode untouched and go straight to the
        // default handling.
        if (request.isForMainFrame) {
            swipe.isRefreshing = false
            onRestoreCacheMode()

            val code = error.errorCode
            val isOfflineLike = (code == ERROR_HOST_LOOKUP || code == ERROR_CONNECT ||
                    code == ERROR_TIMEOUT || code == ERROR_UNKNOWN)

            if (isOfflineLike || isOnline?.invoke() == false) {
                onOfflineMainFrame?.invoke(request.url?.toString())
                return
            }
        }
        super.onReceivedError(view, request, error)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        // Lowercasing lets "TEL:" match. A missing scheme becomes empty and falls through to the
        // host check.
        val scheme = uri.scheme?.lowercase().orEmpty()

        // Always open system apps for tel/mailto.
        if (scheme == "tel" || scheme == "mailto") {
            startExternal(Intent(Intent.ACTION_VIEW, uri))
            return true
        }

        // A URI with no host, other than tel or mailto, is left for the WebView to load.
        val host = uri.host ?: return false

        // Keep the app's own domain and its subdomains inside the WebView.
        val isInternal = host == "webapp.example" || host.endsWith(".webapp.example")
        // The suffix includes the leading dot, so a subdomain matches but a host that merely ends
        // with the same letters does not.
        if (isInternal) return false

        // Everything else opens externally.
        startExternal(Intent(Intent.ACTION_VIEW, uri))
        return true
    }
}
