/*
 * Holds photo sync settings and converts them to and from JSON. fromJson builds a config from a
 * JSON object, cleaning album names and carrying the start time over from a previous config.
 * toJson writes the stored form. parse reads that form back, returning null for null text, bad
 * JSON or a missing field instead of throwing.
 */
package org.norteno.client.photos

import org.json.JSONArray
import org.json.JSONObject

data class SyncConfig(
    val albums: List<String>,
    val includeExisting: Boolean,
    val since: Long,
    val includeVideos: Boolean = false,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("albums", JSONArray(albums))
        .put("includeExisting", includeExisting)
        .put("since", since)
        .put("includeVideos", includeVideos)

    companion object {
        fun fromJson(
            o: JSONObject,
            now: Long,
            previous: SyncConfig? = null,
        ): SyncConfig {
            val albums = o.optJSONArray("albums") ?: JSONArray()
            // An absent includeExisting counts as true.
            val includeExisting = o.optBoolean("includeExisting", true)
            // Keep the previous start time unless the includeExisting choice changed.
            val since = if (previous != null && previous.includeExisting == includeExisting) {
                previous.since
            } else {
                // For example, a previous since of 100 with includeExisting true both times stays
                // 100; flipping the flag, or having no previous config, resets since to now.
                now
            }
            // Names are cut to 64 characters before empties and duplicates are dropped, so two
            // names sharing a 64-character prefix collapse into one, keeping the first.
            return SyncConfig(
                albums = (0 until albums.length())
                    .map { albums.optString(it, "").take(64) }
                    .filter { it.isNotEmpty() }.distinct(),
                includeExisting = includeExisting,
                since = since,
                includeVideos = o.optBoolean("includeVideos", false),
            )
        }

        fun parse(text: String?): SyncConfig? = if (text == null) null else try {
            val o = JSONObject(text)
            // Unlike fromJson, parse neither trims nor dedupes names, and it requires albums and
            // since.
            val a = o.getJSONArray("albums")
            SyncConfig(
                (0 until a.length()).map { a.getString(it) },
                o.optBoolean("includeExisting", true),
                o.getLong("since"),
                o.optBoolean("includeVideos", false),
            )
        } catch (_: Exception) {
            null
        }
    }
}
