/*
 * Drives casting to a Cast receiver through the Cast SDK. Scanning fills a thread-safe map of
 * routes, and connect() selects one of them, waits for a CastSession, then has load() send a media
 * request and poll until the receiver plays, stops with an idle reason, or the wait runs out.
 * Every call that touches SDK objects goes through onMain, which runs it on the main looper and
 * blocks the calling thread until it finishes. The shared state is the MediaRouter, the device
 * map, the remembered device name and the RemoteMediaClient being watched. A session must exist
 * before reload, pause, play or seek can succeed.
 */
package org.norteno.client.cast

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.MediaTrack
import com.google.android.gms.cast.TextTrackStyle
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.images.WebImage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.norteno.client.bridge.Refused

/**
 * Chromecast control via the Cast SDK. Selects the chosen route, waits for the session on it,
 * then loads the media and checks what the receiver does with it.
 */
class CastControl(private val context: Context) {

    /** True when Google Play services are available. */
    fun available(): Boolean = try {
        // Any answer other than SUCCESS, including one that needs an update, counts as
        // unavailable.
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
            ConnectionResult.SUCCESS
    } catch (e: Exception) {
        // An exception from the availability check is treated as no casting, not passed on.
        false
    }

    /**
     * Guard called first by every public action that needs the SDK, so callers get a Refused
     * instead of an SDK failure.
     */
    private fun need() {
        if (!available()) throw Refused("Casting is not available on this device")
    }

    /** Initialize the shared Cast context ahead of scan/connect. */
    fun warmUp() {
        // Unlike need(), this returns quietly, because warming up is optional.
        if (!available()) return
        try {
            // Creating the shared CastContext early means later onMain blocks do not pay for its
            // first setup.
            onMain { CastContext.getSharedInstance(context) }
        } catch (e: Exception) {
            Log.w(TAG, "cast context", e)
        }
    }

    /**
     * Handler bound to the main looper; onMain and the scan timeout post to it.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Run [block] on the main thread and wait for it — Cast SDK objects have main-thread affinity. */
    private fun <T> onMain(timeoutS: Long = 10, block: () -> T): T {
        // Already on the main thread: running the block directly avoids posting and then blocking
        // the main thread on a latch that only the main thread could release.
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val latch = CountDownLatch(1)
        var out: Result<T>? = null
        // runCatching keeps an exception from the block so that it is rethrown on the calling
        // thread and not lost on the main thread.
        main.post { out = runCatching(block); latch.countDown() }
        // On timeout the posted block may still run later, and its result is then dropped.
        if (!latch.await(timeoutS, TimeUnit.SECONDS))
            throw IllegalStateException("the cast service did not answer")
        // out is set before countDown, so after a successful await it is never null here.
        return out!!.getOrThrow()
    }

    /**
     * Built once on first use; it matches only routes that can run the receiver app named by
     * CastOptionsProvider.CAF_APP_ID.
     */
    private val selector: MediaRouteSelector by lazy {
        MediaRouteSelector.Builder()
            .addControlCategory(CastMediaControlIntent.categoryForCast(CastOptionsProvider.CAF_APP_ID))
            .build()
    }

    private var router: MediaRouter? = null
    /**
     * Route id to display name. It is written by router callbacks on the main thread and read by
     * devices() on the caller's thread, so it must be concurrent.
     */
    private val devices = ConcurrentHashMap<String, String>()
    /**
     * Name of the route picked by the last connect(); it is cleared by disconnect().
     */
    @Volatile private var deviceName: String? = null
    /**
     * True from startScan until the delayed fallback to passive discovery runs; reported by
     * devices().
     */
    @Volatile private var scanning = false

    private val routes = object : MediaRouter.Callback() {
        // Added and changed routes go through the same filter, so a route that becomes disabled is
        // not added again, although an entry already present stays.
        override fun onRouteAdded(r: MediaRouter, info: MediaRouter.RouteInfo) = note(info)
        override fun onRouteChanged(r: MediaRouter, info: MediaRouter.RouteInfo) = note(info)
        override fun onRouteRemoved(r: MediaRouter, info: MediaRouter.RouteInfo) {
            devices.remove(info.id)
        }
    }

