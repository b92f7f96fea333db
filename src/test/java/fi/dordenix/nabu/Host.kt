package fi.dordenix.nabu

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.core.content.FileProvider
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.InetSocketAddress

/** Does the host's part for the tests, as Android would on a phone. */
object Host {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun setOnline(online: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * FileProvider keeps each authority's roots in a static cache, which would outlive this test's
     * own data directory.
     */
    fun resetFileProvider() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /** Launches MainActivity online, with its start page counted as fresh unless told otherwise. */
    fun launch(intent: Intent? = null, fresh: Boolean = true): ActivityController<MainActivity> {
        resetFileProvider()
        FirebaseApp.clearInstancesForTest()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        setOnline(true)
        if (fresh) prefs("nabu").edit().putLong("last_fresh_ts", System.currentTimeMillis()).commit()
        val launch = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        await()
        // The launch's own request for the notification permission is not what a test looks at.
        while (shadowOf(controller.get()).nextStartedActivity != null) continue
        return controller
    }

    /** Waits until the app's own background threads stay quiet, running what they post to the main thread. */
    fun await() {
        val deadline = System.currentTimeMillis() + 20_000
        var quiet = 0
        while (quiet < 5 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val busy = Thread.getAllStackTraces().any { (thread, frames) ->
                thread != Thread.currentThread() && frames.any { it.className.startsWith("fi.dordenix.nabu.") }
            }
            quiet = if (busy) 0 else quiet + 1
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A local HTTP server for the test; every request goes to handler. */
    fun serve(handler: (HttpExchange) -> Unit): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange -> exchange.use(handler) }
            start()
        }

    fun HttpServer.url(path: String) = "http://127.0.0.1:${address.port}$path"

    /** A WebView request as the WebView hands it to its client. */
    fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    fun client(activity: MainActivity): WebViewClient = shadowOf(activity.webView).webViewClient

    fun swipe(activity: MainActivity) = activity.webView.parent as SwipeRefreshLayout

    fun lastLoaded(activity: MainActivity): String? = shadowOf(activity.webView).lastLoadedUrl

    fun lastScript(activity: MainActivity): String? = shadowOf(activity.webView).lastEvaluatedJavascript

    fun HttpExchange.reply(code: Int, type: String, body: ByteArray = ByteArray(0)) {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }
}
