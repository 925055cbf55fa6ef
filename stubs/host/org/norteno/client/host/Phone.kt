/*
 * The host's side of a run under Robolectric: the phone (its network, its Wi-Fi address, its
 * storage, its key storage, Play services) and the person holding it, who answers the system's
 * dialogs, pickers and permission requests. The start (Start.kt) and the tests share it.
 */
package org.norteno.client.host

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.DocumentsContract
import android.webkit.WebView
import java.io.File
import org.norteno.client.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

class Phone(val storage: File) {
    companion object {
        const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"
    }

    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val launched get() = this::controller.isInitialized
    val web: WebView get() = Engine.listeners.getValue("nortenoNative").view

    init {
        Engine.reset()
        KeyStoreStandIn.install()
        Documents.register(app, File(storage, "shared"))
        FolderContent.register(storage)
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

    /** The active network is Wi-Fi with a LAN address; [unmetered] says whether it is metered. */
    fun wifi(unmetered: Boolean, network: Network? = null) {
        val cm = connectivity
        val net = network ?: cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        if (unmetered) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(cm).setNetworkCapabilities(net, caps)
        // A documentation address (TEST-NET-1): the Cast receiver's stand-in is pointed at loopback.
        shadowOf(cm).setLinkProperties(net, LinkProperties().apply { addLinkAddress(LinkAddress("192.0.2.10/24")) })
        for (cb in shadowOf(cm).networkCallbacks) cb.onCapabilitiesChanged(net, caps)
    }

    /** The default network changes to another one. */
    fun switchNetwork() {
        val cm = connectivity
        for (cb in shadowOf(cm).networkCallbacks) {
            cb.onAvailable(cm.activeNetwork!!)
            cb.onAvailable(cm.allNetworks.first { it != cm.activeNetwork })
        }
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

    /** Answers the permission request waiting: granted or denied. */
    fun answerPermission(grant: Boolean): Boolean {
        val asked = shadowOf(activity).lastRequestedPermission?.takeIf { it !== answered } ?: return false
        answered = asked
        if (grant) shadowOf(app).grantPermissions(*asked.requestedPermissions) else shadowOf(app).denyPermissions(*asked.requestedPermissions)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { if (grant) 0 else -1 })
        return true
    }

    /** Taps the newest notification (the shadow lists them newest first): its intent reaches the running activity. */
    fun tapNotification(): Boolean {
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull() ?: return false
        val intent = shadowOf(n.contentIntent).savedIntent
        controller.newIntent(intent)
        pump()
        return true
    }

    private var answered: Any? = null

    fun back() {
        @Suppress("DEPRECATION") activity.onBackPressed()
        pump()
    }
}