    /**
     * Client whose status updates are logged; it is only touched on the main thread, inside
     * onMain.
     */
    private var watched: RemoteMediaClient? = null
    private val watcher = object : RemoteMediaClient.Callback() {
        // Starts at -1 so that the first update that carries a regular player state is logged.
        private var last = -1
        override fun onStatusUpdated() {
            val c = watched ?: return
            val s = c.playerState
            // Only changes of state are logged; position-only updates are ignored.
            if (s == last) return
            last = s
            val extra = if (s == MediaStatus.PLAYER_STATE_IDLE) " (idle: ${idleName(c.idleReason)})" else ""
            // The position arrives in milliseconds and is logged in seconds, e.g. 83500 becomes
            // 83.5s.
            Log.i(TAG, "receiver state ${stateName(s)} at ${c.approximateStreamPosition / 1000.0}s$extra")
        }
    }

    private fun note(info: MediaRouter.RouteInfo) {
        // Skips the default route (the device's own output), disabled routes and routes that do
        // not match the Cast selector.
        if (!info.isDefault && info.isEnabled && info.matchesSelector(selector)) {
            devices[info.id] = info.name
        }
    }

    // ---- device discovery -------------------------------------------------

    fun startScan() {
        // Throws Refused before any router work when Play services are missing.
        need()
        onMain {
            // The router is created on first use and kept for connect().
            val r = router ?: MediaRouter.getInstance(context).also { router = it }
            devices.clear()
            // Removing first means the callback is registered fresh with only the active-scan
            // flag.
            r.removeCallback(routes)
            r.addCallback(selector, routes, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN)
            // Routes the router already knows raise no added event, so they are put into the map
            // here.
            for (info in r.routes) note(info)

            scanning = true
            // Cancels a fallback left pending by an earlier scan, so restarting the scan gets the
            // full SCAN_DURATION_MS again.
            main.removeCallbacksAndMessages(SCAN_TOKEN)
            // After the scan time, the callback is re-registered with no flags, which drops active
            // scanning but keeps route events coming. Adding alone would merge the flags.
            main.postAtTime(
                { r.removeCallback(routes); r.addCallback(selector, routes, 0); scanning = false },
                SCAN_TOKEN,
                SystemClock.uptimeMillis() + SCAN_DURATION_MS,
            )
        }
    }

    /**
     * Snapshot of the current map, with no fixed order, plus whether active scanning is still on.
     */
    fun devices(): JSONObject {
        val out = JSONArray()
        devices.forEach { (id, name) -> out.put(JSONObject().put("id", id).put("name", name)) }
        return JSONObject().put("devices", out).put("scanning", scanning)
    }

    // ---- session ----------------------------------------------------------

