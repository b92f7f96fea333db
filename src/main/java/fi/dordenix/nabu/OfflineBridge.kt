/*
 * Exposes two methods to JavaScript in a WebView: one runs the supplied retry callback and one
 * opens network settings. Both move their work onto the UI thread because WebView invokes
 * JavaScript interface methods on a background thread.
 */
package fi.dordenix.nabu

import android.content.Intent
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AppCompatActivity

class OfflineBridge(
    private val activity: AppCompatActivity,
    private val onRetry: () -> Unit
) {
    @JavascriptInterface
    fun retry() {
        activity.runOnUiThread { onRetry() }
    }

    @JavascriptInterface
    fun openNetworkSettings() {
        activity.runOnUiThread {
            try {
                // WiFi settings, falling back to general settings
                activity.startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))
            } catch (_: Exception) {
                // Reached if starting the WiFi settings screen throws, for example when no
                // activity handles that action.
                activity.startActivity(Intent(android.provider.Settings.ACTION_SETTINGS))
            }
        }
    }
}
