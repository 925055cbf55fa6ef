package org.norteno.client.shell

import android.Manifest
import android.app.Activity
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import org.norteno.client.bridge.Refused

/**
 * The `lan:` channels: whether this app may reach devices on the local network (the
 * NEARBY_WIFI_DEVICES permission, from API 33), and asking for it.
 */
class LocalNetwork(private val activity: Activity, private val prefs: SharedPreferences) {

    private val permission = PermissionRequest(activity, REQUEST)

    fun handles(channel: String) = channel.startsWith("lan:")

    fun call(channel: String, args: JSONArray): Any = when (channel) {
        "lan:status" -> status()
        "lan:permit" -> { permit(); status() }
        else -> throw Refused("Refused: no such channel")
    }

    /** "granted", "denied" or "not-needed", and whether it was asked: twice denied, only Settings can give it. */
    private fun status(): JSONObject = JSONObject()
        .put("permission", when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> "not-needed"
            granted() -> "granted"
            else -> "denied"
        })
        .put("asked", prefs.getBoolean(ASKED, false))

    private fun granted() =
        activity.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED

    /** Asks for the permission and waits up to five minutes for the answer. */
    private fun permit() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted()) return
        prefs.edit().putBoolean(ASKED, true).apply()
        permission.ask(arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES))
    }

    /** True if the arrived result is this channel's request. */
    fun deliverPermission(requestCode: Int) = permission.deliver(requestCode)

    companion object {
        private const val REQUEST = 4212
        private const val ASKED = "lan_asked"
    }
}