    fun connect(deviceId: String, mediaUrl: String, subtitle: JSONObject?, file: JSONObject? = null, startAt: Double = 0.0): JSONObject {
        // Returns the device name and player state once the receiver is playing or has taken the
        // media, and throws when it refuses or times out.
        need()

        val p = onMain {
            val cc = CastContext.getSharedInstance(context)
            val r = router ?: MediaRouter.getInstance(context).also { router = it }
            // Looks the id up among all router routes, not only those in the scan map, so an id
            // must be known to the router itself.
            val info = r.routes.firstOrNull { it.id == deviceId }
                ?: throw Refused("Unknown device: $deviceId")

            // A session counts as the same device when its friendly name equals the route's name.
            val current = cc.sessionManager.currentCastSession
            // An already connected session on the requested device is reused as is. deviceName
            // is then left from an earlier connect, or null.
            if (current != null && current.isConnected && current.castDevice?.friendlyName == info.name) return@onMain current

            // Released by a started, resumed or failed start; a failed resume does not release it,
            // and the polling below covers that case.
            val done = CountDownLatch(1)
            var result: CastSession? = null
            val listener = object : SessionManagerListener<CastSession> {
                override fun onSessionStarted(s: CastSession, id: String) { result = s; done.countDown() }
                override fun onSessionResumed(s: CastSession, was: Boolean) { result = s; done.countDown() }
                override fun onSessionStartFailed(s: CastSession, e: Int) {
                    Log.w(TAG, "session start failed: error=$e")
                    done.countDown()
                }
                override fun onSessionStarting(s: CastSession) {}
                // Ignored; a failed resume only shows up as a timeout.
                override fun onSessionResumeFailed(s: CastSession, e: Int) {}
                override fun onSessionEnded(s: CastSession, e: Int) {}
                override fun onSessionEnding(s: CastSession) {}
                override fun onSessionResuming(s: CastSession, id: String) {}
                override fun onSessionSuspended(s: CastSession, e: Int) {}
            }
            // Registered before selectRoute so that a session event raised during selection is not
            // missed.
            cc.sessionManager.addSessionManagerListener(listener, CastSession::class.java)
            Log.i(TAG, "connect: selecting route '${info.name}'")
            r.selectRoute(info)
            deviceName = info.name
            // Waiting here would block the main thread that delivers the session callbacks, so the
            // latch and its cleanup are handed back to the caller's thread.
            Pending(done, { result }, { cc.sessionManager.removeSessionManagerListener(listener, CastSession::class.java) })
        }
        // onMain returns either the reused session or a Pending; no other type can come back.
        val session: CastSession = when (p) {
            is CastSession -> p
            is Pending -> try {
                // 15 s, but polled: if the session is already connected before its callback reached us,
                // accept that too
                val deadline = System.currentTimeMillis() + PLAY_WAIT_MS
                var found: CastSession? = null
                while (found == null && System.currentTimeMillis() < deadline) {
                    // A released latch with no session means onSessionStartFailed fired.
                    if (p.done.await(300, TimeUnit.MILLISECONDS)) {
                        found = p.session() ?: throw IllegalStateException("The receiver refused the connection")
                    } else {
                        // Between waits, a connected current session is accepted even if no
                        // callback arrived, up to PLAY_WAIT_MS in all.
                        found = onMain {
                            CastContext.getSharedInstance(context).sessionManager
                                .currentCastSession?.takeIf { it.isConnected }
                        }
                        if (found != null) Log.i(TAG, "session found connected without its callback")
                    }
                }
                found ?: throw IllegalStateException("Connection timeout")
            } finally {
                // Runs on success, refusal and timeout alike, so the listener never outlives this
                // call.
                main.post { p.cleanup() }
            }
            else -> throw IllegalStateException()
        }

        // A reused session may leave deviceName null, so the name is then read from the session's
        // device.
        val name = deviceName ?: onMain { session.castDevice?.friendlyName }
        Log.i(TAG, "session up on '$name', loading the relay stream")

        // load, then verify what the receiver actually does with it
        val state = load(session, mediaUrl, subtitle, file, startAt)

        // log the receiver's player state changes for this stream
        watch(session)

        // JSONObject.NULL keeps the key present when no name is known.
        return JSONObject()
            .put("deviceName", name ?: JSONObject.NULL)
            .put("playerState", state)
    }

    /**
     * Reuses the current session to play new media without choosing a device again.
     */
    fun reload(mediaUrl: String, subtitle: JSONObject?, file: JSONObject? = null, startAt: Double = 0.0): JSONObject {
        need()
        val session = onMain {
            // A session that exists but is not connected passes this check; load() then fails on
            // the missing media channel.
            CastContext.getSharedInstance(context).sessionManager.currentCastSession
        } ?: throw Refused("Not connected")
        val state = load(session, mediaUrl, subtitle, file, startAt)
        watch(session)
        return JSONObject().put("playerState", state)
    }

    /** Attach the state monitor to the session's current player (not to the session itself). */
    private fun watch(session: CastSession) {
        onMain {
            // With no media channel there is nothing to watch, and the earlier client stays
            // registered.
            val c = session.remoteMediaClient ?: return@onMain
            // Registering only when the client changes prevents duplicate callbacks, and
            // unregistering the old one stops its logging.
            if (watched !== c) {
                watched?.unregisterCallback(watcher)
                c.registerCallback(watcher)
                watched = c
            }
        }
    }

