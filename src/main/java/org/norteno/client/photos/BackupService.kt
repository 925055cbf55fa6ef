/*
 * Runs as a foreground service that keeps the device awake and the Wi-Fi radio active while a
 * backup proceeds. Each start command posts or refreshes the ongoing notification and, on the
 * first start only, acquires a partial wake lock and a Wi-Fi lock. Both locks stay held until
 * onDestroy releases them. The companion builds the notification, and update refreshes its text
 * only while that notification is still showing.
 */
package org.norteno.client.photos

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager

import org.norteno.client.R

/** Foreground service that holds a wake lock and a Wi-Fi lock while a backup runs. */
class BackupService : Service() {
    /**
     * Non-null from the first onStartCommand until onDestroy; this field also decides whether the
     * Wi-Fi lock gets acquired.
     */
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onBind(intent: Intent?) = null

    /**
     * Every start re-posts the notification with the new text, but the locks are created only once
     * because of the null check below.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = intent?.getStringExtra(EXTRA_TEXT) ?: ""
        val n = notification(this, text)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(ID, n)
        }
        if (wake == null) {
            // The timeout of 6 × 60 × 60 × 1000 = 21,600,000 ms releases the wake lock by itself
            // if onDestroy never runs.
            wake = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "norteno:backup")
                .apply { acquire(MAX_HOLD_MS) }
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                       else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            // Unlike the wake lock, this lock has no timeout, so it stays held until onDestroy.
            wifi = (applicationContext.getSystemService(WIFI_SERVICE) as WifiManager)
                .createWifiLock(mode, "norteno:backup")
                .apply { acquire() }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The isHeld check avoids releasing a wake lock whose timeout has already expired.
        wake?.let { if (it.isHeld) it.release() }
        wifi?.let { if (it.isHeld) it.release() }
        wake = null
        wifi = null
        super.onDestroy()
    }

    /**
     * The system calls this when the foreground-service time limit runs out; stopping the service
     * leads to onDestroy, which releases the locks.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf()
    }

    companion object {
        const val EXTRA_TEXT = "text"
        private const val ID = 8
        private const val MAX_HOLD_MS = 6 * 60 * 60 * 1000L

        fun notification(context: Context, text: String): Notification {
            PhotoChannels.ensureChannel(context)
            // Tapping the notification reopens the app's launch activity.
            val launch = PendingIntent.getActivity(
                context, ID, context.packageManager.getLaunchIntentForPackage(context.packageName),
                PendingIntent.FLAG_IMMUTABLE,
            )
            return Notification.Builder(context, PhotoChannels.CHANNEL)
                .setContentTitle("NorteNo")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentIntent(launch)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
        }

        /**
         * Re-posts only while a notification with this ID is active, so a late progress update
         * cannot bring the notification back after the service has stopped.
         */
        fun update(context: Context, text: String) {
            val nm = context.getSystemService(NotificationManager::class.java)
            if (nm.activeNotifications.any { it.id == ID }) {
                nm.notify(ID, notification(context, text))
            }
        }
    }
}
