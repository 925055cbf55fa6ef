package org.norteno.client.phonesync

import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.security.SecureRandom
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import org.norteno.client.bridge.Refused
import org.norteno.client.photos.PhotoChannels
import org.norteno.client.shell.PermissionRequest

/**
 * Backup channels for things a phone keeps that are not photographs, such as
 * contacts or calendars. Each plan exports one file from the [DocSource] and
 * issues a token under which it is served.
 */
class DocChannels(
    private val prefix: String,
    private val activity: Activity,
    private val prefs: SharedPreferences,
    private val destinations: DestinationChannels,
    private val dir: File,
    private val source: DocSource,
    private val notifyId: Int,
    private val permissionRequest: Int,
) {
    private val permission = PermissionRequest(activity, permissionRequest)
    private val random = SecureRandom()
    @Volatile
    private var issued: Issued? = null

    init {
        // A new ledger starts from scratch: drop the issued file and all progress.
        destinations.onChange {
            issued = null
            // ON is kept, so the backup stays on and the next plan exports with no marker for the
            // new ledger.
            prefs.edit().remove(MARKER).remove(SENT).remove(LAST_SENT)
                .remove(LAST).remove(FAILURE).remove(FAILURE_AT).remove(NOTIFIED).apply()
        }
    }

    fun handles(channel: String) = channel.startsWith("$prefix:")

    fun call(channel: String, args: JSONArray): Any = when (channel.removePrefix("$prefix:")) {
        "status" -> status()
        "permit" -> { permit(); status() }
        "configure" -> { configure(args.optJSONObject(0)); status() }
        "plan" -> { requirePermission(); plan() }
        "sent" -> { sent(args.optString(0, ""), args.optString(1, ""), args.optString(2, "")); true }
        "completed" -> { PhotoChannels.recordCompleted(prefs); status() }
        "failed" -> PhotoChannels.recordFailure(activity, prefs, notifyId, args.optString(0, ""), args.optString(1, ""))
        else -> throw Refused("Refused: no such channel")
    }

    /** The destination, but only while this backup is on. */
    private fun active(): Destination? =
        destinations.get().takeIf { prefs.getBoolean(ON, false) }

    /** Describes the current state; sends nothing. */
    fun status(): JSONObject {
        val destination = destinations.get()
        return JSONObject()
            .put("permission", if (permitted()) "granted" else "denied")
            .put("on", prefs.getBoolean(ON, false))
            .put("destination", destination?.toJson() ?: JSONObject.NULL)
            .put("dir", destination?.let { DocPlan.dirFor(it, source.suffix) } ?: JSONObject.NULL)
            .put("lastCompleted", if (prefs.contains(LAST)) prefs.getLong(LAST, 0) else JSONObject.NULL)
            .put("lastSent", prefs.getString(LAST_SENT, null) ?: JSONObject.NULL)
            .put("failure", prefs.getString(FAILURE, null) ?: JSONObject.NULL)
            .put("failureAt", if (prefs.contains(FAILURE_AT)) prefs.getLong(FAILURE_AT, 0) else JSONObject.NULL)
            .put("sent", prefs.getInt(SENT, 0))
            .put("now", System.currentTimeMillis())
    }

    /** Null clears everything; anything else turns the backup on, if a destination is set. */
    private fun configure(o: JSONObject?) {
        // Any configure drops the issued file, so its token can no longer be served or reported as
        // sent.
        issued = null
        if (o == null) {
            // Clearing removes every key in these preferences, ON and the marker included.
            prefs.edit().clear().apply()
            return
        }
        if (destinations.get() == null) throw Refused("Refused: no destination")
        prefs.edit().putBoolean(ON, true).apply()
    }

    /**
     * Clears the work dir, exports at most one file and issues a token for it.
     */
    private fun plan(): JSONObject {
        val d = active() ?: throw Refused("Refused: this backup is off")
        issued = null
        // Only one export lives in the work dir at a time. listFiles is null when the dir is
        // missing, and mkdirs then creates it.
        dir.listFiles()?.forEach { it.delete() }
        dir.mkdirs()
        val item = source.export(
            prefs.getString(MARKER, null), dir, System.currentTimeMillis(), TimeZone.getDefault(),
        ) ?: return JSONObject().put("item", JSONObject.NULL)
        // 16 random bytes, hex-encoded, become the token in the served path.
        val token = ByteArray(16).also { random.nextBytes(it) }.let { PhotoChannels.hex(it) }
        // The ledger key is captured so sent() can refuse a file planned for another ledger.
        issued = Issued(token, item, d.ledgerKey)
        return JSONObject().put(
            "item",
            JSONObject()
                .put("token", token)
                .put("name", item.name)
                .put("dir", DocPlan.dirFor(d, source.suffix))
                .put("size", item.file.length())
                .put("count", item.count),
        )
    }

    /**
     * Advances the marker and records the send, then deletes the sent file.
     */
    private fun sent(token: String, dir: String, name: String) {
        // Only the single issued token matches. issued is cleared below, so a repeated report is
        // refused.
        val item = issued?.takeIf { it.token == token } ?: throw Refused("Refused: unknown file")
        if (active()?.ledgerKey != item.key) throw Refused("Refused: the backup changed")
        // The marker advances only on a confirmed send, so after a failed send the next plan
        // exports from the same marker.
        prefs.edit()
            .putString(MARKER, item.export.marker)
            .putInt(SENT, prefs.getInt(SENT, 0) + 1)
            .putString(LAST_SENT, "${dir.take(1024)}/${name.take(256)}")
            .apply()
        issued = null
        item.export.file.delete()
    }

    fun serve(path: String): WebResourceResponse? {
        // The path must be PATH followed by exactly the issued token. Anything else returns null.
        val item = issued?.takeIf { it.token == path.removePrefix(PATH) } ?: return null
        val stream = try { FileInputStream(item.export.file) } catch (e: Exception) { return null }
        return WebResourceResponse(item.export.mime, null, 200, "OK", mapOf(
            "Cache-Control" to "no-store",
            "X-Content-Type-Options" to "nosniff",
        ), stream)
    }

    private fun permitted() =
        source.permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    private fun requirePermission() {
        if (!permitted()) throw Refused("Refused: no access")
    }

    /**
     * Asks for the source's permissions and waits up to five minutes for the answer.
     */
    private fun permit() {
        if (permitted()) return
        permission.ask(source.permissions)
    }

    /** True if this channel's permission request is the callback that arrived. */
    fun deliverPermission(requestCode: Int) = permission.deliver(requestCode)

    private class Issued(val token: String, val export: Export, val key: String)

    companion object {
        const val PATH = "/phonesync/"
        private const val ON = "on"
        private const val MARKER = "marker"
        private const val LAST = "last_completed"
        private const val LAST_SENT = "last_sent"
        private const val FAILURE = "failure"
        private const val FAILURE_AT = "failure_at"
        private const val NOTIFIED = "notified"
        private const val SENT = "sent"
    }
}
