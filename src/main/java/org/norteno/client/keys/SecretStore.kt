/*
 * Keeps a JSON object of secrets in a file in the app's files directory, encrypted with an AES-GCM
 * key held in the Android keystore. key() loads the key, or creates one through generate(), which
 * asks for StrongBox first and falls back without it. read() decrypts the file, write() encrypts
 * it and swaps in a new file, and update() chains the two under the instance's lock. backend()
 * reports which kind of storage holds the key.
 */
package org.norteno.client.keys

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Log
import java.io.File
import java.io.FileNotFoundException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/** The [Secrets] a device keeps on the OS's own key storage. */
class SecretStore(private val context: Context) : Secrets {
  /**
   * The file holds the GCM IV followed by the ciphertext and tag; while it is absent the store
   * reads as empty.
   */
  private val file: File get() = File(context.filesDir, "secrets.bin")

  /**
   * Any keystore failure yields null: read then returns an empty object, write throws, and backend
   * reports "unavailable". The first call on a device creates the key.
   */
  private fun key(): SecretKey? {
    return try {
      val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      (store.getKey(ALIAS, null) as SecretKey?) ?: generate()
    } catch (e: Exception) {
      Log.w(TAG, "Keystore unusable", e)
      null
    }
  }

  /**
   * Randomized encryption is required, so the keystore picks the IV on every encrypt; this is why
   * write never supplies one.
   */
  private fun generateSpec(strongbox: Boolean): KeyGenParameterSpec {
    val builder =
      KeyGenParameterSpec.Builder(
          ALIAS,
          KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .setUserAuthenticationRequired(false)
        .setRandomizedEncryptionRequired(true)
    if (strongbox) builder.setIsStrongBoxBacked(true)
    return builder.build()
  }

  /**
   * strongBox is set only when this instance creates the key with StrongBox; a key made in an
   * earlier run is checked by isStrongBox instead.
   */
  private fun generate(): SecretKey {
    val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
    return try {
      generator.init(generateSpec(true))
      generator.generateKey().also { strongBox = true }
    } catch (e: StrongBoxUnavailableException) {
      generator.init(generateSpec(false))
      generator.generateKey()
    }
  }

  @Volatile
  private var strongBox = false

  /**
   * The flag covers a key generated in this process; otherwise isStrongBox asks the keystore about
   * the existing key.
   */
  override fun backend(): String {
    if (key() == null) return "unavailable"
    return if (strongBox || isStrongBox()) "android_strongbox" else "android_keystore"
  }

  /**
   * securityLevel is read only on API 31 and above because of the && short-circuit; below that,
   * and on any error, the answer is false.
   */
  private fun isStrongBox(): Boolean {
    return try {
      val key = key() ?: return false
      val factory = SecretKeyFactory.getInstance(key.algorithm, "AndroidKeyStore")
      val info = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
    } catch (e: Exception) {
      false
    }
  }

  /**
   * A missing key or file gives an empty object, but a blob that will not decrypt or parse throws.
   * update therefore never overwrites unreadable data with an empty object.
   */
  @Synchronized
  override fun read(): JSONObject {
    val key = key() ?: return JSONObject()
    val blob =
      try {
        file.readBytes()
      } catch (e: FileNotFoundException) {
        return JSONObject()
      }
    return try {
      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      // The first 12 bytes are the IV and the tag is 128 bits; a 40-byte blob gives a 12-byte IV
      // and 28 bytes of ciphertext plus tag.
      cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, blob, 0, 12))
      JSONObject(String(cipher.doFinal(blob, 12, blob.size - 12), Charsets.UTF_8))
    } catch (e: Exception) {
      throw IllegalStateException("the key store does not open", e)
    }
  }

  @Synchronized
  fun write(all: JSONObject) {
    val key = key() ?: throw IllegalStateException("No OS key storage")
    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
    cipher.init(Cipher.ENCRYPT_MODE, key)
    val iv = cipher.iv
    val body = cipher.doFinal(all.toString().toByteArray(Charsets.UTF_8))
    val blob = iv + body
    // The blob goes to a temporary file first and is then renamed over secrets.bin, so a
    // half-written blob never sits under the real name.
    val tmp = File(context.filesDir, "secrets.bin.tmp")
    tmp.writeBytes(blob)
    if (!tmp.renameTo(file)) throw IllegalStateException("could not replace the key store")
  }

  /**
   * read, write and update lock the same monitor, so no other call on this instance runs between
   * the read and the write. If read or fn throws, the file stays as it was.
   */
  @Synchronized
  override fun update(fn: (JSONObject) -> Unit) {
    val all = read()
    fn(all)
    write(all)
  }

  companion object {
    /**
     * Renaming the alias makes key() create a fresh key, after which the existing file no longer
     * decrypts and read throws.
     */
    private const val ALIAS = "norteno.secrets.v1"
    private const val TAG = "NorteNo"

    const val DEVICE_KEY = "device_key"
    const val KEYRING_SLOT = "keyring"
  }
}
