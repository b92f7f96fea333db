/*
 * Writes the app version and channel into the page's localStorage and window globals by running a
 * self-invoking script in the current page.
 */
package fi.dordenix.nabu.web

import android.webkit.WebView

/**
 * Injects app version/channel into WebView storage.
 */
object VersionInjector {
    private fun jsonString(s: String): String {
        // Backslashes are escaped first so the backslashes added later are not doubled. For
        // example, a"b becomes "a\"b".
        val escaped = s
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
        return "\"" + escaped + "\""
    }
    fun inject(webView: WebView?, appVersion: String, channel: String) {
        if (webView == null) return

        // Normalize channel to either "dev" or "release"
        val normalizedChannel = if (channel.lowercase() == "dev") "dev" else "release"

        // A blank version becomes "0.0.0". Any channel other than "dev", compared
        // case-insensitively, becomes "release".
        val safeVersion = if (appVersion.isBlank()) "0.0.0" else appVersion

        val js = """
            (function(){
              try {
                localStorage.setItem('nabu_app_version', ${jsonString(safeVersion)});
                localStorage.setItem('nabu_app_channel', ${jsonString(normalizedChannel)});
                window.NABU_APP_VERSION = ${jsonString(safeVersion)};
                window.NABU_APP_CHANNEL = ${jsonString(normalizedChannel)};
                window.NABU_IS_ANDROID_APP = true;
              } catch(e) {}
            })();
            """.trimIndent()

        // The null callback discards the result. The script's own try/catch keeps storage errors
        // inside the page.
        webView.evaluateJavascript(js, null)
    }

}
