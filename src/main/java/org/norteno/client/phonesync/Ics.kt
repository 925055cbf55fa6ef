/*
 * Turns a list of calendar events into iCalendar text and hands each output line to a callback.
 * write builds each VEVENT as a list of unfolded property strings, formatting values through time,
 * utc, duration, dates, text and param. It then passes every string through fold, so no emitted
 * line exceeds 75 UTF-8 bytes. UIDs for all events are computed before any output, so an exception
 * instance can reuse its master's UID. The only state is a lazily loaded set of the JVM's time
 * zone ids.
 */
package org.norteno.client.phonesync

import android.provider.CalendarContract
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

object Ics {

    /** Emit the events as one VCALENDAR. Line endings are the caller's
     *  concern; each call to [line] is one folded line. */
    fun write(events: List<CalEvent>, stamp: Long, line: (String) -> Unit) {
        // UIDs by event id, so that an exception can take its master's UID.
        val uids = events.associate { it.id to uidOf(it) }

        line("BEGIN:VCALENDAR")
        line("VERSION:2.0")
        line("PRODID:-//NorteNo//Android backup//EN")
        line("CALSCALE:GREGORIAN")
        for (e in events) {
            val v = ArrayList<String>()
            v += "BEGIN:VEVENT"
            val originalId = e.originalId
            // When the master is not in the list, the exception keeps its own UID, but
            // RECURRENCE-ID is still written if originalTime is set.
            val master = originalId?.let(uids::get)
            v += "UID:${text(master ?: uids.getValue(e.id))}"
            v += "DTSTAMP:${utc(stamp)}"
            val originalTime = e.originalTime
            if (originalId != null && originalTime != null) {
                // RECURRENCE-ID takes the master's all-day flag (originalAllDay) but this event's
                // own zone.
                v += "RECURRENCE-ID${time(originalTime, e.originalAllDay, e.timeZone)}"
            }
            v += "DTSTART${time(e.start, e.allDay, e.timeZone)}"
            val end = e.end
            val duration = e.duration
            // DTEND is used when it is not before DTSTART; otherwise a parsable duration is used,
            // and if neither applies no end property is written. For example, an end before the
            // start with duration "P1H" gives DURATION:PT1H.
            when {
                end != null && end >= e.start ->
                    v += "DTEND${time(end, e.allDay, e.timeZone)}"
                duration != null -> duration(duration)?.let { v += "DURATION:$it" }
            }
            e.title?.takeIf { it.isNotEmpty() }?.let { v += "SUMMARY:${text(it)}" }
            e.description?.takeIf { it.isNotEmpty() }?.let {
                v += "DESCRIPTION:${text(it)}"
            }
            e.location?.takeIf { it.isNotEmpty() }?.let { v += "LOCATION:${text(it)}" }
            // The rule is trimmed but not escaped, because its commas and semicolons are syntax.
            e.rrule?.takeIf { it.isNotBlank() }?.let { v += "RRULE:${it.trim()}" }
            e.rdate?.let { dates("RDATE", it)?.let(v::add) }
            e.exdate?.let { dates("EXDATE", it)?.let(v::add) }
            // Android's CANCELED maps to the iCalendar spelling CANCELLED; any other status writes
            // no STATUS line.
            when (e.status) {
                CalendarContract.Events.STATUS_TENTATIVE -> v += "STATUS:TENTATIVE"
                CalendarContract.Events.STATUS_CONFIRMED -> v += "STATUS:CONFIRMED"
                CalendarContract.Events.STATUS_CANCELED -> v += "STATUS:CANCELLED"
            }
            v += "X-NORTENO-CALENDAR:${text(e.calendar)}"
            e.organizer?.takeIf { it.isNotBlank() }?.let { v += "ORGANIZER:mailto:${it.trim()}" }
            for (attendee in e.attendees) {
                val name = attendee.name
                    ?.takeIf { it.isNotBlank() }
                    ?.let { ";CN=${param(it)}" }
                    .orEmpty()
                v += "ATTENDEE$name:mailto:${attendee.email.trim()}"
            }
            // distinct gives each reminder time a single VALARM; negative minutes are clamped to
            // 0, so the alarm fires at the start.
            for (minutes in e.reminderMinutes.distinct()) {
                v += "BEGIN:VALARM"
                v += "ACTION:DISPLAY"
                v += "DESCRIPTION:${text(e.title ?: "Reminder")}"
                v += "TRIGGER:-PT${max(0, minutes)}M"
                v += "END:VALARM"
            }
            v += "END:VEVENT"
            // Folding runs per property after the whole event is built.
            v.forEach { fold(it, line) }
        }
        line("END:VCALENDAR")
    }

    /**
     * A missing or blank stored UID falls back to one derived from the row id.
     */
    private fun uidOf(e: CalEvent): String =
        e.uid
            ?.takeIf { it.isNotBlank() }
            ?.trim()
            ?: "android-${e.id}@norteno"

