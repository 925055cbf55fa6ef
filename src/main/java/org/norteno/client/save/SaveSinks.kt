package org.norteno.client.save

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONException
import org.json.JSONObject
import org.norteno.client.bridge.Refused
import org.norteno.client.shell.Pickers

/**
 * Everything a downloaded file needs on its way to the user's storage.
 *
 * Automatic files go to the folder chosen in Settings, or to the
 * system Downloads collection when no folder is chosen; everything
 * else goes through the picker, one file at a time.
 *
 * Files in the chosen folder are written to a ".part" name and only
 * take their real name once they are whole. Every file is recorded
 * before any bytes are written to it, so that whatever a killed
 * process left half written can be removed later.
 */
class SaveSinks(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val pickers: Pickers,
    private val startActivity: (Intent) -> Unit,
) {

    private val resolver: ContentResolver get() = context.contentResolver

    private val sinks = ConcurrentHashMap<Long, Sink>()
    /**
     * Finished files by id, kept so open() can find the URI and the name that decides the MIME
     * type.
     */
    private val completed = ConcurrentHashMap<Long, Pair<Uri, String>>()
    private val ids = AtomicLong()

    /** Where one incoming file is being written and what name it
     *  ends up with. [tree] is the usable folder at the time the
     *  download started, if there was one. */
    private class Sink(
        val uri: Uri,
        val out: OutputStream,
        val kind: Kind,
        val finalName: String,
        val tree: Uri?,
    )

    /**
     * TREE_PART is renamed on end, MEDIASTORE has its pending flag cleared, and PICKED needs
     * nothing further.
     */
    private enum class Kind { TREE_PART, MEDIASTORE, PICKED }

    // --- The folder ------------------------------------------------

    /** The folder stored in the settings, whether or not it can still
     *  be used, or null. */
    private fun configuredTree(): Uri? =
        prefs.getString(KEY_TREE, null)?.let { Uri.parse(it) }

    /** The folder, only if a write grant for it is still held.
     *
     *  The list of persisted grants is read rather than trusting the
     *  stored URI alone. */
    private fun usableTree(): Uri? {
        val tree = configuredTree() ?: return null
        val granted = resolver.persistedUriPermissions
            .any { it.uri == tree && it.isWritePermission }
        if (!granted) return null
        // A folder that no longer resolves is not usable either.
        return tree.takeIf { displayName(treeDocument(it)) != null }
    }

    private fun treeDocument(tree: Uri): Uri =
        DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree))

    private fun displayName(document: Uri): String? =
        try {
            resolver.query(document, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
        } catch (e: Exception) {
            null
        }

    /** Lets the user choose the folder. Returns its name, or null. */
    fun chooseFolder(): String? {
        val picked = pickers.run(
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        ) ?: return null
        val uri = picked.data ?: return null

        // Makes the grant last across restarts. usableTree() checks for it later.
        resolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        )

        // The grant for a different, previously chosen folder is
        // released before the new one is stored over it.
        configuredTree()?.takeIf { it != uri }?.let { release(it) }

        prefs.edit().putString(KEY_TREE, uri.toString()).apply()
        // The grant is already stored even when the name cannot be read.
        return displayName(treeDocument(uri)) ?: "folder"
    }

    /** The folder downloads currently go to. */
    @Throws(JSONException::class)
    fun getFolder(): JSONObject {
        val tree = usableTree()
        val name = tree?.let { displayName(treeDocument(it)) }
        // The default is reported whenever the folder is unusable or unnamed, even if one is still
        // configured.
        return JSONObject()
            .put("name", name ?: DEFAULT_NAME)
            .put("isDefault", name == null)
    }

    /** Stops using the chosen folder, both here and at the platform level. */
    fun forgetFolder(): Boolean {
        configuredTree()?.let { release(it) }
        prefs.edit().remove(KEY_TREE).apply()
        return true
    }

    private fun release(tree: Uri) {
        try {
            resolver.releasePersistableUriPermission(
                tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (e: SecurityException) {
            // Already gone, which is the state we want anyway.
        }
    }

    // --- A download in progress ------------------------------------

    /**
     * Starts a download. Returns its id and name, or null when the
     * picker was cancelled.
     *
     * [auto] means the request itself decided where the file went.
     * Manual requests always get the picker, because a "save as" that
     * lands somewhere else is not one.
     */
    @Throws(FileNotFoundException::class, JSONException::class, Refused::class)
    fun begin(suggestedName: String, auto: Boolean): JSONObject? {
        val name = SaveNames.sanitize(suggestedName)
        val type = SaveNames.storedType(name)
        val folder = usableTree()

        // --- Where it goes --------------------------------------------

        val automatic: Pair<Uri, Kind>? = when {
            !auto -> null
            // There is a folder chosen but it can no longer be used.
            // Falling back to the default location would put the file
            // somewhere else without a word, so it asks instead.
            configuredTree() != null && folder == null -> null
            else ->
                try {
                    when {
                        // The document is created under a ".part" name with a generic type, and
                        // renamed in end().
                        folder != null ->
                            DocumentsContract.createDocument(
                                resolver, treeDocument(folder), "application/octet-stream", "$name.part"
                            )?.let { it to Kind.TREE_PART }
                        // MediaStore.Downloads exists only from API 29. Older devices fall through
                        // to the picker.
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                            resolver.insert(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                                ContentValues().apply {
                                    put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                                    put(MediaStore.MediaColumns.MIME_TYPE, type)
                                    // IS_PENDING keeps the entry hidden from other apps until
                                    // end() clears it.
                                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                                }
                            )?.let { it to Kind.MEDIASTORE }
                        else -> null
                    }
                } catch (e: Exception) {
                    // Any failure to create the automatic target falls back to the picker instead
                    // of failing the download.
                    Log.w(TAG, "automatic save target failed", e)
                    null
                }
        }

        val (uri, kind) = automatic ?: run {
            // The picker starts in the usable folder, if there is one.
            val picker = Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(type)
                .putExtra(Intent.EXTRA_TITLE, name)
                .apply {
                    if (folder != null) {
                        putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeDocument(folder))
                    }
                }
            // A cancelled picker returns before anything is opened or recorded, so nothing needs
            // cleaning up.
            val result = pickers.run(picker) ?: return null
            (result.data ?: return null) to Kind.PICKED
        }

        // "wt" truncates, so an existing file chosen in the picker is replaced rather than partly
        // overwritten.
        val out = try {
            resolver.openOutputStream(uri, "wt") ?: throw Refused("Could not write the file")
        } catch (e: Exception) {
            // An automatic target that can't be written is removed rather than left half made.
            if (kind != Kind.PICKED) delete(uri)
            throw e
        }

        // Ids start at 1 and are unique for the life of this object.
        val id = ids.incrementAndGet()
        // A ".part" document would report its temporary name, so the final name is used here.
        // Otherwise the provider or picker may have changed the name, and what it actually holds
        // is reported.
        val reported = if (kind == Kind.TREE_PART) name else displayName(uri) ?: name

        sinks[id] = Sink(uri, out, kind, name, folder)
        // This runs before the id is returned, so no write can come ahead of the record.
        rememberPending(uri, add = true)
        return JSONObject()
            .put("id", id)
            .put("name", reported)
            .put("openable", SaveNames.openableType(reported) != null)
    }

    @Throws(IOException::class, Refused::class)
    fun write(id: Long, bytes: ByteArray, offset: Int, length: Int): Boolean {
        // Unknown ids, and ids already ended or aborted, are refused.
        val sink = sinks[id] ?: throw Refused("No such download")
        // Writing to and closing one sink never overlap.
        synchronized(sink) { sink.out.write(bytes, offset, length) }
        return true
    }

    /** Returns whether the file was finished properly. */
    @Throws(IOException::class)
    fun end(id: Long): Boolean {
        // The sink is removed before closing. A write that comes after this is refused rather than
        // hitting a closed stream.
        val sink = sinks.remove(id) ?: return false

        // Shares the lock with write() so the stream is never closed during a write.
        synchronized(sink) {
            sink.out.flush()
            sink.out.close()
        }

        val finished = try {
            when (sink.kind) {
                Kind.TREE_PART -> renameFree(sink.uri, sink.finalName)
                Kind.MEDIASTORE -> {
                    resolver.update(
                        sink.uri,
                        ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) },
                        null, null
                    )
                    sink.uri
                }
                Kind.PICKED -> sink.uri
            }
        } catch (e: Exception) {
            Log.e(TAG, "could not finalise a download", e)
            // The pending record is left in place, so an unfinished file is removed by the next
            // cleanup.
            return false
        }

        // The file leaves the pending list only once it has its final name or is no longer
        // pending.
        rememberPending(sink.uri, add = false)

        val name = displayName(finished) ?: sink.finalName
        completed[id] = finished to name
        return true
    }

    /** Gives the temporary name its proper one, without writing over a file. */
    private fun renameFree(part: Uri, name: String): Uri {
        var candidate = name
        // The plain name is tried first, then numbered(name, 2) onward. Any exception counts as
        // "taken". After 998 refusals the rename gives up with an exception.
        for (n in 2..999) {
            try {
                // A null result means the document kept its URI.
                return DocumentsContract.renameDocument(resolver, part, candidate) ?: part
            } catch (e: Exception) {
                candidate = SaveNames.numbered(name, n)
            }
        }
        throw IllegalStateException("No free name for $name")
    }

    fun abort(id: Long): Boolean {
        val sink = sinks.remove(id) ?: return false
        synchronized(sink) {
            try {
                sink.out.close()
            } catch (e: Exception) {
                // The file is removed below anyway.
            }
        }
        // The record is dropped even if the delete fails, since delete() only logs.
        delete(sink.uri)
        rememberPending(sink.uri, add = false)
        return true
    }

    // --- Opening -----------------------------------------------------

    /** Opens a finished file in another application. */
    @Throws(Refused::class)
    fun open(id: Long): Boolean {
        val (uri, name) = completed[id] ?: return false
        // The type comes from the stored name, so only names SaveNames accepts can be opened.
        val mime = SaveNames.openableType(name)
            ?: throw Refused("This kind of file is not opened from here")

        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
        return true
    }

    // --- Half-written files -------------------------------------------

    /**
     * Adds a file to, or removes it from, the list of unfinished
     * downloads.
     *
     * A file is added before its first byte is written, so that a
     * process killed in the middle leaves a record of it.
     */
    private fun rememberPending(uri: Uri, add: Boolean) {
        // The string set is read, changed and written back. The lock keeps two downloads from
        // losing each other's entry.
        synchronized(prefs) {
            // The set returned by SharedPreferences must not be modified, so a copy is edited.
            val set = HashSet(prefs.getStringSet(KEY_PENDING, emptySet()) ?: emptySet())
            val key = uri.toString()
            if (add) set.add(key) else set.remove(key)
            // Written synchronously, so the record is stored before
            // any bytes of the file are.
            prefs.edit().putStringSet(KEY_PENDING, set).commit()
        }
    }

    /** Removes whatever a previous process left half written. */
    fun cleanUpAfterAKilledProcess() {
        val leftover = prefs.getStringSet(KEY_PENDING, emptySet()) ?: emptySet()
        for (key in leftover) {
            delete(Uri.parse(key))
        }
        // Every record is dropped, including ones whose delete failed, because delete() only logs.
        prefs.edit().remove(KEY_PENDING).apply()
    }

    private fun delete(uri: Uri) {
        try {
            // Tree and picked files are document URIs. MediaStore rows are not and are deleted
            // through the resolver.
            if (DocumentsContract.isDocumentUri(context, uri)) {
                DocumentsContract.deleteDocument(resolver, uri)
            } else {
                resolver.delete(uri, null, null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not remove an unfinished download", e)
        }
    }

    companion object {
        private const val TAG = "NorteNo"

        const val DEFAULT_NAME = "Downloads"

        private const val KEY_TREE = "downloadTree"
        private const val KEY_PENDING = "pendingDownloads"
    }
}
