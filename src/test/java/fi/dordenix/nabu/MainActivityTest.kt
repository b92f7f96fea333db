package fi.dordenix.nabu

import android.app.NotificationManager
import fi.dordenix.nabu.Host.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun `job 1 launch configures the WebView, bridges and channels and loads the start URL`() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        val settings = activity.webView.settings
        assertTrue(settings.userAgentString, settings.userAgentString.matches(Regex("NabuAndroidApp/1\\.0\\.3\\.1 \\(Android 15; .+\\)")))
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(settings.textZoom in 50..100)
        assertNotNull(web.getJavascriptInterface("NabuAndroid"))
        assertNotNull(web.getJavascriptInterface("AndroidRetry"))
        val channels = Host.app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertEquals(setOf("nabu_general_v1", "nabu_birthday_v1"), channels.toSet())
        assertTrue(web.lastLoadedUrl, web.lastLoadedUrl.matches(Regex("https://app\\.webapp\\.example/\\?_appcv=\\d+")))
    }
}
