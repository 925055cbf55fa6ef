/*
 * Routes named channel calls, each with a JSON array of arguments, to a Keyring, a DeviceKey or
 * Secrets, and returns plain values or JSONObjects. The Keyring's state is read from and written
 * to one string slot in Secrets, and DeviceKey shares the same Secrets. Account and node arguments
 * are checked by the companion's regexes before they reach the keyring. Bad arguments and unknown
 * channels throw Refused.
 */
package org.norteno.client.bridge

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.norteno.client.keys.DeviceKey
import org.norteno.client.keys.Keyring
import org.norteno.client.keys.SecretStore
import org.norteno.client.keys.Secrets

/**
 * Dispatches the keys:*, device:* and secrets:backend channels. Owns the Keyring instance, whose
 * state is kept in [Secrets]. An unknown channel is refused.
 */
class KeyChannels(
    private val secrets: Secrets,
    /** Human approval for a consequential act. */
    private val confirm: (String) -> Boolean,
    private val declined: () -> String,
) {
    private val device = DeviceKey(secrets)
    /**
     * A missing, empty or unparsable slot loads as null instead of throwing; save writes the
     * state's string form back into that slot.
     */
    val keyring = Keyring(
        load = { secrets.read().optString(SecretStore.KEYRING_SLOT, "").ifEmpty { null }?.let { runCatching { JSONObject(it) }.getOrNull() } },
        save = { state -> secrets.update { o -> o.put(SecretStore.KEYRING_SLOT, state.toString()) } },
    )

    /**
     * Any backend value other than "unavailable" counts as available.
     */
    private val available get() = secrets.backend() != "unavailable"
    @Throws(Refused::class)
    private fun needKeys() {
        // Only derive-session and mint call this guard; has-session checks availability inline and
        // returns false instead.
        if (!available) throw Refused("No OS key storage")
    }

    /**
     * Any keys: or device: prefix passes, so a name such as "keys:foo" is accepted here but
     * refused by call.
     */
    fun handles(channel: String) =
        channel.startsWith("keys:") || channel.startsWith("device:") || channel == "secrets:backend"

    @Throws(
        IOException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class,
        NoSuchPaddingException::class, JSONException::class, Refused::class,
    )
    /**
     * Missing positional strings default to "", and each uid or npk argument throws Refused before
     * the keyring is touched.
     */
    fun call(channel: String, a: JSONArray): Any? = when (channel) {
        "keys:available" -> available
        "secrets:backend" -> secrets.backend()
        "keys:fingerprint" -> keyring.currentFingerprint(uid(a.opt(0)))
        "keys:mark-sealed" -> keyring.markSealed(uid(a.opt(0)), npk(a.opt(1)), a.optString(2, ""))
        "keys:commit-pending" -> keyring.commitPending(uid(a.opt(0)))
        "keys:drop-pending" -> keyring.dropPending(uid(a.opt(0)))
        "keys:created-here" -> keyring.setBrowserAccess(uid(a.opt(0)), false)
        "keys:has-session" -> available && keyring.hasSession(uid(a.opt(0)))
        "keys:forget-session" -> keyring.forgetSession(uid(a.opt(0)))
        "keys:shared" -> keyring.shared(uid(a.opt(0)), npk(a.opt(1)), a.optString(2, ""))
        "keys:browser-access" -> keyring.browserAccess(uid(a.opt(0)))
        "keys:set-browser-access" -> {
            // A missing flag means disable. Approval is asked only when turning access on for an
            // account that lacks it, so re-enabling never prompts.
            val account = uid(a.opt(0)); val enable = a.optBoolean(1, false)
            // Enabling needs human approval; disabling needs none.
            if (enable && !keyring.browserAccess(account) && !confirm("native.browser_access_confirm"))
                // The refusal message is whatever declined() returns.
                throw Refused(declined())
            keyring.setBrowserAccess(account, enable)
        }
        "keys:derive-session" -> {
            needKeys()
            val input = a.optJSONObject(0) ?: JSONObject()
            // A missing input object is treated as empty, so its userId is "" and uid throws
            // Refused. A pepperVersion of 0 or absent becomes 1, while 3 stays 3.
            keyring.deriveSession(
                password = input.optString("password", ""),
                username = input.optString("username", ""),
                userId = uid(input.opt("userId")),
                pepperB64 = input.optString("pepperB64", ""),
                pepperVersion = input.optInt("pepperVersion", 1).takeIf { it != 0 } ?: 1,
                pendingChange = input.optBoolean("pending", false),
            )
        }
        "keys:mint" -> { needKeys(); keyring.mint(uid(a.opt(0)), npk(a.opt(1))).let { pub(it) } }
        "keys:identity" -> keyring.identity(uid(a.opt(0)), npk(a.opt(1)))?.let { p ->
            JSONObject().put("pkEdB64", p.pkEdB64).put("pkXB64", p.pkXB64)
                .put("sealedWith", p.sealedWith ?: JSONObject.NULL)
        }
        "keys:seal-bundle" -> keyring.sealBundle(uid(a.opt(0)), npk(a.opt(1)),
            a.optJSONObject(2)?.optBoolean("pending", false) ?: false)
            .let { JSONObject().put("bundle", it.bundle).put("fingerprint", it.fingerprint) }
        "keys:open-bundle" -> keyring.openBundle(uid(a.opt(0)), npk(a.opt(1)),
            a.optJSONObject(2)?.optString("bundleEnc", "") ?: "")
            .let { pub(it) }
        "keys:sign" -> keyring.signAs(uid(a.opt(0)), npk(a.opt(1)), a.optString(2, ""),
            a.optJSONObject(3) ?: JSONObject())
        "keys:playlist-key" -> keyring.playlistKey(uid(a.opt(0)))
        "keys:seal-recovery" -> keyring.sealRecovery(
            uid(a.opt(0)), npk(a.opt(1)), a.optString(2, ""), a.optString(3, ""))
        "device:ensure" -> device.ensure()
        "device:public" -> device.publicKey()
        "device:sign" -> device.sign(a.optString(0, ""))
        "device:forget" -> device.forget()
        else -> throw Refused("Refused: no such channel")
    }

    /**
     * Serializes only the two public key fields; keys:identity builds the same pair inline and
     * adds sealedWith.
     */
    @Throws(JSONException::class)
    private fun pub(p: Keyring.Pub) = JSONObject().put("pkEdB64", p.pkEdB64).put("pkXB64", p.pkXB64)

    companion object {
        // Matches any 36 characters of hex digits and hyphens in any order, so a standard UUID
        // passes but hyphen placement is not checked.
        private val UID = Regex("^[0-9a-f-]{36}$", RegexOption.IGNORE_CASE)
        // Allows 1 to 100 base64-alphabet characters, with "=" permitted anywhere.
        private val NPK = Regex("^[A-Za-z0-9+/=]{1,100}$")
        @Throws(Refused::class)
        fun uid(v: Any?): String = (if (v == null || v == JSONObject.NULL) "" else v.toString()).also { if (!UID.matches(it)) throw Refused("Refused: not an account id") }
        @Throws(Refused::class)
        fun npk(v: Any?): String = (if (v == null || v == JSONObject.NULL) "" else v.toString()).also { if (!NPK.matches(it)) throw Refused("Refused: not a node's key") }
    }
}
