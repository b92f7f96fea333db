/*
 * Downloads calendar, PDF and APK files into the app cache on a background thread and returns each
 * one as a FileProvider content URI, then opens those URIs with view intents. Each public download
 * method fixes the extension and MIME type and delegates to downloadToCache, which posts its
 * result to the main thread. APK installs share state through SharedPreferences: openApkUri stores
 * a pending URI and opens settings when install permission is missing, and
 * resumePendingInstallIfAny launches that URI once permission is granted. The cleanup methods
 * delete cached APKs, and nabu_-prefixed ICS files older than a day.
 */
package fi.dordenix.nabu.web

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.webkit.CookieManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.concurrent.thread

object DownloadHelper {

    /**
     * Result of a successful download: the content URI of the cached file and the sanitized name
     * it was stored under.
     */
    data class CacheDownload(
        val uri: Uri,
        val filename: String
    )

    /**
     * One preferences file holds both keys below; downloadToCache and openApkUri write them, and
     * cleanupDownloadedApks removes both.
     */
    private const val PREFS = "nabu_dl"
    private const val KEY_PENDING_INSTALL_URI = "pending_install_uri"
    private const val KEY_LAST_APK_FILENAME = "last_apk_filename"

    fun downloadIcsToCache(
        ctx: Context,
        url: String,
        userAgent: String?,
        filename: String,
        onResult: (CacheDownload?, Throwable?) -> Unit
    ) {
        // For example "event" becomes "event.ics", while "Event.ICS" is kept because the check is
        // case-insensitive.
        downloadToCache(ctx, url, userAgent, ensureExt(filename, ".ics"), "text/calendar", onResult)
    }

    fun downloadPdfToCache(
        ctx: Context,
        url: String,
        userAgent: String?,
        filename: String,
        onResult: (CacheDownload?, Throwable?) -> Unit
    ) {
        downloadToCache(ctx, url, userAgent, ensureExt(filename, ".pdf"), "application/pdf", onResult)
    }

    // Any "/apk/..." link, relative or absolute, is fetched over HTTPS from the app's own host.
    private fun forceNabuApkHost(raw: String): String {
        val s = raw.trim()
        if (s.isEmpty()) return s

        if (s.startsWith("/apk/")) {
            return "https://downloads.example$s"
        }

        val u = try { Uri.parse(s) } catch (_: Exception) { return s }
        val p = u.path ?: ""
        // Absolute URLs whose path is not under /apk/ pass through unchanged.
        if (!p.startsWith("/apk/")) return s

        return u.buildUpon()
            .scheme("https")
            .authority("downloads.example")
            .build()
            .toString()
    }

    fun downloadApkToCache(
        ctx: Context,
        url: String,
        userAgent: String?,
        filename: String,
        onResult: (CacheDownload?, Throwable?) -> Unit
    ) {
        downloadToCache(
            ctx,
            forceNabuApkHost(url),
            userAgent,
            ensureExt(filename, ".apk"),
            "application/vnd.android.package-archive",
            onResult
        )
    }

    fun openIcsUri(
        ctx: Context,
        startActivity: (Intent) -> Unit,
        icsUri: Uri
    ): Boolean {
        return try {
            var intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(icsUri, "text/calendar")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val pm = ctx.packageManager
            // If no activity declares text/calendar, a generic binary type is used instead so some
            // viewer can still be offered.
            val canHandle = pm.queryIntentActivities(intent, 0).isNotEmpty()

            if (!canHandle) {
                intent = Intent(Intent.ACTION_VIEW)
                intent.setDataAndType(icsUri, "application/octet-stream")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            // The chooser is shown even when only one handler exists; any exception makes the
            // method return false.
            startActivity(Intent.createChooser(intent, "Avaa kalenteriin"))
            true
        } catch (_: Exception) {
            false
        }
    }

    fun openPdfUri(
        ctx: Context,
        startActivity: (Intent) -> Unit,
        pdfUri: Uri
    ): Boolean {
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(pdfUri, "application/pdf")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The ClipData carries the URI so the read grant still reaches the target when the
            // intent travels inside the chooser wrapper.
            clipData = ClipData.newUri(ctx.contentResolver, "nabu_pdf", pdfUri)
        }
        return try {
            startActivity(Intent.createChooser(i, "Avaa PDF"))
            true
        } catch (_: android.content.ActivityNotFoundException) {
            false
        } catch (_: Exception) {
            false
        }
    }

