/*
 * Keeps an in-memory map from media ID to upload entry, backed by a log file with one JSON line
 * per entry. Construction replays the log, and for repeated IDs the last line wins. record updates
 * the map and appends a line. If loading finds too many stale lines, the log is rewritten to the
 * current entries.
 */
package org.norteno.client.photos

import java.io.File
import org.json.JSONObject

/**
 * Append-only record of uploaded photos.
 *
 * Each line is one encoded object:
 *   {"id":<mediaId>,"m":<modified>,"s":<size>,"h":<sha256>,"d":"<dir>","n":"<name>","t":<sentAt>}
 */
class PhotoLedger(private val file: File) {

    data class Entry(
        val mediaId: Long, val modified: Long, val size: Long,
        val sha256: String, val dir: String, val name: String, val sentAt: Long,
    )

    private val entries = HashMap<Long, Entry>()
    /**
     * Counts the non-blank log lines, including lines that failed to decode, so the compaction
     * check can see the wasted space.
     */
    private var lines = 0

    init {
        load()
    }

    val size: Int get() = entries.size
    operator fun get(mediaId: Long): Entry? = entries[mediaId]
    /**
     * Returns the map's live values view, so it reflects later record and clear calls.
     */
    fun all(): Collection<Entry> = entries.values

    fun record(entry: Entry) {
        entries[entry.mediaId] = entry
        file.parentFile?.mkdirs()
        file.appendText(encode(entry) + "\n")
        lines++
    }

    fun clear() {
        entries.clear()
        lines = 0
        file.delete()
    }

    private fun load() {
        if (!file.exists()) return
        file.forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            lines++
            decode(line)?.let { entries[it.mediaId] = it }
        }
        // Compaction runs when lines exceed twice the number of entries plus 64. For example, 100
        // entries trigger it at 265 lines or more.
        if (lines > entries.size * 2 + COMPACT_SLACK) compact()
    }

    /** Rewrites the log with one line per current entry. */
    private fun compact() {
        val tmp = File(file.path + ".tmp")
        tmp.writeText(entries.values.joinToString("") { encode(it) + "\n" })
        // If the rename fails, lines keeps its old count, so the next load tries to compact again.
        if (!tmp.renameTo(file)) { tmp.delete(); return }   // keep the old log rather than lose it
        lines = entries.size
    }

    companion object {
        private const val COMPACT_SLACK = 64

        fun encode(e: Entry): String = JSONObject()
            .put("id", e.mediaId).put("m", e.modified).put("s", e.size).put("h", e.sha256)
            .put("d", e.dir).put("n", e.name).put("t", e.sentAt).toString()

        /** Null for a line that doesn't parse, such as a partial write. */
        fun decode(line: String): Entry? = try {
            // A missing key or a wrong type throws and ends up as null below.
            val o = JSONObject(line)
            Entry(
                o.getLong("id"), o.getLong("m"), o.getLong("s"), o.getString("h"),
                o.getString("d"), o.getString("n"), o.getLong("t"),
            )
        } catch (e: Exception) {
            null
        }
    }
}
