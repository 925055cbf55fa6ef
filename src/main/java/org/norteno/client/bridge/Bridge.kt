package org.norteno.client.bridge

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.norteno.client.save.BinaryFrame

/**
 * Receives the page's messages on [PORT] and answers each one by its `id`, running the call on
 * [Channels] off the main thread.
 *
 * Only the main frame of the app's own asset origin is served. Anything else still gets a reply, a
 * refusal, so no waiting promise on the page is left hanging.
 */
class Bridge(private val channels: Channels) : WebViewCompat.WebMessageListener {

  private val main = Handler(Looper.getMainLooper())
  /**
   * Calls that need no order each get a pooled thread, so one slow call does not hold back the
   * others.
   */
  private val work = Executors.newCachedThreadPool()

  /** Calls whose channel must keep the order they were sent in run here, one at a time. */
  private val serial = Executors.newSingleThreadExecutor()

  override fun onPostMessage(
    view: WebView,
    message: WebMessageCompat,
    sourceOrigin: Uri,
    isMainFrame: Boolean,
    replyProxy: JavaScriptReplyProxy,
  ) {
    // Only the main frame of the app's own asset origin may call in. A subframe loaded into it is not it.
    if (!isMainFrame || sourceOrigin.toString() != "https://appassets.androidplatform.net") {
      Log.w(TAG, "refused a message from $sourceOrigin (main frame: $isMainFrame)")
      // A refusal is still a reply: the page is holding it. The id is read back when the message is text.
      var id = -1L
      if (message.type == WebMessageCompat.TYPE_STRING) {
        try {
          id = JSONObject(message.data ?: "").optLong("id", -1)
        } catch (e: Exception) {
          // an unreadable id stays -1
        }
      }
      replyProxy.postMessage(error(id, "Refused: not the NorteNo interface"))
      return
    }

    if (message.type == WebMessageCompat.TYPE_ARRAY_BUFFER) {
      // A file chunk crosses as a raw ArrayBuffer. A frame that does not parse carries no id to answer;
      // it is dropped.
      val frame = BinaryFrame.parse(message.arrayBuffer) ?: return
      // Only cast frames (channels 2 and 3) report as ordered, so they go to the single-thread
      // executor and their chunks are handled in arrival order.
      dispatch(frame.id, replyProxy, "binary ${frame.channel}", channels.ordered(frame)) { channels.binary(frame) }
      return
    }

    // A call the port cannot even parse has no id we could trust: do not answer what we cannot read.
    val request = try {
      JSONObject(message.data ?: return)
    } catch (e: Exception) {
      return
    }
    // A request without an id is still run and answered, with id -1.
    val id = request.optLong("id", -1)
    // A missing "ch" reads as an empty string, not null.
    val channel = request.optString("ch")
    val args = request.optJSONArray("args") ?: JSONArray()
    dispatch(id, replyProxy, channel, channels.ordered(channel)) { channels.call(channel, args) }
  }

  /**
   * Runs the call off the main thread. Replies may land out of order and are matched by `id`; channels
   * that must keep their order share the single-thread executor.
   */
  private fun dispatch(id: Long, replyProxy: JavaScriptReplyProxy, channel: String, ordered: Boolean, answer: () -> Any?) {
    (if (ordered) serial else work).execute {
      val reply = try {
        // org.json drops a key put with null, so a null answer is sent as JSONObject.NULL to keep
        // "value" present in the reply.
        JSONObject().put("id", id).put("ok", true).put("value", answer() ?: JSONObject.NULL).toString()
      } catch (refused: Refused) {
        // A deliberate refusal: its message goes to the page as it is.
        error(id, refused.message ?: "Refused")
      } catch (e: Exception) {
        Log.w(TAG, "$channel failed", e)
        // An exception without a message is reported by its class name, so the error text is never
        // empty.
        error(id, e.message ?: e.javaClass.simpleName)
      }
      // The reply proxy is used on the UI thread.
      main.post { replyProxy.postMessage(reply) }
    }
  }

  private fun error(id: Long, message: String): String =
    JSONObject().put("id", id).put("ok", false).put("error", message).toString()

  companion object {
    const val TAG = "NorteNo"

    /** The name the page posts its messages to. */
    const val PORT = "nortenoNative"
  }
}
