package fi.dordenix.nabu.web

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import fi.dordenix.nabu.MainActivity
import fi.dordenix.nabu.notifications.PushTokenRegistrar

/**
 * WebChromeClient that:
 * - Opens the native file picker for web <input type="file"> (via callback to MainActivity)
 * - Captures two kinds of signals from the WebView console:
 *   1) NABU_PUSH_OK <token>
 *   2) NABU_PUSH_RESULT <token> {json}
 */
class NabuWebChromeClient(
    private val activity: MainActivity,
    private val appContext: Context
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // With no callback there is nothing to deliver picked files to, so false hands the request
        // back to WebView's default handling.
        if (filePathCallback == null) return false
        val allowMultiple = fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
        activity.openFileChooser(filePathCallback, allowMultiple)
        // Returning true means the activity now owns filePathCallback and must invoke it, even on
        // cancel, or later file inputs stop responding.
        return true
    }

    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        val raw = consoleMessage.message() ?: return false

        // Local push state is "ok"
        if (raw.startsWith("NABU_PUSH_OK ")) {
            Log.d("NABU_PUSH", raw)
            val token = raw.removePrefix("NABU_PUSH_OK ").trim()
            if (token.isNotBlank()) PushTokenRegistrar.markRegistered(appContext, token)
            return true
        }

        // Result of a registration attempt; marked only when it reports ok.
        if (raw.startsWith("NABU_PUSH_RESULT")) {
            Log.d("NABU_PUSH", raw)
            // Expected form "NABU_PUSH_RESULT abc {"ok":true}" gives token "abc". The JSON may
            // itself contain spaces, so only index 1 is read, and ok is matched anywhere in raw.
            val parts = raw.split(" ")
            if (parts.size >= 3) {
                val token = parts[1].trim()
                if (token.isNotBlank() && raw.contains("\"ok\":true"))
                { PushTokenRegistrar.markRegistered(appContext, token) }
            }
            // Consumed whether or not ok, so these lines never reach default console handling.
            return true
        }
        return false
    }
}
