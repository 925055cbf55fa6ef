package org.norteno.client.shell

import android.app.Activity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One channel's permission request: asked on the UI thread from a bridge thread, which waits for
 * the answer that MainActivity.onRequestPermissionsResult hands back by [code].
 */
class PermissionRequest(private val activity: Activity, private val code: Int) {
    @Volatile
    private var waiting: CountDownLatch? = null

    /**
     * Asks for [permissions] and waits up to five minutes for the answer. After that it returns
     * anyway, and the caller then sees the permission in its status.
     */
    fun ask(permissions: Array<String>) {
        val latch = CountDownLatch(1)
        waiting = latch
        activity.runOnUiThread { activity.requestPermissions(permissions, code) }
        latch.await(5, TimeUnit.MINUTES)
        waiting = null
    }

    /** True if the arrived result is this request's. With none waiting the code is still claimed. */
    fun deliver(requestCode: Int): Boolean {
        if (requestCode != code) return false
        waiting?.countDown()
        return true
    }
}
