/*
 * The host's side of a run under Robolectric: the phone (its network, its Wi-Fi address, its
 * storage, its key storage, Play services, its notification shade, the services it runs) and the
 * person holding it, who answers the system's dialogs, pickers and permission requests, taps
 * notifications, presses Back and closes and opens the app. The start (Start.kt) and the tests
 * share it.
 */
package org.norteno.client.host

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.norteno.client.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowNotificationManager

class Phone(val storage: File) {
    companion object {
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
    }

    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val launched get() = this::controller.isInitialized
    /** The app is open: launched and not closed since. */
    val running get() = launched && !activity.isDestroyed
    val web: WebView get() = Engine.listeners.getValue("nortenoNative").view

    init {
        Engine.reset()
        KeyStoreStandIn.install()
        Documents.register(app, File(storage, "shared"))
        FolderContent.register(storage)
        Shade.posted.clear()
        wifi(unmetered = true)
    }

    /** Launches MainActivity as the launcher does, or with [intent]. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
        pump()
        return activity
    }

    /** Runs what is due on the main thread. */
    fun pump() = shadowOf(Looper.getMainLooper()).idle()

    /** Pumps the main thread until [done], for at most [ms]. */
    fun until(ms: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            pump()
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    // ---- the network ----

    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)

    /**
     * The active network is Wi-Fi with a LAN address; [unmetered] says whether it is metered. The
     * shadow tells the callbacks, on the main thread.
     */
    fun wifi(unmetered: Boolean) {
        val cm = connectivity
        val net = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        // A documentation address (TEST-NET-1): the Cast receiver's stand-in is pointed at loopback.
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.10/24")) })
        shadowOf(cm).setNetworkCapabilities(net, caps)
    }

