/*
 * Classifies download links by URL, MIME type and file name, then fetches them and hands the
 * result to the system or to the caller. PDF, APK and calendar files go through DownloadHelper
 * into the cache and are then opened, or passed to the ICS callback if one is given. Any other
 * file is fetched on a background thread with the page's cookies. Images are written to the shared
 * Pictures collection, and everything else goes into a cache folder and is offered in an app
 * chooser. Results and messages reach the UI through toasts, the optional callbacks and the
 * onComplete callback.
 */
package fi.dordenix.nabu.downloads

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import fi.dordenix.nabu.web.DownloadHelper
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

/**
 * startActivity is injected rather than called on the activity, so every launch goes through the
 * caller's function; onIcsReady replaces the default calendar opening, and onPdfLoadingChanged
 * brackets each PDF download with true and then false.
 */
class NabuDownloads(
    private val activity: AppCompatActivity,
    private val startActivity: (Intent) -> Unit,
    private val onIcsReady: ((Uri, String) -> Unit)? = null,
    private val onPdfLoadingChanged: ((Boolean) -> Unit)? = null
) {

    private val ctx: Context = activity

    fun isIcsUrl(u: String): Boolean {
        val s = u.lowercase()
        return s.contains("/lists/event_ics.php") || s.endsWith(".ics")
    }

    fun isPdfUrl(url: String): Boolean {
        val u = url.lowercase()
        return u.contains("/media/rules/open.php")
    }

    /**
     * The MIME check uses contains, so a value carrying parameters after the type still matches; a
     * null filename is treated as empty, so it can only fail its own test.
     */
    fun isApk(url: String, mimeType: String?, filename: String?): Boolean {
        val u = url.lowercase()
        val fn = (filename ?: "").lowercase()
        return (mimeType?.contains("application/vnd.android.package-archive") == true) ||
            u.endsWith(".apk") ||
            fn.endsWith(".apk")
    }

    /**
     * Unlike isIcsUrl, this also accepts a text/calendar MIME type or an .ics filename, so a
     * generic-looking URL is still caught when the server labels it.
     */
    fun isIcs(url: String, mimeType: String?, filename: String?): Boolean {
        val u = url.lowercase()
        val fn = (filename ?: "").lowercase()
        return (mimeType?.contains("text/calendar") == true) ||
            u.endsWith(".ics") ||
            fn.endsWith(".ics") ||
            u.contains("/lists/event_ics.php")
    }

    fun isPdf(url: String, mimeType: String?, filename: String?): Boolean {
        val u = url.lowercase()
        val fn = (filename ?: "").lowercase()
        return (mimeType?.contains("application/pdf") == true) ||
            u.endsWith(".pdf") ||
            fn.endsWith(".pdf") ||
            u.contains("/media/rules/open.php")
    }

    /**
     * The MIME type wins when present, so "image/PNG; q=1" normalises to "image/png" and returns
     * true before the name is checked; otherwise the extension after the last dot decides, and a
     * name without a dot yields "" and false.
     */
    fun isImage(mimeType: String?, filename: String?): Boolean {
        val normalizedMimeType = mimeType?.substringBefore(';')?.trim()?.lowercase()
        if (normalizedMimeType?.startsWith("image/") == true) return true

        return when (filename?.substringAfterLast('.', "")?.lowercase()) {
            "avif", "bmp", "gif", "heic", "heif", "jpeg", "jpg", "png", "webp" -> true
            else -> false
        }
    }

    fun enqueuePdf(url: String, userAgent: String?, filename: String) {
        // A name that lacks the extension gets it appended, so "rules" becomes "rules.pdf" and
        // "rules.PDF" is kept as it is.
        val ok = filename.lowercase().endsWith(".pdf")
        val safeFilename = if (ok) filename else "$filename.pdf"
        onPdfLoadingChanged?.invoke(true)

        DownloadHelper.downloadPdfToCache(ctx, url, userAgent, safeFilename) { res, err ->
            if (res == null) {
                onPdfLoadingChanged?.invoke(false)
                toast("PDF-tiedoston lataus epäonnistui")
                return@downloadPdfToCache
            }

            // The loading flag is cleared on both the failure and the open path, so the caller's
            // indicator never stays on.
            val didOpen = DownloadHelper.openPdfUri(ctx, startActivity, res.uri)
            onPdfLoadingChanged?.invoke(false)

            if (!didOpen) {
                toast("PDF-tiedoston avaamiseen tarvittavaa sovellusta ei löytynyt")
            }
        }
    }

    fun enqueueApk(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        val guessed = URLUtil.guessFileName(url, contentDisposition, mimeType)
        // A guessed name without an .apk ending is replaced by a fixed one, so the saved file
        // always carries that extension.
        val filename = if (guessed.lowercase().endsWith(".apk")) guessed else "nabu-update.apk"

        toast("Ladataan APK…")

        DownloadHelper.downloadApkToCache(ctx, url, userAgent, filename) { res, err ->
            if (res == null) {
                toast("APK lataus epäonnistui")
                return@downloadApkToCache
            }
            DownloadHelper.openApkUri(ctx, startActivity, res.uri)
        }
    }

    fun enqueueIcs(url: String, userAgent: String?) {
        val filename = buildIcsFileName(url)
        toast("Ladataan kalenterimerkintää…")

        DownloadHelper.downloadIcsToCache(ctx, url, userAgent, filename) { res, err ->
            if (res == null) {
                toast("ICS lataus epäonnistui")
                return@downloadIcsToCache
            }

            // The result is posted to the UI thread before the callback or the calendar intent
            // runs, so both are free to touch views.
            activity.runOnUiThread {
                if (onIcsReady != null) {
                    onIcsReady.invoke(res.uri, res.filename)
                } else {
                    val ok = openIcs(res.uri)
                    if (!ok) toast("Kalenterin avaaminen epäonnistui")
                }
            }
        }
    }

    fun openIcs(uri: Uri): Boolean {
        return DownloadHelper.openIcsUri(ctx, startActivity, uri)
    }

    fun enqueueFile(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimeType: String?,
        filename: String?,
        onComplete: (success: Boolean) -> Unit
    ) {
        // All network and file work runs on a plain new thread; every outcome that reaches the
        // caller is posted back through runOnUiThread.
        Thread(Runnable {
            var connection: HttpURLConnection? = null

            try {
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    // Gives 20 seconds to connect and 120 seconds between reads, so a stalled
                    // transfer fails into the catch block instead of hanging the thread.
                    connectTimeout = 20_000
                    readTimeout = 120_000
                    requestMethod = "GET"
                    useCaches = false
                    if (!userAgent.isNullOrBlank()) setRequestProperty("User-Agent", userAgent)
                    // The WebView's cookies for this URL are forwarded so that downloads which
                    // depend on the logged-in page session are served like in the browser.
                    val pageCookie = CookieManager.getInstance().getCookie(url)
                    if (!pageCookie.isNullOrBlank()) setRequestProperty("Cookie", pageCookie)
                }
                connection.connect()

                val responseCode = connection.responseCode
                // Any non-2xx status is turned into an exception, so the outer catch reports it as
                // onComplete(false).
                if (responseCode !in 200..299) {
                    throw IllegalStateException("Download failed with HTTP $responseCode")
                }

                val responseDisposition = connection.getHeaderField("Content-Disposition")
                val responseMimeType = connection.contentType
                    ?.substringBefore(';')
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                // The server's Content-Type, with parameters stripped, is preferred over the
                // caller's hint, and application/octet-stream is the last resort for guessing a
                // name.
                val sourceMimeType = responseMimeType ?: mimeType
                    ?.substringBefore(';')
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: "application/octet-stream"
                val guessedFilename = URLUtil.guessFileName(
                    url,
                    responseDisposition ?: contentDisposition,
                    sourceMimeType
                )
                // A caller-supplied non-blank name wins over the guess, and the guess prefers the
                // response's Content-Disposition over the one the caller passed.
                val resolvedFilename = filename
                    ?.takeIf { it.isNotBlank() }
                    ?: guessedFilename
                // Replace characters that are not allowed in file names
                val safeFilename = resolvedFilename
                    .replace(Regex("[\\\\/:*?\"<>|]+"), "_")
                    .takeIf { it.isNotBlank() }
                    ?: "nabu-tiedosto"
                // Here a type guessed from the final name ranks above the caller's hint, so
                // "photo.jpg" with an octet-stream hint is still treated as image/jpeg.
                val detectedMimeType = responseMimeType
                    ?: URLConnection.guessContentTypeFromName(safeFilename)
                    ?: sourceMimeType

                if (isImage(detectedMimeType, safeFilename)) {
                    saveImageToGallery(connection.inputStream, safeFilename, detectedMimeType)
                    activity.runOnUiThread {
                        toast("Kuva tallennettu galleriaan")
                        onComplete(true)
                    }
                    // Images skip the cache copy entirely, and the connection is still
                    // disconnected by the finally block.
                    return@Runnable
                }

                // Files are written under a fixed cache folder, and a name that already exists
                // there is overwritten rather than renamed.
                val directory = File(ctx.cacheDir, "invitation_downloads")
                if (!directory.exists() && !directory.mkdirs()) {
                    throw IllegalStateException("Could not create download directory")
                }

                val destination = File(directory, safeFilename)
                connection.inputStream.use { input ->
                    FileOutputStream(destination).use { output ->
                        input.copyTo(output)
                    }
                }

                // The authority must match a FileProvider declared by the app whose paths cover
                // this cache folder; otherwise getUriForFile throws and the download is reported
                // as failed.
                val uri = FileProvider.getUriForFile(
                    ctx,
                    "${ctx.packageName}.fileprovider",
                    destination
                )

                activity.runOnUiThread {
                    // An app lookup failure from the chooser launch is caught here, because this
                    // runnable runs later on the UI thread, outside the outer try.
                    try {
                        startActivity(
                            Intent.createChooser(
                                Intent(Intent.ACTION_VIEW).apply {
                                    setDataAndType(uri, detectedMimeType)
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                },
                                "Avaa tiedosto"
                            )
                        )
                        onComplete(true)
                    } catch (_: Exception) {
                        toast("Tiedoston avaamiseen sopivaa sovellusta ei löytynyt")
                        onComplete(false)
                    }
                }
            } catch (_: Exception) {
                activity.runOnUiThread { onComplete(false) }
            } finally {
                // Runs only after the stream has been fully copied, because the UI-thread work
                // here uses only the saved URI.
                connection?.disconnect()
            }
        }).start()
    }

    /**
     * Copies the stream into the shared Pictures collection and closes the input in both branches;
     * any failure is thrown to enqueueFile's catch.
     */
    private fun saveImageToGallery(input: InputStream, filename: String, mimeType: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/Nabu"
                )
                // IS_PENDING keeps the new entry hidden from other apps until the bytes are
                // written and it is cleared again below.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }

            val resolver = ctx.contentResolver
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IllegalStateException("Could not create gallery image")

            try {
                resolver.openOutputStream(uri)?.use { output ->
                    input.use { it.copyTo(output) }
                } ?: throw IllegalStateException("Could not open gallery image")
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                resolver.update(uri, values, null, null)
            } catch (e: Exception) {
                // Removes the half-written entry so that a failed copy leaves no empty image in
                // the gallery, then rethrows so the caller reports the failure.
                resolver.delete(uri, null, null)
                throw e
            }
        } else {
            val directory = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Nabu"
            )
            if (!directory.exists() && !directory.mkdirs()) {
                throw IllegalStateException("Could not create Pictures/Nabu")
            }
            // This path writes to the public Pictures folder, where an existing name would
            // otherwise be overwritten, so a free name is picked first.
            val destination = uniqueFile(directory, filename)
            input.use { inp -> destination.outputStream().use { out -> inp.copyTo(out) } }
            // The media scanner is asked to index the file so it shows up in gallery apps; no
            // completion callback is used.
            MediaScannerConnection.scanFile(
                ctx,
                arrayOf(destination.absolutePath),
                arrayOf(mimeType),
                null
            )
        }
    }

    /**
     * Counts upward from 2 until a free name is found, so if "photo.jpg" and "photo (2).jpg" both
     * exist the result is "photo (3).jpg", and "notes" becomes "notes (2)".
     */
    private fun uniqueFile(directory: File, filename: String): File {
        val firstChoice = File(directory, filename)
        if (!firstChoice.exists()) return firstChoice

        val extension = filename.substringAfterLast('.', "").takeIf { it.isNotBlank() }
        val baseName = extension?.let { filename.dropLast(it.length + 1) } ?: filename
        var index = 2
        while (true) {
            val candidateName = if (extension == null) {
                "$baseName ($index)"
            } else {
                "$baseName ($index).$extension"
            }
            val candidate = File(directory, candidateName)
            if (!candidate.exists()) return candidate
            index += 1
        }
    }

    private fun toast(msg: String) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Builds "nabu_<type>_<yyyyMMdd>.ics" from the query string. For example, type=Match-1! is
     * reduced to "match-1".
     */
    private fun buildIcsFileName(url: String): String {
        return try {
            val uri = Uri.parse(url)
            val type = uri.getQueryParameter("type") ?: "event"
            val safeType = type.replace(Regex("[^a-zA-Z0-9_-]"), "").lowercase()

            val epochSec = uri.getQueryParameter("epoch")?.toLongOrNull() ?: 0L
            // A positive epoch is read as seconds, and the date is computed in the Europe/Helsinki
            // zone. A missing, invalid or zero epoch uses today's date in the device's default
            // zone.
            val dateStr = if (epochSec > 0) {
                val ms = epochSec * 1000L
                val cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Europe/Helsinki"))
                cal.timeInMillis = ms
                val y = cal.get(java.util.Calendar.YEAR)
                val m = cal.get(java.util.Calendar.MONTH) + 1
                val d = cal.get(java.util.Calendar.DAY_OF_MONTH)
                String.format("%04d%02d%02d", y, m, d)
            } else {
                val cal = java.util.Calendar.getInstance()
                val y = cal.get(java.util.Calendar.YEAR)
                val m = cal.get(java.util.Calendar.MONTH) + 1
                val d = cal.get(java.util.Calendar.DAY_OF_MONTH)
                String.format("%04d%02d%02d", y, m, d)
            }

            "nabu_${safeType}_$dateStr.ics"
        } catch (_: Exception) {
            // A parse failure falls back to the platform's filename guess, which is kept only if
            // it already ends in .ics.
            val guessed = URLUtil.guessFileName(url, null, "text/calendar")
            if (guessed.lowercase().endsWith(".ics")) guessed else "nabu_event.ics"
        }
    }
}
