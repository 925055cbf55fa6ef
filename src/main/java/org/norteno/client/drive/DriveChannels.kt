package org.norteno.client.drive

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.DocumentsContract
import android.webkit.WebResourceResponse
import java.io.File
import java.security.SecureRandom
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.norteno.client.bridge.Refused
import org.norteno.client.phonesync.Destination
import org.norteno.client.phonesync.DestinationChannels
import org.norteno.client.phonesync.DocPlan
import org.norteno.client.phonesync.ManifestLog
import org.norteno.client.photos.PhotoChannels
import org.norteno.client.shell.Pickers

/**
 * The backup channels for one [DriveKind]: a picked folder list, a plan, a ledger of sent
 * files and a manifest per destination.
 */
class DriveChannels(
    private val kind: DriveKind,
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val dir: File,
    private val destinations: DestinationChannels,
    private val pickers: Pickers,
    /** The media ledger keys the Photos channel has already delivered. */
    private val photosBackedUp: () -> Set<String>,
    /** True when the active network is unmetered. */
    private val unmetered: () -> Boolean,
    /** Raises or withdraws the keep-alive notice with the given message. */
    private val onKeepAlive: (active: Boolean, message: String) -> Unit
) {
    private data class Folder(val uri: String, val name: String)
    private class Issued(val pending: DrivePending, val key: String)

    private val source = DriveSource(activity)
    private val random = SecureRandom()
    private val tokens = ConcurrentHashMap<String, Issued>()
    /** The restore set walked by the last plan, or null when the kind has none. */
    @Volatile private var restoreSet: List<DriveFile>? = null

    val path: String get() = kind.path

    init {
        // A destination change drops the issued tokens and the completion and failure state.
        destinations.onChange {
            // A token issued for the old destination is refused here as well as by the key check
            // in sent.
            tokens.clear()
            manifestToken = null
            prefs.edit().remove(LAST).remove(FAILURE).remove(FAILURE_AT).remove(NOTIFIED).apply()
        }
    }

    /** Whether [channel] carries this kind's prefix. */
    fun handles(channel: String) = channel.startsWith(kind.prefix + ":")

    /**
     * The prefix and its colon are stripped before matching. Missing string arguments arrive as
     * "", and a keep-alive message is cut to 200 characters.
     */
    fun call(channel: String, args: JSONArray): Any = when (channel.removePrefix(kind.prefix + ":")) {
        "status" -> status()
        "add-folder" -> { addFolder(); status() }
        "remove-folder" -> { removeFolder(args.optString(0, "")); status() }
        "configure" -> { configure(args.optJSONObject(0)); status() }
        "plan" -> plan()
        "sent" -> { sent(args.optString(0, ""), args.optString(1, ""), args.optString(2, "")); true }
        "completed" -> { completed(); status() }
        "failed" -> failed(args.optString(0, ""), args.optString(1, ""))
        "manifest" -> manifest()
        "manifest-sent" -> { manifestSent(args.optString(0, "")); true }
        "keep-alive" -> { onKeepAlive(args.optBoolean(0, false), args.optString(1, "").take(200)); true }
        else -> throw Refused("Refused: no such channel")
    }

    // ---- preferences-backed state --------------------------------------------------------

    private fun folders(): List<Folder> = try {
        // Unreadable stored JSON reads as no folders, and the next save overwrites it.
        val a = JSONArray(prefs.getString(FOLDERS, "[]"))
        (0 until a.length()).map { val o = a.getJSONObject(it); Folder(o.getString("uri"), o.getString("name")) }
    } catch (_: Exception) { emptyList() }

    private fun saveFolders(list: List<Folder>) {
        prefs.edit().putString(FOLDERS, JSONArray(list.map { JSONObject().put("uri", it.uri).put("name", it.name) }).toString()).apply()
    }

    /** Each remembered folder's destination top-level name: empty unless the kind keeps top
     *  folders; then the folder's name, where repeats (case-insensitive) past the first get a
     *  `-<n>` in added order. */
    private fun topNames(list: List<Folder>): Map<String, String> {
        // Every folder maps to an empty name, so none adds a top level.
        if (!kind.keepTop) return list.associate { it.uri to "" }
        val seen = HashMap<String, Int>()
        val out = LinkedHashMap<String, String>()
        for (f in list) {
            // Counting is case-insensitive: "Docs", "docs", "Docs" become "Docs", "docs-2",
            // "Docs-3".
            val n = (seen[f.name.lowercase()] ?: 0) + 1
            seen[f.name.lowercase()] = n
            out[f.uri] = if (n == 1) f.name else "${f.name}-$n"
        }
        return out
    }

    private fun base(d: Destination): String = DocPlan.dirFor(d, kind.suffix)

    /**
     * Unreadable options read as empty, which include() sees as media false.
     */
    private fun options(): JSONObject = try {
        JSONObject(prefs.getString(OPTIONS, "{}"))
    } catch (_: Exception) { JSONObject() }

    // ---- per-destination records ---------------------------------------------------------

    private fun keyOf(d: Destination) = PhotoChannels.hex(
        PhotoChannels.sha256Of(d.ledgerKey.toByteArray(Charsets.UTF_8))
    ).take(32)

    /** This kind's ledger of files sent to [d]. */
    private fun ledger(d: Destination) = DriveLedger(File(dir, keyOf(d) + ".jsonl"))

    /**
     * The manifest shares the ledger's hashed destination key, with a different extension.
     */
    private fun manifestLog(d: Destination) = ManifestLog(File(dir, keyOf(d) + ".manifest"))

    // ---- status / folders ----------------------------------------------------------------

    /** This kind's state as JSON. */
    fun status(): JSONObject {
        val d = destinations.get()
        // Without a destination the sent count is 0.
        val sent = d?.let { ledger(it).size } ?: 0
        return JSONObject()
            .put("on", prefs.getBoolean(ON, false))
            .put("options", options())
            .put("unmetered", unmetered())
            .put("destination", d?.toJson() ?: JSONObject.NULL)
            .put("dir", d?.let { base(it) } ?: JSONObject.NULL)
            .put("folders", JSONArray(folders().map { JSONObject().put("id", it.uri).put("name", it.name) }))
            .put("lastCompleted", if (prefs.contains(LAST)) prefs.getLong(LAST, 0) else JSONObject.NULL)
            .put("failure", prefs.getString(FAILURE, null) ?: JSONObject.NULL)
            .put("failureAt", if (prefs.contains(FAILURE_AT)) prefs.getLong(FAILURE_AT, 0) else JSONObject.NULL)
            .put("sent", sent)
            .put("now", System.currentTimeMillis())
    }

    /** Lets the user pick a folder tree, refuses what the kind refuses, keeps the read grant
     *  and remembers the folder. */
    private fun addFolder() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        kind.initialDocId?.let { docId ->
            intent.putExtra(
                DocumentsContract.EXTRA_INITIAL_URI,
                DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", docId)
            )
        }
        val result = pickers.run(intent) ?: return // cancelled — nothing persists
        val tree = result.data ?: return
        // The refusal runs before the grant is taken, so a refused tree never keeps a persisted
        // grant.
        kind.refusal(DocumentsContract.getTreeDocumentId(tree))?.let { throw Refused("Refused: $it") }
        activity.contentResolver.takePersistableUriPermission(
            tree, Intent.FLAG_GRANT_READ_URI_PERMISSION
        )
        var list = folders()
        // Re-picking a remembered folder keeps its place and name. Because this check runs before
        // the single-kind removal, the folder's own grant is never released.
        if (list.any { it.uri == tree.toString() }) return
        // A single-folder kind: the add replaces the remembered folder.
        if (kind.single) {
            // Each removal releases that folder's grant; the new tree's grant is already held.
            for (f in list) removeFolder(f.uri)
            list = emptyList()
        }
        val leaf = DrivePlan.pathOf(DocumentsContract.getTreeDocumentId(tree)).substringAfterLast('/')
        // The source provider's name when it yields one; the document-id leaf otherwise.
        saveFolders(list + Folder(tree.toString(), source.nameOf(tree) ?: leaf.ifEmpty { "folder" }))
    }

    /** Forgets the folder and releases its grant. */
    private fun removeFolder(uri: String) {
        val list = folders()
        if (list.none { it.uri == uri }) return
        saveFolders(list.filterNot { it.uri == uri })
        try {
            // A failed release is ignored; the folder is already forgotten.
            activity.contentResolver.releasePersistableUriPermission(
                Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: Exception) {
        }
    }

    private fun configure(o: JSONObject?) {
        // Any change — enable, options, disable — invalidates every outstanding file token.
        tokens.clear()
        // Turning off clears the completion and failure state but keeps folders and options.
        if (o == null) {
            prefs.edit().remove(ON).remove(LAST).remove(FAILURE).remove(FAILURE_AT).remove(NOTIFIED).apply()
            return
        }
        // Tokens are already cleared even when this refuses.
        destinations.get() ?: throw Refused("Refused: no destination")
        // The only kind option is `media`.
        val normalized = JSONObject().put("media", o.optBoolean("media", false))
        prefs.edit().putBoolean(ON, true).putString(OPTIONS, normalized.toString()).apply()
    }

    // ---- plan, send and manifest ---------------------------------------------------------

    private fun completed() = PhotoChannels.recordCompleted(prefs)

    /** @return true when a notification was raised (raised at most once per distinct [code]). */
    private fun failed(code: String, text: String): Boolean =
        PhotoChannels.recordFailure(activity, prefs, kind.notifyId, code, text)

    // Walks the remembered folders, plans what to send and issues a token per item; also
    // computes this kind's restore set.
    private fun plan(): JSONObject {
        // Refused when backup is off or no destination is set.
        val d = destinations.get()?.takeIf { prefs.getBoolean(ON, false) }
            ?: throw Refused("Refused: files backup is off")
        val list = folders()
        val ld = ledger(d)
        val opts = options()
        val raw = list.flatMap { f ->
            try {
                source.files(Uri.parse(f.uri))
            } catch (_: Exception) {
                // The walk goes on with the remaining folders.
                emptyList() // a folder that can no longer list contributes nothing
            }
        }
        val candidates = raw.filter { kind.include(it, opts) }
        // The restore set is taken from the inclusion-filtered walk, computed on every plan,
        // so an excluded or deleted file drops out of it.
        restoreSet = kind.restoreSet?.let { sel -> candidates.filter(sel) }
        // The edited check hashes the file again; an unreadable file counts as edited rather than
        // unchanged.
        val result = DrivePlan.plan(
            candidates,
            base(d),
            topNames(list),
            ld::get,
            photosBackedUp(),
            TimeZone.getDefault(),
            { f, e -> hashOf(f)?.let { it == e.sha256 } ?: false } // unread → edited
        )
        // A new plan clears every token from the previous plan, so their sent calls are refused
        // and their byte routes answer null.
        tokens.clear()
        val items = JSONArray()
        for (p in result) {
            // Sixteen random bytes give a 32-character hex token that is both the sent key and the
            // byte route.
            val tok = ByteArray(16).also { random.nextBytes(it) }.let { PhotoChannels.hex(it) }
            tokens[tok] = Issued(p, d.ledgerKey)
            items.put(
                JSONObject()
                    .put("token", tok).put("name", p.name).put("dir", p.dir)
                    .put("size", p.file.size).put("edited", p.edited)
            )
        }
        // The plan reports the manifest entries still waiting, alongside the items.
        return JSONObject().put("items", items).put("manifest", manifestLog(d).waiting())
    }

    /** Records a delivered file: the ledger record and this kind's manifest entry. */
    private fun sent(token: String, dir: String, name: String) {
        val issued = tokens[token] ?: throw Refused("Refused: unknown file")
        // The token remembers the destination it was issued for; a destination switched since the
        // plan refuses the record.
        val d = destinations.get()?.takeIf { it.ledgerKey == issued.key } ?: throw Refused("Refused: the backup changed")
        val f = issued.pending.file
        // The hash recorded is the one read at the moment of send.
        val sha = hashOf(f) ?: throw Refused("Refused: the file is gone")
        val now = System.currentTimeMillis()
        ledger(d).record(DriveLedger.Entry(f.docId, f.modified, f.size, sha, dir.take(1024), name.take(256), now))
        // The folder name is empty when the tree was forgotten after the plan.
        val folder = folders().firstOrNull { it.uri == f.tree }?.name ?: ""
        manifestLog(d).append(
            JSONObject()
                .put("kind", "file").put("node", "${dir.take(1024)}/${name.take(256)}")
                .put("source", DrivePlan.pathOf(f.docId)).put("name", f.name)
                .put("folder", folder).put("modified", f.modified).put("size", f.size)
                .put("sha256", sha).put("mime", f.mime).put("edited", issued.pending.edited)
                .put("sentAt", now)
        )
        // A sent file that belongs to the restore set marks the set as changed.
        if (kind.restoreSet?.invoke(f) == true) prefs.edit().putBoolean(SET_CHANGED, true).apply()
        // The token is removed only after the ledger and manifest writes; a refused or failed call
        // leaves it usable for a retry.
        tokens.remove(token)
    }

    /** Appends a `restore-set` entry once the set has changed and every member's ledger record
     *  matches its current size and modified time. Otherwise nothing is written and the flag
     *  stays set for the next manifest fetch. */
    private fun noteRestoreSet(d: Destination) {
        val set = restoreSet ?: return
        if (!prefs.getBoolean(SET_CHANGED, false)) return
        val ld = ledger(d)
        val members = JSONArray()
        for (f in set) {
            // A single missing or stale member abandons the whole entry, and SET_CHANGED stays
            // set.
            val e = ld.get(f.docId) ?: return
            if (e.size != f.size || e.modified != f.modified) return
            members.put(
                JSONObject().put("source", DrivePlan.pathOf(f.docId))
                    .put("node", "${e.dir}/${e.name}").put("size", e.size).put("sha256", e.sha256)
            )
        }
        manifestLog(d).append(
            JSONObject()
                .put("kind", "restore-set").put("app", kind.suffix)
                .put("at", System.currentTimeMillis()).put("files", members)
        )
        // The flag is cleared only after the entry is appended.
        prefs.edit().remove(SET_CHANGED).apply()
    }

    /** The manifest delivery awaiting confirmation: its token and file on disk. */
    @Volatile private var manifestToken: Pair<String, File>? = null

    private fun manifest(): JSONObject {
        val d = destinations.get()?.takeIf { prefs.getBoolean(ON, false) }
            ?: throw Refused("Refused: files backup is off")
        // The restore-set entry is appended before issue, so it goes out in this same manifest.
        noteRestoreSet(d)
        val f = manifestLog(d).issue() ?: return JSONObject().put("item", JSONObject.NULL)
        val mt = ByteArray(16).also { random.nextBytes(it) }.let { PhotoChannels.hex(it) }
        // Only one manifest delivery is pending; a later fetch replaces the earlier token.
        manifestToken = mt to f
        return JSONObject().put(
            "item",
            JSONObject().put("token", mt)
                .put("name", ManifestLog.nameFor(System.currentTimeMillis(), TimeZone.getDefault()))
                .put("dir", base(d) + "/" + ManifestLog.DIR)
                .put("size", f.length())
        )
    }

    private fun manifestSent(token: String) {
        if (manifestToken?.first != token) throw Refused("Refused: unknown manifest")
        val d = destinations.get() ?: throw Refused("Refused: the backup changed")
        manifestLog(d).confirm()
        manifestToken = null
    }

    // ---- the byte handler ----------------------------------------------------------------

    /** Serves the bytes behind [path], the kind-relative route: the pending manifest or an
     *  issued file, honouring [range]. */
    fun serve(path: String, range: String?): WebResourceResponse? {
        // A pending manifest is answered from its disk file.
        manifestToken?.takeIf { it.first == path.removePrefix(kind.path) }?.let { (_, f) ->
            return PhotoChannels.serveRange(f.inputStream(), f.length(), "application/x-ndjson", range)
        }
        // The route minus the kind path is the token; an unknown or cleared token yields null.
        val issued = tokens[path.removePrefix(kind.path)] ?: return null
        val f = issued.pending.file
        // Streamed straight from the source; nothing is staged on disk.
        val stream = try { source.open(f) } catch (_: Exception) { null } ?: return null
        // The size is the one seen by the walk. An empty mime falls back to octet-stream.
        return PhotoChannels.serveRange(stream, f.size, f.mime.ifEmpty { "application/octet-stream" }, range)
    }

    /** Re-hash from the source — unread (revoked/removed) → null, the caller's edited rule. */
    private fun hashOf(f: DriveFile): String? = try {
        // A source that yields no stream also gives null.
        source.open(f)?.use { PhotoChannels.hex(PhotoChannels.digestOf(it)) }
    } catch (_: Exception) { null }

    companion object {
        /**
         * These are the stored preference keys; renaming one drops the state saved under it.
         */
        private const val FOLDERS = "folders"
        private const val ON = "on"
        private const val OPTIONS = "options"
        private const val LAST = "last_completed"
        private const val FAILURE = "failure"
        private const val FAILURE_AT = "failure_at"
        private const val NOTIFIED = "notified"
        private const val SET_CHANGED = "restore_set_changed"
    }
}