    /**
     * The phone moves to its other Wi-Fi network, as metered as the one it leaves: that one
     * becomes the active network, and the old one is no longer the default.
     */
    fun switchNetwork() {
        val cm = connectivity
        val old = cm.activeNetwork!!
        val type = if (cm.activeNetworkInfo!!.type == ConnectivityManager.TYPE_WIFI) ConnectivityManager.TYPE_MOBILE else ConnectivityManager.TYPE_WIFI
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true))
        wifi(cm.getNetworkCapabilities(old)!!.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
        shadowOf(cm).setNetworkCapabilities(old, cm.getNetworkCapabilities(old))
    }

    // ---- the person ----

    /** The system dialog on screen, if any. */
    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** Answers the dialog on screen: OK or Cancel. */
    fun answerDialog(ok: Boolean): Boolean {
        val d = dialog() ?: return false
        d.getButton(if (ok) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        pump()
        return true
    }

    /**
     * The picker waiting for an answer, if any. Activities started for no result, and the
     * permission requests Robolectric records as started activities, are passed over.
     */
    fun picker(): ShadowActivity.IntentForResult? {
        val shadow = shadowOf(activity)
        while (true) {
            val next = shadow.peekNextStartedActivityForResult() ?: return null
            if (next.requestCode >= 0 && next.intent.action != REQUEST_PERMISSIONS) return next
            shadow.nextStartedActivityForResult
        }
    }

    /**
     * Answers the waiting picker with [paths] under shared storage: a folder for a tree, the
     * documents for an open, the folder a new document goes in for a create. No paths cancels.
     */
    fun answerPicker(vararg paths: String): Boolean {
        picker() ?: return false
        val waiting = shadowOf(activity).nextStartedActivityForResult
        val asked = waiting.intent
        if (paths.isEmpty()) {
            shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null)
            return true
        }
        val resolver = app.contentResolver
        val data = Intent()
        when (asked.action) {
            Intent.ACTION_OPEN_DOCUMENT_TREE -> {
                data.data = DocumentsContract.buildTreeDocumentUri(Documents.AUTHORITY, Documents.VOLUME + paths[0])
                data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            }
            Intent.ACTION_CREATE_DOCUMENT -> {
                val folder = DocumentsContract.buildDocumentUri(Documents.AUTHORITY, Documents.VOLUME + paths[0])
                File(Documents.root, paths[0]).mkdirs()
                data.data = DocumentsContract.createDocument(resolver, folder, asked.type ?: "application/octet-stream",
                    asked.getStringExtra(Intent.EXTRA_TITLE) ?: "download")
            }
            else -> {
                val uris = paths.map { DocumentsContract.buildDocumentUri(Documents.AUTHORITY, Documents.VOLUME + it) }
                data.data = uris[0]
                if (uris.size > 1) {
                    data.clipData = android.content.ClipData.newRawUri("", uris[0]).apply {
                        uris.drop(1).forEach { addItem(android.content.ClipData.Item(it)) }
                    }
                }
            }
        }
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, data)
        return true
    }

    /**
     * Answers the permission request waiting, granted or denied, through the platform's own
     * result path, which also ends the request in progress.
     */
    fun answerPermission(grant: Boolean): Boolean {
        val asked = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } ?: return false
        answered = asked
        val names = asked.requestedPermissions
        if (grant) shadowOf(app).grantPermissions(*names) else shadowOf(app).denyPermissions(*names)
        shadowOf(activity).receiveResult(app.packageManager.buildRequestPermissionsIntent(names), Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { if (grant) 0 else -1 }))
        pump()
        return true
    }

    private var answered: Any? = null

    // ---- the notification shade ----

    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)

    /** The notifications showing, oldest first. */
    fun notifications(): List<Notification> =
        Shade.posted.filter { (tag, id, n) -> shadowOf(notificationManager).getNotification(tag, id) === n }.map { it.third }

    /**
     * Taps the newest notification: its intent reaches the running activity, or opens the app
     * when it is closed, and an auto-cancelling notification goes away.
     */
    fun tapNotification(): Boolean {
        val n = notifications().lastOrNull() ?: return false
        if (n.flags and Notification.FLAG_AUTO_CANCEL != 0) Shade.posted.first { it.third === n }.let { notificationManager.cancel(it.first, it.second) }
        val intent = n.contentIntent?.let { shadowOf(it).savedIntent } ?: return true
        if (running) controller.newIntent(intent) else launch(intent)
        pump()
        return true
    }

    // ---- the app's life ----

    /** The person leaves the app and the system ends it: the activity is destroyed, its data stays. */
    fun close() {
        controller.pause().stop().destroy()
        pump()
    }

    /** Presses Back; what it did. */
    fun back(): String {
        val view = Engine.listeners["nortenoNative"]?.view
        val full = Engine.fullscreen
        val backs = view?.let { shadowOf(it).goBackInvocations }
        @Suppress("DEPRECATION") activity.onBackPressed()
        pump()
        return when {
            full && !Engine.fullscreen -> "left fullscreen"
            view != null && shadowOf(view).goBackInvocations != backs -> "went back in the history"
            shadowOf(activity).isTaskMovedToBack -> "moved the app to the background"
            else -> "nothing"
        }
    }

    /** The page's video goes fullscreen: the engine hands its view to the app. */
    fun enterFullscreen() {
        Engine.fullscreen = true
        shadowOf(web).webChromeClient.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { leaveFullscreen() })
        pump()
    }

    /** The video leaves fullscreen (the page's own doing, or the app's through the callback). */
    fun leaveFullscreen() {
        if (!Engine.fullscreen) return
        Engine.fullscreen = false
        shadowOf(web).webChromeClient.onHideCustomView()
    }

    // ---- the services ----

    private val services = HashMap<ComponentName, ServiceController<out Service>>()
    private var startIds = 0

    /**
     * Runs the services the app started and ends those it stopped or that stopped themselves, as
     * Android does; [say] hears of each.
     */
    fun runServices(say: (String) -> Unit) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!
            val service = services.getOrPut(name) {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildService(Class.forName(name.className) as Class<Service>, intent).create()
            }
            service.withIntent(intent).startCommand(0, ++startIds)
            say("${name.shortClassName} started")
        }
        while (true) {
            val name = shadowOf(app).nextStoppedService?.component ?: break
            services.remove(name)?.let { end(it); say("${name.shortClassName} stopped") }
        }
        services.entries.removeAll { (name, service) ->
            shadowOf(service.get()).isStoppedBySelf.also { if (it) { end(service); say("${name.shortClassName} stopped itself") } }
        }
    }

    /** Destroys a service; a foreground service's notice goes with it. */
    private fun end(service: ServiceController<out Service>) {
        val id = shadowOf(service.get()).lastForegroundNotificationId
        service.destroy()
        if (id != 0) notificationManager.cancel(id)
    }
}

/** Notifications in the order they were posted, newest last; one posted again moves to the end. */
object Shade {
    val posted = CopyOnWriteArrayList<Triple<String?, Int, Notification>>()
}

/** Keeps [Shade] in step with what the app posts. A Robolectric custom shadow. */
@Implements(NotificationManager::class)
class ShadowShade : ShadowNotificationManager() {
    @Implementation
    override fun notify(tag: String?, id: Int, notification: Notification) {
        super.notify(tag, id, notification)
        Shade.posted.removeAll { it.first == tag && it.second == id }
        Shade.posted += Triple(tag, id, notification)
    }
}

/**
 * As on a phone, a default-network callback hears the current network when it is registered.
 * A Robolectric custom shadow.
 */
@Implements(ConnectivityManager::class)
class ShadowPhoneConnectivity : ShadowConnectivityManager() {
    @Implementation
    override fun registerDefaultNetworkCallback(callback: ConnectivityManager.NetworkCallback, handler: Handler?) {
        super.registerDefaultNetworkCallback(callback, handler)
        activeNetwork?.let { setNetworkCapabilities(it, getNetworkCapabilities(it)) }
    }
}
