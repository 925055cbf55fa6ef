/*
 * Lists and opens the device's photos and videos through MediaStore, turning each cursor row into
 * a Photo in one private query helper that both albums and photos go through. albums folds those
 * rows into per-bucket Album totals, photos collects the rows of chosen bucket ids, and
 * relativePaths queries separately for a lowercased path set. open streams one item by its media
 * id from the collection its video flag selects. On API 29 and up rows come from RELATIVE_PATH and
 * pending rows are hidden; below that, absolute DATA paths are cut down to volume-relative form.
 */
package org.norteno.client.photos

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * Reads photos and videos straight from MediaStore, where the files already are.
 */
class PhotoSource(private val context: Context) {

    /**
     * count and bytes total only image rows, videos and videoBytes only video rows; camera is true
     * once any row in the bucket has a camera path.
     */
    data class Album(
        val id: String,
        val name: String,
        val count: Int,
        val bytes: Long,
        val camera: Boolean,
        val videos: Int = 0,
        val videoBytes: Long = 0,
    )

    /**
     * On API 29 and up this is the content URI of the external volume, otherwise the legacy
     * external constant.
     */
    private val images = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    private val videos = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    else MediaStore.Video.Media.EXTERNAL_CONTENT_URI

    /** Every album with media on the device, camera roll first, then by item count. */
    fun albums(withVideos: Boolean): List<Album> {
        val out = LinkedHashMap<String, Album>()
        // The first image of a bucket creates its Album with count 1 and that image's size; each
        // later image adds 1 and its size.
        fun count(uri: Uri, video: Boolean) = query(uri, video, null, null) { p, bucket, camera ->
            val cur = out[p.bucketId]
            out[p.bucketId] = if (cur == null) Album(p.bucketId, bucket, 1, p.size, camera)
                              else cur.copy(count = cur.count + 1, bytes = cur.bytes + p.size, camera = cur.camera || camera)
        }
        count(images, false)
        // A bucket with only videos enters the map here with count 0 and bytes 0, so video-only
        // albums are still listed.
        if (withVideos) query(videos, true, null, null) { p, bucket, camera ->
            val cur = out[p.bucketId] ?: Album(p.bucketId, bucket, 0, 0, camera)
            out[p.bucketId] = cur.copy(camera = cur.camera || camera, videos = cur.videos + 1,
                videoBytes = cur.videoBytes + p.size)
        }
        // Camera albums sort first, then by images plus videos: 3 photos and 2 videos (5) ranks
        // above 4 photos. The sort is stable, so ties keep the order in which buckets were first
        // seen.
        return out.values.sortedWith(compareByDescending<Album> { it.camera }.thenByDescending { it.count + it.videos })
    }

    /** Every photo (and video) in the picked albums, unsorted. */
    fun photos(albums: List<String>, withVideos: Boolean): List<Photo> {
        if (albums.isEmpty()) return emptyList()
        val out = mutableListOf<Photo>()
        // One placeholder per id, so three albums give "bucket_id IN (?,?,?)", with the ids bound
        // as selection arguments rather than written into the SQL.
        val sel = "bucket_id IN (${albums.joinToString(",") { "?" }})"
        query(images, false, sel, albums.toTypedArray()) { p, _, _ -> out += p }
        if (withVideos) query(videos, true, sel, albums.toTypedArray()) { p, _, _ -> out += p }
        return out
    }

