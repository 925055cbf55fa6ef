/*
 * Holds one calendar event's fields as an immutable value, with attendees as Attendee entries and
 * reminders as a list of minute counts.
 */
package org.norteno.client.phonesync

/**
 * Start is required, while end, duration and the other nullable fields may each be absent.
 */
data class CalEvent(
    val id: Long, val calendar: String, val uid: String?, val title: String?,
    val description: String?, val location: String?,
    val start: Long, val end: Long?, val duration: String?,
    val allDay: Boolean, val timeZone: String?, val rrule: String?,
    val rdate: String?, val exdate: String?, val originalId: Long?,
    val originalTime: Long?, val originalAllDay: Boolean,
    val status: Int?, val reminderMinutes: List<Int>,
    val organizer: String?, val attendees: List<Attendee>
)