    private fun load(session: CastSession, mediaUrl: String, subtitle: JSONObject?, file: JSONObject?, startAt: Double): String {
        // with a file descriptor: a picture or a buffered file with its own metadata;
        // without one: the relay stream, with an optional subtitle text track
        val contentType = file?.optString("contentType", "") ?: "video/mp4"
        // When a file is given, its contentType is used, or an empty string when it has none;
        // "video/mp4" applies only when no file is given.
        val image = file != null && contentType.startsWith("image/")
        // Empty or missing subtitle URLs count as no subtitles.
        val subUrl = subtitle?.optString("url")?.takeIf { it.isNotEmpty() }
        val info = when {
            // A picture has no timeline, so it uses STREAM_TYPE_NONE and photo metadata.
            image -> MediaInfo.Builder(mediaUrl)
                .setContentType(contentType)
                .setStreamType(MediaInfo.STREAM_TYPE_NONE)
                .setMetadata(MediaMetadata(MediaMetadata.MEDIA_TYPE_PHOTO))
                .build()

            file != null -> {
                // optString gives "" for missing keys, so absent title, artist or album become
                // empty strings.
                val meta = file.optJSONObject("meta") ?: JSONObject()
                MediaInfo.Builder(mediaUrl)
                    .setContentType(contentType)
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setMetadata(MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
                        putString(MediaMetadata.KEY_TITLE, meta.optString("title"))
                        putString(MediaMetadata.KEY_ARTIST, meta.optString("artist"))
                        putString(MediaMetadata.KEY_ALBUM_TITLE, meta.optString("album"))
                        // A JSON null cover comes back from optString as the text "null", which is
                        // skipped like an empty one.
                        meta.optString("cover").takeIf { it.isNotEmpty() && it != "null" }?.let {
                            addImage(WebImage(Uri.parse(it)))
                        }
                    })
                    .build()
            }

            else -> MediaInfo.Builder(mediaUrl)
                .setContentType("video/mp4")
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .apply {
                    // The track id must equal the one passed to setActiveTrackIds below, or the
                    // subtitles load but are not shown.
                    if (subUrl != null) {
                        setMediaTracks(
                            listOf(
                                MediaTrack.Builder(TEXT_TRACK_ID, MediaTrack.TYPE_TEXT)
                                    .setContentId(subUrl)
                                    .setContentType("text/vtt")
                                    .setSubtype(MediaTrack.SUBTYPE_SUBTITLES)
                                    .setName(subtitle!!.optString("label").ifEmpty { "Subtitles" })
                                    .setLanguage(subtitle.optString("language").ifEmpty { "und" })
                                    .build(),
                            ),
                        )
                        // White outlined sans-serif text on a transparent background, at normal
                        // size.
                        setTextTrackStyle(TextTrackStyle().apply {
                            backgroundColor = Color.TRANSPARENT
                            foregroundColor = Color.WHITE
                            edgeType = TextTrackStyle.EDGE_TYPE_OUTLINE
                            edgeColor = Color.BLACK
                            fontScale = 1.0f
                            fontGenericFamily = TextTrackStyle.FONT_FAMILY_SANS_SERIF
                        })
                    }
                }
                .build()
        }

        // Autoplay starts the media once it is loaded. startAt is in seconds, so 12.5 becomes
        // setCurrentTime(12500); zero or a negative value leaves the position unset.
        val request = MediaLoadRequestData.Builder()
            .setMediaInfo(info)
            .setAutoplay(true)
        // start at the given position when one is passed
        if (startAt > 0.0) request.setCurrentTime((startAt * 1000).toLong())
        // The subtitle track is only turned on when one was added, which happens only in the
        // live-stream branch.
        if (subUrl != null) request.setActiveTrackIds(longArrayOf(TEXT_TRACK_ID))
        val data = request.build()

