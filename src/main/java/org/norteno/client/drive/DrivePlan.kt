package org.norteno.client.drive

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.norteno.client.photos.PhotoChannels
import org.norteno.client.photos.PhotoPlan

/** Pure rules for the files backup: which trees may be picked and what a walk has to send. */
object DrivePlan {

    private const val MAX_NAME = 128

    /** The path part of a document id: "primary:Documents/Work" gives "Documents/Work". */
    fun pathOf(docId: String): String = docId.substringAfter(':')

    /** Why the files backup refuses a picked tree, or null. */
    fun refusal(docId: String): String? {
        val path = pathOf(docId).trim('/').lowercase(Locale.ROOT)
        return when {
            path.isEmpty() -> "a whole storage volume is too much to back up; pick a folder on it"
            path == "android/data" || path.startsWith("android/data/") ||
                path == "android/obb" || path.startsWith("android/obb/") ->
                "Android/data and Android/obb hold other apps' private files"
            else -> null
        }
    }

    /**
     * The pending work: a file the photo backup covers is left to it; a file never sent goes to
     * `base/<top name>/<sub>`; one recorded with the same (modified, size), or the same size and
     * bytes by [sameBytes], is skipped; anything else is sent again under an edited name.
     * Newest first.
     */
    fun plan(
        files: List<DriveFile>,
        base: String,
        topNames: Map<String, String>,
        ledger: (String) -> DriveLedger.Entry?,
        photosBackedUp: Set<String>,
        zone: TimeZone,
        sameBytes: (DriveFile, DriveLedger.Entry) -> Boolean,
    ): List<DrivePending> {
        val out = ArrayList<DrivePending>()
        for (f in files) {
            if (pathOf(f.docId).trim('/').lowercase(Locale.ROOT) in photosBackedUp) continue
            val dir = listOf(base, topNames[f.tree].orEmpty(), f.sub).filter { it.isNotEmpty() }.joinToString("/")
            val entry = ledger(f.docId)
            when {
                entry == null -> out += DrivePending(f, edited = false, dir = dir, name = nameFor(f))
                entry.modified == f.modified && entry.size == f.size -> Unit
                entry.size == f.size && sameBytes(f, entry) -> Unit
                else -> out += DrivePending(f, edited = true, dir = dir, name = editedName(f, zone))
            }
        }
        return out.sortedByDescending { it.file.modified }
    }

    /** The file's own name when it is a safe upload name, else `file-<id hash>.<ext>`. */
    fun nameFor(f: DriveFile): String {
        if (f.name.matches(PhotoPlan.UPLOAD_NAME)) return f.name
        val id = PhotoChannels.hex(PhotoChannels.sha256Of(f.docId.toByteArray(Charsets.UTF_8))).take(12)
        val ext = f.name.substringAfterLast('.', "").lowercase(Locale.ROOT).takeIf { it.matches(Regex("^[a-z0-9]{1,5}$")) }
        return if (ext == null) "file-$id" else "file-$id.$ext"
    }

    /** `<base>-edited-<yyyyMMdd-HHmmss of modified><ext>`, the base cut to keep [MAX_NAME]. */
    fun editedName(f: DriveFile, zone: TimeZone): String {
        val name = nameFor(f)
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        val tag = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).apply { timeZone = zone }.format(Date(f.modified))
        val sidecar = "-edited-$tag$ext"
        return (stem.take(maxOf(1, MAX_NAME - sidecar.length)) + sidecar).take(MAX_NAME)
    }
}
