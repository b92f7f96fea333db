/*
 * Fetches a URL on a single background thread into the app's external Downloads directory, then
 * reports the file and a FileProvider content URI on the main thread. The request carries the
 * CookieManager cookies for that URL and an optional user agent. With only one worker thread,
 * downloads run one after another in call order. Failures, including non-2xx statuses, reach
 * onError as a short message string instead of being thrown to the caller.
 */
package fi.dordenix.nabu.downloads

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads a URL into app-owned Downloads folder and returns a FileProvider URI.
 * Sends cookies from CookieManager and the given user-agent when present.
 */
object InternalDownloads {

    data class Result(val file: File, val uri: Uri)

    private val io = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())

    fun downloadToAppDownloads(
        ctx: Context,
        url: String,
        filename: String,
        userAgent: String?,
        onDone: (Result) -> Unit,
        onError: (String) -> Unit
    ) {
        io.execute {
            try {
                val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    ?: throw Exception("downloads_dir_unavailable")

                // The filename is used as given, so a file with the same name is overwritten by
                // the new download.
                val outFile = File(dir, filename)

                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    connectTimeout = 20000
                    readTimeout = 30000
                    requestMethod = "GET"

                    // Cookies
                    val cookie = CookieManager.getInstance().getCookie(url)
                    if (!cookie.isNullOrBlank()) setRequestProperty("Cookie", cookie)

                    if (!userAgent.isNullOrBlank()) setRequestProperty("User-Agent", userAgent)
                    setRequestProperty("Accept", "*/*")
                }

                conn.connect()
                val code = conn.responseCode
                if (code !in 200..299) {
                    conn.disconnect()
                    // The status code becomes the error message, for example a 404 is reported as
                    // "http_404".
                    throw Exception("http_$code")
                }

                conn.inputStream.buffered().use { input ->
                    FileOutputStream(outFile).use { output ->
                        val buf = ByteArray(32 * 1024)
                        while (true) {
                            val r = input.read(buf)
                            // read returns -1 at end of stream, and a zero-length read is treated
                            // the same way.
                            if (r <= 0) break
                            output.write(buf, 0, r)
                        }
                        output.flush()
                    }
                }

                conn.disconnect()

                // This throws if no FileProvider with this authority covers the directory, and the
                // exception is reported through onError.
                val uri = FileProvider.getUriForFile(
                    ctx,
                    ctx.packageName + ".fileprovider",
                    outFile
                )

                main.post { onDone(Result(outFile, uri)) }
            } catch (e: Exception) {
                // An exception without a message is reported as "download_failed".
                val msg = e.message ?: "download_failed"
                main.post { onError(msg) }
            }
        }
    }
}