        val loading = CountDownLatch(1)
        // Written on the main thread inside the callback and read here only after the latch is
        // released.
        var accepted = false
        var refusal = ""
        onMain {
            // This exception is carried back to the caller by onMain.
            val client = session.remoteMediaClient ?: throw IllegalStateException("The receiver has no media channel")
            client.load(data).setResultCallback(
                ResultCallback<RemoteMediaClient.MediaChannelResult> { r ->
                    accepted = r.status.isSuccess
                    // Produces text such as "code N, message", leaving out the message part when
                    // there is none.
                    refusal = "code ${r.status.statusCode}" +
                        r.status.statusMessage?.let { ", $it" }.orEmpty()
                    // show every answer in the log
                    Log.i(TAG, "load result: ok=$accepted code=${r.status.statusCode} " +
                        "message=${r.status.statusMessage} state=${stateName(client.playerState)} " +
                        "idleReason=${client.idleReason} subtitles=${subUrl != null}")
                    loading.countDown()
                },
            )
        }
        // Separate from PLAY_WAIT_MS: this bounds only the wait for the receiver to answer the
        // load request.
        if (!loading.await(20, TimeUnit.SECONDS)) {
            Log.w(TAG, "load: no answer from the receiver in 20 s")
            throw IllegalStateException("The receiver did not load the stream")
        }
        // refusal holds the status code and message from the callback.
        if (!accepted) throw IllegalStateException("The receiver refused the stream ($refusal)")

        // pictures: report the current state right away instead of waiting for PLAYING
        if (image) return onMain { stateName(session.remoteMediaClient?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN) }

