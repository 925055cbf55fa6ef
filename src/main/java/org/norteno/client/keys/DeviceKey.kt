package org.norteno.client.keys

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject
import java.security.SecureRandom

/**
 * An Ed25519 device key kept in [store]. Only its public half and signatures made with it leave
 * this class.
 */
class DeviceKey(private val store: Secrets, private val now: () -> Long = { System.currentTimeMillis() / 1000 }) {

    private fun current(): Ed25519PrivateKeyParameters? {
        // A missing or empty entry means no key yet.
        val b64 = store.read().optString(SecretStore.DEVICE_KEY, "")
        if (b64.isEmpty()) return null
        // A malformed stored value throws rather than returning null.
        return Kdf.edFromPkcs8(Kdf.unb64(b64))
    }

    private fun publicOf(k: Ed25519PrivateKeyParameters): String =
        Kdf.b64(k.generatePublicKey().encoded)

    /** The public half of the existing key, or of a fresh one generated on first use. Idempotent. */
    fun ensure(): String {
        current()?.let { return publicOf(it) }
        val k = Ed25519PrivateKeyParameters(SecureRandom())
        store.update { it.put(SecretStore.DEVICE_KEY, Kdf.b64(Kdf.edToPkcs8(k))) }
        return publicOf(k)
    }

    fun publicKey(): String? = current()?.let { publicOf(it) }

    /** Sign the statement that authorises a username. Null when there is no key yet. */
    fun sign(username: String): JSONObject? {
        val k = current() ?: return null
        val ts = now()
        // The verifier must rebuild these exact UTF-8 bytes, e.g. username "u" at 42 signs
        // "norteno:user_auth:u:42".
        val message = "norteno:user_auth:$username:$ts".toByteArray()
        val signer = Ed25519Signer().apply { init(true, k); update(message, 0, message.size) }
        // The timestamp is returned because the signed message cannot be rebuilt without it.
        return JSONObject().put("timestamp", ts).put("signature", Kdf.b64(signer.generateSignature()))
    }

    /** Forget the key. Does not contact the hub. */
    fun forget(): Boolean {
        store.update { it.remove(SecretStore.DEVICE_KEY) }
        return true
    }
}
