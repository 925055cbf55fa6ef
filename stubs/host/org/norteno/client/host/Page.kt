/*
 * The page's stand-in (the real web UI is not part of this project): it posts to the web
 * message listener the installed bridge script posts to, exactly as the page would (text
 * messages and, where BINARY is on, array-buffer frames), collects the replies, and fetches
 * URLs through the WebView's request interceptor as the page's own requests go; it follows links
 * and opens its file input, handed to the app as the engine hands them.
 */
package org.norteno.client.host

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class Page(private val phone: Phone) {

    /** Every reply, in the order it arrived. */
    val replies = CopyOnWriteArrayList<JSONObject>()
    private val byId = ConcurrentHashMap<Long, JSONObject>()
    private var next = 1L

    private val proxy = object : JavaScriptReplyProxy() {
        override fun postMessage(message: String) {
            val o = JSONObject(message)
            replies += o
            byId[o.optLong("id")] = o
        }
        override fun postMessage(arrayBuffer: ByteArray) {}
    }

    /** The installed bridge script's constants (or [script]'s), e.g. BINARY -> "true". */
    fun constants(script: String? = Engine.scripts.lastOrNull()?.script): Map<String, String> =
        Regex("const ([A-Z_]+) = (.*);").findAll(script ?: "").associate { it.groupValues[1] to it.groupValues[2] }

    /** Posts [text] as the page would, from [origin]. */
    fun post(text: String, origin: String = ORIGIN, mainFrame: Boolean = true) =
        listener().onPostMessage(phone.web, WebMessageCompat(text), Uri.parse(origin), mainFrame, proxy)

    /** Posts a binary frame (save/BinaryFrame.kt) on [channel] for [handle]; its id. */
    fun frame(channel: Int, handle: Long, payload: ByteArray): Long {
        val id = next++
        val b = java.nio.ByteBuffer.allocate(16 + payload.size)
        b.put("MBB1".toByteArray()).putInt(id.toInt()).putShort(channel.toShort()).putShort(0).putInt(handle.toInt()).put(payload)
        listener().onPostMessage(phone.web, WebMessageCompat(b.array()), Uri.parse(ORIGIN), true, proxy)
        return id
    }

    private fun listener() = Engine.listeners["nortenoNative"]?.listener ?: error("no page: the app registered no message listener")

    /** Posts a call; its id, to wait for its reply with [reply]. */
    fun send(ch: String, vararg args: Any?): Long {
        val id = next++
        post(JSONObject().put("id", id).put("ch", ch).put("args", JSONArray(args.map { it ?: JSONObject.NULL })).toString())
        return id
    }

    /** Posts a call and waits for its reply, answering nothing on the person's behalf. */
    fun call(ch: String, vararg args: Any?): JSONObject = reply(send(ch, *args))

    /** The reply to [id], waiting for it while the main thread runs. */
    fun reply(id: Long, ms: Long = 30_000): JSONObject {
        check(phone.until(ms) { byId.containsKey(id) }) { "no reply to $id" }
        return byId.getValue(id)
    }

    /** The value of a call that must succeed. */
    fun value(ch: String, vararg args: Any?): Any? {
        val r = call(ch, *args)
        check(r.getBoolean("ok")) { "$ch failed: ${r.opt("error")}" }
        return r.get("value")
    }

    /** Fetches [url] as the page does: through the WebView's request interceptor. */
    fun fetch(url: String): WebResourceResponse? =
        shadowOf(phone.web).webViewClient.shouldInterceptRequest(phone.web, request(url, mainFrame = false))

    /**
     * The page follows a link to [url] in its main frame, handed to the app as the engine hands
     * it; false when the app keeps it in the WebView, which then loads it.
     */
    fun navigate(url: String): Boolean =
        shadowOf(phone.web).webViewClient.shouldOverrideUrlLoading(phone.web, request(url, mainFrame = true))
            .also { if (!it) phone.web.loadUrl(url) }

    /** The page opens its file input; [chosen] hears what the app hands back (null for a cancel). */
    fun fileInput(multiple: Boolean, chosen: (Array<Uri>?) -> Unit): Boolean {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = if (multiple) MODE_OPEN_MULTIPLE else MODE_OPEN
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        return shadowOf(phone.web).webChromeClient.onShowFileChooser(phone.web, ValueCallback(chosen), params)
    }

    private fun request(url: String, mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = mainFrame
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    companion object {
        const val ORIGIN = "https://appassets.androidplatform.net"
    }
}
