/*
 * Reads the device's calendars through the Android calendar content provider, keeps one chosen
 * calendar id in private shared preferences, and turns a shift link's query parameters into one
 * inserted calendar event. saveEventFromIcsUrl checks both calendar permissions, builds the event
 * with parseEvent, confirms the given id is still among the getWritableCalendars results, and then
 * inserts a single event row. Each early exit and each insert outcome maps to one SaveResult case.
 * The stored selection is only saved, read and cleared here, so callers must pass the id into
 * saveEventFromIcsUrl themselves.
 */
package fi.dordenix.nabu.calendar

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.util.Calendar
import java.util.TimeZone

object CalendarHelper {
    private const val PREFS = "nabu_calendar"
    private const val KEY_SELECTED_CALENDAR_ID = "selected_calendar_id"

    data class CalendarOption(
        val id: Long,
        val displayName: String,
        val accountName: String,
        val isPrimary: Boolean
    ) {
        /**
         * The account name goes on a second line only when it is not blank and differs from the
         * display name ignoring case; for example, display name "Work" with account "work" gives
         * just "Work".
         */
        val pickerLabel: String
            get() = buildString {
                append(displayName)
                if (accountName.isNotBlank() && !displayName.equals(accountName, ignoreCase = true)) {
                    append("\n")
                    append(accountName)
                }
            }
    }

    /**
     * Failure carries the thrown error, or null when the insert returns no uri or a non-positive
     * id.
     */
    sealed class SaveResult {
        data class Success(val eventId: Long) : SaveResult()
        object PermissionMissing : SaveResult()
        object NoWritableCalendar : SaveResult()
        object CalendarNotFound : SaveResult()
        object InvalidEvent : SaveResult()
        data class Failure(val error: Throwable?) : SaveResult()
    }

    /**
     * Both permissions must be granted, and either one missing makes this false.
     * getWritableCalendars then returns an empty list and saveEventFromIcsUrl returns
     * PermissionMissing.
     */
    fun hasPermissions(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
    }

    fun getWritableCalendars(context: Context): List<CalendarOption> {
        if (!hasPermissions(context)) return emptyList()

        val projection = arrayOf(
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.IS_PRIMARY,
            CalendarContract.Calendars.VISIBLE,
            CalendarContract.Calendars.SYNC_EVENTS,
            CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL
        )

        // Keeps visible, synced calendars whose access level is at least contributor, bound
        // through the argument below. VISIBLE, SYNC_EVENTS and the access level are projected but
        // never read from the cursor.
        val selection = "${CalendarContract.Calendars.VISIBLE} = 1\n" +
            "AND ${CalendarContract.Calendars.SYNC_EVENTS} = 1\n" +
            "AND ${CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL} >= ?"

        val args = arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString())

        // Any exception from the query or from a column lookup gives an empty list, and a null
        // cursor also ends as an empty list through orEmpty.
        return runCatching {
            context.contentResolver.query(
                CalendarContract.Calendars.CONTENT_URI,
                projection,
                selection,
                args,
                null
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(CalendarContract.Calendars._ID)
                val nameIndex = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME)
                val accountIndex = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.ACCOUNT_NAME)
                val primaryIndex = cursor.getColumnIndexOrThrow(CalendarContract.Calendars.IS_PRIMARY)