    fun openIcsUriPreferCalendar(
        ctx: Context,
        startActivity: (Intent) -> Unit,
        icsUri: Uri
    ): Boolean {
        return try {
            val base = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(icsUri, "text/calendar")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                clipData = ClipData.newUri(ctx.contentResolver, "nabu_ics", icsUri)
            }

            val pm = ctx.packageManager
            val candidates = pm.queryIntentActivities(base, 0)

            // First handler whose package name looks like a calendar app.
            val preferred = candidates.firstOrNull { info ->
                info.activityInfo
                    ?.packageName
                    ?.lowercase(Locale.ROOT)
                    ?.let { pkg ->
                        pkg.contains("calendar") || pkg.split('.').contains("cal") || pkg.contains("google.android.calendar")
                    } == true
            }

            // A package such as "com.example.cal.app" matches through its "cal" segment and is
            // launched directly, skipping the chooser; with no match, the chooser lists every
            // handler.
            if (preferred != null) {
                val pkg = preferred.activityInfo.packageName
                val cls = preferred.activityInfo.name
                // The copy constructor keeps data, type, flags and clipData, so the read grant
                // still applies to the direct launch.
                val direct = Intent(base).setClassName(pkg, cls)
                startActivity(direct)
                true
            } else {
                startActivity(Intent.createChooser(base, "Avaa kalenteriin"))
                true
            }
        } catch (_: Exception) {
            false
        }
    }

    fun openApkUri(
        ctx: Context,
        startActivity: (Intent) -> Unit,
        apkUri: Uri
    ) {
        // Below Android O there is no per-app install permission to check, so the installer starts
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!ctx.packageManager.canRequestPackageInstalls()) {
                // The URI is stored before leaving for settings so that resumePendingInstallIfAny
                // can continue once the user returns.
                setPendingInstallUri(ctx, apkUri.toString())

                val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${ctx.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // If settings cannot be opened the failure is ignored and the pending URI stays
                // stored.
                try { startActivity(settingsIntent) } catch (_: Exception) {}
                return
            }
        }

        // Clearing first stops a later resume from reopening an older stored APK.
        clearPendingInstallUri(ctx)
        launchInstallerUri(ctx, startActivity, apkUri)
    }

    fun resumePendingInstallIfAny(
        ctx: Context,
        startActivity: (Intent) -> Unit
    ) {
        val pending = getPendingInstallUri(ctx)
        if (pending.isNullOrBlank()) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // While permission is still missing, the URI stays stored for the next call.
            if (!ctx.packageManager.canRequestPackageInstalls()) return
        }

        // The URI is cleared before launching, so each stored URI triggers the installer at most
        // once.
        clearPendingInstallUri(ctx)
        launchInstallerUri(ctx, startActivity, Uri.parse(pending))
    }

    fun cleanupDownloadedApks(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Dropping the pending URI first makes a later resume a no-op.
        sp.edit().remove(KEY_PENDING_INSTALL_URI).apply()

        val last = sp.getString(KEY_LAST_APK_FILENAME, null)?.trim().orEmpty()
        if (last.isNotBlank()) {
            try {
                val f = File(ctx.cacheDir, last)
                if (f.exists()) f.delete()
            } catch (_: Exception) {}
        }

        // Sweeps every other .apk file directly in the cache root; subdirectories are not entered.
        try {
            val files = ctx.cacheDir.listFiles() ?: emptyArray()
            for (f in files) {
                if (!f.isFile) continue
                if (f.name.lowercase(Locale.ROOT).endsWith(".apk")) {
                    try { f.delete() } catch (_: Exception) {}
                }
            }
        } catch (_: Exception) {}

        sp.edit().remove(KEY_LAST_APK_FILENAME).apply()
    }

    fun cleanupOldIcsFromCache(ctx: Context) {
        // 24 hours expressed in milliseconds, 86,400,000.
        val ttlMs = 24L * 60L * 60L * 1000L
        val now = System.currentTimeMillis()

        try {
            val files = ctx.cacheDir.listFiles() ?: return
            for (f in files) {
                if (!f.isFile) continue

                val name = f.name.lowercase(Locale.ROOT)
                // Only files named nabu_*.ics, case-insensitively, are eligible; other cached ICS
                // files are left alone.
                if (!name.startsWith("nabu_") || !name.endsWith(".ics")) continue

                // An unknown modification time of 0 is treated as now, giving an age of 0, so the
                // file is kept.
                val lm = f.lastModified().takeIf { it > 0L } ?: now
                val ageMs = now - lm
                // A file exactly 24 hours old is kept; it is deleted once it is strictly older.
                if (ageMs <= ttlMs) continue

                try { f.delete() } catch (_: Exception) {}
            }
        } catch (_: Exception) {
        }
    }

    private fun downloadToCache(
        ctx: Context,
        url: String,
        userAgent: String?,
        filename: String,
        mimeType: String,
        onResult: (CacheDownload?, Throwable?) -> Unit
    ) {
        val main = Handler(Looper.getMainLooper())
        // Files land in the cache root under the sanitized name, so a new download with the same
        // name replaces the previous one.
        val safeName = sanitizeFilename(filename)
        val outFile = File(ctx.cacheDir, safeName)

        thread(name = "nabu-cache-download") {
            try {
                // Deleting first means a failed download never leaves an older file behind under
                // this name.
                try { if (outFile.exists()) outFile.delete() } catch (_: Exception) {}

                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    instanceFollowRedirects = true
                    connectTimeout = 20000
                    readTimeout = 30000
                    requestMethod = "GET"
                    setRequestProperty("Accept", mimeType)

                    if (!userAgent.isNullOrBlank()) {
                        setRequestProperty("User-Agent", userAgent)
                    }

                    // Cookies the WebView's CookieManager holds for this URL are attached, so the
                    // request carries the same session as the page.
                    val cookies = CookieManager.getInstance().getCookie(url)
                    if (!cookies.isNullOrBlank()) {
                        setRequestProperty("Cookie", cookies)
                    }
                }

                conn.connect()
                val code = conn.responseCode
                // A non-2xx status throws, so the catch below deletes the file and reports, for
                // example, "HTTP 404".
                if (code !in 200..299) {
                    throw RuntimeException("HTTP $code")
                }

                conn.inputStream.use { input ->
                    FileOutputStream(outFile).use { output ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            // read returns -1 at end of stream; 0 cannot occur with a non-empty
                            // buffer.
                            if (n <= 0) break
                            output.write(buf, 0, n)
                        }
                        output.flush()
                    }
                }

                // The APK name is recorded so cleanupDownloadedApks can delete this exact file
                // later.
                val isApk = mimeType.contains("android.package-archive") || safeName.lowercase(Locale.ROOT).endsWith(".apk")
                if (isApk) {
                    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit()
                        .putString(KEY_LAST_APK_FILENAME, safeName)
                        .apply()
                }

                val authority = ctx.packageName + ".fileprovider"
                // getUriForFile throws IllegalArgumentException if no provider with this authority
                // covers the cache directory; that error is reported through onResult.
                val contentUri = FileProvider.getUriForFile(ctx, authority, outFile)

                // Both outcomes are posted to the main looper, so callers may touch UI inside
                // onResult.
                main.post { onResult(CacheDownload(contentUri, safeName), null) }
            } catch (t: Throwable) {
                // Catching Throwable also covers Errors; any partial file is removed before
                // reporting.
                try { if (outFile.exists()) outFile.delete() } catch (_: Exception) {}
                main.post { onResult(null, t) }
            }
        }
    }

    private fun launchInstallerUri(
        ctx: Context,
        startActivity: (Intent) -> Unit,
        uri: Uri
    ) {
        val install = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        try {
            startActivity(install)
        } catch (_: android.content.ActivityNotFoundException) {
            try {
                val any = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(any)
            } catch (_: Exception) {}
        } catch (_: Exception) {
        }
    }

    /**
     * apply writes to disk asynchronously, but the in-memory value is visible at once to
     * getPendingInstallUri in the same process.
     */
    private fun setPendingInstallUri(ctx: Context, uri: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_INSTALL_URI, uri)
            .apply()
    }

    private fun getPendingInstallUri(ctx: Context): String? {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_PENDING_INSTALL_URI, null)
    }

    private fun clearPendingInstallUri(ctx: Context) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_PENDING_INSTALL_URI)
            .apply()
    }

    private fun sanitizeFilename(name: String): String {
        // Traced: "../a/b?.ics" becomes ".._a_b?.ics" after the slash swap, then "__a_b?.ics", and
        // the regex turns "?" into "_", giving "__a_b_.ics".
        val trimmed = name.trim().ifBlank { "download" }
        return trimmed
            .replace("\\", "_")
            .replace("/", "_")
            .replace("..", "_")
            .replace(Regex("[^\\w\\-. ]+"), "_")
            .take(120)
    }

    private fun ensureExt(name: String, ext: String): String {
        val n = name.trim()
        // A name that already ends with the extension is returned trimmed but otherwise unchanged.
        return if (n.lowercase(Locale.ROOT).endsWith(ext)) n else n + ext
    }
}
