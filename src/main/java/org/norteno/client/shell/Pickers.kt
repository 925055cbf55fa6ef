package org.norteno.client.shell

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/**
 * Starts system pickers for a result and hands the result back to the thread that asked. Each
 * request gets a code of its own from [FIRST] on; MainActivity passes every result here first.
 */
class Pickers(private val activity: Activity) {

    private class Waiting {
        val done = CountDownLatch(1)
        @Volatile var data: Intent? = null
    }

    private val waiting = ConcurrentHashMap<Int, Waiting>()
    private val next = AtomicInteger(0)

    /**
     * Starts [intent] on the UI thread and blocks until its result: the result's intent, or null
     * for a cancel or an intent nothing handles. Never call it on the UI thread.
     */
    fun run(intent: Intent): Intent? {
        val code = FIRST + Math.floorMod(next.getAndIncrement(), COUNT)
        val w = Waiting()
        waiting[code] = w
        activity.runOnUiThread {
            try {
                activity.startActivityForResult(intent, code)
            } catch (_: ActivityNotFoundException) {
                waiting.remove(code)
                w.done.countDown()
            }
        }
        w.done.await()
        return w.data
    }

    /** Hands a result to its waiting call; false when [requestCode] is not one of ours. */
    fun deliver(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode !in FIRST until FIRST + COUNT) return false
        waiting.remove(requestCode)?.let { w ->
            w.data = if (resultCode == Activity.RESULT_OK) data else null
            w.done.countDown()
        }
        return true
    }

    companion object {
        const val FIRST = 0x5000
        private const val COUNT = 0x1000
    }
}
