package org.norteno.client.cast

import android.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import org.json.JSONObject
import org.norteno.client.bridge.Refused
import org.norteno.client.photos.ByteRange
import org.norteno.client.photos.PhotoChannels

/**
 * This phone's small HTTP server that a television on the same Wi-Fi plays from: a live
 * fragmented-MP4 stream the page pushes, its WebVTT subtitle, and whole files (a track or a
 * picture) with their cover. Every URL carries a random session path; anything else is refused.
 */
class CastRelay(private val lanAddress: () -> InetAddress?, private val dir: File) {

    private val lock = Object()
    private val random = SecureRandom()

    private var server: ServerSocket? = null
    private var base: String? = null
    private var prefix: String? = null

    @Volatile var active = false
        private set
    @Volatile var url: String? = null
        private set
    @Volatile var streamRequests = 0
        private set

    // ---- the live stream, guarded by lock ----
    private var boxes = boxes()
    private var init: ByteArray? = null
    /** Complete moof+mdat groups; [dropped] counts those let go to bound memory. */
    private val groups = ArrayList<ByteArray>()
    private var dropped = 0
    private var finished = false

    // ---- the subtitle ----
    @Volatile private var subtitle: Subtitle? = null
    private class Subtitle(val vtt: ByteArray, val label: String, val language: String)

    // ---- the file ----
    private var file: File? = null
    private var fileOut: OutputStream? = null
    private var cover: ByteArray? = null
    private var coverType: String? = null
    private var meta: JSONObject? = null
    @Volatile var fileUrl: String? = null
        private set
    @Volatile var fileType: String? = null
        private set

    /** Starts serving and returns the live stream URL. */
    fun start(initSegment: ByteArray?, subtitle: JSONObject?): String {
        stop()
        serve()
        synchronized(lock) {
            init = initSegment
        }
        setSubtitle(subtitle)
        return url!!
    }

    /** Opens the server on this phone's LAN address, unless it is already open. */
    private fun serve() {
        if (active) return
        val address = lanAddress()
            ?: throw Refused("This phone is not on a Wi-Fi network, so a television cannot reach it")
        // Every interface: the URL names the LAN address a television uses.
        val socket = ServerSocket(0)
        val path = "/" + PhotoChannels.hex(ByteArray(16).also { random.nextBytes(it) })
        server = socket
        prefix = path
        base = "http://${address.hostAddress}:${socket.localPort}$path"
        url = "$base/stream"
        active = true
        Thread({ accept(socket) }, "cast-relay").apply { isDaemon = true }.start()
    }

    /**
     * A stream's box reader. The bytes before the first moof, possibly none, stand in for an init
     * segment not given, also for a stream pushed without start.
     */
    private fun boxes() = BoxAccumulator().apply { onPreamble = { if (init == null) init = it } }

    fun push(bytes: ByteArray) = push(bytes, 0, bytes.size)

    fun push(bytes: ByteArray, offset: Int, length: Int) {
        if (!active) throw Refused("The cast relay is not running")
        synchronized(lock) {
            groups += boxes.push(bytes, offset, length)
            // A television that joins late starts from the groups still held.
            while (groups.size > MAX_GROUPS) { groups.removeAt(0); dropped++ }
            lock.notifyAll()
        }
    }

    /** Ends the stream after what was pushed. */
    fun finish() {
        synchronized(lock) { finished = true; lock.notifyAll() }
    }

    fun stop() {
        active = false
        url = null
        base = null
        prefix = null
        try { server?.close() } catch (_: Exception) {}
        server = null
        synchronized(lock) {
            boxes = boxes()
            init = null
            groups.clear()
            dropped = 0
            finished = false
            streamRequests = 0
            lock.notifyAll()
        }
        subtitle = null
        closeFile()
        fileUrl = null
        fileType = null
        meta = null
        cover = null
        coverType = null
        dir.listFiles()?.forEach { it.delete() }
    }

    // ---- subtitle ----

    /** Takes the page's WebVTT subtitle ({text, label, language}); null removes it. */
    fun setSubtitle(o: JSONObject?): JSONObject? {
        val text = o?.optString("text", "").orEmpty()
        subtitle = if (text.isEmpty()) null
            else Subtitle(text.toByteArray(Charsets.UTF_8), o!!.optString("label", ""), o.optString("language", ""))
        return subtitleInfo()
    }

    fun subtitleInfo(): JSONObject? {
        val s = subtitle ?: return null
        val b = base ?: return null
        return JSONObject().put("url", "$b/subtitle.vtt").put("label", s.label).put("language", s.language)
    }

    // ---- file ----

    /** Starts a whole file of [type]; its bytes follow through [writeFile]. Returns its URL. */
    fun beginFile(type: String, size: Long, cover: ByteArray?, coverType: String?, meta: JSONObject): String {
        serve()
        closeFile()
        dir.mkdirs()
        val f = File(dir, "file")
        fileOut = FileOutputStream(f)
        file = f
        fileType = type.ifEmpty { "application/octet-stream" }
        this.cover = cover
        this.coverType = coverType?.ifEmpty { null }
        this.meta = meta
        fileUrl = "$base/file"
        Log.i(TAG, "file of $size bytes, $fileType")
        return fileUrl!!
    }

    fun writeFile(bytes: ByteArray) = writeFile(bytes, 0, bytes.size)

    fun writeFile(bytes: ByteArray, offset: Int, length: Int): Boolean {
        val out = fileOut ?: throw Refused("No file is being written")
        out.write(bytes, offset, length)
        return true
    }

