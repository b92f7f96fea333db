package fi.dordenix.nabu

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import fi.dordenix.nabu.Host.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FileChooserTest {
    private class Params(private val mode: Int) : FileChooserParams() {
        override fun getMode() = mode
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    private class Page : ValueCallback<Array<Uri>> {
        val answers = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { answers.add(value?.toList()) }
    }

    @Test
    fun `job 13 a file input opens the picker and gets the chosen files, or null on cancel`() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val a = Uri.parse("content://docs/a.pdf")
        val b = Uri.parse("content://docs/b.jpg")

        val single = Page()
        assertTrue(chrome.onShowFileChooser(activity.webView, single, Params(FileChooserParams.MODE_OPEN)))
        var picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE))
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(a))
        assertEquals(listOf(listOf(a)), single.answers)

        val multiple = Page()
        chrome.onShowFileChooser(activity.webView, multiple, Params(FileChooserParams.MODE_OPEN_MULTIPLE))
        picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val clip = ClipData.newRawUri("files", a).apply { addItem(ClipData.Item(b)) }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf(listOf(a, b)), multiple.answers)

        val cancelled = Page()
        chrome.onShowFileChooser(activity.webView, cancelled, Params(FileChooserParams.MODE_OPEN))
        picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertArrayEquals(arrayOf<List<Uri>?>(null), cancelled.answers.toTypedArray())
    }

    @Test
    fun `a new file request answers the one still waiting with null`() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val first = Page()
        chrome.onShowFileChooser(activity.webView, first, Params(FileChooserParams.MODE_OPEN))
        chrome.onShowFileChooser(activity.webView, Page(), Params(FileChooserParams.MODE_OPEN))
        assertEquals(listOf<List<Uri>?>(null), first.answers)
    }
}
