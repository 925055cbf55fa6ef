package org.norteno.client.keys

import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONObject

/**
 * Per-account key store for node identities and their sealed bundles.
 *
 *   password ─Argon2id(salt = sha256("norteno:bundle:v2:<username>")[0..16])─┐
 *                                  │
 *   pepper  ─per-user, from the hub─┐                               ▼
 *                                       HKDF-SHA256((pq ‖ pepper), "norteno:bundle-master:v3|<userId>") = Master
 *   Masters are cached per userId, so one account's master never opens
 *   another account's bundle.
 *   Each sealed record is AES-GCM with a fresh 12-byte IV, stored
 *   base64( "MBK3" ‖ pepper-version(1) ‖ IV ‖ ciphertext+tag ), with
 *   AAD = "norteno:bundle:v3|<userId>|<nodePk>".
 *   Older "MBK2" records are opened with the stored un-peppered key.
 *
 * The persisted state is keyed by userId:
 *   {
 *     masters    : { "<userId>": {"m": b64Master, "v": Int(pepper version), "legacy": b64Pq} },
 *     identities : { "<userId>": { "<nodePk>": {"ed": b64PKCS8, "x": b64PKCS8, "sealedWith": fp|null} } },
 *     access     : { "<userId>": Boolean },
 *   }
 */
