/*
 * Builds the exact byte strings that get signed for each kind of message. Each one starts with a
 * prefix for its kind, followed by length-prefixed parts in a fixed order. Incoming JSON fields
 * are turned into strings or numbers by jsString and jsNumber, then checked by small validators
 * that throw Refused. Values that are bound to the signer, such as keys, node and account, come
 * from Ctx, and any node or user the message names must match Ctx. The clock is injected through
 * now, so timestamp checks can be tested.
 */
package org.norteno.client.keys

import java.util.Base64
import org.json.JSONObject

/**
 * The signed transcripts. Each is the exact bytes its signature commits to.
 *
 * Every field is checked before it is put into a transcript.
 */
class Transcripts(
    /** Unix seconds. */
    private val now: () -> Double = { System.currentTimeMillis() / 1000.0 },
) {
    /** Thrown when a field cannot mean what it claims. */
    class Refused(what: String) : IllegalArgumentException("Refused: $what")

    // An empty string and padding in the middle both pass this pattern; the decoder and the length
    // limits in bytes catch what the pattern lets through.
    private val base64Shape: Regex = Regex("^[A-Za-z0-9+/]*={0,2}$")
    private val groupShape: Regex = Regex("^[A-Za-z0-9_-]{1,64}$")

    private fun refuse(what: String): Nothing = throw Refused(what)

    private fun enc(s: String): ByteArray = s.toByteArray(Charsets.UTF_8)

    // The prefix goes in with no length, and each part gets a 4-byte big-endian length before it.
    // The part "ab" becomes 00 00 00 02 61 62. This keeps "ab"+"c" and "a"+"bc" apart.
    private fun lenPrefixed(prefix: String, parts: List<ByteArray>): ByteArray {
      val out = java.io.ByteArrayOutputStream()
      out.write(prefix.toByteArray(Charsets.UTF_8))
      for (p in parts) {
        out.write(((p.size ushr 24) and 0xff).toByte().toInt())
        out.write(((p.size ushr 16) and 0xff).toByte().toInt())
        out.write(((p.size ushr 8) and 0xff).toByte().toInt())
        out.write((p.size and 0xff).toByte().toInt())
        out.write(p)
      }
      return out.toByteArray()
    }

  // A missing field and an explicit JSON null both become "", the same as an empty string. Whole
  // doubles below 1e21 in magnitude print without a fraction: 3.0 gives "3" and 1.5 gives "1.5".
  private fun jsString(v: Any?): String = when (v) {
    null, JSONObject.NULL -> ""
    is String -> v
    is Boolean -> if (v) "true" else "false"
    is Int, is Long -> v.toString()
    is Number -> {
      val d = v.toDouble()
      if (d == Math.floor(d) && !java.lang.Double.isInfinite(d) && Math.abs(d) < 1e21) d.toLong().toString()
      else d.toString()
    }
    else -> v.toString()
  }

  // A missing field gives NaN, so it fails isInteger, while an explicit JSON null gives 0.0.
  // Strings are trimmed: " 7 " gives 7.0, "" gives 0.0, "x" gives NaN, and true gives 1.0.
  private fun jsNumber(v: Any?): Double = when (v) {
    null, JSONObject.NULL -> if (v == null) Double.NaN else 0.0
    is Number -> v.toDouble()
    is Boolean -> if (v) 1.0 else 0.0
    is String -> {
      val t = v.trim()
      if (t.isEmpty()) 0.0 else t.toDoubleOrNull() ?: Double.NaN
    }
    else -> Double.NaN
  }

  private fun isInteger(d: Double): Boolean =
    !d.isNaN() && !d.isInfinite() && d == Math.floor(d)

  // The value must match the pattern, decode, and fall within [min, max] bytes. An empty string
  // passes the pattern but decodes to 0 bytes and is refused by min, which is at least 1 at every
  // call. Decoder errors are reported as a wrong length.
  private fun bytes(v: Any?, what: String, min: Int = 1, max: Int = 64): ByteArray {
    val s = jsString(v)
    if (!base64Shape.matches(s)) refuse("$what is not base64")
    val raw = try {
      Base64.getDecoder().decode(s)
    } catch (e: IllegalArgumentException) {
      refuse("$what has the wrong length")
    }
    if (raw.size < min || raw.size > max) refuse("$what has the wrong length")
    return raw
  }

  // The value must decode to exactly 32 bytes, but the base64 text, not the raw bytes, is what
  // goes into the transcript.
  private fun key32(v: Any?, what: String): String {
    bytes(v, what, 32, 32)
    return jsString(v)
  }

  // The limit counts UTF-16 chars, since it uses String.length.
  private fun text(v: Any?, what: String, max: Int = 256): String {
    val s = jsString(v)
    if (s.length > max) refuse("$what is too long")
    return s
  }

  // An empty id passes; any other id must be 1 to 64 of letters, digits, '_' or '-'.
  private fun groupId(v: Any?): String {
    val s = jsString(v)
    if (s.isNotEmpty() && !groupShape.matches(s)) refuse("not a group id")
    return s
  }

  // With now() = 1000.0, ts 1600 passes, while 1601 and 1000.5 are refused. The result is integer
  // text, so 1600, 1600.0 and "1600" all put the same bytes into the transcript.
  private fun timestamp(v: Any?): String {
    val t = jsNumber(v)
    if (!isInteger(t) || Math.abs(t - now()) > TS_SLACK_S) refuse("the timestamp is not now")
    return jsString(t.toLong())
  }

  /** The transcript for [kind], binding [f] to the signer's own [Ctx] fields. */
  fun forKind(kind: String, f: JSONObject?, ctx: Ctx): ByteArray {
    // A null f acts as an empty object, so every required field reads as missing and is refused.
    val f = f ?: JSONObject()

    fun field(name: String): Any? = if (f.has(name)) f.get(name) else null

    // The message's nodePk must equal the signer's exactly. The Ctx value is what gets signed.
    fun sameNode(): String {
      if (jsString(field("nodePk")) != ctx.nodePk) refuse("another node")
      return ctx.nodePk
    }

    fun sameUser(): String {
      if (jsString(field("userId")) != ctx.userId) refuse("another account")
      return ctx.userId
    }

    fun nonceNode(): ByteArray = bytes(field("nonceNode"), "the node nonce", 16, 64)

    // Each kind's part order and content are fixed. Any change alters the bytes, so signatures
    // made over the old layout stop matching.
    when (kind) {
      "chat" -> {
        // "3" and 3 are both accepted; -1 and 2.5 are refused.
        val epoch = jsNumber(field("epoch"))
        if (!isInteger(epoch) || epoch < 0) refuse("not an epoch")
        // Here the signer's Ed key from Ctx goes in as raw decoded bytes, while the other kinds
        // carry it as base64 text.
        return lenPrefixed(PREFIX_CHAT, listOf(
          enc(groupId(field("groupId"))),
          enc(jsString(epoch.toLong())),
          Base64.getDecoder().decode(ctx.pkEdB64),
          bytes(field("nonce"), "the message nonce", 12, 24),
          bytes(field("ct"), "the message", 1, 1024 * 1024 * 8),
        ))
      }
      "join" ->
        return lenPrefixed(PREFIX_JOIN, listOf(
          enc(sameNode()),
          enc(groupId(field("groupId"))),
          enc(sameUser()),
          enc(ctx.pkEdB64),
          enc(ctx.pkXB64),
          nonceNode(),
          enc(timestamp(field("ts"))),
        ))
      "admin" -> {
        val op = jsString(field("op"))
        // Only names in ADMIN_OPS can be signed as admin operations.
        if (!ADMIN_OPS.contains(op)) refuse("not an operation")
        return lenPrefixed(PREFIX_ADMIN, listOf(
          enc(op),
          enc(sameNode()),
          enc(groupId(field("groupId"))),
          enc(text(field("subject"), "the subject", 16384)),
          bytes(field("nonce"), "the challenge nonce", 16, 64),
          enc(timestamp(field("ts"))),
        ))
      }
      "device_add" ->
        return lenPrefixed(PREFIX_DEVICE_ADD, listOf(
          enc(sameNode()),
          enc(sameUser()),
          enc(key32(field("pkEd"), "the device key")),
          enc(key32(field("pkX"), "the device key")),
          nonceNode(),
          enc(timestamp(field("ts"))),
        ))
      "device_request" -> {
        val codeHash = jsString(field("codeHash"))
        // The hash must be exactly 64 lowercase hex characters; uppercase is refused.
        if (!Regex("^[0-9a-f]{64}$").matches(codeHash)) refuse("not a request hash")
        return lenPrefixed(PREFIX_DEVICE_REQUEST, listOf(
          enc(sameNode()),
          enc(sameUser()),
          enc(ctx.pkEdB64),
          enc(ctx.pkXB64),
          enc(codeHash),
          nonceNode(),
          enc(timestamp(field("ts"))),
        ))
      }
      "device_hello" ->
        return lenPrefixed(PREFIX_DEVICE_HELLO, listOf(
          enc(sameNode()),
          enc(groupId(field("groupId"))),
          enc(sameUser()),
          enc(ctx.pkEdB64),
          nonceNode(),
          enc(timestamp(field("ts"))),
        ))
      "device_revoke" ->
        return lenPrefixed(PREFIX_DEVICE_REVOKE, listOf(
          enc(sameNode()),
          enc(sameUser()),
          enc(key32(field("pkEd"), "the device key")),
          nonceNode(),
          enc(timestamp(field("ts"))),
        ))
    }

    // An unknown kind is refused, and at most 32 characters of it are echoed in the message.
    refuse("nothing is signed as \"${kind.take(32)}\"")
  }

  /** Everything a signer brings to a challenge besides what the challenge carries. */
  data class Ctx(
        /** the signer's own account, bound into the signature, not taken from the message */
        val userId: String,
        val nodePk: String,
        val pkEdB64: String, val pkXB64: String,
    )

    // Every kind has its own prefix, so a signature over one kind cannot pass as another.
    // TS_SLACK_S is the allowed clock difference in seconds on either side.
    companion object {
        const val PREFIX_CHAT: String = "norteno:chat:v1"
        const val PREFIX_JOIN: String = "norteno:join:v1"
        const val PREFIX_ADMIN: String = "norteno:admin:v1"
        const val PREFIX_DEVICE_ADD: String = "norteno:device_add:v1"
        const val PREFIX_DEVICE_REQUEST: String = "norteno:device_req:v1"
        const val PREFIX_DEVICE_HELLO: String = "norteno:device_hello:v1"
        const val PREFIX_DEVICE_REVOKE: String = "norteno:device_revoke:v1"
        const val TS_SLACK_S: Int = 600

        val ADMIN_OPS: Set<String> = setOf(
            "file_delete", "dir_delete", "invite_create",
            "invite_link_create",
            "invite_cancel",
            "member_revoke",
            "apps_enabled", "set_scan_settings",
            "tmdb_config", "tmdb_enabled",
            "tmdb_override",
            "tmdb_rematch", "musicbrainz_enabled",
            "root_remove", "root_eject",
            "root_plug",
            "root_pause",
            "root_resume", "app_directories",
            "chat_directory",
            "chat_link_preview",
            "search_listed",
            "chat_epoch",
            "chat_purge",
        )
    }
}
