/*
 * Stand-in for a Chromecast receiver on the network, running the receiver application a session
 * launched. Loading media makes it fetch the media URL as a television would, with the URL's
 * port and path but at the host the system property norteno.cast.host names ("127.0.0.1" when
 * unset), so nothing is sent beyond this machine. It reports PLAYING once bytes arrived and IDLE
 * with an error reason when none did; play, pause and seek change its state.
 */
package com.google.android.gms.cast.framework.media

import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.common.api.Status
import java.net.HttpURLConnection
import java.net.URL

class Receiver(val applicationId: String) {

    @Volatile var state = MediaStatus.PLAYER_STATE_IDLE
        private set
    @Volatile var idleReason = MediaStatus.IDLE_REASON_NONE
        private set
    /** The URL it last fetched, as it was asked for. */
    @Volatile var loaded: String? = null
        private set
    @Volatile internal var onChange: () -> Unit = {}

    private var positionMs = 0L
    private var since = 0L

    @Synchronized
    fun position(): Long = positionMs + if (state == MediaStatus.PLAYER_STATE_PLAYING) System.currentTimeMillis() - since else 0

    private fun set(newState: Int, reason: Int = MediaStatus.IDLE_REASON_NONE) {
        synchronized(this) {
            positionMs = position()
            since = System.currentTimeMillis()
            state = newState
            idleReason = reason
        }
        onChange()
    }

    /** Accepts the media, then fetches it: PLAYING when bytes arrived, IDLE (error) when none did. */
    fun load(data: MediaLoadRequestData): Status {
        val info = data.mediaInfo ?: return Status(2100, "no media")
        loaded = info.contentId
        synchronized(this) { positionMs = data.currentTime; since = System.currentTimeMillis() }
        set(MediaStatus.PLAYER_STATE_LOADING)
        Thread({
            if (fetch(info.contentId)) {
                set(if (data.autoplay) MediaStatus.PLAYER_STATE_PLAYING else MediaStatus.PLAYER_STATE_PAUSED)
            } else {
                set(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_ERROR)
            }
        }, "cast-receiver-fetch").start()
        return Status(0)
    }

    fun play(): Status = command(MediaStatus.PLAYER_STATE_PLAYING)
    fun pause(): Status = command(MediaStatus.PLAYER_STATE_PAUSED)

    fun seek(positionMs: Long): Status {
        if (loaded == null) return Status(2100, "nothing loaded")
        synchronized(this) { this.positionMs = positionMs; since = System.currentTimeMillis() }
        onChange()
        return Status(0)
    }

    fun stop() {
        loaded = null
        set(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_CANCELED)
    }

    private fun command(newState: Int): Status {
        if (loaded == null || state == MediaStatus.PLAYER_STATE_IDLE) return Status(2100, "nothing loaded")
        set(newState)
        return Status(0)
    }

    /** True when the first bytes of [url] arrived. */
    private fun fetch(url: String): Boolean = try {
        val asked = URL(url)
        val target = URL(asked.protocol, System.getProperty("norteno.cast.host", "127.0.0.1"), asked.port, asked.file)
        val c = target.openConnection() as HttpURLConnection
        c.connectTimeout = FETCH_MS
        c.readTimeout = FETCH_MS
        try {
            c.responseCode in 200..299 && c.inputStream.use { it.read(ByteArray(4096)) > 0 }
        } finally {
            c.disconnect()
        }
    } catch (_: Exception) {
        false
    }

    private companion object {
        const val FETCH_MS = 5_000
    }
}
