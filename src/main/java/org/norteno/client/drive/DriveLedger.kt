package org.norteno.client.drive

import java.io.File
import org.json.JSONObject

/**
 * The sync ledger: what has been recorded as stored, keyed by Drive file id.
 *
 * It is an append-only JSONL journal: every record writes the whole entry, the last
 * line for an id wins, and the file compacts on load once it carries enough
 * superseded lines.
 *
 * Not thread-safe.
 */
class DriveLedger(private val file: File) {

    /** What is held for one Drive file. */
    data class Entry(
        val docId: String,
        /** Modification time when recorded. */
        val modified: Long,
        val size: Long,
        val sha256: String,
        /** The relative directory it is kept under. */
        val dir: String,
        val name: String,
        /** When it was recorded. */
        val sentAt: Long,
    )

    private val entries = HashMap<String, Entry>()
    /** Lines in the file, live or superseded — what compaction counts against. */
    private var lines = 0

    init {
        load()
    }

    val size: Int get() = entries.size

    operator fun get(docId: String): Entry? = entries[docId]

    /**
     * Record a confirmed store and append it to the journal.
     */
    fun record(entry: Entry) {
        entries[entry.docId] = entry
        file.parentFile?.mkdirs()
        file.appendText(encode(entry) + "\n")
        // Compaction only runs in load, so appends here grow the file until the next ledger is
        // built on it.
        lines++
    }

    private fun load() {
        if (!file.exists()) return
        file.forEachLine { line ->
            if (line.isBlank()) return@forEachLine
            // Unreadable lines are counted too, so torn lines push toward compaction, which drops
            // them.
            lines++
            decode(line)?.let { entries[it.docId] = it }
        }
        // Rewrite the journal with only live entries once superseded lines pile up.
        if (lines > entries.size * 2 + COMPACT_SLACK) {
            // Writing a side file and renaming it keeps the old journal whole if the rewrite fails
            // partway. With 10 live entries, compaction runs once more than 84 lines were read.
            val tmp = File(file.path + ".tmp")
            tmp.writeText(entries.values.joinToString("") { encode(it) + "\n" })
            if (tmp.renameTo(file)) {
                lines = entries.size
            } else {
                // The old journal stays as it was, so the next load counts the same lines and
                // tries again.
                tmp.delete()
            }
        }
    }

    companion object {
        // Below this, compaction is not worth the rewrite.
        private const val COMPACT_SLACK = 64

        fun encode(e: Entry): String = JSONObject()
            .put("id", e.docId).put("m", e.modified).put("s", e.size)
            .put("h", e.sha256).put("d", e.dir).put("n", e.name).put("t", e.sentAt)
            .toString()

        fun decode(line: String): Entry? = try {
            JSONObject(line).let {
                Entry(it.getString("id"), it.getLong("m"), it.getLong("s"),
                    it.getString("h"), it.getString("d"), it.getString("n"), it.getLong("t"))
            }
        } catch (_: Exception) {
            // A torn or unknown line is skipped.
            null
        }
    }
}
