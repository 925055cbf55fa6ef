package org.norteno.client.phonesync

import java.io.File

/** One file, written and ready to send. */
data class Export(
    val file: File,
    val name: String,
    val mime: String,
    /** The marker to pass to the next export once this one is sent. */
    val marker: String,
    val count: Int,
)
