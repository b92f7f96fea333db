/*
 * Checks a version string published at the server's asset_version.txt against the last one stored
 * in preferences. The request runs on a new thread and delivers its result on the main thread.
 * When a new non-null version differs from the stored one, it is saved and onResetCaches runs
 * before onDone.
 */
package fi.dordenix.nabu.version

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL

class AssetVersionManager(
    private val context: Context,
    private val baseUrl: String
) {
    private val prefs = context.getSharedPreferences("nabu", Context.MODE_PRIVATE)

    private fun fetchAssetVersion(cb: (String?) -> Unit) {
        Thread {
            try {
                // A trailing slash on baseUrl is dropped so the path joins with a single slash.
                val u = URL(baseUrl.trimEnd('/') + "/asset_version.txt")
                val conn = (u.openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    useCaches = false
                    setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate")
                    setRequestProperty("Pragma", "no-cache")
                }

                val txt = conn.inputStream.bufferedReader().use { it.readText().trim() }

                Handler(Looper.getMainLooper()).post {
                    // A blank body is reported as null, the same as a failure.
                    cb(if (txt.isBlank()) null else txt)
                }
            } catch (e: Exception) {
                // Timeouts, connection errors and error statuses that make inputStream throw all
                // end here as null.
                Handler(Looper.getMainLooper()).post { cb(null) }
            }
        }.start()
    }

    fun hardRefreshIfNeeded(
        onResetCaches: () -> Unit,
        onDone: (String?) -> Unit
    ) {
        val last = prefs.getString("asset_version", null)

        fetchAssetVersion { now ->
            if (now != null && now != last) {
                prefs.edit().putString("asset_version", now).apply()
                onResetCaches()
            }
            onDone(now)
        }
    }
}
