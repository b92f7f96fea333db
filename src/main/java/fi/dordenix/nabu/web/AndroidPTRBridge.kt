package fi.dordenix.nabu.web

import android.webkit.JavascriptInterface
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * JS -> Kotlin bridge for pull-to-refresh control.
 * Also lets the page request a notification sync.
 */
class AndroidPTRBridge(
    private val swipe: SwipeRefreshLayout,
    private val onAllowPtrChanged: (Boolean) -> Unit,
    private val onNotificationSync: () -> Unit,
) {

    @Volatile
    var isModalOpen: Boolean = false
        private set

    @JavascriptInterface
    fun setModalOpen(v: String?) {
        // Only "1" or "true" in any case means open; null or any other value means closed.
        val open = (v == "1") || v.equals("true", ignoreCase = true)
        isModalOpen = open
        val allow = !open
        // JavascriptInterface calls arrive on a WebView background thread, so the view and
        // callback changes are posted to the swipe layout's UI thread.
        swipe.post {
            onAllowPtrChanged(allow)
            swipe.isEnabled = allow
            // Never keep the spinner alive while a modal/picker is open.
            if (open) {
                swipe.isRefreshing = false
            }
        }
    }

    @JavascriptInterface
    fun requestNotificationSync() {
        onNotificationSync()
    }
}
