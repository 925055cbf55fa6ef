package org.norteno.client.notify

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import org.norteno.client.bridge.Refused
import org.norteno.client.shell.PermissionRequest

/**
 * The `push:` channels. This app has no push distributor, so push falls back to polling: the page
 * polls the hub's registered subscription through `hub:fetch` and hands the events here to show.
 */
class PushChannels(
    private val activity: Activity,
    private val state: PushState,
    /** The notification channels' names in the page's language, by channel id. */
    private val labels: () -> Map<String, String>,
) {
    private val permission = PermissionRequest(activity, REQUEST)

    fun handles(channel: String) = channel.startsWith("push:")

    fun call(channel: String, args: JSONArray): Any? = when (channel) {
        "push:status" -> state.status()
        "push:enable" -> {
            permit()
            state.requested()
            state.fellBack(NO_DISTRIBUTOR)
            state.status()
        }
        "push:disable" -> { state.cleared(); state.status() }
        "push:remember" -> {
            state.remember(args.optString(0, ""), args.optString(1, ""), args.optString(2, ""), args.optString(3, ""))
            state.status()
        }
        "push:forget" -> { state.forgetSubscription(); state.status() }
        "push:poll-target" -> state.pollTarget()?.let {
            JSONObject().put("id", it.id).put("secret", it.secret).put("since", it.since)
        }
        "push:show" -> show(args.optJSONArray(0) ?: JSONArray())
        else -> throw Refused("Refused: no such channel")
    }

    /** Shows each event seen for the first time and moves the cursor on; the number shown. */
    private fun show(events: JSONArray): Int {
        ensureChannels()
        var shown = 0
        for (i in 0 until events.length()) {
            val e = events.optJSONObject(i) ?: continue
            val createdAt = e.optString("createdAt", "")
            if (state.firstSight(e.optLong("id", -1), createdAt)) {
                Notifier.show(
                    activity,
                    if (e.optString("kind") == CHAT) CHAT else ACCOUNT,
                    e.optLong("id", -1),
                    e.optString("title", ""),
                    e.optString("text", ""),
                    e.optString("link", "").ifEmpty { null },
                )
                shown++
            }
            state.advance(createdAt)
        }
        return shown
    }

    /**
     * Asks for leave to post notifications where Android (13 and later) needs it and it is not
     * given, and waits up to five minutes for the answer, whatever it is.
     */
    private fun permit() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        permission.ask(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
    }

    /** True if the arrived result is this channel's request. */
    fun deliverPermission(requestCode: Int) = permission.deliver(requestCode)

    private fun ensureChannels() {
        val names = labels()
        val nm = activity.getSystemService(NotificationManager::class.java)
        for (id in listOf(CHAT, ACCOUNT)) {
            nm.createNotificationChannel(
                NotificationChannel(id, names[id] ?: id, NotificationManager.IMPORTANCE_DEFAULT),
            )
        }
    }

    companion object {
        const val CHAT = "chat"
        const val ACCOUNT = "account"
        /** Why push is polled: there is no distributor to deliver it. */
        const val NO_DISTRIBUTOR = "NO_DISTRIBUTOR"
        private const val REQUEST = 4213
    }
}