    fun endFile(): JSONObject {
        val out = fileOut ?: throw Refused("No file is being written")
        out.close()
        fileOut = null
        return JSONObject().put("url", fileUrl).put("size", file?.length() ?: 0)
    }

    /** The page's meta with the cover's URL on the relay in place of its bytes. */
    fun fileMeta(): JSONObject? {
        val m = meta ?: return null
        val out = JSONObject(m.toString())
        out.remove("cover")
        if (cover != null) out.put("cover", "$base/cover")
        return out
    }

    private fun closeFile() {
        try { fileOut?.close() } catch (_: Exception) {}
        fileOut = null
        file = null
    }

    // ---- HTTP ----

    private fun accept(socket: ServerSocket) {
        while (!socket.isClosed) {
            val client = try { socket.accept() } catch (_: Exception) { return }
            Thread({ client.use { answer(it) } }, "cast-relay-client").apply { isDaemon = true }.start()
        }
    }

    private fun answer(client: Socket) {
        try {
            val input = BufferedInputStream(client.getInputStream())
            val request = line(input) ?: return
            val headers = HashMap<String, String>()
            while (true) {
                val h = line(input) ?: return
                if (h.isEmpty()) break
                val colon = h.indexOf(':')
                if (colon > 0) headers[h.substring(0, colon).trim().lowercase()] = h.substring(colon + 1).trim()
            }
            val parts = request.split(' ')
            val method = parts.getOrNull(0).orEmpty()
            val target = parts.getOrNull(1).orEmpty().substringBefore('?')
            val out = client.getOutputStream()
            val own = prefix
            if (method != "GET" && method != "HEAD" || own == null || !target.startsWith("$own/")) {
                return status(out, 404, "Not Found")
            }
            val head = method == "HEAD"
            when (target.removePrefix(own)) {
                "/stream" -> stream(out, head)
                "/subtitle.vtt" -> subtitle?.let { bytes(out, it.vtt, "text/vtt", head) } ?: status(out, 404, "Not Found")
                "/cover" -> cover?.let { bytes(out, it, coverType ?: "image/jpeg", head) } ?: status(out, 404, "Not Found")
                "/file" -> file(out, headers["range"], head)
                else -> status(out, 404, "Not Found")
            }
        } catch (e: Exception) {
            Log.i(TAG, "request ended: $e")
        }
    }

    /** The init segment, then each complete group as it arrives, until finish or stop. */
    private fun stream(out: OutputStream, head: Boolean) {
        synchronized(lock) { streamRequests++ }
        out.write(header(200, "OK", "video/mp4", null, "Connection: close\r\n"))
        if (head) return
        var sentInit = false
        var next = 0
        while (true) {
            val chunk: List<ByteArray>
            synchronized(lock) {
                while (active && !finished && (init == null || next - dropped >= groups.size)) lock.wait(500)
                if (!active) return
                val from = maxOf(next - dropped, 0)
                chunk = ArrayList<ByteArray>().apply {
                    if (!sentInit) init?.let { add(it) }
                    addAll(groups.subList(from, groups.size))
                }
                if (!sentInit && init != null) sentInit = true
                next = dropped + groups.size
                if (chunk.isEmpty() && finished) return
            }
            for (c in chunk) out.write(c)
            out.flush()
        }
    }

    private fun file(out: OutputStream, range: String?, head: Boolean) {
        val f = file?.takeIf { it.exists() } ?: return status(out, 404, "Not Found")
        val size = f.length()
        val type = fileType ?: "application/octet-stream"
        if (range == null) {
            out.write(header(200, "OK", type, size, "Accept-Ranges: bytes\r\n"))
            if (!head) f.inputStream().use { it.copyTo(out) }
            return
        }
        val r = ByteRange.parse(range, size)
            ?: return out.write(header(416, "Range Not Satisfiable", "text/plain", 0, "Content-Range: bytes */$size\r\n"))
        out.write(header(206, "Partial Content", type, r.last - r.first + 1,
            "Accept-Ranges: bytes\r\nContent-Range: bytes ${r.first}-${r.last}/$size\r\n"))
        if (!head) f.inputStream().use { ByteRange.slice(it, r).copyTo(out) }
    }

    private fun bytes(out: OutputStream, body: ByteArray, type: String, head: Boolean) {
        out.write(header(200, "OK", type, body.size.toLong(), ""))
        if (!head) out.write(body)
    }

    private fun status(out: OutputStream, code: Int, reason: String) {
        out.write(header(code, reason, "text/plain", 0, ""))
    }

    private fun header(code: Int, reason: String, type: String, length: Long?, extra: String): ByteArray =
        ("HTTP/1.1 $code $reason\r\nContent-Type: $type\r\n" +
            (if (length != null) "Content-Length: $length\r\n" else "") +
            "Access-Control-Allow-Origin: *\r\nCache-Control: no-store\r\n$extra\r\n").toByteArray(Charsets.US_ASCII)

    /** One CRLF-ended line of the request head, or null at its end. */
    private fun line(input: InputStream): String? {
        val b = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return if (b.isEmpty()) null else b.toString()
            if (c == '\n'.code) return b.toString().trimEnd('\r')
            if (b.length > 8192) return null
            b.append(c.toChar())
        }
    }

    private companion object {
        const val TAG = "NorteNoCast"
        /** About a minute of video at common fragment lengths. */
        const val MAX_GROUPS = 120
    }
}