    /** Content value -> wire value for DTSTART/DTEND. */
    fun time(ms: Long, allDay: Boolean, zone: String?): String =
        if (allDay) {
            ";VALUE=DATE:${fmt("yyyyMMdd", "UTC", ms)}"
        } else {
            // Only zone ids the JVM knows are passed through as TZID;
            // anything else is written in UTC.
            val tz = zone?.takeIf { it.isNotBlank() && it != "UTC" && it != "GMT" && it in zones }
            // For example, zone "America/Chicago" gives ";TZID=America/Chicago:" plus local time,
            // while null, "GMT" or an unknown id gives ":" plus a Z-suffixed UTC time.
            if (tz == null) ":${utc(ms)}"
            else ";TZID=$tz:${fmt("yyyyMMdd'T'HHmmss", tz, ms)}"
        }

    /**
     * Loaded on first use and reused for every zone check.
     */
    private val zones: HashSet<String> by lazy {
        TimeZone.getAvailableIDs().toHashSet()
    }

    /** UTC wire time. */
    fun utc(ms: Long): String =
        fmt("yyyyMMdd'T'HHmmss'Z'", "UTC", ms)

    /**
     * A new formatter is built on each call, with its zone set before formatting.
     */
    private fun fmt(pattern: String, zone: String, ms: Long): String =
        SimpleDateFormat(pattern, Locale.ROOT)
            .apply { timeZone = TimeZone.getTimeZone(zone) }
            .format(Date(ms))

    /** Android's stored duration as an RFC 5545 dur-value, or null. */
    fun duration(android: String): String? {
        val value = android.trim()
        // Android durations may omit the T, so "P3600S" matches and is rewritten as "PT3600S";
        // anything else unmatched yields null.
        val m = Regex(
            "^([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?(?:T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?$",
        ).matchEntire(value) ?: return null
        val sign = m.groupValues[1]
        val weeks = m.groupValues[2]
        val days = m.groupValues[3]
        val hours = m.groupValues[4]
        val minutes = m.groupValues[5]
        val seconds = m.groupValues[6]
        // RFC 5545 needs at least one duration component.
        if (listOf(weeks, days, hours, minutes, seconds).all(String::isEmpty)) {
            return null
        }
        val time = buildString {
            if (hours.isNotEmpty()) append("${hours}H")
            if (minutes.isNotEmpty()) append("${minutes}M")
            if (seconds.isNotEmpty()) append("${seconds}S")
        }
        return buildString {
            append(sign)
            append("P")
            if (weeks.isNotEmpty()) append("${weeks}W")
            if (days.isNotEmpty()) append("${days}D")
            if (time.isNotEmpty()) append("T").append(time)
        }
    }

    /**
     * Stored RDATE/EXDATE value -> property line. A leading `zone;` becomes
     * TZID, and a list of plain dates gets VALUE=DATE.
     */
    fun dates(name: String, value: String): String? {
        val body = value.trim()
        if (body.isEmpty()) return null
        val semicolon = body.indexOf(';')
        // The index must be greater than zero, so a value starting with ';' is not taken as having
        // a zone; otherwise the text before the first ';' becomes TZID.
        return if (semicolon > 0) {
            "$name;TZID=${body.substring(0, semicolon)}:${body.substring(semicolon + 1)}"
        } else {
            // Every comma-separated entry of exactly eight characters is read as a yyyyMMdd date.
            val allDate = body.split(',').all { it.length == 8 }
            if (allDate) "$name;VALUE=DATE:$body" else "$name:$body"
        }
    }

    /**
     * Backslash, semicolon, comma and newline are escaped; CR is dropped, as is any control
     * character other than tab.
     */
    fun text(s: String): String = buildString {
        for (c in s) when (c) {
            '\\' -> append("\\\\")
            ';' -> append("\\;")
            ',' -> append("\\,")
            '\n' -> append("\\n")
            '\r' -> Unit
            else -> if (c.code >= 0x20 || c == '\t') append(c)
        }
    }

    /**
     * Double quotes become apostrophes because a quoted parameter cannot contain them, and control
     * characters are removed. The value is quoted only when it holds ';', ':' or ','.
     */
    private fun param(v: String): String {
        val clean = buildString {
            for (c in v.replace("\"", "'")) if (c.code >= 0x20) append(c)
        }
        return if (clean.any { it == ';' || it == ':' || it == ',' })
            "\"$clean\""
        else
            clean
    }

    /** RFC 5545 §3.1: lines are at most 75 octets, and a fold needs room for
     *  its leading space. Multibyte sequences are not split. */
    fun fold(l: String, line: (String) -> Unit) {
        var current = l
        var limit = 75
        var prefix = ""

        // The first chunk may hold 75 bytes; later chunks hold 74, plus the leading space that
        // marks a continuation.
        while (current.toByteArray(Charsets.UTF_8).size > limit) {
            var bytes = 0
            var end = 0
            while (end < current.length) {
                val cp = current.codePointAt(end)
                val size = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size
                // The chunk stops before a code point that would overflow, so a multibyte
                // character or surrogate pair is never split.
                if (bytes + size > limit) break
                bytes += size
                end += Character.charCount(cp)
            }

            line(prefix + current.substring(0, end))
            current = current.substring(end)
            prefix = " "
            limit = 74
        }

        line(prefix + current)
    }
}
