package org.norteno.client.phonesync

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Append-only log of JSON lines, kept until the issued file is confirmed.
 */
class ManifestLog(private val pending: File) {

    /**
     * The snapshot being sent. New appends keep going to pending, so they
     * are never mistaken for bytes already issued.
     */
    private val sending = File(pending.path + ".sending")

    /** One JSON object per line. */
    fun append(line: JSONObject) {
        pending.parentFile?.mkdirs()
        pending.appendText(line.toString() + "\n")
    }

    /** Anything recorded, sent or not, counts as unfinished business. */
    fun waiting(): Boolean = sending.exists() && sending.length() > 0 ||
        pending.exists() && pending.length() > 0

    /**
     * Move pending aside and return the file to send, or null when there is
     * nothing to send. Until [confirm], the file stays for the next attempt.
     */
    fun issue(): File? {
        if (pending.exists() && pending.length() > 0) {
            if (sending.exists()) {
                // An earlier snapshot is still unconfirmed; keep its bytes.
                sending.appendText(pending.readText())
                pending.delete()
            } else if (!pending.renameTo(sending)) {
                return null
            }
        }
        // The same snapshot is returned again until confirm, so a failed send is retried in full.
        return if (sending.exists() && sending.length() > 0) sending else null
    }

    /** Acknowledge exactly the issued snapshot. Bytes recorded while it was
     *  leaving are retained for the next attempt. */
    fun confirm() {
        // Only sending is removed; lines appended after issue remain in pending.
        sending.delete()
    }

    fun clear() {
        pending.delete()
        sending.delete()
    }

    companion object {
        const val DIR = "norteno-manifest"

        /**
         * Locale.ROOT keeps the file name in ASCII digits whatever the device locale is.
         */
        fun nameFor(now: Long, zone: TimeZone): String =
            "manifest-" +
                SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.ROOT)
                    .apply { timeZone = zone }
                    .format(Date(now)) +
                ".jsonl"
    }
}
