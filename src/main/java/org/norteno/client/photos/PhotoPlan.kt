package org.norteno.client.photos

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.norteno.client.phonesync.Destination
import org.norteno.client.phonesync.DocPlan

/**
 * Pure rules for the photo/video backup, turning an inventory slice into pending work:
 * album scope, the include-from-enable cutoff, type, the ledger check and edited-change naming.
 */
object PhotoPlan {

    /** Upload-folder suffix under the destination. */
    const val SUFFIX = "photos"

    /** Accepted upload names: a letter or digit first, at most 128 chars, no trailing dot or space. */
    val UPLOAD_NAME = Regex("^[\\p{L}\\p{N}][\\p{L}\\p{N}_ .\\-()\\[\\]'\u2019,&+#@]{0,127}(?<![ .])$")

    /** Longest uploaded file name we write. */
    private const val MAX_NAME = 128

    /** True when a pass should run: never run yet, a day since the last completed one, or the clock went back. */
    fun due(lastCompleted: Long?, now: Long): Boolean =
        lastCompleted == null || now - lastCompleted >= DAY_MS || now < lastCompleted

    /**
     * The pending work, per [Photo.mediaId], for photos in the configured albums and of a
     * backed-up type (videos only when enabled):
     *  - never backed up: included when existing photos are wanted, or when added at or after
     *    [SyncConfig.since];
     *  - recorded in [ledger] with the same (modified, size), or the same size and bytes
     *    by [sameBytes]: skipped;
     *  - otherwise changed since it was backed up: uploaded again under an edited name.
     * Order, newest first.
     */
    fun plan(
        photos: List<Photo>,
        config: SyncConfig,
        base: String,
        ledger: (Long) -> PhotoLedger.Entry?,
        zone: TimeZone = TimeZone.getDefault(),
        sameBytes: (Photo, PhotoLedger.Entry) -> Boolean,
    ): List<Pending> {
        val albums = config.albums.toSet()
        val out = ArrayList<Pending>()
        for (photo in photos) {
            if (photo.bucketId !in albums) continue
            if (photo.video) {
                // A video is skipped unless videos are enabled and its mime type is a video one.
                if (!config.includeVideos || !photo.mime.startsWith("video/")) continue
            } else if (!photo.mime.startsWith("image/")) continue
            val entry = ledger(photo.mediaId)
            when {
                entry == null -> {
                    // Photos added before the cutoff are only taken when existing ones are wanted.
                    if (config.includeExisting || photo.added * 1000L >= config.since)
                        out += Pending(photo, edited = false, dir = dirFor(base, photo, zone), name = nameFor(photo))
                }
                entry.modified == photo.modified && entry.size == photo.size -> Unit
                // The byte comparison runs only once the sizes match, so a size change never reads
                // the file.
                entry.size == photo.size && sameBytes(photo, entry) -> Unit // only the stamps moved
                else -> out += Pending(photo, edited = true, dir = dirFor(base, photo, zone), name = editedName(photo, zone))
            }
        }
        // The sort is stable, so photos with the same capture time keep their inventory order.
        return out.sortedByDescending { whenTaken(it.photo) }
    }

    /** Capture time, epoch millis, with [Photo.added] the fallback when no capture time is set. */
    fun whenTaken(p: Photo): Long = if (p.taken > 0) p.taken else p.added * 1000L

    /** An upload folder's base path for [destination]. */
    fun baseFor(destination: Destination): String = DocPlan.dirFor(destination, SUFFIX)

    /** The per photo folder under [base], bucketed by capture year and month (`base/yyyy/yyyy-MM`). */
    fun dirFor(base: String, p: Photo, zone: TimeZone): String {
        // A new formatter per call, since SimpleDateFormat holds mutable state; Locale.ROOT keeps
        // the digits ASCII whatever the device language.
        val format = SimpleDateFormat("yyyy/yyyy-MM", Locale.ROOT).apply { timeZone = zone }
        return "$base/${format.format(Date(whenTaken(p)))}"
    }

    /** The upload file name: the original when it is safe, else `photo-<id>.<ext>` / `video-<id>.<ext>`. */
    fun nameFor(p: Photo): String {
        val safe = p.displayName.takeIf { it.matches(UPLOAD_NAME) }
        return safe ?: "${if (p.video) "video" else "photo"}-${p.mediaId}.${extension(p)}"
    }

    /**
     * The name for an edit: `<base>-edited-<yyyyMMdd-HHmmss of modified><ext>`, with the base
     * trimmed so the whole name stays within [MAX_NAME].
     */
    fun editedName(p: Photo, zone: TimeZone): String {
        val name = nameFor(p)
        val dot = name.lastIndexOf('.')
        // With no dot the whole name is the base and the extension is empty.
        val base = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        val tag = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).apply { timeZone = zone }
            .format(Date(p.modified * 1000L))
        val sidecar = "-edited-$tag$ext"
        // The tag is always 15 characters, so with ".jpg" the suffix is 8 + 15 + 4 = 27 and the
        // base is cut to 101, keeping the whole name at 128. A suffix longer than that keeps one
        // character of the base and is itself cut.
        return (base.take(maxOf(1, MAX_NAME - sidecar.length)) + sidecar).take(MAX_NAME)
    }

    /** The extension to name an imported file by: the one the device gave, when sane, else derived from the mime type. */
    private fun extension(p: Photo): String {
        val fromName = p.displayName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        // A name without a dot yields an empty string here, which fails the match and falls back
        // to the mime type.
        if (fromName.matches(Regex("^[a-z0-9]{1,5}$"))) return fromName
        return when (p.mime) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/heic" -> "heic"
            "image/heif" -> "heif"
            "image/gif" -> "gif"
            "video/mp4" -> "mp4"
            "video/quicktime" -> "mov"
            "video/webm" -> "webm"
            "video/3gpp" -> "3gp"
            "video/x-matroska" -> "mkv"
            else -> if (p.video) "mp4" else "jpg"
        }
    }

    const val DAY_MS: Long = 24L * 60 * 60 * 1000
}