                val calendars = mutableListOf<CalendarOption>()
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idIndex)
                    // A null or blank display name falls back to a fixed label so a picker row is
                    // never empty. A missing account name becomes an empty string, which
                    // pickerLabel then leaves out.
                    val displayName = cursor.getString(nameIndex)?.trim().takeUnless { it.isNullOrBlank() } ?: "Kalenteri"
                    val accountName = cursor.getString(accountIndex)?.trim().orEmpty()
                    val isPrimary = cursor.getInt(primaryIndex) == 1
                    calendars.add(
                        CalendarOption(
                            id = id,
                            displayName = displayName,
                            accountName = accountName,
                            isPrimary = isPrimary
                        )
                    )
                }
                // Primary calendars come first, then calendars sorted case-insensitively by
                // account, then by display name.
                calendars.sortedWith(
                    compareByDescending<CalendarOption> { it.isPrimary }
                        .thenBy { it.accountName.lowercase() }
                        .thenBy { it.displayName.lowercase() }
                )
            }.orEmpty()
        }.getOrDefault(emptyList())
    }

    fun getSelectedCalendarId(context: Context): Long? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The -1 default and the positive check make a missing key, zero or a negative value all
        // read as null. setSelectedCalendarId stores any value unchecked, so a stored 0 reads back
        // as null.
        val value = prefs.getLong(KEY_SELECTED_CALENDAR_ID, -1L)
        return value.takeIf { it > 0L }
    }

    fun setSelectedCalendarId(context: Context, calendarId: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_SELECTED_CALENDAR_ID, calendarId)
            .apply()
    }

    fun clearSelectedCalendarId(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_SELECTED_CALENDAR_ID)
            .apply()
    }

    fun saveEventFromIcsUrl(context: Context, rawUrl: String, calendarId: Long): SaveResult {
        if (!hasPermissions(context)) return SaveResult.PermissionMissing

        val parsed = parseEvent(rawUrl) ?: return SaveResult.InvalidEvent
        // The calendars are queried again at save time, so an id that is no longer visible, synced
        // or writable gives CalendarNotFound. A failed query also ends here, because it yields an
        // empty list.
        val preferredCalendar = getWritableCalendars(context).firstOrNull { it.id == calendarId }
            ?: return SaveResult.CalendarNotFound

        return runCatching {
            // All-day events are built at UTC midnight by parseEvent, so they are tagged UTC.
            // Timed events are tagged with the same zone their hours were set in.
            val eventTimezone = if (parsed.allDay) "UTC" else "Europe/Helsinki"
            val values = ContentValues().apply {
                put(CalendarContract.Events.CALENDAR_ID, preferredCalendar.id)
                put(CalendarContract.Events.TITLE, parsed.title)
                put(CalendarContract.Events.DESCRIPTION, parsed.description)
                put(CalendarContract.Events.DTSTART, parsed.startMillis)
                put(CalendarContract.Events.DTEND, parsed.endMillis)
                put(CalendarContract.Events.EVENT_TIMEZONE, eventTimezone)
                put(CalendarContract.Events.EVENT_END_TIMEZONE, eventTimezone)
                put(CalendarContract.Events.ALL_DAY, if (parsed.allDay) 1 else 0)
                put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CONFIRMED)
            }

            // This return leaves the whole function with Failure(null), not just the runCatching
            // block.
            val inserted: Uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
                ?: return SaveResult.Failure(null)

            // The id is taken from the last path segment of the returned uri, and a value of zero
            // or less is treated as a failed save.
            val savedId = ContentUris.parseId(inserted)
            if (savedId <= 0L) {
                SaveResult.Failure(null)
            } else {
                SaveResult.Success(savedId)
            }
        }.getOrElse { error ->
            SaveResult.Failure(error)
        }
    }

    private data class ParsedEvent(
        val title: String,
        val description: String,
        val startMillis: Long,
        val endMillis: Long,
        val allDay: Boolean
    )

    /**
     * Returns null when the uri cannot be parsed, when epoch is missing, non-numeric or not
     * positive, when type is outside the three allowed values, or when any non-empty noshift
     * parameter is present.
     */
    private fun parseEvent(rawUrl: String): ParsedEvent? {
        val uri = runCatching { Uri.parse(rawUrl) }.getOrElse { return null }
        val epochSeconds = uri.getQueryParameter("epoch")?.toLongOrNull() ?: return null
        val type = uri.getQueryParameter("type")?.trim().orEmpty()
        val user = uri.getQueryParameter("user")?.trim().orEmpty()
        val noShift = uri.getQueryParameter("noshift")?.trim().orEmpty()

        val allowedTypes = setOf("Barshift", "Food", "Shop")
        if (epochSeconds <= 0L || type !in allowedTypes || noShift.isNotEmpty()) return null

        val finlandTimezone = TimeZone.getTimeZone("Europe/Helsinki")
        /**
         * The epoch is cut back to midnight of its Helsinki calendar day. For example, 23:30 UTC
         * in summer is 02:30 Helsinki time, so it lands on the following Helsinki day.
         */
        val baseDate = Calendar.getInstance(finlandTimezone).apply {
            timeInMillis = epochSeconds * 1000L
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        /**
         * The else branch can only be reached if allowedTypes and this when stop matching.
         */
        val title = when (type) {
            "Barshift" -> "Väijy"
            "Food" -> "Ruokavuoro"
            "Shop" -> "Kauppavuoro"
            else -> return null
        }

        val allDay = type == "Shop"
        val start: Calendar
        val end: Calendar

        /**
         * A Shop event copies the Helsinki year, month and day into UTC midnight and ends exactly
         * one day later. This gives a single full day no matter how far the device zone is from
         * Helsinki.
         */
        if (allDay) {
            val utcTimezone = TimeZone.getTimeZone("UTC")
            start = Calendar.getInstance(utcTimezone).apply {
                clear()
                set(
                    baseDate.get(Calendar.YEAR),
                    baseDate.get(Calendar.MONTH),
                    baseDate.get(Calendar.DAY_OF_MONTH),
                    0,
                    0,
                    0
                )
                set(Calendar.MILLISECOND, 0)
            }
            end = (start.clone() as Calendar).apply {
                add(Calendar.DAY_OF_MONTH, 1)
            }
        } else {
            start = (baseDate.clone() as Calendar)
            end = (baseDate.clone() as Calendar)

            // Barshift runs from 19:00 to 05:00 the next day, and Food from 18:00 to 19:00 the
            // same day, both in Helsinki time. Minutes and seconds are already zero from baseDate.
            when (type) {
                "Barshift" -> {
                    start.set(Calendar.HOUR_OF_DAY, 19)
                    end.add(Calendar.DAY_OF_MONTH, 1)
                    end.set(Calendar.HOUR_OF_DAY, 5)
                }
                "Food" -> {
                    start.set(Calendar.HOUR_OF_DAY, 18)
                    end.set(Calendar.HOUR_OF_DAY, 19)
                }
            }
        }

        /**
         * The label is built from the Helsinki baseDate in day.month.year form. One is added to
         * the month because Calendar months start at zero.
         */
        val dateLabel = String.format(
            "%02d.%02d.%04d",
            baseDate.get(Calendar.DAY_OF_MONTH),
            baseDate.get(Calendar.MONTH) + 1,
            baseDate.get(Calendar.YEAR)
        )

        /**
         * The member line is added only when the user parameter is non-empty. The fixed closing
         * note follows after a blank line.
         */
        val description = buildString {
            append(title)
            append(" — ")
            append(dateLabel)
            if (user.isNotEmpty()) {
                append("\nJäsen: ")
                append(user)
            }
            append("\n\nLisätty Nabu-sovelluksesta.")
        }

        return ParsedEvent(
            title = title,
            description = description,
            startMillis = start.timeInMillis,
            endMillis = end.timeInMillis,
            allDay = allDay
        )
    }
}
