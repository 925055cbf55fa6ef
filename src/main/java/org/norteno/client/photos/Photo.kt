/*
 * Holds one media item's id, name, size, timestamps, bucket, MIME type, video flag, path and
 * album.
 */
package org.norteno.client.photos

data class Photo(
    val mediaId: Long,
    val displayName: String,
    val size: Long,
    val taken: Long,
    val added: Long,
    val modified: Long,
    val bucketId: String,
    val mime: String,
    val video: Boolean = false,
    val relPath: String = "",
    val album: String = "",
)
