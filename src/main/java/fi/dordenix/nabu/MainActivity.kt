/*
 * Hosts a web app in one WebView inside a pull-to-refresh layout, and hands the page's downloads,
 * calendar links, file picks and back presses to native helpers. onCreate builds the download
 * helper, the WebView, its clients and JavaScript bridges, then either restores saved state or
 * lets AssetVersionManager reset caches before loading the start URL with cache-busting query
 * parameters. lastGoodUrl, ptrAllowed and two shared-preference values (last app version and last
 * successful load time) are shared by the WebView callbacks, onResume and the refresh paths.
 * Permission requests store their pending work in fields, and the matching result callback takes
 * that work once and clears it.
 */
package fi.dordenix.nabu

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.firebase.messaging.FirebaseMessaging

import fi.dordenix.nabu.calendar.CalendarHelper
import fi.dordenix.nabu.downloads.NabuDownloads
import fi.dordenix.nabu.notifications.NabuNotificationChannels
import fi.dordenix.nabu.notifications.NabuNotificationSync
import fi.dordenix.nabu.notifications.PushTokenRegistrar
import fi.dordenix.nabu.util.NetworkUtil
import fi.dordenix.nabu.util.UrlUtil
import fi.dordenix.nabu.version.AssetVersionManager
import fi.dordenix.nabu.web.AndroidPTRBridge
import fi.dordenix.nabu.web.DownloadHelper
import fi.dordenix.nabu.web.NabuWebChromeClient
import fi.dordenix.nabu.web.NabuWebViewClient
import fi.dordenix.nabu.web.NabuWebViewFactory
import fi.dordenix.nabu.web.OpenUrlHandler
import fi.dordenix.nabu.web.WebFileChooserController

import kotlin.math.roundToInt

class MainActivity : AppCompatActivity() {

    /**
     * Created in onCreate rather than from a layout; code that can run before that point checks
     * isInitialized first.
     */
    internal lateinit var webView: WebView
    /**
     * The WebView's only parent and the activity's content view; it is enabled only while
     * ptrAllowed is true and the page is scrolled to the top.
     */
    private lateinit var swipe: SwipeRefreshLayout

    private lateinit var fileChooser: WebFileChooserController
    /**
     * Built in onCreate with callbacks into this activity; the calendar fallbacks and the download
     * listener all enqueue through it.
     */
    internal lateinit var dl: NabuDownloads
    /**
     * Kept so onBackPressed can ask the bridge whether the page has a modal open.
     */
    private var ptrBridge: AndroidPTRBridge? = null

    private val baseUrl = "https://app.webapp.example/"
    /**
     * Set by the page through the NabuAndroid bridge; while false, pull-to-refresh is off, a
     * running refresh spinner is stopped and onResume skips its stale-page refresh.
     */
    private var ptrAllowed = true

    // PUHDAS ASSET-POLKU (ei query-parametreja koskaan!)
    private val OFFLINE_ASSET_URL = "file:///android_asset/offline.html"

    /**
     * The last URL that finished loading, seeded with baseUrl in onCreate; retry and hard refresh
     * leave the offline asset by going back here, or to baseUrl when this is blank.
     */
    internal var lastGoodUrl: String = ""

    /**
     * Created in onCreate, or lazily in onNewIntent if the WebView already exists by then.
     */
    private var openUrlHandler: OpenUrlHandler? = null

