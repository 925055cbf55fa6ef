/*
 * Keeps casting running as a foreground service. Each start posts an ongoing, low-importance
 * notification whose title and text come from intent extras and whose tap opens the app's launch
 * activity. The first start also takes a time-bounded partial wake lock and an untimed Wi-Fi lock,
 * which onDestroy releases if they are still held. The service cannot be bound, and it is not
 * restarted after the system kills it.
 */
package org.norteno.client.cast

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager

class CastService : Service() {

    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel that already exists is allowed, so this can run on every start
        // command.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "Playback", NotificationManager.IMPORTANCE_LOW))
        // Marked immutable, since newer Android versions require every PendingIntent to state its
        // mutability.
        val tap = PendingIntent.getActivity(this, 0,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE)
        val note = Notification.Builder(this, CHANNEL)
            .setContentTitle(intent?.getStringExtra(EXTRA_TITLE) ?: "NorteNo")
            .setContentText(intent?.getStringExtra(EXTRA_TEXT) ?: "Casting on this Wi-Fi")
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentIntent(tap)
            .setOngoing(true)
            .build()
        // From API 29 the service declares itself as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(ID, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        else
            startForeground(ID, note)
        // Later start commands only refresh the notification; the locks are taken once for each
        // service instance.
        if (wake == null) {
            // Bounded, so the CPU is never held past MAX_HOLD_MS.
            wake = getSystemService(PowerManager::class.java)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "norteno:cast")
                .apply { acquire(MAX_HOLD_MS) }
            // Keeps the Wi-Fi radio out of power save as well.
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiManager.WIFI_MODE_FULL_LOW_LATENCY
                else @Suppress("DEPRECATION") WifiManager.WIFI_MODE_FULL_HIGH_PERF
            // Unlike the wake lock, this lock has no timeout and is held until onDestroy.
            wifi = (applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                .createWifiLock(mode, "norteno:cast")
                .apply { acquire() }
        }
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // The isHeld check matters because the timed wake lock may already have expired, and
        // releasing a lock that is not held throws.
        wake?.takeIf { it.isHeld }?.release()
        wifi?.takeIf { it.isHeld }?.release()
        wake = null; wifi = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "cast"
        private const val ID = 7
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val MAX_HOLD_MS = 6 * 60 * 60 * 1000L   // six hours
        /**
         * These extra keys are read in onStartCommand; when an extra is missing, the notification
         * uses its built-in title or text.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_TEXT = "text"
    }
}
