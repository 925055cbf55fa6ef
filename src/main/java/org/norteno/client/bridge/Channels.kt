package org.norteno.client.bridge

import java.net.Inet4Address
import java.net.InetAddress
import java.util.Base64
import org.json.JSONArray
import org.norteno.client.cast.CastChannels
import org.norteno.client.drive.DriveChannels
import org.norteno.client.hub.HubClient
import org.norteno.client.notify.PushChannels
import org.norteno.client.phonesync.DestinationChannels
import org.norteno.client.phonesync.DocChannels
import org.norteno.client.photos.PhotoChannels
import org.norteno.client.save.BinaryFrame
import org.norteno.client.save.SaveSinks
import org.norteno.client.shell.LocalNetwork

/**
 * Every channel the bridge serves, in one place. A group left `null` refuses every channel it would
 * hold.
 */
class Channels(
  private val hub: HubClient,
  private val onHubChanged: () -> Unit,
  private val hasCatalogue: (String) -> Boolean,
  private val keys: KeyChannels? = null,
  private val saves: SaveSinks? = null,
  private val cast: CastChannels? = null,
  private val onPlayback: (Boolean) -> Unit = {},
  private val push: PushChannels? = null,
  private val photos: PhotoChannels? = null,
  private val destinations: DestinationChannels? = null,
  private val docs: List<DocChannels> = emptyList(),
  private val drives: List<DriveChannels> = emptyList(),
  private val lan: LocalNetwork? = null,
) {
  // Written from the bridge's worker threads; @Volatile makes the latest value visible to any
  // other thread reading it.
  @Volatile var locale = "en"
    private set

  fun call(channel: String, args: JSONArray): Any? {
    when (channel) {
      "hub:fetch" -> return hub.fetch(args.optString(0, ""), args.optJSONObject(1))
      "hub:set" -> {
        val error = hub.setBase(args.optString(0, ""))
        // Runs even when setBase returns an error, so listeners are notified of every attempt.
        onHubChanged()
        return error
      }
      // The interface's language. A code without a catalogue is not adopted.
      "ui:locale" -> return setLocale(args.optString(0, ""))
      // The page tells the shell whether playback is running.
      "playback:keep-alive" -> {
        onPlayback(args.optBoolean(0, false))
        return true
      }
      // STUN hosts turned into IPv4 addresses for the page's RTCPeerConnection.
      "ice:resolve-stun" -> return resolveStun(args.optJSONArray(0) ?: JSONArray())
      "save:begin" -> return saves().begin(args.optString(0, ""), args.optJSONObject(1)?.optBoolean("auto", false) ?: false)
      "save:write" -> {
        // An empty string decodes to zero bytes. Malformed Base64 throws IllegalArgumentException,
        // which the bridge sends back as an error reply. For example, "AAEC" decodes to 3 bytes.
        val bytes = Base64.getDecoder().decode(args.optString(1, ""))
        return saves().write(args.optLong(0, -1), bytes, 0, bytes.size)
      }
      "save:end" -> return saves().end(args.optLong(0, -1))
      "save:abort" -> return saves().abort(args.optLong(0, -1))
      "save:open" -> return saves().open(args.optLong(0, -1))
      "folder:get" -> return saves().getFolder()
      "folder:choose" -> return saves().chooseFolder()
      "folder:forget" -> return saves().forgetFolder()
    }
    // The groups are asked in this order, and the first one that handles the channel answers. A
    // channel claimed by two groups goes to the earlier one.
    keys?.let { if (it.handles(channel)) return it.call(channel, args) }
    lan?.let { if (it.handles(channel)) return it.call(channel, args) }
    cast?.let { if (it.handles(channel)) return it.call(channel, args) }
    push?.let { if (it.handles(channel)) return it.call(channel, args) }
    photos?.let { if (it.handles(channel)) return it.call(channel, args) }
    destinations?.let { if (it.handles(channel)) return it.call(channel, args) }
    // Among the drive groups, the first one that handles the channel wins.
    if (drives.any { it.handles(channel) }) return drives.first { it.handles(channel) }.call(channel, args)
    // Only the first doc group that handles the channel is asked; no answer from it is a refusal.
    docs.firstOrNull { it.handles(channel) }?.call(channel, args)?.let { return it }
    // Unknown channels are refused.
    throw Refused("Refused: no such channel")
  }

  // The save channels are refused when there are no save sinks.
  private fun saves(): SaveSinks =
    saves ?: throw Refused("Refused: no such channel")

  /**
   * Routes a raw binary frame by its channel number: 1 writes to a save, 2 pushes to the cast stream,
   * 3 writes a cast file.
   */
  fun binary(frame: BinaryFrame): Any? = when (frame.channel) {
    BinaryFrame.SAVE_WRITE -> saves().write(frame.handle, frame.bytes, frame.offset, frame.length)
    BinaryFrame.CAST_PUSH ->
      cast?.push(frame.bytes, frame.offset, frame.length) ?: throw Refused("Refused: no such channel")
    BinaryFrame.CAST_FILE ->
      cast?.writeFile(frame.bytes, frame.offset, frame.length) ?: throw Refused("Refused: no such channel")
    else -> throw Refused("Refused: no such channel")
  }

  /** Only what must arrive in the order it was sent. */
  fun ordered(channel: String): Boolean = cast?.ordered(channel) ?: false
  fun ordered(frame: BinaryFrame): Boolean = frame.channel == BinaryFrame.CAST_PUSH || frame.channel == BinaryFrame.CAST_FILE

  private fun setLocale(code: String): String {
    // A rejected code leaves the locale as it was. The current value is returned either way, so
    // the page learns which language is in effect. For example, "en-us" fails the pattern because
    // the region is lowercase.
    if (code.matches(LOCALE) && hasCatalogue(code)) locale = code
    return locale
  }

  companion object {
    // A two-letter language code with an optional two-letter region.
    private val LOCALE = Regex("^[a-z]{2}(-[A-Z]{2})?$")

    // A STUN URL, "stun:host:port" or "stuns:host:port", the host possibly a bracketed IPv6 address.
    // Captures the scheme, the host, the port.
    private val STUN = Regex("^(stuns?):(\\[?[^\\]]+\\]?|[^:]+):(\\d+)$")

    /**
     * Resolves the hostname in each STUN URL to an IPv4 address. URLs that do not match, and hosts that
     * are already IPv4 or IPv6 literals, pass unchanged; a host with no IPv4 address is dropped.
     */
    fun resolveStun(urls: JSONArray, lookup: (String) -> Array<InetAddress> = InetAddress::getAllByName): JSONArray {
      // An empty list gives an empty list.
      val out = JSONArray()
      for (i in 0 until urls.length()) {
        val url = urls.optString(i)
        // For example, "stun:host.lan:3478" matches as scheme "stun", host "host.lan", port
        // "3478". A URL with anything after the port, such as "?transport=udp", does not match.
        val match = STUN.matchEntire(url)
        if (match == null) {
          // A URL we do not read is left alone.
          out.put(url)
          continue
        }
        val (scheme, host, port) = match.destructured
        val bare = host.matches(Regex("^[\\d.]+$")) || host.contains(':')
        if (bare) {
          out.put(url)
          continue
        }
        // A host that does not resolve to IPv4 is dropped.
        val address = try {
          // Only the first IPv4 address is used; any other addresses are ignored.
          lookup(host).firstOrNull { it is Inet4Address }?.hostAddress
        } catch (e: Exception) {
          null
        } ?: continue
        out.put("$scheme:$address:$port")
      }
      return out
    }
  }
}
