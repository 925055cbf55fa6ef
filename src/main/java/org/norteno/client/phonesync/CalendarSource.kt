package org.norteno.client.phonesync

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.provider.CalendarContract
import java.io.File
import java.security.MessageDigest
import java.util.TimeZone
import org.norteno.client.photos.PhotoChannels

class CalendarSource(private val context: Context) : DocSource {
    override val suffix = "calendar"
    override val permissions = arrayOf(Manifest.permission.READ_CALENDAR)

    override fun export(marker: String?, dir: File, now: Long, zone: TimeZone): Export? {
        val resolver = context.contentResolver

        // Only calendars with an access level of contributor or more; read-only ones are skipped
        // before any event is read.
        val calendars = HashMap<Long, String>()
        val written = CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + " >= ?"
        resolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL),
            written, arrayOf(CalendarContract.Calendars.CAL_ACCESS_CONTRIBUTOR.toString()), null,
        )?.use { c ->
            while (c.moveToNext()) calendars[c.getLong(0)] = c.getString(1) ?: ""
        }
        if (calendars.isEmpty()) return null

        val reminders = HashMap<Long, MutableList<Int>>()
        resolver.query(
            CalendarContract.Reminders.CONTENT_URI,
            arrayOf(CalendarContract.Reminders.EVENT_ID, CalendarContract.Reminders.MINUTES),
            null, null, null,
        )?.use { c -> while (c.moveToNext()) reminders.getOrPut(c.getLong(0), ::ArrayList).add(c.getInt(1)) }

        val attendees = HashMap<Long, MutableList<Attendee>>()
        val organizers = HashMap<Long, String>()
        resolver.query(
            CalendarContract.Attendees.CONTENT_URI,
            arrayOf(CalendarContract.Attendees.EVENT_ID, CalendarContract.Attendees.ATTENDEE_EMAIL,
                CalendarContract.Attendees.ATTENDEE_NAME, CalendarContract.Attendees.ATTENDEE_RELATIONSHIP),
            null, null, null,
        )?.use { c ->
            while (c.moveToNext()) {
                val email = c.getString(1)
                if (email == null || !email.contains('@')) continue
                if (c.getInt(3) == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
                    organizers[c.getLong(0)] = email
                } else {
                    attendees.getOrPut(c.getLong(0), ::ArrayList).add(Attendee(email, c.getString(2)))
                }
            }
        }

        val events = ArrayList<CalEvent>()
        val ids = calendars.keys.joinToString(",")
        resolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(
                CalendarContract.Events._ID, CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.UID_2445, CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION, CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND,
                CalendarContract.Events.DURATION, CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.EVENT_TIMEZONE, CalendarContract.Events.RRULE,
                CalendarContract.Events.RDATE, CalendarContract.Events.EXDATE,
                CalendarContract.Events.ORIGINAL_ID, CalendarContract.Events.ORIGINAL_INSTANCE_TIME,
                CalendarContract.Events.ORIGINAL_ALL_DAY, CalendarContract.Events.STATUS,
            ),
            // 0 = tentative, 1 = confirmed, 2 = cancelled; no status is filtered out.
            CalendarContract.Events.DELETED + " = 0 AND "
                + CalendarContract.Events.CALENDAR_ID + " IN (" + ids + ")",
            null,
            "",
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                events.add(
                    CalEvent(
                        id = id,
                        calendar = calendars[c.getLong(1)] ?: "",
                        uid = c.str(2),
                        title = c.str(3),
                        description = c.str(4),
                        location = c.str(5),
                        start = c.getLong(6),
                        end = c.lng(7),
                        duration = c.str(8),
                        allDay = c.getInt(9) == 1,
                        timeZone = c.str(10),
                        rrule = c.str(11),
                        rdate = c.str(12),
                        exdate = c.str(13),
                        originalId = c.lng(14),
                        originalTime = c.lng(15),
                        originalAllDay = c.getInt(16) == 1,
                        status = if (c.isNull(17)) null else c.getInt(17),
                        reminderMinutes = reminders[id] ?: emptyList(),
                        organizer = organizers[id],
                        attendees = attendees[id] ?: emptyList(),
                    ),
                )
            }
        }
        if (events.isEmpty()) return null

        val file = File(dir, "calendar.ics")
        val sha = MessageDigest.getInstance("SHA-256")
        file.bufferedWriter().use { out ->
            Ics.write(events, now) { line ->
                out.write(line)
                out.write("\r\n")
                // DTSTAMP changes every export; exclude it or nothing dedups.
                if (!line.startsWith("DTSTAMP:")) sha.update("$line\n".toByteArray())
            }
        }
        val hex = PhotoChannels.hex(sha.digest())
        if (hex == marker) {
            file.delete()
            return null
        }
        return Export(
            file = file,
            name = DocPlan.nameFor(suffix, "ics", now, zone),
            mime = "text/calendar",
            marker = hex,
            count = events.size,
        )
    }

    private fun Cursor.str(i: Int) = if (isNull(i)) null else getString(i)
    private fun Cursor.lng(i: Int) = if (isNull(i)) null else getLong(i)
}