class Keyring(
    /** Read the persisted state (null if absent). */
    private val load: () -> JSONObject?,
    /** Persist the state. */
    private val save: (JSONObject) -> Unit,
    private val transcripts: Transcripts = Transcripts(),
    /** Entropy source for IVs; overridable. */
    private val random: (Int) -> ByteArray = { n -> ByteArray(n).also { java.security.SecureRandom().nextBytes(it) } },
) {

    class FormatRetired : IllegalStateException("bundle_format_retired")

    private fun state(): JSONObject {
        val s = load() ?: JSONObject()
        /**
         * Fills in missing top-level objects, so later getJSONObject calls on these keys cannot
         * throw.
         */
        for (k in listOf("masters", "identities", "access")) if (!s.has(k)) s.put(k, JSONObject())
        return s
    }

    private class Master(val m: ByteArray, val v: Int)
    private class Identity(val ed: String, val x: String)

    /**
     * The published master from the persisted state, or the pending one in
     * [pending] when [usePending] is set and one exists.
     */
    private fun master(userId: String, usePending: Boolean = false): Master {
        /**
         * Falls back to the published master when no pending one exists for this user.
         */
        if (usePending) pending[userId]?.let { return it }
        val o = state().getJSONObject("masters").optJSONObject(userId)
            ?: throw IllegalStateException("no bundle key in this session")
        return Master(Kdf.unb64(o.getString("m")), o.getInt("v"))
    }

    private val pending = HashMap<String, Master>()

    // First 16 hex characters, that is the first 8 bytes of SHA-256 of the master.
    private fun fingerprint(m: ByteArray): String = Kdf.toHex(Kdf.sha256(m)).substring(0, 16)

    private fun stored(userId: String, nodePk: String): Identity {
        val o = state().getJSONObject("identities").optJSONObject(userId)?.optJSONObject(nodePk)
            ?: throw IllegalStateException("no identity for this node")
        return Identity(o.getString("ed"), o.getString("x"))
    }

    class Pub(val pkEdB64: String, val pkXB64: String, val sealedWith: String? = null)

    private fun publicOf(id: Identity): Pub = Pub(
        Kdf.b64(Kdf.edFromPkcs8(Kdf.unb64(id.ed)).generatePublicKey().encoded),
        Kdf.b64(Kdf.xFromPkcs8(Kdf.unb64(id.x)).generatePublicKey().encoded),
    )

    // Only an explicit false turns access off. A missing entry or any other value counts as on.
    private fun accessOn(userId: String): Boolean = state().getJSONObject("access").opt(userId) != false

    private fun needAccess(userId: String) {
        if (!accessOn(userId)) throw IllegalStateException("Refused: browser access is off for this account")
    }

    /** Shared write-back for identity-metadata updates (no master rotation). */
    private fun keep(userId: String, nodePk: String, put: (JSONObject) -> Unit) {
        val s = state()
        val ids = s.getJSONObject("identities")
        val byUser = ids.optJSONObject(userId) ?: JSONObject().also { ids.put(userId, it) }
        val per = byUser.optJSONObject(nodePk) ?: JSONObject().also { byUser.put(nodePk, it) }
        put(per)
        save(s)
    }

    // Binding userId and nodePk means a record copied to another account or node fails the GCM tag
    // check.
    private fun aad(userId: String, nodePk: String): ByteArray =
        "norteno:bundle:v3|$userId|$nodePk".toByteArray(Charsets.UTF_8)

    // Built by interpolation without escaping. This works because ed and x are base64 strings,
    // which contain no quotes or backslashes.
    private fun plaintext(id: Identity): String = """{"skEd":"${id.ed}","skX":"${id.x}"}"""

    private fun seal(id: Identity, key: ByteArray, userId: String, nodePk: String, pepperVersion: Int): String {
        // The IV is fresh on every seal. Reusing an IV under the same GCM key would expose the
        // plaintext relationship and the authentication key.
        val iv = random(12)
        val ct = Kdf.gcmSeal(key, iv, plaintext(id).toByteArray(Charsets.UTF_8), aad(userId, nodePk))
        // The version is stored in one byte, so 256 is written as 0. Recovery seals pass 0.
        return Kdf.b64(MAGIC + byteArrayOf((pepperVersion and 0xff).toByte()) + iv + ct)
    }

    private fun parse(plain: ByteArray): Identity {
        val o = JSONObject(String(plain, Charsets.UTF_8))
        return Identity(o.getString("skEd"), o.getString("skX"))
    }

    private fun open(bundleB64: String, key: ByteArray, userId: String, nodePk: String): Identity {
        val buf = Kdf.unb64(bundleB64)
        // Anything without the MBK3 magic, including an MBK2 record that reaches this point, is
        // reported as retired rather than attempted.
        if (buf.size < 4 || !buf.copyOfRange(0, 4).contentEquals(MAGIC)) throw FormatRetired()
        // Layout after the magic: byte 4 is the pepper version, which is not read here, bytes 5 to
        // 16 are the IV, and the rest is ciphertext plus tag.
        return parse(Kdf.gcmOpen(key, buf.copyOfRange(5, 17), buf.copyOfRange(17, buf.size), aad(userId, nodePk)))
    }

    /**
     * Opens a legacy MBK2 record: 4-byte magic, 12-byte IV, then
     * ciphertext+tag, without AAD.
     */
    private fun openLegacy(bundleB64: String, key: ByteArray): Identity {
        val buf = Kdf.unb64(bundleB64)
        // No magic check here: the caller has already matched the MBK2 magic. The IV sits at bytes
        // 4 to 15 because MBK2 has no version byte.
        return parse(Kdf.gcmOpen(key, buf.copyOfRange(4, 16), buf.copyOfRange(16, buf.size), null))
    }

    /** Decode a base32 recovery key to its first 32 bytes; characters outside the alphabet are skipped. */
    private fun fromMnemonic(mnemonic: String): ByteArray {
        val s = mnemonic.replace(Regex("[^A-Za-z2-7]"), "").uppercase()
        var bits = 0; var value = 0
        val out = ArrayList<Byte>()
        for (c in s) {
            // The regex has already removed 0, 1, 8 and 9, and uppercase maps letters into the
            // alphabet, so indexOf never returns -1. High bits of value shift out of the Int, but
            // only the low `bits` bits are ever read.
            value = (value shl 5) or B32.indexOf(c)
            bits += 5
            if (bits >= 8) { out.add(((value ushr (bits - 8)) and 0xff).toByte()); bits -= 8 }
        }
        // Each character carries 5 bits, so 32 bytes need at least 52 alphabet characters (260
        // bits). Bits beyond the first 32 bytes are ignored.
        require(out.size >= 32) { "recovery key too short" }
        return out.subList(0, 32).toByteArray()
    }

    // ─── Session ───

    /** True when a bundle master is already cached for this account (no hub call needed). */
    fun hasSession(userId: String): Boolean = state().getJSONObject("masters").has(userId)

    /**
     * Derive and cache the bundle master from the password plus the hub's
     * per-user pepper (b64). Fails when the user id or the pepper is missing.
     *
     * [pepperVersion] is the pepper version the master is derived from
     * (null or 0 means 1). With [pendingChange] the master is kept in a
     * pending slot until [commitPending], leaving the published master
     * untouched; otherwise it is persisted together with the un-peppered
     * key used for legacy records.
     */
    fun deriveSession(password: String, username: String, userId: String, pepperB64: String?, pepperVersion: Int?, pendingChange: Boolean = false): Boolean {
        if (userId.isEmpty() || pepperB64.isNullOrEmpty()) {
            throw IllegalStateException("the hub did not provide the bundle pepper")
        }
        val saltFull = Kdf.sha256(("norteno:bundle:v2:$username").toByteArray(Charsets.UTF_8))
        // The salt depends only on the username, so the same password and username always give the
        // same pq.
        val salt = saltFull.copyOf(16)
        val pq = Kdf.argon2id(password, salt)
        val master = Kdf.hkdf(pq + Kdf.unb64(pepperB64), "norteno:bundle-master:v3|$userId")
        // A pepper version of 0 or null is treated as version 1.
        val pv = if (pepperVersion != null && pepperVersion != 0) pepperVersion else 1

        if (pendingChange) {
            // The pending slot lives only in memory and is lost when this object is dropped. The
            // published entry and its legacy key stay unchanged.
            pending[userId] = Master(master, pv)
            return true
        }

        val s = state()
        s.getJSONObject("masters").put(userId, JSONObject().put("m", Kdf.b64(master)).put("v", pv)
            .put("legacy", Kdf.b64(pq)))
        save(s)
        return true
    }

    /** Promote a [deriveSession] `pendingChange` master to the published entry, keeping its legacy key. */
    fun commitPending(userId: String): Boolean {
        val m = pending[userId] ?: return false
        val s = state()
        // The legacy key is carried over from the previous published entry. A pending master never
        // stores its own, so if none existed, MBK2 records fail with no_legacy_key after the
        // commit.
        val existingLegacy = s.getJSONObject("masters").optJSONObject(userId)?.optString("legacy", "")
        s.getJSONObject("masters").put(userId, JSONObject().put("m", Kdf.b64(m.m)).put("v", m.v)
            .also { if (!existingLegacy.isNullOrEmpty()) it.put("legacy", existingLegacy) })
        save(s)
        pending.remove(userId)
        return true
    }

    /** Discard a [deriveSession] `pendingChange` master, leaving the published one untouched. */
    fun dropPending(userId: String): Boolean {
        return pending.remove(userId) != null
    }

    /** Drop both the persisted and the pending master for this account. */
    fun forgetSession(userId: String): Boolean {
        val s = state()
        s.getJSONObject("masters").remove(userId)
        save(s)
        pending.remove(userId)
        return true
    }

    // ─── Identity ───

    /** This node's public keys for a user (null if unknown). */
    fun identity(userId: String, nodePk: String): Pub? {
        val o = state().getJSONObject("identities").optJSONObject(userId)?.optJSONObject(nodePk) ?: return null
        val pub = publicOf(Identity(o.getString("ed"), o.getString("x")))
        // A stored JSONObject.NULL is not a String, so it comes back as null.
        return Pub(pub.pkEdB64, pub.pkXB64, sealedWith = o.opt("sealedWith") as? String)
    }

    /**
     * Open a sealed bundle with the session master. On failure, try the
     * recovery key when both the recovery bundle and mnemonic are given.
     * Stores the opened identity and returns this node's public keys.
     */
    fun openBundle(userId: String, nodePk: String, bundleEnc: String, recoveryEnc: String? = null, recoveryMnemonic: String? = null, username: String? = null): Pub {
        // Legacy MBK2 records open with the stored un-peppered key.
        val buf = Kdf.unb64(bundleEnc)
        if (buf.size >= 4 && buf.copyOfRange(0, 4).contentEquals(LEGACY_MAGIC)) {
            val s = state()
            val existingLegacy = s.getJSONObject("masters").optJSONObject(userId)?.optString("legacy", "") ?: ""
            if (existingLegacy.isEmpty()) throw IllegalStateException("no_legacy_key")
            val id = openLegacy(bundleEnc, Kdf.unb64(existingLegacy))
            keep(userId, nodePk) { per -> per.put("ed", id.ed).put("x", id.x).put("sealedWith", JSONObject.NULL) }
            return publicOf(id)
        }

        val m = master(userId).m
        val id = try {
            open(bundleEnc, Kdf.hkdf(m, "norteno:bundle:v3|node|$nodePk"), userId, nodePk)
        } catch (e: Exception) {
            // FormatRetired is rethrown before the recovery fallback, so a retired record never
            // falls through to the recovery key.
            if (e is FormatRetired) throw e // must not try the recovery key against a retired format
            if (recoveryEnc.isNullOrEmpty() || recoveryMnemonic.isNullOrEmpty()) throw e
            // The recovery key must use the same username passed to sealRecovery. A null username
            // derives with an empty suffix, which opens only a bundle sealed with an empty
            // username.
            open(recoveryEnc, Kdf.hkdf(fromMnemonic(recoveryMnemonic), "norteno:recovery:v1:${username ?: ""}"), userId, nodePk)
        }
        // Opening stores the keys with sealedWith cleared. A fingerprint is recorded only through
        // markSealed.
        keep(userId, nodePk) { per -> per.put("ed", id.ed).put("x", id.x).put("sealedWith", JSONObject.NULL) }
        return publicOf(id)
    }

    /** Generate + store this node's identity keypair. */
    fun mint(userId: String, nodePk: String): Pub {
        val sr = java.security.SecureRandom()
        val id = Identity(
            Kdf.b64(Kdf.edToPkcs8(org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters(sr))),
            Kdf.b64(Kdf.xToPkcs8(org.bouncycastle.crypto.params.X25519PrivateKeyParameters(sr))),
        )
        // Replaces any identity already stored for this nodePk.
        keep(userId, nodePk) { per -> per.put("ed", id.ed).put("x", id.x).put("sealedWith", JSONObject.NULL) }
        return publicOf(id)
    }

    class Sealed(val bundle: String, val fingerprint: String)

    /** Seal this node's identity under the master's node key. [usePending]
     *  seals under a pending master (see [deriveSession]'s `pendingChange`)
     *  instead of the published one, when one exists. */
    fun sealBundle(userId: String, nodePk: String, usePending: Boolean = false): Sealed {
        needAccess(userId)
        val m = master(userId, usePending)
        /**
         * Each node gets its own key from the master via HKDF, with nodePk in the info string.
         */
        val bundle = seal(stored(userId, nodePk), Kdf.hkdf(m.m, "norteno:bundle:v3|node|$nodePk"), userId, nodePk, m.v)
        return Sealed(bundle, fingerprint(m.m))
    }

    /** Seal the node's identity under a key derived from the recovery key and
     *  the login `username`. The `mnemonic` is not persisted here. */
    fun sealRecovery(userId: String, nodePk: String, mnemonic: String, username: String): String {
        needAccess(userId)
        val key = Kdf.hkdf(fromMnemonic(mnemonic), "norteno:recovery:v1:$username")
        return seal(stored(userId, nodePk), key, userId, nodePk, 0)
    }

    /** Record the master fingerprint a node's bundle is sealed with (null or empty clears it). */
    fun markSealed(userId: String, nodePk: String, fp: String?): Boolean {
        keep(userId, nodePk) { per -> per.put("sealedWith", if (fp.isNullOrEmpty()) JSONObject.NULL else fp) }
        return true
    }

    /** The current master's fingerprint. */
    fun currentFingerprint(userId: String): String = fingerprint(master(userId).m)

    /**
     * Sign the transcript that [Transcripts.forKind] builds for [kind] and
     * [fields] with this node's Ed25519 key; returns the base64 signature.
     */
    fun signAs(userId: String, nodePk: String, kind: String, fields: JSONObject): String {
        val id = stored(userId, nodePk)
        val pub = publicOf(id)
        val transcript = transcripts.forKind(kind, fields, Transcripts.Ctx(userId, nodePk, pub.pkEdB64, pub.pkXB64))
        val signer = Ed25519Signer()
        signer.init(true, Kdf.edFromPkcs8(Kdf.unb64(id.ed)))
        signer.update(transcript, 0, transcript.size)
        return Kdf.b64(signer.generateSignature())
    }

    /** Raw 32-byte X25519 shared secret with a peer, base64-encoded. */
    fun shared(userId: String, nodePk: String, peerPkB64: String): String {
        val ka = org.bouncycastle.crypto.agreement.X25519Agreement()
        ka.init(Kdf.xFromPkcs8(Kdf.unb64(stored(userId, nodePk).x)))
        val secret = ByteArray(32)
        // The peer key is decoded base64 read as 32 raw bytes from offset 0.
        ka.calculateAgreement(org.bouncycastle.crypto.params.X25519PublicKeyParameters(Kdf.unb64(peerPkB64), 0), secret, 0)
        return Kdf.b64(secret)
    }

    /** The playlist key: HKDF of the published master, base64-encoded. */
    fun playlistKey(userId: String): String {
        val m = master(userId).m
        // Always derived from the published master, never a pending one.
        return Kdf.b64(Kdf.hkdf(m, "norteno:playlists:v2"))
    }

    // ─── Browser access ───

    /** Browser-access gate (default on when unset). */
    fun browserAccess(userId: String): Boolean = accessOn(userId)

    fun setBrowserAccess(userId: String, on: Boolean): Boolean {
        val s = state()
        s.getJSONObject("access").put(userId, on)
        save(s)
        return on
    }

    companion object {
        private val MAGIC = "MBK3".toByteArray(Charsets.UTF_8)
        private val LEGACY_MAGIC = "MBK2".toByteArray(Charsets.UTF_8)
        private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
    }
}
