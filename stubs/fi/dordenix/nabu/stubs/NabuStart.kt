/*
 * The start: runs Nabu in its host, Robolectric, as a phone would run it, and prints what the app
 * did. It does only the host's part: an online device, what Android does at app start (Firebase's
 * init provider, the calendar and media provider stand-ins), then MainActivity launched with its
 * launcher intent to RESUMED.
 * Run with: mvn -B test -Dtest=NabuStart
 */
package fi.dordenix.nabu.stubs

import android.app.NotificationManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.CalendarContract
import android.provider.MediaStore
import android.webkit.WebView
import com.google.firebase.provider.FirebaseInitProvider
import fi.dordenix.nabu.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class NabuStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        Robolectric.setupContentProvider(CalendarStubProvider::class.java, CalendarContract.AUTHORITY)
        Robolectric.setupContentProvider(MediaStoreStubProvider::class.java, MediaStore.AUTHORITY)

        val cm = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, internet)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // The asset version check answers on its own thread; its callback loads the start URL.
        val deadline = System.currentTimeMillis() + 20_000
        while (appThreadsBusy() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        report(activity.webView, app)
    }

    private fun appThreadsBusy(): Boolean = Thread.getAllStackTraces().any { (thread, frames) ->
        thread != Thread.currentThread() && frames.any { it.className.startsWith("fi.dordenix.nabu.") }
    }

    private fun report(webView: WebView, app: Context) {
        val shadow = shadowOf(webView)
        println("Loaded URL: ${shadow.lastLoadedUrl}")
        println("User agent: ${webView.settings.userAgentString}")
        for (name in listOf("NabuAndroid", "AndroidRetry")) {
            println("JS bridge $name: ${shadow.getJavascriptInterface(name)?.javaClass?.name}")
        }
        val nm = app.getSystemService(NotificationManager::class.java)
        for (channel in nm.notificationChannels) println("Notification channel: ${channel.id} (${channel.name})")
    }
}
