/*
 * Keeps one Destination as JSON under a single preference key and exposes it through two
 * "phonesync:" channels. Each get parses the stored string afresh. The private set replaces or
 * removes that string, then compares the old and new ledger keys and runs the registered listeners
 * synchronously when they differ.
 */
package org.norteno.client.phonesync

import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import org.norteno.client.bridge.Refused

/**
 * Where this phone's backups go. The destination is kept in this phone's
 * preferences, and listeners are told when its ledger key changes.
 */
class DestinationChannels(private val prefs: SharedPreferences) {
    private val listeners = mutableListOf<() -> Unit>()

    fun onChange(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun get(): Destination? = Destination.parse(prefs.getString(KEY, null))

    fun handles(channel: String) = channel.startsWith("phonesync:")

    /**
     * The set-destination channel answers with the re-read value, so the caller sees what was
     * stored; a missing or non-object first argument clears the destination and answers JSON null.
     */
    fun call(channel: String, args: JSONArray): Any = when (channel) {
        "phonesync:destination" -> get()?.toJson() ?: JSONObject.NULL
        "phonesync:set-destination" -> {
            set(args.optJSONObject(0))
            get()?.toJson() ?: JSONObject.NULL
        }
        else -> throw Refused("Refused: no such channel")
    }

    private fun set(o: JSONObject?) {
        val before = get()
        val after = o?.let {
            try {
                Destination.fromJson(it)
            } catch (e: IllegalArgumentException) {
                // An invalid destination becomes Refused before anything is written, so the stored
                // value and the listeners stay untouched.
                throw Refused("Refused: ${e.message}")
            }
        }
        if (after == null) {
            prefs.edit().remove(KEY).apply()
        } else {
            prefs.edit().putString(KEY, after.toJson().toString()).apply()
        }
        // Listeners are told only when the ledger key changes.
        if (before?.ledgerKey != after?.ledgerKey) listeners.forEach { it() }
    }

    companion object {
        const val PREFS = "phonesync"
        private const val KEY = "destination"
    }
}
