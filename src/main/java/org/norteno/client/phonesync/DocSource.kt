package org.norteno.client.phonesync

import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.TimeZone

/**
 * Something a phone keeps that is not a photograph, exported one file at a time.
 */
interface DocSource {
    /** Appended to the destination dir as `<account>-<suffix>`. */
    val suffix: String

    /** The permissions to ask for before exporting. */
    val permissions: Array<String>

    /**
     * Writes the export after [marker] into [dir], or returns null when there
     * is nothing to export.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun export(marker: String?, dir: File, now: Long, zone: TimeZone): Export?
}
