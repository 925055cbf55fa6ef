/*
 * Cleans suggested file names and maps their extensions to MIME types for saved files. sanitize
 * keeps only the last path segment and neutralizes control characters. extension, openableType and
 * storedType derive a type from the lowercased extension, falling back to a generic binary type.
 * numbered inserts a counter before the extension.
 */
package org.norteno.client.save

object SaveNames {
    /**
     * Matches the Unicode bidirectional marks, embeddings, overrides and isolates, which can make
     * a displayed name read differently from its real characters.
     */
    private val BIDI = Regex("[\\u061c\\u200e\\u200f\\u202a-\\u202e\\u2066-\\u2069]")
    /**
     * Keys are lowercase because extension lowercases before lookup.
     */
    val OPENABLE = mapOf(
        "pdf" to "application/pdf",
        "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
        "gif" to "image/gif", "webp" to "image/webp", "avif" to "image/avif",
        "bmp" to "image/bmp",
        "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac",
        "ogg" to "audio/ogg", "oga" to "audio/ogg", "opus" to "audio/ogg",
        "flac" to "audio/flac", "wav" to "audio/wav",
        "mp4" to "video/mp4", "m4v" to "video/mp4", "webm" to "video/webm",
        "ogv" to "video/ogg", "mov" to "video/quicktime",
        "txt" to "text/plain", "log" to "text/plain", "md" to "text/plain", "csv" to "text/plain",
    )

    fun sanitize(suggested: String?): String {
        // Backslashes become slashes first so either separator splits; "a\\b/c.pdf" gives "c.pdf".
        var name = (suggested ?: "").replace('\\', '/').substringAfterLast('/')
        name = BIDI.replace(name, "_").replace(Regex("[\\u0000-\\u001f]"), "_").trim()
        // Empty, "." and ".." fall back to "download".
        return if (name.isEmpty() || name == "." || name == "..") "download" else name
    }

    fun extension(name: String): String? =
        Regex("\\.([A-Za-z0-9]+)$").find(name)?.groupValues?.get(1)?.lowercase()

    fun openableType(name: String): String? = extension(name)?.let { OPENABLE[it] }

    fun storedType(name: String): String = openableType(name) ?: "application/octet-stream"

    fun numbered(name: String, n: Int): String {
        val ext = extension(name)?.let { ".$it" }.orEmpty()
        // "photo.JPG" with 2 gives "photo (2).jpg", since the extension comes back lowercased.
        val base = if (ext.isNotEmpty()) name.dropLast(ext.length) else name
        return "$base ($n)$ext"
    }
}
