/*
 * Provides stateless cryptographic helpers built on Bouncy Castle and the JDK: Argon2id password
 * stretching, HKDF-SHA256 and SHA-256 each yielding 32 bytes, AES-GCM seal and open, and
 * raw-to-PKCS#8 wrapping for Ed25519 and X25519 keys. Stored keys go through edToPkcs8 then b64 on
 * write and unb64 then edFromPkcs8 on read, as DeviceKey does. The only shared state is the two
 * fixed DER prefixes; each method builds its own generator, digest or cipher per call.
 */
package org.norteno.client.keys

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Key derivation, hashing, AES-GCM, and key and byte encoding helpers. */
object Kdf {
    /**
     * 131072 KiB is 128 MiB; changing any of these four constants changes every key derived from a
     * password.
     */
    const val ARGON2_MEMORY_KIB = 131072
    const val ARGON2_PARALLELISM = 1
    const val ARGON2_PASSES = 3
    const val ARGON2_TAG = 32

    // DER header of a PKCS#8 Ed25519 / X25519 private key; the raw 32-byte key follows it.
    private val ED_PKCS8_PREFIX = hex("302e020100300506032b657004220420")
    private val X_PKCS8_PREFIX = hex("302e020100300506032b656e04220420")

    /**
     * Serialised on the object, so concurrent callers derive one at a time.
     */
    @Synchronized
    fun argon2id(password: String, salt: ByteArray): ByteArray {
        val params = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(ARGON2_PASSES)
            .withMemoryAsKB(ARGON2_MEMORY_KIB)
            .withParallelism(ARGON2_PARALLELISM)
            .withSalt(salt)
            .build()
        val generator = Argon2BytesGenerator()
        generator.init(params)
        val out = ByteArray(ARGON2_TAG)
        // Kotlin's toByteArray encodes as UTF-8, so a password yields the same bytes on every
        // platform.
        generator.generateBytes(password.toByteArray(), out)
        return out
    }

    fun hkdf(ikm: ByteArray, info: String): ByteArray {
        val generator = HKDFBytesGenerator(SHA256Digest())
        // A null salt is passed; distinct info labels give independent 32-byte keys from the same
        // ikm.
        generator.init(HKDFParameters(ikm, null, info.toByteArray()))
        val out = ByteArray(32)
        generator.generateBytes(out, 0, 32)
        return out
    }

    fun sha256(data: ByteArray): ByteArray {
        val digest = SHA256Digest()
        digest.update(data, 0, data.size)
        val out = ByteArray(32)
        digest.doFinal(out, 0)
        return out
    }

    fun gcmSeal(key: ByteArray, nonce: ByteArray, plain: ByteArray, aad: ByteArray?): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag is appended, so 10 bytes of plaintext seal to 26.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        if (aad != null) cipher.updateAAD(aad)
        return cipher.doFinal(plain)
    }

    fun gcmOpen(key: ByteArray, nonce: ByteArray, ctAndTag: ByteArray, aad: ByteArray?): ByteArray {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        if (aad != null) cipher.updateAAD(aad)
        // doFinal throws AEADBadTagException when key, nonce, aad or ciphertext differ from what
        // gcmSeal used.
        return cipher.doFinal(ctAndTag)
    }

    fun edToPkcs8(k: Ed25519PrivateKeyParameters): ByteArray = ED_PKCS8_PREFIX + k.encoded

    fun xToPkcs8(k: X25519PrivateKeyParameters): ByteArray = X_PKCS8_PREFIX + k.encoded

    fun edFromPkcs8(der: ByteArray): Ed25519PrivateKeyParameters {
        // 48 bytes is the 16-byte prefix plus the 32-byte raw key; any other size or prefix throws
        // IllegalArgumentException.
        require(der.size == 48 && der.copyOfRange(0, 16).contentEquals(ED_PKCS8_PREFIX)) {
            "not an Ed25519 PKCS#8 key"
        }
        return Ed25519PrivateKeyParameters(der, 16)
    }

    fun xFromPkcs8(der: ByteArray): X25519PrivateKeyParameters {
        require(der.size == 48 && der.copyOfRange(0, 16).contentEquals(X_PKCS8_PREFIX)) {
            "not an X25519 PKCS#8 key"
        }
        return X25519PrivateKeyParameters(der, 16)
    }

    fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)

    /**
     * Null is treated as empty input; malformed Base64 throws IllegalArgumentException.
     */
    fun unb64(s: String?): ByteArray = Base64.getDecoder().decode(s ?: "")

    /**
     * An odd trailing character is dropped, e.g. "abc" gives one byte from "ab"; non-hex digits
     * throw NumberFormatException.
     */
    fun hex(s: String): ByteArray {
        val n = s.length / 2
        val out = ByteArray(n)
        for (i in 0 until n) {
            out[i] = s.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }

    /**
     * Negative bytes print as their unsigned value, e.g. -1 as "ff".
     */
    fun toHex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
}
