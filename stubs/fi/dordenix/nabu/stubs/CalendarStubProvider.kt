/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Robolectric
 * does not have. Calendars and events live in an in-memory SQLite database; queries run with the
 * caller's own projection, selection and arguments, and an insert returns the new row's URI.
 * Registered by the start (NabuStart) and the tests with Robolectric.setupContentProvider.
 */
package fi.dordenix.nabu.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events

class CalendarStubProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE calendars (${Calendars._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Calendars.CALENDAR_DISPLAY_NAME} TEXT, ${Calendars.ACCOUNT_NAME} TEXT, " +
                "${Calendars.IS_PRIMARY} INTEGER DEFAULT 0, ${Calendars.VISIBLE} INTEGER DEFAULT 1, " +
                "${Calendars.SYNC_EVENTS} INTEGER DEFAULT 1, ${Calendars.CALENDAR_ACCESS_LEVEL} INTEGER)"
        )
        db.execSQL(
            "CREATE TABLE events (${Events._ID} INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "${Events.CALENDAR_ID} INTEGER, ${Events.TITLE} TEXT, ${Events.DESCRIPTION} TEXT, " +
                "${Events.DTSTART} INTEGER, ${Events.DTEND} INTEGER, ${Events.EVENT_TIMEZONE} TEXT, " +
                "${Events.EVENT_END_TIMEZONE} TEXT, ${Events.ALL_DAY} INTEGER, ${Events.STATUS} INTEGER)"
        )
        return true
    }

    // content://com.android.calendar/calendars and .../events name their tables.
    private fun table(uri: Uri): String = uri.pathSegments.first()

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor = db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), null, values))

    override fun getType(uri: Uri): String? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0
}
