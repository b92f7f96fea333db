package fi.dordenix.nabu.web

import android.net.Uri
import android.webkit.URLUtil
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts

/**
 * Native file picker for web <input type="file">. Created in the activity's onCreate, so its
 * result launchers are registered before the activity starts.
 */
class WebFileChooserController(activity: ComponentActivity) {

    // The page's callback waiting for a result. It must be answered exactly once.
    private var pending: ValueCallback<Array<Uri>>? = null

    // Both contracts open ACTION_GET_CONTENT for openable files; a cancel gives null or an empty list.
    private val pickOne = activity.registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        deliver(uri?.let { arrayOf(it) })
    }
    private val pickMany = activity.registerForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        deliver(uris.takeIf { it.isNotEmpty() }?.toTypedArray())
    }

    fun openFileChooser(callback: ValueCallback<Array<Uri>>, allowMultiple: Boolean) {
        // An older request still waiting is answered first, or its file input would stop
        // responding.
        deliver(null)
        pending = callback
        try {
            if (allowMultiple) pickMany.launch("*/*") else pickOne.launch("*/*")
        } catch (_: Exception) {
            // No picker could be opened: the page gets null, as on cancel.
            deliver(null)
        }
    }

    fun guessFileName(url: String, contentDisposition: String?, mimeType: String?): String {
        return URLUtil.guessFileName(url, contentDisposition, mimeType)
    }

    private fun deliver(result: Array<Uri>?) {
        val callback = pending ?: return
        pending = null
        callback.onReceiveValue(result)
    }
}
