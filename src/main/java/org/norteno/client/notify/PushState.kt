package org.norteno.client.notify

import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Client-side push registration state, persisted in SharedPreferences so
 * it survives restarts.  The state is one of [OFF], [PENDING] or [READY].
 */
class PushState(private val prefs: SharedPreferences) {

    /** Marks push as enabled and waiting for an endpoint. */
    fun requested() {
        prefs.edit()
            .putBoolean(ENABLED, true)
            .putString(STATE, PENDING)
            .remove(REASON)
            .apply()
    }

    /**
     * Ignored unless push is enabled, so a late endpoint cannot revive disabled push. Without both
     * keys, the state falls back with reason NO_KEYS instead of storing a partial endpoint.
     */
    fun endpoint(url: String, p256dh: String?, auth: String?) {
        if (!enabled) return
        if (p256dh == null || auth == null) {
            fellBack("NO_KEYS")
            return
        }
        prefs.edit()
            .putString(STATE, READY)
            .remove(REASON)
            .putString(ENDPOINT, url)
            .putString(P256DH, p256dh)
            .putString(AUTH, auth)
            .apply()
    }

    /**
     * Fallback still counts as READY, but it keeps a reason and drops the endpoint and keys.
     * Ignored unless push is enabled.
     */
    fun fellBack(reason: String) {
        if (!enabled) return
        prefs.edit()
            .putString(STATE, READY)
            .putString(REASON, reason)
            .remove(ENDPOINT)
            .remove(P256DH)
            .remove(AUTH)
            .apply()
    }

    /**
     * The state reads OFF until requested() has run, and again after cleared().
     */
    fun status(): JSONObject = JSONObject()
        .put(ENABLED, enabled)
        .put(STATE, prefs.getString(STATE, OFF))
        .put(REASON, prefs.getString(REASON, null) ?: JSONObject.NULL)
        .put(ENDPOINT, endpoint ?: JSONObject.NULL)
        .put(P256DH, prefs.getString(P256DH, null) ?: JSONObject.NULL)
        .put(AUTH, prefs.getString(AUTH, null) ?: JSONObject.NULL)
        .put(SUBSCRIPTION, prefs.getString(SUBSCRIPTION, null) ?: JSONObject.NULL)
        .put(ACCOUNT, prefs.getString(ACCOUNT, null) ?: JSONObject.NULL)
        .put(REGISTERED, prefs.getString(REGISTERED, null) ?: JSONObject.NULL)

    /** Record a server-registered subscription after checking the shape of
     *  every field; the endpoint current at that moment is noted with it. */
    fun remember(subscription: String, account: String, secret: String, since: String) {
        require(SUBSCRIPTION_ID.matches(subscription) &&
            ACCOUNT_ID.matches(account) &&
            SECRET.matches(secret) &&
            SINCE.matches(since)) { "bad subscription" }
        // The registered value is the endpoint held at this moment, which may be null.
        prefs.edit()
            .putString(SUBSCRIPTION, subscription)
            .putString(ACCOUNT, account)
            .putString(SECRET_KEY, secret)
            .putString(SINCE_KEY, since)
            .putString(REGISTERED, this.endpoint)
            .apply()
    }

    /** Forget the server-side subscription; the push endpoint is kept. */
    fun forgetSubscription() {
        // Account and cursor are kept.
        prefs.edit().remove(SUBSCRIPTION).remove(SECRET_KEY).remove(REGISTERED).apply()
    }

    // ── server-registered subscription ─────────────────────────────────────

    /** What a poll of the registered subscription needs.  The origin is not
     *  stored here. */
    data class PollTarget(val id: String, val secret: String, val since: String)

    /**
     * Null unless enabled and the id, secret and cursor are all stored.
     */
    fun pollTarget(): PollTarget? {
        if (!enabled) return null
        return prefs.getString(SUBSCRIPTION, null)?.let { id ->
            PollTarget(id, prefs.getString(SECRET_KEY, null) ?: return null,
                       prefs.getString(SINCE_KEY, null) ?: return null)
        }
    }

    val enabled: Boolean get() = prefs.getBoolean(ENABLED, false)

    val endpoint: String? get() = prefs.getString(ENDPOINT, null)

    fun advance(cursor: String) {
        // Stored only if well formed and sorting after the stored cursor. The comparison is by
        // string, and the empty default lets the first valid cursor through.
        if (SINCE.matches(cursor) && cursor > (prefs.getString(SINCE_KEY, "") ?: ""))
            prefs.edit().putString(SINCE_KEY, cursor).apply()
    }

    /** True when this event id is new, or seen now with a later timestamp
     *  than the one remembered for it. */
    fun firstSight(id: Long, createdAt: String): Boolean = synchronized(this) {
        // A corrupt stored map is replaced by an empty one rather than failing.
        val seen = try { JSONObject(prefs.getString(SEEN, "{}") ?: "{}") }
                   catch (_: Exception) { JSONObject() }
        val key = id.toString()
        // A new id reads as "", so it passes unless createdAt is itself empty. An equal or earlier
        // timestamp returns false.
        if (seen.optString(key, "") >= createdAt)
            return@synchronized false
        seen.put(key, createdAt)
        // Drop the oldest entries once the map exceeds its bound.
        if (seen.length() > SEEN_MAX) seen.keys().asSequence().toList()
            .sortedBy { seen.optString(it) }.take(seen.length() - SEEN_MAX)
            .forEach { seen.remove(it) }
        // The synchronized block keeps this read-modify-write from interleaving on this instance.
        // With 101 entries after the put, the one with the smallest timestamp string is dropped.
        prefs.edit().putString(SEEN, seen.toString()).apply()
        true
    }

    /** Wipe all push state. */
    fun cleared() = prefs.edit().clear().apply()

    companion object {
        const val PREFS = "push"
        private const val SUBSCRIPTION = "subscription"
        private const val ACCOUNT = "account"
        private const val SECRET_KEY = "pollSecret"
        private const val SINCE_KEY = "since"
        private const val REGISTERED = "registered"
        private const val SEEN = "seen"
        // Bounds the seen map so it does not grow forever.
        private const val SEEN_MAX = 100
        private val SUBSCRIPTION_ID = Regex("^[0-9a-f-]{36}$")
        // Checked so that a malformed value never gets stored.
        private val SECRET = Regex("^[A-Za-z0-9_-]{20,64}$")
        private val ACCOUNT_ID = Regex("^[0-9A-Za-z-]{1,64}$")
        // Only UTC timestamps ending in Z or +00:00 are accepted.
        private val SINCE = Regex("^\\d{4}-\\d\\d-\\d\\dT[0-9:.]+(\\+00:00|Z)$")

        private const val ENABLED = "enabled"
        private const val STATE = "state"
        private const val REASON = "reason"
        private const val ENDPOINT = "endpoint"
        private const val P256DH = "p256dh"
        private const val AUTH = "auth"

        const val OFF = "off"
        const val PENDING = "pending"
        const val READY = "ready"
    }
}