    /** Lowercased volume-relative paths of everything in [albums]. */
    fun relativePaths(albums: List<String>, withVideos: Boolean): Set<String> {
        if (albums.isEmpty()) return emptySet()
        val out = HashSet<String>()
        val sel = "bucket_id IN (${albums.joinToString(",") { "?" }})"
        // listOfNotNull drops the video collection when withVideos is false.
        for (uri in listOfNotNull(images, if (withVideos) videos else null)) {
            val proj = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME)
            else arrayOf(MediaStore.MediaColumns.DATA)
            context.contentResolver.query(uri, proj, sel, albums.toTypedArray(), null)?.use { c ->
                while (c.moveToNext()) {
                    // Rows missing a directory or name are skipped; "DCIM/Camera/" plus "a.jpg"
                    // becomes "DCIM/Camera/a.jpg".
                    val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        val dir = c.getString(0) ?: continue
                        val name = c.getString(1) ?: continue
                        "${dir.trim('/')}/$name"
                    } else volumeRelative(c.getString(0) ?: continue)
                    // Lowercasing makes paths that differ only in case collapse into one set
                    // entry.
                    out.add(path.lowercase())
                }
            }
        }
        return out
    }

    /**
     * openInputStream may return null or throw FileNotFoundException if the row is gone.
     */
    @Throws(FileNotFoundException::class)
    fun open(p: Photo): InputStream? =
        context.contentResolver.openInputStream(
            ContentUris.withAppendedId(if (p.video) videos else images, p.mediaId))

    private fun query(
        uri: Uri, video: Boolean, extraSel: String?, extraArgs: Array<String>?,
        each: (Photo, bucket: String, camera: Boolean) -> Unit,
    ) {
        val cols = buildList {
            add(MediaStore.MediaColumns._ID)
            add(MediaStore.MediaColumns.DISPLAY_NAME)
            add(MediaStore.MediaColumns.SIZE)
            add(MediaStore.MediaColumns.DATE_TAKEN)
            add(MediaStore.MediaColumns.DATE_ADDED)
            add(MediaStore.MediaColumns.DATE_MODIFIED)
            add(MediaStore.MediaColumns.BUCKET_ID)
            add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            add(MediaStore.MediaColumns.MIME_TYPE)
            add(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.MediaColumns.RELATIVE_PATH
                else MediaStore.MediaColumns.DATA)
        }
        // On API 29 and up pending rows are excluded and any caller filter is ANDed on; with
        // neither part present the selection is null, which matches every row.
        val sel = listOfNotNull(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "${MediaStore.MediaColumns.IS_PENDING} = 0" else null,
            extraSel,
        ).joinToString(" AND ").ifEmpty { null }

        // A null cursor means the callback never runs; use closes the cursor even if the callback
        // throws.
        context.contentResolver.query(uri, cols.toTypedArray(), sel, extraArgs, null)?.use { c ->
            val iId = c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val iName = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val iSize = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val iTaken = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
            val iAdded = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val iMod = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            val iBucket = c.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_ID)
            val iBucketName = c.getColumnIndexOrThrow(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)
            val iMime = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val iRel = c.getColumnIndexOrThrow(
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.MediaColumns.RELATIVE_PATH
                else MediaStore.MediaColumns.DATA)
            while (c.moveToNext()) {
                // Rows without a bucket id are dropped before any Photo is built.
                val bucketId = c.getString(iBucket) ?: continue
                val rel = (c.getString(iRel) ?: "").replace('\\', '/')
                val name = c.getString(iName) ?: ""
                val bucketName = c.getString(iBucketName) ?: ""
                val mime = c.getString(iMime) ?: ""
                // On API 29 and up "DCIM/Camera/" and "a.jpg" give "DCIM/Camera/a.jpg"; below, the
                // absolute DATA path goes through volumeRelative.
                val relPath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "${rel.trim('/')}/$name"
                              else volumeRelative(rel)
                each(
                    Photo(
                        mediaId = c.getLong(iId),
                        displayName = name,
                        size = c.getLong(iSize),
                        taken = if (c.isNull(iTaken)) 0 else c.getLong(iTaken),
                        added = c.getLong(iAdded),
                        modified = c.getLong(iMod),
                        bucketId = bucketId,
                        mime = mime,
                        video = video,
                        relPath = relPath,
                        album = bucketName,
                    ),
                    bucketName,
                    isCamera(rel),
                )
            }
        }
    }

    /**
     * volumeRelative maps "/storage/emulated/0/DCIM/Camera/a.jpg" to "DCIM/Camera/a.jpg" and
     * "/storage/ABCD-1234/Pictures/x.jpg" to "Pictures/x.jpg"; a path that does not match is
     * returned with slashes trimmed.
     */
    companion object {
        /** External-storage-relative path from an absolute DATA path (API < 29). */
        fun volumeRelative(absolute: String): String =
            Regex("^/storage/(?:emulated/\\d+|[^/]+)/(.*)$").matchEntire(absolute)
                ?.groupValues?.get(1)?.trim('/') ?: absolute.trim('/')

        /**
         * The prefix test catches relative paths such as "DCIM/Camera/"; the contains test catches
         * absolute ones such as "/storage/emulated/0/DCIM/Camera/a.jpg". Both are case-sensitive.
         */
        fun isCamera(path: String) =
            path.startsWith("DCIM/Camera") || path.contains("/DCIM/Camera/")
    }
}