        // the receiver accepted the media; poll until it plays, gives up with an idle reason,
        // or the wait runs out
        val deadline = System.currentTimeMillis() + PLAY_WAIT_MS
        // Each pass reads the state on the main thread, then sleeps 300 ms, so the 15 s wait
        // allows about 50 checks.
        while (System.currentTimeMillis() < deadline) {
            val (s, reason) = onMain {
                val c = session.remoteMediaClient
                (c?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN) to (c?.idleReason ?: MediaStatus.IDLE_REASON_NONE)
            }
            when {
                // Buffering and paused also count as success, because the receiver has taken the
                // media.
                s == MediaStatus.PLAYER_STATE_PLAYING ||
                s == MediaStatus.PLAYER_STATE_BUFFERING ||
                s == MediaStatus.PLAYER_STATE_PAUSED ->
                    return stateName(s).also { Log.i(TAG, "receiver is $it") }

                // IDLE with no reason means it has not started yet and the loop goes on waiting;
                // IDLE with any reason is treated as failure.
                s == MediaStatus.PLAYER_STATE_IDLE && reason != MediaStatus.IDLE_REASON_NONE -> {
                    Log.w(TAG, "receiver gave up: idle reason ${idleName(reason)}")
                    throw IllegalStateException("The receiver gave up on the stream (${idleName(reason)})")
                }
            }
            Thread.sleep(300)
        }
        Log.w(TAG, "receiver still not playing after ${PLAY_WAIT_MS / 1000} s")
        // A timeout is not an error: the last state, for example "LOADING", is returned.
        return onMain { stateName(session.remoteMediaClient?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN) }
    }

    /**
     * Both go through command(), so each needs a connected session and waits for the receiver's
     * answer.
     */
    fun pause(): JSONObject = command { it.pause() }
    fun play(): JSONObject = command { it.play() }

    /**
     * Negative times are clamped to 0, and seconds become milliseconds: -5 becomes 0, 90.25
     * becomes 90250.
     */
    fun seek(seconds: Double): JSONObject = command {
        it.seek(
            MediaSeekOptions.Builder()
                .setPosition((kotlin.math.max(0.0, seconds) * 1000).toLong())
                .build(),
        )
    }

    /**
     * Sends one media command on the main thread, waits up to 10 s for the result, then reports
     * the player state read afterwards.
     */
    private fun command(send: (RemoteMediaClient) -> PendingResult<RemoteMediaClient.MediaChannelResult>): JSONObject {
        need()
        val latch = CountDownLatch(1)
        var ok = false
        onMain {
            val c = CastContext.getSharedInstance(context).sessionManager.currentCastSession
                ?.remoteMediaClient ?: throw Refused("Not connected")
            send(c).setResultCallback(
                ResultCallback<RemoteMediaClient.MediaChannelResult> { r ->
                    ok = r.status.isSuccess
                    latch.countDown()
                },
            )
        }
        // If the command is never answered, ok stays false and this timeout fires first.
        if (!latch.await(10, TimeUnit.SECONDS)) throw IllegalStateException("The receiver did not answer")
        if (!ok) throw IllegalStateException("The receiver refused the command")
        return JSONObject().put(
            "playerState",
            onMain {
                CastContext.getSharedInstance(context).sessionManager.currentCastSession
                    ?.remoteMediaClient?.playerState ?: MediaStatus.PLAYER_STATE_UNKNOWN
            }.let(::stateName),
        )
    }

    /**
     * Always returns true; without Play services there is no session to end.
     */
    fun disconnect(): Boolean {
        if (!available()) return true
        onMain {
            // Passing true asks the SDK to stop the receiver app too, not just leave the session.
            CastContext.getSharedInstance(context).sessionManager.endCurrentSession(true)
        }
        deviceName = null
        return true
    }

    /**
     * Any failure, including an onMain timeout, is reported as disconnected.
     */
    fun status(): JSONObject = try {
        if (!available()) JSONObject().put("connected", false).put("deviceName", JSONObject.NULL)
        else onMain {
            val session = CastContext.getSharedInstance(context).sessionManager.currentCastSession
            // A session that exists but is not connected is reported as disconnected, with null
            // name and state.
            val connected = session != null && session.isConnected
            val client = if (connected) session?.remoteMediaClient else null
            JSONObject()
                .put("connected", connected)
                .put("deviceName", if (connected) (deviceName ?: session?.castDevice?.friendlyName) else JSONObject.NULL)
                .put("playerState", client?.let { stateName(it.playerState) } ?: JSONObject.NULL)
                .put("idleReason", client?.takeIf { it.playerState == MediaStatus.PLAYER_STATE_IDLE }?.let { idleName(it.idleReason) } ?: JSONObject.NULL)
                .put("position", client?.approximateStreamPosition?.let { it / 1000.0 } ?: JSONObject.NULL)
        }
    } catch (e: Exception) {
        // Uses a different log tag from TAG.
        Log.w("NorteNo", "cast status", e)
        JSONObject().put("connected", false).put("deviceName", JSONObject.NULL)
    }

    /**
     * Carries the session latch, a getter for the session found and the listener cleanup out of
     * the main thread to connect()'s waiting code.
     */
    private class Pending(
        val done: CountDownLatch,
        val session: () -> CastSession?,
        val cleanup: () -> Unit,
    )

    companion object {
        private const val TAG = "NorteNoCast"
        // how long an active scan runs before it falls back to passive discovery
        const val SCAN_DURATION_MS = 6_000L
        // how long to wait for a session to come up, and for the receiver to start playing
        private const val PLAY_WAIT_MS = 15_000L
        const val TEXT_TRACK_ID = 1L
        /**
         * Identity-only object that marks the scan fallback, so that removeCallbacksAndMessages
         * cancels just that message.
         */
        private val SCAN_TOKEN = Any()

        // readable receiver states, so the log says what is actually happening
        fun stateName(state: Int): String = when (state) {
            MediaStatus.PLAYER_STATE_IDLE -> "IDLE"
            MediaStatus.PLAYER_STATE_PLAYING -> "PLAYING"
            MediaStatus.PLAYER_STATE_PAUSED -> "PAUSED"
            MediaStatus.PLAYER_STATE_BUFFERING -> "BUFFERING"
            MediaStatus.PLAYER_STATE_LOADING -> "LOADING"
            else -> "UNKNOWN"
        }

        /**
         * Unlisted reasons, such as IDLE_REASON_NONE, are shown with their raw number.
         */
        fun idleName(reason: Int): String = when (reason) {
            MediaStatus.IDLE_REASON_FINISHED -> "finished"
            MediaStatus.IDLE_REASON_CANCELED -> "cancelled"
            MediaStatus.IDLE_REASON_INTERRUPTED -> "interrupted"
            MediaStatus.IDLE_REASON_ERROR -> "error"
            else -> "reason $reason"
        }
    }
}
