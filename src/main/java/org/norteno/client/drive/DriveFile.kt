package org.norteno.client.drive

/**
 * One file found by a scan: where it lives under its Drive root and what it was
 * in Drive.
 */
data class DriveFile(
    /** Which tree the file sits under. */
    val tree: String,
    val docId: String,
    /** Folders beneath the root. */
    val sub: String,
    val name: String,
    val size: Long,
    val modified: Long,
    val mime: String,
)
