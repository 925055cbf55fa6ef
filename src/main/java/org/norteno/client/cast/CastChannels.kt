/*
 * Routes the app's "cast:" channel calls, each with a JSON array of arguments, either to a
 * CastRelay that serves a pushed stream or a written file, or to a CastControl that drives a
 * Chromecast. Relay calls get their byte payloads Base64-decoded first; the push and writeFile
 * overloads take raw byte ranges instead. Connect and reload first check the media URL against the
 * relay's own URLs, then pick the subtitle, file details and start time from that URL, and report
 * any failure to the user through tell. onCasting is told true after a successful start and false
 * on stop.
 */
package org.norteno.client.cast

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.norteno.client.bridge.Refused

class CastChannels(private val context: Context, private val onCasting: (Boolean) -> Unit,
                   private val tell: (String) -> Unit = {}) {

    // Created once with the channels and shared by every Chromecast call.
    val control = CastControl(context)
    // lanAddress is passed as a function reference, so it is not evaluated while the relay is
    // being built.
    val relay = CastRelay(::lanAddress, File(context.cacheDir, "cast-relay"))

    // Any "cast:" prefix matches, including names that call then refuses; "cast:foo" is handled
    // here but throws Refused in call.
    fun handles(channel: String) = channel.startsWith("cast:")

    // These drive the relay's own state and must not race it; the rest act on their own.
    fun ordered(channel: String) = channel in setOf(
        "cast:start", "cast:push", "cast:subtitle", "cast:file:begin", "cast:file:write",
        "cast:file:end", "cast:finish", "cast:stop")

    // Return values differ by channel: the start URL, true, a status object, or whatever the relay
    // or control call returns.
    fun call(channel: String, a: JSONArray): Any? = when (channel) {
        "cast:start" -> {
            val o = a.optJSONObject(0) ?: JSONObject()
            // A missing or empty initSegment becomes null rather than an empty byte array.
            val seg = o.optString("initSegment", "").takeIf { it.isNotEmpty() }?.let {
                Base64.getDecoder().decode(it)
            }
            val url = relay.start(seg, o.optJSONObject("subtitle"))
            // Runs only if relay.start returned, so a failed start never reports casting as on.
            onCasting(true)
            url
        }
        "cast:push" -> { relay.push(Base64.getDecoder().decode(a.optString(0, ""))); true }
        "cast:subtitle" -> relay.setSubtitle(a.optJSONObject(0))
        "cast:file:begin" -> {
            val o = a.optJSONObject(0) ?: JSONObject()
            val cover = o.optJSONObject("cover")
            // A missing size becomes -1. Cover bytes are decoded only when non-empty, and the
            // whole argument object is passed on as well.
            relay.beginFile(o.optString("type", ""), o.optLong("size", -1),
                cover?.optString("bytes", "")?.takeIf { it.isNotEmpty() }?.let { Base64.getDecoder().decode(it) },
                cover?.optString("type", ""), o)
        }
        "cast:file:write" -> relay.writeFile(Base64.getDecoder().decode(a.optString(0, "")))
        "cast:file:end" -> relay.endFile()
        "cast:finish" -> { relay.finish(); true }
        "cast:stop" -> { relay.stop(); onCasting(false); true }
        "cast:status" -> JSONObject()
            .put("active", relay.active).put("url", relay.url ?: JSONObject.NULL)
            .put("subtitle", relay.subtitleInfo() ?: JSONObject.NULL)
            .put("chromecast", control.status())
        "cast:scan" -> { control.startScan(); true }
        "cast:devices" -> control.devices()
        "cast:chromecast:connect" -> {
            val o = a.optJSONObject(0) ?: JSONObject()
            // Called outside reported, so a Refused URL is thrown without a message through tell.
            val url = relayUrl(o)
            reported {
                // A missing deviceId is passed as an empty string.
                control.connect(o.optString("deviceId", ""), url,
                    subtitleFor(url, o), fileOf(url), startOf(url, o))
            }
        }
        "cast:chromecast:reload" -> {
            val o = a.optJSONObject(0) ?: JSONObject()
            val url = relayUrl(o)
            reported { control.reload(url, subtitleFor(url, o), fileOf(url), startOf(url, o)) }
        }
        "cast:chromecast:play" -> control.play()
        "cast:chromecast:pause" -> control.pause()
        "cast:chromecast:seek" -> control.seek(a.optDouble(0, 0.0))
        "cast:chromecast:disconnect" -> control.disconnect()
        else -> throw Refused("Refused: no such channel")
    }

    // Tells the user why a cast failed and whether the television reached the relay, then rethrows.
    private inline fun <T> reported(call: () -> T): T =
        try { call() } catch (e: Exception) {
            // Zero or fewer stream requests means the television never fetched anything. The URL
            // is cut before "/stream", so host:port/stream/... is shown as just host:port.
            val served = if (relay.streamRequests <= 0) "the television never reached this phone at " +
                (relay.url?.substringBefore("/stream") ?: "?") else "the television did reach this phone"
            tell("Cast failed: ${e.message} — $served")
            // Rethrown so the caller still sees the failure after the user has been told.
            throw e
        }

    // Raw-bytes counterpart of "cast:push" with no Base64 step; it always answers true.
    fun push(bytes: ByteArray, offset: Int, length: Int): Boolean {
        relay.push(bytes, offset, length); return true
    }

    fun writeFile(bytes: ByteArray, offset: Int, length: Int) =
        relay.writeFile(bytes, offset, length)

    // Chromecast may only load this device's own relay, never a URL chosen elsewhere.
    private fun relayUrl(o: JSONObject): String {
        // An absent mediaUrl becomes an empty string and is refused unless it matches one of the
        // relay's URLs.
        val url = o.optString("mediaUrl", "")
        // The live stream must be running even when the file URL is requested.
        val live = relay.url ?: throw Refused("The cast relay is not running")
        if (url != live && url != relay.fileUrl) throw Refused("Refused: not this relay's stream")
        return url
    }

    // Gives null for the live stream; for the file, its type plus its metadata, or an empty object
    // when there is none.
    private fun fileOf(url: String) = if (url != relay.fileUrl) null else {
        JSONObject().put("contentType", relay.fileType).put("meta", relay.fileMeta() ?: JSONObject())
    }

    // Only files honour startAt, and negatives clamp to zero: -5 becomes 0.0. The stream always
    // starts at 0.0.
    private fun startOf(url: String, o: JSONObject) =
        if (url == relay.fileUrl) o.optDouble("startAt", 0.0).coerceAtLeast(0.0) else 0.0

    // A file gets no side subtitle; the stream takes the given one or else the relay's.
    private fun subtitleFor(url: String, o: JSONObject) = when {
        url == relay.fileUrl -> null
        // An explicit JSON null subtitle falls through to the relay's own, the same as a missing
        // one.
        o.has("subtitle") && o.get("subtitle") != JSONObject.NULL -> o.optJSONObject("subtitle")
        else -> relay.subtitleInfo()
    }

    // This phone's IPv4 address on Wi-Fi or Ethernet, skipping VPNs and loopback.
    private fun lanAddress(): InetAddress? {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Networks are tried in the order allNetworks lists them, and the first that yields an
        // address wins; null if none qualifies.
        return cm.allNetworks.firstNotNullOfOrNull { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@firstNotNullOfOrNull null
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return@firstNotNullOfOrNull null
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return@firstNotNullOfOrNull null
            // A network with only IPv6 or loopback addresses gives null here, so the next network
            // is tried.
            cm.getLinkProperties(network)?.linkAddresses
                ?.map { it.address }?.firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
        }
    }
}
