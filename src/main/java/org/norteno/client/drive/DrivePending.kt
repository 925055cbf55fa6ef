package org.norteno.client.drive

/**
 * A pending [file] with its relative [dir]/[name].
 */
data class DrivePending(
    val file: DriveFile,
    val edited: Boolean,
    val dir: String,
    val name: String,
)
