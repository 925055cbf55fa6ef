package org.norteno.client.photos

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject
import org.norteno.client.R
import org.norteno.client.bridge.Refused
import org.norteno.client.phonesync.Destination
import org.norteno.client.phonesync.DestinationChannels
import org.norteno.client.phonesync.ManifestLog
import org.norteno.client.shell.PermissionRequest

/**
 * The photo library's backup channels: a configuration, a plan, a ledger of sent photos and a
 * manifest per destination. Also holds the helpers every backup shares.
 */
class PhotoChannels(
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val destinations: DestinationChannels,
    private val dir: File,
    /** Raises or withdraws the keep-alive notice with the given message. */
    private val onKeepAlive: (active: Boolean, message: String) -> Unit,
) {
    private class Issued(val pending: Pending, val key: String)

    private val source = PhotoSource(activity)
    private val random = SecureRandom()
    private val tokens = ConcurrentHashMap<String, Issued>()
    private val permission = PermissionRequest(activity, PERMISSION_REQUEST)

    /** The manifest delivery awaiting confirmation: its token and file on disk. */
    @Volatile private var manifestToken: Pair<String, File>? = null

    init {
        // A destination change drops the issued tokens and the completion and failure state.
        destinations.onChange {
            tokens.clear()
            manifestToken = null
            prefs.edit().remove(LAST).remove(FAILURE).remove(FAILURE_AT).remove(NOTIFIED).apply()
        }
    }

    fun handles(channel: String) = channel.startsWith(PREFIX)

    fun call(channel: String, args: JSONArray): Any = when (channel.removePrefix(PREFIX)) {
        "status" -> status()
        "permit" -> { permit(); status() }
        "albums" -> albums()
        "configure" -> { configure(args.optJSONObject(0)); status() }
        "plan" -> plan()
        "sent" -> { sent(args.optString(0, ""), args.optString(1, ""), args.optString(2, "")); true }
        "completed" -> { recordCompleted(prefs); status() }
        "failed" -> recordFailure(activity, prefs, NOTIFY_ID, args.optString(0, ""), args.optString(1, ""))
        "manifest" -> manifest()
        "manifest-sent" -> { manifestSent(args.optString(0, "")); true }
        "keep-alive" -> { onKeepAlive(args.optBoolean(0, false), args.optString(1, "").take(200)); true }
        else -> throw Refused("Refused: no such channel")
    }

    /** The stored configuration; null while the backup is off. */
    private fun config(): SyncConfig? = SyncConfig.parse(prefs.getString(CONFIG, null))

    private fun keyOf(d: Destination) = hex(sha256Of(d.ledgerKey.toByteArray(Charsets.UTF_8))).take(32)

    private fun ledger(d: Destination) = PhotoLedger(File(dir, keyOf(d) + ".jsonl"))

    private fun manifestLog(d: Destination) = ManifestLog(File(dir, keyOf(d) + ".manifest"))

    fun status(): JSONObject {
        val d = destinations.get()
        val config = config()
        val last = if (prefs.contains(LAST)) prefs.getLong(LAST, 0) else null
        val now = System.currentTimeMillis()
        return JSONObject()
            .put("on", config != null)
            .put("permission", if (permitted()) "granted" else "denied")
            .put("config", config?.toJson() ?: JSONObject.NULL)
            .put("unmetered", unmetered())
            .put("destination", d?.toJson() ?: JSONObject.NULL)
            .put("dir", d?.let { PhotoPlan.baseFor(it) } ?: JSONObject.NULL)
            .put("lastCompleted", last ?: JSONObject.NULL)
            .put("failure", prefs.getString(FAILURE, null) ?: JSONObject.NULL)
            .put("failureAt", if (prefs.contains(FAILURE_AT)) prefs.getLong(FAILURE_AT, 0) else JSONObject.NULL)
            .put("sent", d?.let { ledger(it).size } ?: 0)
            .put("due", PhotoPlan.due(last, now))
            .put("now", now)
    }

    private fun albums(): JSONArray = JSONArray(
        source.albums(config()?.includeVideos ?: false).map {
            JSONObject().put("id", it.id).put("name", it.name).put("count", it.count)
                .put("bytes", it.bytes).put("camera", it.camera)
                .put("videos", it.videos).put("videoBytes", it.videoBytes)
        },
    )

    private fun configure(o: JSONObject?) {
        // Any change invalidates every outstanding token.
        tokens.clear()
        if (o == null) {
            prefs.edit().remove(CONFIG).remove(LAST).remove(FAILURE).remove(FAILURE_AT).remove(NOTIFIED).apply()
            return
        }
        destinations.get() ?: throw Refused("Refused: no destination")
        val config = SyncConfig.fromJson(o, System.currentTimeMillis(), config())
        prefs.edit().putString(CONFIG, config.toJson().toString()).apply()
    }

    private fun plan(): JSONObject {
        val config = config() ?: throw Refused("Refused: photo backup is off")
        val d = destinations.get() ?: throw Refused("Refused: no destination")
        if (!permitted()) throw Refused("Refused: no access")
        val result = PhotoPlan.plan(
            source.photos(config.albums, config.includeVideos),
            config,
            PhotoPlan.baseFor(d),
            ledger(d)::get,
            TimeZone.getDefault(),
        ) { p, e -> hashOf(p)?.let { it == e.sha256 } ?: false } // unread → edited
        tokens.clear()
        val items = JSONArray()
        for (p in result) {
            val tok = ByteArray(16).also { random.nextBytes(it) }.let { hex(it) }
            tokens[tok] = Issued(p, d.ledgerKey)
            items.put(
                JSONObject()
                    .put("token", tok).put("name", p.name).put("dir", p.dir)
                    .put("size", p.photo.size).put("edited", p.edited),
            )
        }
        return JSONObject().put("items", items).put("manifest", manifestLog(d).waiting())
    }

    /** Records a delivered photo: the ledger record and its manifest entry. */
    private fun sent(token: String, dir: String, name: String) {
        val issued = tokens[token] ?: throw Refused("Refused: unknown file")
        val d = destinations.get()?.takeIf { it.ledgerKey == issued.key } ?: throw Refused("Refused: the backup changed")
        val p = issued.pending.photo
        val sha = hashOf(p) ?: throw Refused("Refused: the file is gone")
        val now = System.currentTimeMillis()
        ledger(d).record(PhotoLedger.Entry(p.mediaId, p.modified, p.size, sha, dir.take(1024), name.take(256), now))
        manifestLog(d).append(
            JSONObject()
                .put("kind", if (p.video) "video" else "photo").put("node", "${dir.take(1024)}/${name.take(256)}")
                .put("source", p.relPath).put("name", p.displayName).put("album", p.album)
                .put("taken", PhotoPlan.whenTaken(p)).put("modified", p.modified).put("size", p.size)
                .put("sha256", sha).put("mime", p.mime).put("edited", issued.pending.edited)
                .put("sentAt", now),
        )
        tokens.remove(token)
    }

    private fun manifest(): JSONObject {
        config() ?: throw Refused("Refused: photo backup is off")
        val d = destinations.get() ?: throw Refused("Refused: no destination")
        val f = manifestLog(d).issue() ?: return JSONObject().put("item", JSONObject.NULL)
        val mt = ByteArray(16).also { random.nextBytes(it) }.let { hex(it) }
        manifestToken = mt to f
        return JSONObject().put(
            "item",
            JSONObject().put("token", mt)
                .put("name", ManifestLog.nameFor(System.currentTimeMillis(), TimeZone.getDefault()))
                .put("dir", PhotoPlan.baseFor(d) + "/" + ManifestLog.DIR)
                .put("size", f.length()),
        )
    }

    private fun manifestSent(token: String) {
        if (manifestToken?.first != token) throw Refused("Refused: unknown manifest")
        val d = destinations.get() ?: throw Refused("Refused: the backup changed")
        manifestLog(d).confirm()
        manifestToken = null
    }

    /** The bytes under /photosync/<token>: the pending manifest or an issued photo. */
    fun serve(path: String, range: String?): WebResourceResponse? {
        val token = path.removePrefix(PATH)
        manifestToken?.takeIf { it.first == token }?.let { (_, f) ->
            return serveRange(f.inputStream(), f.length(), "application/x-ndjson", range)
        }
        val p = tokens[token]?.pending?.photo ?: return null
        val stream = try { source.open(p) } catch (_: Exception) { null } ?: return null
        return serveRange(stream, p.size, p.mime.ifEmpty { "application/octet-stream" }, range)
    }

    /** Lowercased volume-relative paths of what this backup covers, so the drives skip them. */
    fun backedUpPaths(): Set<String> {
        val config = config() ?: return emptySet()
        destinations.get() ?: return emptySet()
        return try { source.relativePaths(config.albums, config.includeVideos) } catch (_: Exception) { emptySet() }
    }

    /** True when the active network is unmetered. */
    fun unmetered(): Boolean {
        val cm = activity.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) } ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    private val permissions: Array<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    private fun permitted() =
        permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /** Asks for the read permissions and waits up to five minutes for the answer. */
    private fun permit() {
        if (permitted()) return
        permission.ask(permissions)
    }

    fun deliverPermission(requestCode: Int) = permission.deliver(requestCode)

    private fun hashOf(p: Photo): String? = try {
        source.open(p)?.use { hex(digestOf(it)) }
    } catch (_: Exception) { null }

    companion object {
        private const val PREFIX = "photosync:"
        const val PATH = "/photosync/"
        private const val NOTIFY_ID = 11
        private const val PERMISSION_REQUEST = 4210
        const val CHANNEL = "backup"

        private const val CONFIG = "config"
        private const val LAST = "last_completed"
        private const val FAILURE = "failure"
        private const val FAILURE_AT = "failure_at"
        private const val NOTIFIED = "notified"

        fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

        fun sha256Of(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        fun digestOf(stream: InputStream): ByteArray {
            val md = MessageDigest.getInstance("SHA-256")
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = stream.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
            return md.digest()
        }

        /** 200 with the whole body, 206 for a range ByteRange accepts, 416 for one it refuses. */
        fun serveRange(stream: InputStream, size: Long, mime: String, range: String?): WebResourceResponse {
            val headers = mapOf(
                "Cache-Control" to "no-store",
                "X-Content-Type-Options" to "nosniff",
                "Accept-Ranges" to "bytes",
            )
            if (range == null) {
                return WebResourceResponse(mime, null, 200, "OK", headers + ("Content-Length" to "$size"), stream)
            }
            val r = ByteRange.parse(range, size)
            if (r == null) {
                stream.close()
                return WebResourceResponse(
                    mime, null, 416, "Range Not Satisfiable",
                    headers + ("Content-Range" to "bytes */$size"), ByteArrayInputStream(ByteArray(0)),
                )
            }
            return WebResourceResponse(
                mime, null, 206, "Partial Content",
                headers + ("Content-Range" to "bytes ${r.first}-${r.last}/$size") +
                    ("Content-Length" to "${r.last - r.first + 1}"),
                ByteRange.slice(stream, r),
            )
        }

        /** A backup run finished: its time is kept, its failure cleared, so the next failure notifies whatever its code. */
        fun recordCompleted(prefs: SharedPreferences) {
            prefs.edit().putLong(LAST, System.currentTimeMillis())
                .remove(FAILURE).remove(FAILURE_AT).remove(NOTIFIED).apply()
        }

        /**
         * A backup run failed with [code], cut to 64 characters; true when notice [id] was raised
         * with [text]: identical failures never notify twice in a row, only a changed code does.
         */
        fun recordFailure(context: Context, prefs: SharedPreferences, id: Int, code: String, text: String): Boolean {
            val shortCode = code.take(64)
            prefs.edit().putString(FAILURE, shortCode).putLong(FAILURE_AT, System.currentTimeMillis()).apply()
            if (prefs.getString(NOTIFIED, null) == shortCode || text.isBlank()) return false
            prefs.edit().putString(NOTIFIED, shortCode).apply()
            notice(context, id, text.take(300))
            return true
        }

        /** A notice on the backup channel. */
        fun notice(context: Context, id: Int, text: String) {
            ensureChannel(context)
            context.getSystemService(NotificationManager::class.java).notify(
                id,
                Notification.Builder(context, CHANNEL)
                    .setContentTitle("NorteNo")
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setAutoCancel(true)
                    .build(),
            )
        }

        /** Creates the backup channel; an existing one is left as it is. */
        fun ensureChannel(context: Context) {
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "Backup", NotificationManager.IMPORTANCE_LOW),
            )
        }
    }
}
