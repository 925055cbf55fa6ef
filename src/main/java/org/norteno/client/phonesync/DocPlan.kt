package org.norteno.client.phonesync

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Naming of the exported files and their folders. */
object DocPlan {
    /** Account names allowed as a path segment. */
    val SAFE_ACCOUNT = Regex("^[A-Za-z0-9][A-Za-z0-9_.-]{0,63}\$")

    /** `<folder>/<account>-<suffix>`. */
    fun dirFor(destination: Destination, suffix: String) =
        "${destination.folder}/${destination.account}-$suffix"

    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    const val DAY_MS = 86_400_000L

    /**
     * A fresh formatter per call, since SimpleDateFormat is not thread-safe. Locale.ROOT keeps
     * Latin digits in any device locale.
     */
    fun yearOf(now: Long, zone: TimeZone) =
        SimpleDateFormat("yyyy", Locale.ROOT).apply { timeZone = zone }.format(Date(now))

    /** e.g. stem-2024-05-17-0830.ext, to the minute. */
    fun nameFor(stem: String, ext: String, now: Long, zone: TimeZone) =
        "$stem-${SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.ROOT).apply { timeZone = zone }.format(Date(now))}.$ext"
}
