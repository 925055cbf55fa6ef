package org.norteno.client.drive

import org.json.JSONObject

/**
 * What a Drive service looks like: its prefix, job configuration, and which
 * files travel.
 */
data class DriveKind(
    /** Service prefix, also used for the request [path]. */
    val prefix: String,
    /** Short name of the service: `drive`, `whatsapp`. */
    val suffix: String,
    /** Notification id. Each service keeps its own. */
    val notifyId: Int,
    /** Why this service cannot run here, or null. See [WhatsApp.refusal]. */
    val refusal: (String) -> String?,
    /** Pick a single folder. */
    val single: Boolean,
    val keepTop: Boolean,
    /** Which files are included, given the job options. */
    val include: (DriveFile, JSONObject) -> Boolean,
    /** Which files may be written, or null for any. */
    val restoreSet: ((DriveFile) -> Boolean)?,
    /** Where the search starts without a saved pick, or null. */
    val initialDocId: String?,
) {
    /** The request `path` — namespaced by [prefix]. */
    val path: String get() = "/$prefix/"

    companion object {
        /**
         * Every file travels and any file may be written. Without a saved pick, the search has no
         * starting folder.
         */
        val FILES = DriveKind(
            prefix = "drivesync",
            suffix = "drive",
            notifyId = 13,
            refusal = DrivePlan::refusal,
            single = false,
            keepTop = true,
            include = { _, _ -> true },
            restoreSet = null,
            initialDocId = null,
        )

        /**
         * Media files are left out unless the job options set media to true, and writes are
         * limited to WhatsApp.inRestoreSet. Its notification id differs from FILES so each keeps
         * its own.
         */
        val WHATSAPP = DriveKind(
            prefix = "wasync",
            suffix = "whatsapp",
            notifyId = 14,
            refusal = WhatsApp::refusal,
            single = true,
            keepTop = false,
            include = { f, c -> WhatsApp.include(f, c.optBoolean("media", false)) },
            restoreSet = WhatsApp::inRestoreSet,
            initialDocId = "primary:Android/media/com.whatsapp/WhatsApp",
        )
    }
}