    /**
     * The result is ignored; notification channels are created whether or not the user grants
     * this.
     */
    private val notifPermLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* noop */ }

    private val storagePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val pendingDownload = pendingLegacyImageDownload
        // The pending action is read and cleared before branching, so one permission result runs
        // the stored download at most once.
        pendingLegacyImageDownload = null
        if (granted) {
            pendingDownload?.invoke()
        } else {
            Toast.makeText(
                this,
                "Kuvan tallentaminen vaatii tallennustilan käyttöoikeuden",
                Toast.LENGTH_LONG
            ).show()
            // Tells the page the invitation download failed, so it is not left waiting for a
            // result that will never come.
            notifyInvitationDownloadComplete(false)
        }
    }

    /**
     * A permission counts as granted if the result map says so or a fresh check finds it already
     * held, so permissions granted before this request still pass.
     */
    private val calendarPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        val readGranted = result[Manifest.permission.READ_CALENDAR] == true ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED
        val writeGranted = result[Manifest.permission.WRITE_CALENDAR] == true ||
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_CALENDAR
            ) == PackageManager.PERMISSION_GRANTED

        // Both pending values are taken and cleared before use, so a later result cannot replay
        // the same calendar link.
        val pendingUrl = pendingCalendarUrl
        val pendingUserAgent = pendingCalendarUserAgent
        pendingCalendarUrl = null
        pendingCalendarUserAgent = null

        // With no stored URL there is nothing to save, so the result is dropped.
        if (pendingUrl.isNullOrBlank()) return@registerForActivityResult

        if (readGranted && writeGranted) {
            chooseCalendarAndSave(pendingUrl, pendingUserAgent)
        } else {
            Toast.makeText(
                this,
                "Kalenterilupaa ei myönnetty. Avataan kalenteritiedosto.",
                Toast.LENGTH_LONG
            ).show()
            // Without calendar access the event cannot be inserted directly, so the .ics file is
            // downloaded instead.
            dl.enqueueIcs(pendingUrl, pendingUserAgent)
        }
    }

    /**
     * Set just before a permission request and consumed by the matching launcher callback; only
     * one pending value of each kind is held, so a new request replaces an unserved one.
     */
    private var pendingLegacyImageDownload: (() -> Unit)? = null
    private var pendingCalendarUrl: String? = null
    private var pendingCalendarUserAgent: String? = null

    // Järjestelmän fonttiskaala rajataan enintään 100 %:iin (vähintään 50 %)
    private fun cappedWebViewTextZoom(): Int {
        // Uses the system configuration, not the activity's. Example: fontScale 1.3 is capped to
        // 1.0 and gives 100; 0.85 gives 85; 0.3 gives 30, which is raised to 50.
        val cappedFontScale = Resources.getSystem().configuration.fontScale.coerceAtMost(1.0f)
        return (100.0f * cappedFontScale).roundToInt().coerceAtLeast(50)
    }

    private fun applyCappedWebViewFontScale() {
        // Both setup paths call this right after configureWebView, so this text zoom is the last
        // value applied.
        webView.settings.textZoom = cappedWebViewTextZoom()
    }

    // Kun näytön zoomaus on suurempi kuin laitteen vakiotiheys, annetaan WebViewille normaalin tiheyden viewport
    private fun getWebViewportOverride(): WebViewportOverride? {
        // Only when display zoom has raised densityDpi above the stable device density. Example:
        // stable 420, current 480, window 1080 px gives width 1080 * 160 / 420 ≈ 411 CSS px (kept
        // within 280..2000) and initial scale 420 / 480 = 0.875 (kept within 0.5..1.0). In every
        // other case it returns null, and configureWebView receives null for both values.
        val currentDensityDpi = resources.configuration.densityDpi
        val stableDensityDpi = DisplayMetrics.DENSITY_DEVICE_STABLE
        if (currentDensityDpi > 0 && stableDensityDpi > 0 && currentDensityDpi > stableDensityDpi) {
            // From API 30 the current window bounds are used; older versions fall back to the
            // display's width in pixels.
            val windowWidthPx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val windowManager = getSystemService(WindowManager::class.java)
                windowManager.currentWindowMetrics.bounds.width()
            } else {
                resources.displayMetrics.widthPixels
            }
            // A non-positive width cannot produce a meaningful viewport, so no override is made.
            if (windowWidthPx <= 0) return null
            val normalViewportWidth = (windowWidthPx * DisplayMetrics.DENSITY_DEFAULT.toFloat() / stableDensityDpi).roundToInt()
                .coerceIn(280, 2000)
            val normalInitialScale = (stableDensityDpi.toFloat() / currentDensityDpi).coerceIn(0.5f, 1.0f)
            return WebViewportOverride(normalViewportWidth, normalInitialScale)
        }
        return null
    }

    internal fun showOfflinePage() {
        if (!this::webView.isInitialized) return
        // The first check avoids posting when the offline page is already shown; the posted block
        // checks again because the URL may have changed before the post runs.
        if (webView.url == OFFLINE_ASSET_URL) return
        webView.post {
            if (webView.url != OFFLINE_ASSET_URL) {
                webView.loadUrl(OFFLINE_ASSET_URL)
            }
        }
    }

    private fun retryFromOffline() {
        if (!this::webView.isInitialized) return
        if (!NetworkUtil.isOnline(this)) {
            showOfflinePage()
            Toast.makeText(this, "Ei verkkoyhteyttä", Toast.LENGTH_SHORT).show()
            return
        }
        // Goes back to the last page that loaded, tagged with the current time under _appcv, so
        // the request URL differs from any earlier one.
        val target = lastGoodUrl.ifBlank { baseUrl }
        val busted = UrlUtil.withQuery(target, "_appcv", System.currentTimeMillis().toString())
        webView.loadUrl(busted)
    }

    private fun ensureNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that there is nothing
        // to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val granted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Shared entry point for .ics links from both shouldOverrideUrlLoading and the download
     * listener. Without calendar permissions, the link is stored and the permission callback later
     * resumes with chooseCalendarAndSave.
     */
    internal fun handleCalendarUrl(url: String, userAgent: String?) {
        if (CalendarHelper.hasPermissions(this)) {
            chooseCalendarAndSave(url, userAgent)
        } else {
            pendingCalendarUrl = url
            pendingCalendarUserAgent = userAgent
            calendarPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
                )
            )
        }
    }

    /**
     * Three outcomes: with no writable calendar, the .ics file is downloaded; if the remembered
     * calendar is still writable, the event is saved there without asking; otherwise the user
     * picks a calendar from a dialog, and that choice is remembered for later links.
     */
    private fun chooseCalendarAndSave(url: String, userAgent: String?) {
        val calendars = CalendarHelper.getWritableCalendars(this)
        if (calendars.isEmpty()) {
            Toast.makeText(
                this,
                "Kirjoitettavaa kalenteria ei löytynyt. Avataan kalenteritiedosto.",
                Toast.LENGTH_LONG
            ).show()
            dl.enqueueIcs(url, userAgent)
            return
        }

        val selectedCalendarId = CalendarHelper.getSelectedCalendarId(this)
        val selectedCalendar = calendars.firstOrNull { it.id == selectedCalendarId }
        if (selectedCalendar != null) {
            saveCalendarEventOrFallback(url, userAgent, selectedCalendar.id)
            return
        }

        // The stored id matches none of the writable calendars, so it is dropped before asking
        // again.
        CalendarHelper.clearSelectedCalendarId(this)
        val names = calendars.map { it.pickerLabel }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this, R.style.ThemeOverlay_Nabu_FileChooserDialog)
            .setTitle("Valitse kalenteri")
            .setItems(names) { dialog, which ->
                val target = calendars.getOrNull(which) ?: run {
                    dialog.dismiss()
                    return@setItems
                }
                CalendarHelper.setSelectedCalendarId(this, target.id)
                dialog.dismiss()
                saveCalendarEventOrFallback(url, userAgent, target.id)
            }
            .setNegativeButton("Peruuta") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Maps each save result to a user-visible outcome. Only NoWritableCalendar and Failure fall
     * back to downloading the .ics file; InvalidEvent only shows a message.
     */
    private fun saveCalendarEventOrFallback(url: String, userAgent: String?, calendarId: Long) {
        when (val result = CalendarHelper.saveEventFromIcsUrl(this, url, calendarId)) {
            is CalendarHelper.SaveResult.Success -> {
                Toast.makeText(this, "Kalenterimerkintä tallennettiin", Toast.LENGTH_SHORT).show()
            }
            CalendarHelper.SaveResult.CalendarNotFound -> {
                // The remembered calendar no longer exists, so it is forgotten and the selection
                // runs again from the start.
                CalendarHelper.clearSelectedCalendarId(this)
                chooseCalendarAndSave(url, userAgent)
            }
            CalendarHelper.SaveResult.NoWritableCalendar -> {
                fallbackToIcs(url, userAgent, "Kirjoitettavaa kalenteria ei löytynyt.")
            }
            // Permissions can be revoked after the earlier check; the link is stored again and the
            // permission callback retries through chooseCalendarAndSave.
            CalendarHelper.SaveResult.PermissionMissing -> {
                pendingCalendarUrl = url
                pendingCalendarUserAgent = userAgent
                calendarPermissionLauncher.launch(
                    arrayOf(
                        Manifest.permission.READ_CALENDAR,
                        Manifest.permission.WRITE_CALENDAR
                    )
                )
            }
            CalendarHelper.SaveResult.InvalidEvent -> {
                Toast.makeText(
                    this,
                    "Kalenterimerkinnän tiedot eivät ole kelvolliset",
                    Toast.LENGTH_LONG
                ).show()
            }
            is CalendarHelper.SaveResult.Failure -> {
                fallbackToIcs(url, userAgent, "Kalenteriin tallentaminen epäonnistui.")
            }
        }
    }

    private fun fallbackToIcs(url: String, userAgent: String?, message: String) {
        // The caller's message gets a fixed suffix saying the calendar file will be opened, then
        // the file is queued for download.
        Toast.makeText(this, "$message Avataan kalenteritiedosto.", Toast.LENGTH_LONG).show()
        dl.enqueueIcs(url, userAgent)
    }

    /**
     * Passed to dl as onIcsReady. Open hands the uri to dl.openIcs and shows a toast only if that
     * returns false; the dialog closes in both cases.
     */
    private fun showIcsDialog(uri: Uri, filename: String) {
        val view = layoutInflater.inflate(R.layout.dialog_ics, null)
        view.findViewById<TextView>(R.id.dlgMsg).text = filename

        val dialog = AlertDialog.Builder(this, R.style.ThemeOverlay_Nabu_Dialog)
            .setView(view)
            .setCancelable(true)
            .create()

        view.findViewById<Button>(R.id.btnClose).setOnClickListener { dialog.dismiss() }
        view.findViewById<Button>(R.id.btnOpen).setOnClickListener {
            val ok = dl.openIcs(uri)
            if (!ok) Toast.makeText(this, "Kalenterin avaaminen epäonnistui", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        dialog.show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        // Replaces the stored intent so later calls to getIntent see this one.
        setIntent(intent)

        // The handler needs the WebView, so it is created here only if onCreate has already built
        // the WebView.
        if (openUrlHandler == null && this::webView.isInitialized) {
            openUrlHandler = OpenUrlHandler(webView)
        }

        openUrlHandler?.handleIntent(intent)
    }

    internal fun getAppVersionName(): String {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // Falls back to "0.0.0" when versionName is null or the lookup throws; version-change
            // detection then compares against that value.
            pInfo.versionName ?: "0.0.0"
        } catch (_: Exception) { "0.0.0" }
    }

    // --- “Fresh on resume” TTL (1h) ---
    private val PREFS = "nabu"
    private val KEY_LAST_APPVER = "last_app_version"
    private val KEY_LAST_FRESH_TS = "last_fresh_ts"
    /**
     * 60 * 60 * 1000 = 3,600,000 ms.
     */
    private val FRESH_TTL_MS = 60L * 60L * 1000L // 1h

    /**
     * Called when a page finishes loading; apply writes asynchronously, and any error is
     * swallowed, so the timestamp may simply stay old.
     */
    internal fun markFreshNow() {
        try {
            getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit()
                .putLong(KEY_LAST_FRESH_TS, System.currentTimeMillis())
                .apply()
        } catch (_: Exception) {}
    }

    private fun isFreshExpired(): Boolean {
        return try {
            val sp = getSharedPreferences(PREFS, MODE_PRIVATE)
            val last = sp.getLong(KEY_LAST_FRESH_TS, 0L)
            val now = System.currentTimeMillis()
            // Example: a stored 0 (never loaded) is expired; 3,600,001 ms since the last load is
            // expired; exactly 3,600,000 ms is not. A failure to read counts as expired, so the
            // page is refreshed.
            last <= 0L || (now - last) > FRESH_TTL_MS
        } catch (_: Exception) { true }
    }

    private fun hardResetWebViewCaches() {
        // Varmista ettei mitään vanhaa asetuscachea jää päälle
        webView.clearCache(true)
        // clearCache(true) also removes disk-cached files, and clearing history stops back
        // navigation into pages loaded before the reset; cookies are only flushed to storage, not
        // removed.
        webView.clearHistory()
        CookieManager.getInstance().flush()
    }

    // “Vain nykyinen näkymä”: webView.url, fallback baseUrl
    private fun currentOrBaseUrl(): String {
        val url = if (this::webView.isInitialized) webView.url else null
        // A null or blank URL, for example before the first load, gives baseUrl.
        return if (url.isNullOrBlank()) baseUrl else url
    }

    /**
     * Korvaa nykyinen history-entry samalla URL:lla,
     * johon lisätään cache-bust (_appcv).
     */
    private fun hardRefreshReplaceCurrentEntry() {
        // Unlike hardRefreshCurrentPage, this navigates from inside the page with
        // location.replace, so the current history entry is replaced instead of a new one being
        // added.
        if (!this::webView.isInitialized) return

        if (!NetworkUtil.isOnline(this)) {
            showOfflinePage()
            // The spinner may already have been turned on by a pull, so it is turned off here.
            swipe.isRefreshing = false
            return
        }

        // No-cache mode is switched on before navigating; the WebViewClient built in onCreate
        // receives a callback that restores the default cache mode.
        NabuWebViewFactory.setCacheModeNoCache(webView)

        // Käytä aina “normalisoitua” basea, älä offline-fileä
        val cur = currentOrBaseUrl()
        // Any bundled asset page, not just the offline one, maps back to the last good URL.
        val target = if (cur.startsWith("file:///android_asset/")) {
            // kun ollaan offline-filessä, palataan takaisin lastGoodUrl/baseUrl
            lastGoodUrl.ifBlank { baseUrl }
        } else cur

        val busted = UrlUtil.withQuery(target, "_appcv", System.currentTimeMillis().toString())

        // Backslashes are escaped before quotes so the URL stays inside the single-quoted JS
        // string; reversing the order would double the backslash added before each quote. Example:
        // a'b becomes a\'b.
        val js = "window.location.replace('${busted.replace("\\", "\\\\").replace("'", "\\'")}');"
        webView.evaluateJavascript(js, null)
    }

    /**
     * Kova refresh: no-cache-tila ja nykyinen sivu (offline-filestä lastGoodUrl/baseUrl)
     * uudelleen cache-bustilla (_appcv). Käytetään mm. versiopäivityksen jälkeen.
     */
    private fun hardRefreshCurrentPage() {
        if (!this::webView.isInitialized) return

        // When offline, shows the offline page and stops the spinner instead of loading a page
        // that would fail.
        if (!NetworkUtil.isOnline(this)) {
            showOfflinePage()
            swipe.isRefreshing = false
            return
        }

        NabuWebViewFactory.setCacheModeNoCache(webView)

        val cur = currentOrBaseUrl()
        val target = if (cur.startsWith("file:///android_asset/")) {
            lastGoodUrl.ifBlank { baseUrl }
        } else cur

        val busted = UrlUtil.withQuery(target, "_appcv", System.currentTimeMillis().toString())
        // Unlike the replace variant, loadUrl adds a new history entry.
        webView.loadUrl(busted)
    }

    // --- Auto-refresh kun appin versio vaihtuu ---
    private fun onAppUpdatedMaybeRefresh() {
        // Runs from both onCreate paths and from onResume. The new version is stored before any
        // refresh, so the refresh happens once per version change. Example: stored "1.2.0" and
        // current "1.3.0" saves "1.3.0", reconfigures and refreshes; a missing stored value is
        // only recorded, without refreshing.
        if (!this::webView.isInitialized) return

        val sp = getSharedPreferences(PREFS, MODE_PRIVATE)
        val now = getAppVersionName()
        val last = sp.getString(KEY_LAST_APPVER, null)
        if (last == now) return

        sp.edit().putString(KEY_LAST_APPVER, now).apply()
        if (last.isNullOrBlank()) return

        // Konfiguroi WebView uudelleen, tyhjennä cachet ja tee kova refresh
        webView.post {
            try {
                val androidVersion = Build.VERSION.RELEASE
                val device = Build.MODEL
                val appVer = getAppVersionName()
                val viewportOverride = getWebViewportOverride()
                // Same configuration as in onCreate, with the app version read again so the
                // WebView gets the new value.
                NabuWebViewFactory.configureWebView(
                    webView,
                    appVer,
                    androidVersion,
                    device,
                    viewportOverride?.widthCssPx,
                    viewportOverride?.initialScale
                )
                applyCappedWebViewFontScale()
                webView.webChromeClient = NabuWebChromeClient(this, applicationContext)

                hardResetWebViewCaches()
                hardRefreshCurrentPage()
                DownloadHelper.cleanupDownloadedApks(this)
            } catch (_: Exception) {}
        }
    }

    // Avaa tiedostovalitsimen (WebFileChooserController)
    fun openFileChooser(callback: ValueCallback<Array<Uri>>, allowMultiple: Boolean) {
        // fileChooser is assigned at the start of onCreate, so this must not run before that.
        fileChooser.openFileChooser(callback, allowMultiple)
    }

    /**
     * Reports a finished download to the page through window.NabuInvitationDownloads.complete(true
     * or false). The script checks that the function exists and swallows errors, so pages without
     * the hook ignore the call.
     */
    internal fun notifyInvitationDownloadComplete(success: Boolean) {
        if (!this::webView.isInitialized) return
        val ok = if (success) "true" else "false"
        val js = """
                (function(){
                  try {
                    if (
                      window.NabuInvitationDownloads &&
                      typeof window.NabuInvitationDownloads.complete === 'function'
                    ) {
                      window.NabuInvitationDownloads.complete(
                        $ok
                      );
                    }
                  } catch(e) {}
                })();
                """.trimIndent()
        // evaluateJavascript has to run on the UI thread, so the call is posted to the WebView.
        webView.post { webView.evaluateJavascript(js, null) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash screen asennetaan ennen super.onCreatea
        installSplashScreen()
        super.onCreate(savedInstanceState)

        // Created before the WebView, so it exists before any page can ask for a file.
        fileChooser = WebFileChooserController(this)

        // Lataukset
        dl = NabuDownloads(
            activity = this,
            startActivity = { intent -> startActivity(intent) },
            onIcsReady = { uri, filename -> showIcsDialog(uri, filename) },
            onPdfLoadingChanged = { isLoading ->
                if (!this::webView.isInitialized) return@NabuDownloads
                webView.post {
                    // dl is built before webView is assigned, so this callback checks
                    // isInitialized first; the PDF loading state goes to
                    // window.NabuMediaRules.setPdfLoading only if the page defines it.
                    val js = """
                        (function(){
                          try {
                            if (
                              window.NabuMediaRules &&
                              typeof window.NabuMediaRules.setPdfLoading === 'function'
                            ) {
                              window.NabuMediaRules.setPdfLoading(
                                ${if (isLoading) "true" else "false"}
                              );
                            }
                          } catch(e) {}
                        })();
                        """.trimIndent()
                    webView.evaluateJavascript(js, null)
                }
            }
        )
        // Clears old .ics files from the cache on every creation, including restores.
        DownloadHelper.cleanupOldIcsFromCache(this)

        // --- Notifications runtime permission + channels ---
        ensureNotificationPermission()
        // Channels are created regardless of the notification permission result.
        NabuNotificationChannels.ensure(this)


        webView = WebView(this)
        openUrlHandler = OpenUrlHandler(webView)
        // Seeded so that retry and refresh always have a target before the first page finishes
        // loading.
        lastGoodUrl = baseUrl

        // Firebase token tallennetaan odottamaan rekisteröintiä
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { t ->
                PushTokenRegistrar.savePendingToken(applicationContext, t)
            }

        swipe = SwipeRefreshLayout(this)
        // The WebView is the refresh layout's only child, and the layout becomes the content view
        // later in this method.
        swipe.addView(webView)

        // PTR vain scrollTop=0
        webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            swipe.isEnabled = ptrAllowed && scrollY == 0
        }

        // User-pull -> hard refresh nykyiselle (“vain nykyinen näkymä”), offlinessa asset
        swipe.setOnRefreshListener {
            // The page can block pull-to-refresh after a pull has started; the spinner is then
            // stopped without reloading.
            if (!ptrAllowed) { swipe.isRefreshing = false; return@setOnRefreshListener }

            if (!NetworkUtil.isOnline(this)) {
                swipe.isRefreshing = false
                showOfflinePage()
                Toast.makeText(this, "Ei verkkoyhteyttä", Toast.LENGTH_SHORT).show()
                return@setOnRefreshListener
            }

            // The spinner stays on during the hard refresh; the offline branch inside that method
            // turns it off again.
            swipe.isRefreshing = true
            hardRefreshCurrentPage()
        }

        // WebView asetukset + client
        val androidVersion = Build.VERSION.RELEASE
        val device = Build.MODEL
        val appVer = getAppVersionName()
        val viewportOverride = getWebViewportOverride()
        // Same configuration call as after an app update; both viewport values are null when
        // getWebViewportOverride found no reason to override.
        NabuWebViewFactory.configureWebView(
            webView,
            appVer,
            androidVersion,
            device,
            viewportOverride?.widthCssPx,
            viewportOverride?.initialScale
        )
        applyCappedWebViewFontScale()
        webView.webChromeClient = NabuWebChromeClient(this, applicationContext)

        // PTR-bridge (WWW kutsuu)
        val bridge = AndroidPTRBridge(
            swipe = swipe,
            onAllowPtrChanged = { allowed ->
                ptrAllowed = allowed
                val y = webView.scrollY
                swipe.isEnabled = ptrAllowed && (y == 0)
                if (!ptrAllowed) swipe.isRefreshing = false
            },
            onNotificationSync = {
                NabuNotificationSync.requestSync(applicationContext)
            }
        )
        ptrBridge = bridge
        // The page reaches this bridge as window.NabuAndroid. Toggling pull-to-refresh rechecks
        // the current scroll position, so the layout is re-enabled only at the top of the page.
        webView.addJavascriptInterface(bridge, "NabuAndroid")

        // Offline retry silta (lastGoodUrl/base)
        webView.addJavascriptInterface(
            OfflineBridge(
                activity = this,
                onRetry = { retryFromOffline() }
            ),
            "AndroidRetry"
        )
        // WebViewClient
        webView.webViewClient = object : NabuWebViewClient(
            swipe,
            { getAppVersionName() },
            {
                // The host is lowercased, and a parse failure gives an empty host. Example: a host
                // starting with "dev." is labelled "dev"; any host without "dev" in it, including
                // an empty one, is labelled "release". The contains("dev") test alone covers the
                // other two conditions.
                val host = try { Uri.parse(baseUrl).host?.lowercase() ?: "" } catch (_: Exception) { "" }
                if (host.startsWith("dev.") || host.contains("nabu_dev") || host.contains("dev")) "dev" else "release"
            },
            { NabuWebViewFactory.restoreDefaultCacheMode(webView) },
            { intent -> startActivity(intent) },
            { NetworkUtil.isOnline(this@MainActivity) },
            { failingUrl ->
                // Latausvirhe: muistetaan epäonnistunut URL, jos hyvää URL:ia ei vielä ole
                if (lastGoodUrl.isBlank() && !failingUrl.isNullOrBlank()) {
                    // A failing URL becomes the retry target only when no good URL is known yet.
                    lastGoodUrl = failingUrl
                }
                showOfflinePage()
            },
            { url ->
                // Sivu latautui: päivitä lastGoodUrl, tuoreusaika ja ilmoitussynkka
                if (!url.isNullOrBlank()) {
                    // Each finished page becomes the retry target, restarts the one-hour freshness
                    // timer and is reported to the notification sync.
                    lastGoodUrl = url
                    markFreshNow()
                    NabuNotificationSync.onPageLoaded(applicationContext, url)
                }
            }
        ) {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // A request with no URL is not overridden, so the WebView handles it itself.
                val url = request.url?.toString() ?: return false
                if (dl.isIcsUrl(url)) {
                    handleCalendarUrl(url, view.settings.userAgentString)
                    return true
                }

                if (dl.isPdfUrl(url)) {
                    val filename = try {
                        // Uri.getQueryParameter throws on opaque URIs, which is why it is wrapped.
                        // Example: a filename parameter holding only spaces trims to blank, so the
                        // default name is used.
                        request.url?.getQueryParameter("filename")
                            ?.trim()
                            ?.takeIf { it.isNotBlank() }
                            ?: "nabu-dokumentti.pdf"
                    } catch (_: Exception) {
                        "nabu-dokumentti.pdf"
                    }
                    dl.enqueuePdf(url, view.settings.userAgentString, filename)
                    return true
                }

                // Links that are neither calendar files nor PDFs go to NabuWebViewClient's own
                // handling.
                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        // The checks run in this order: APK, calendar, PDF, then a generic download, so a file
        // matching more than one test goes to the first match. The file name is guessed once and
        // shared by all checks.
        webView.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            if (url.isNullOrBlank()) return@setDownloadListener

            val filename = fileChooser.guessFileName(url, contentDisposition, mimeType)
            if (dl.isApk(url, mimeType, filename)) {
                dl.enqueueApk(url, userAgent, contentDisposition, mimeType)
                return@setDownloadListener
            }

            if (dl.isIcs(url, mimeType, filename)) {
                handleCalendarUrl(url, userAgent)
                return@setDownloadListener
            }

            if (dl.isPdf(url, mimeType, filename)) {
                dl.enqueuePdf(url, userAgent, filename)
                return@setDownloadListener
            }

            // Wrapped in a closure so the same download can run now or later from the
            // storage-permission callback; its result is reported to the page.
            val enqueueDownload = {
                dl.enqueueFile(
                    url,
                    userAgent,
                    contentDisposition,
                    mimeType,
                    filename
                ) { success ->
                    notifyInvitationDownloadComplete(success)
                }
            }

            // Only image downloads on API 28 and below need WRITE_EXTERNAL_STORAGE; every other
            // download is enqueued directly.
            val needsLegacyStoragePermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                dl.isImage(mimeType, filename) &&
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED

            if (needsLegacyStoragePermission) {
                // Only one pending download is held, so a second image download before the
                // permission result replaces the first.
                pendingLegacyImageDownload = enqueueDownload
                storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } else {
                enqueueDownload()
            }
        }

        // The content view is set only after the WebView, its clients and its bridges are all
        // wired.
        setContentView(swipe)

        // Gets a copy of the launch intent, so the handler works on its own Intent object.
        openUrlHandler?.handleIntent(Intent(intent))

        // Palautus (rotatio / tausta / process death)
        if (savedInstanceState != null) {
            // A restore reloads the saved WebView state and skips AssetVersionManager and the
            // launch load; only the app-version check runs.
            webView.restoreState(savedInstanceState)
            swipe.isRefreshing = false
            onAppUpdatedMaybeRefresh()
            return
        }

        // LAUNCH:
        // Cold start: AssetVersionManager tyhjentää cachet tarvittaessa,
        // ja käynnistys-URL saa av-parametrin
        val am = AssetVersionManager(this, baseUrl)
        // On a cold start, AssetVersionManager may call onResetCaches; onDone gets an asset
        // version or null. The start URL gets that value as av, the handler may swap in a landing
        // URL from the intent, and the final URL is tagged with a _appcv timestamp before it
        // loads.
        am.hardRefreshIfNeeded(
            onResetCaches = { hardResetWebViewCaches() },
            onDone = { av ->
                // Käytä versiota varsinaisessa launch-requestissa (busttaa oikeasti)
                val startUrl = if (av != null) UrlUtil.withQuery(baseUrl, "av", av) else baseUrl

                // Notification intent voi muuttaa landing-urlin
                val chosenUrl = openUrlHandler
                    ?.chooseInitialUrl(startUrl)
                    ?: startUrl

                val launchUrl = UrlUtil.withQuery(chosenUrl, "_appcv", System.currentTimeMillis().toString())
                webView.loadUrl(launchUrl)

                onAppUpdatedMaybeRefresh()
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // Sync and any pending APK install run on every resume, before the WebView checks below.
        NabuNotificationSync.requestSync(applicationContext)
        DownloadHelper.resumePendingInstallIfAny(this) { intent -> startActivity(intent) }
        onAppUpdatedMaybeRefresh()

        if (!this::webView.isInitialized) return
        // The stale-page refresh is skipped while the page has pull-to-refresh turned off, and
        // while the offline page is showing.
        if (!ptrAllowed) return

        val cur = webView.url ?: ""
        if (cur == OFFLINE_ASSET_URL) return

        // After more than an hour without a finished page load, the current page is
        // hard-refreshed, or the offline page is shown if there is no connection.
        if (isFreshExpired()) {
            if (!NetworkUtil.isOnline(this)) {
                showOfflinePage()
                return
            }
            // Jos käyttäjä oli pitkään poissa: kova refresh nykyiselle sivulle
            hardRefreshCurrentPage()
        }
    }

    override fun onStop() {
        // Cookies are written to persistent storage before the activity stops, so they survive if
        // the process is killed in the background.
        CookieManager.getInstance().flush()
        super.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Matches webView.restoreState in onCreate, which runs when a saved bundle comes back.
        webView.saveState(outState)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (!this::webView.isInitialized) { super.onBackPressed(); return }

        // While the bridge reports an open modal, Back only asks the page to close it through
        // window.NABU_LISTS.modal.close and is consumed, even if the page lacks that function.
        if (ptrBridge?.isModalOpen == true) {
            webView.evaluateJavascript(
                """
                (function(){
                try {
                    if (window.NABU_LISTS && window.NABU_LISTS.modal && typeof window.NABU_LISTS.modal.close === 'function') {
                    window.NABU_LISTS.modal.close();
                    return true;
                    }
                } catch(e) {}
                return false;
                })();
                """.trimIndent(),
                null
            )
            return
        }

        // With history, Back goes back in the WebView; without it, the default handling runs. When
        // online, the previous page is loaded with no-cache mode.
        if (webView.canGoBack()) {
            // Verkossa takaisin-navigointi ladataan ilman cachea
            if (NetworkUtil.isOnline(this)) {
                NabuWebViewFactory.setCacheModeNoCache(webView)
            }
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Viewport width in CSS pixels and initial scale that getWebViewportOverride hands to
     * configureWebView.
     */
    private data class WebViewportOverride(val widthCssPx: Int, val initialScale: Float)

}
