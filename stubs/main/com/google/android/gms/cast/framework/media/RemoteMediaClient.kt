/*
 * Stand-in for the Cast SDK's RemoteMediaClient, which no registry here serves: it sends each
 * command to the session's stand-in receiver (Receiver.kt) and answers through Play services'
 * real PendingResult and Status. Results and status callbacks arrive on the main thread.
 */
package com.google.android.gms.cast.framework.media

import android.os.Handler
import android.os.Looper
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.common.api.PendingResult
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs each command on its own thread and posts receiver changes to callbacks on the main thread.
 */
class RemoteMediaClient internal constructor(internal val receiver: Receiver) {

    interface MediaChannelResult : Result

    abstract class Callback {
        open fun onStatusUpdated() {}
    }

    private val main = Handler(Looper.getMainLooper())
    private val callbacks = ArrayList<Callback>()

    init {
        receiver.onChange = { main.post { synchronized(callbacks) { callbacks.toList() }.forEach { it.onStatusUpdated() } } }
    }

    val playerState: Int get() = receiver.state
    val idleReason: Int get() = receiver.idleReason
    val approximateStreamPosition: Long get() = receiver.position()

    fun registerCallback(callback: Callback) { synchronized(callbacks) { callbacks += callback } }
    fun unregisterCallback(callback: Callback) { synchronized(callbacks) { callbacks -= callback } }

    fun load(data: MediaLoadRequestData): PendingResult<MediaChannelResult> = send { receiver.load(data) }
    fun play(): PendingResult<MediaChannelResult> = send { receiver.play() }
    fun pause(): PendingResult<MediaChannelResult> = send { receiver.pause() }
    /**
     * Only the seek position is passed on; the options' resume state is ignored, unlike the Cast
     * SDK.
     */
    fun seek(options: MediaSeekOptions): PendingResult<MediaChannelResult> = send { receiver.seek(options.position) }

    /** Runs [command] off the main thread; its Status is the result. */
    private fun send(command: () -> Status): PendingResult<MediaChannelResult> {
        val pending = Pending()
        Thread({ pending.set(command()) }, "cast-receiver-command").start()
        return pending
    }

    private inner class Pending : PendingResult<MediaChannelResult>() {
        private val done = CountDownLatch(1)
        @Volatile private var result: MediaChannelResult? = null
        @Volatile private var callback: ResultCallback<in MediaChannelResult>? = null
        @Volatile private var canceled = false

        fun set(status: Status) {
            result = object : MediaChannelResult { override fun getStatus() = status }
            done.countDown()
            deliver()
        }

        private fun deliver() {
            val r = result ?: return
            val c = callback ?: return
            callback = null
            main.post { if (!canceled) c.onResult(r) }
        }

        override fun await(): MediaChannelResult { done.await(); return result!! }
        override fun await(time: Long, unit: TimeUnit): MediaChannelResult {
            if (!done.await(time, unit)) return object : MediaChannelResult { override fun getStatus() = Status(15, "timeout") }
            return result!!
        }
        override fun cancel() { canceled = true }
        override fun isCanceled() = canceled
        override fun setResultCallback(callback: ResultCallback<in MediaChannelResult>) {
            this.callback = callback
            deliver()
        }
        /**
         * Time and unit are ignored here, whereas the Cast SDK passes the callback a timeout
         * status once the time runs out.
         */
        override fun setResultCallback(callback: ResultCallback<in MediaChannelResult>, time: Long, unit: TimeUnit) =
            setResultCallback(callback)
    }
}
