/*
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have.
 * It keeps the rows inserted into MediaStore in memory and their bytes in files under the app's
 * files directory: insert, openFile for writing, update of a row's values, and delete, as
 * NabuDownloads' gallery save calls them. Registered by the start (NabuStart) and the tests with
 * Robolectric.setupContentProvider.
 */
package fi.dordenix.nabu.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

class MediaStoreStubProvider : ContentProvider() {
    /** The stored rows by id, as the last insert and updates left them. */
    val rows = linkedMapOf<Long, ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    fun file(id: Long) = File(context!!.filesDir, "media/$id")

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        rows[id] = ContentValues(values ?: ContentValues())
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val target = file(ContentUris.parseId(uri)).apply { parentFile?.mkdirs() }
        return ParcelFileDescriptor.open(target, ParcelFileDescriptor.parseMode(mode))
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val row = rows[ContentUris.parseId(uri)] ?: return 0
        values?.let { row.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val id = ContentUris.parseId(uri)
        file(id).delete()
        return if (rows.remove(id) != null) 1 else 0
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null
}
