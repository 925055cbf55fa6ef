/*
 * The start: launches MainActivity under Robolectric (the host) with the stand-ins of this folder,
 * then plays the page's part from standard input. A line holding a JSON object is a message the
 * page posts ({"id","ch","args"}); words do what the page, the person or the phone does:
 *   go <url> (the page follows a link), fullscreen / exit-fullscreen (its video),
 *   file-input [multiple] (it opens its file input), back, tap (the newest notification),
 *   ok / cancel (the dialog; cancel also cancels a picker), pick <path>... (answers the picker
 *   with paths under shared storage), grant / deny (the permission asked), close / open (the
 *   person leaves the app and the system ends it; the launcher opens it), network (the phone moves
 *   to another network), metered / unmetered, fetch <path or URL> (as the page fetches it),
 *   frame <channel> <handle> <base64>, quit.
 * It prints what the page and the person would see: the explanation screen, the URLs loaded, the
 * installed script's constants, replies, events evaluated into the page, notifications, toasts,
 * dialogs, pickers, permission requests, intents started and services started and stopped. The
 * main thread's clock follows real time, so delayed work comes when it is due.
 * The phone's storage is the folder -Dnorteno.storage names (a new temporary one if unset): its
 * shared/ is the shared storage (pictures and videos there are the media store's), contacts/ holds
 * one .vcf per contact and calendar.json the calendar (see Content.kt). -Dnorteno.webview.lacks
 * names what the phone's WebView lacks: WebViewFeature names, comma-separated, or WEBVIEW for none.
 */
package org.norteno.client.host

import android.os.Looper
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
class StartRun {
    private val out = System.out

    @Test
    fun run() {
        val storage = System.getProperty("norteno.storage")?.let(::File) ?: Files.createTempDirectory("norteno").toFile()
        val phone = Phone(storage)
        System.getProperty("norteno.webview.lacks")?.split(",")?.map { it.trim() }?.forEach {
            if (it == "WEBVIEW") Engine.webViewPackage = null else Engine.features -= it
        }
        say("storage", storage.path)
        phone.launch()
        val page = Page(phone)

        val lines = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(EOF)
        }.apply { isDaemon = true }.start()

        var loads = 0
        var replies = 0
        var evaluated = 0
        var toasts = 0
        val seen = HashSet<Any>()
        var closing = 0L
        var clock = System.currentTimeMillis()
        // A person's answer waits, with what follows it, until there is something to answer.
        var held: String? = null
        var heldSince = 0L
        while (true) {
            // The main thread's clock follows real time.
            val now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock))
            clock = now
            phone.runServices { say("service", it) }
            if (phone.running && seen.add(phone.activity)) {
                (phone.activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as? TextView)?.let { say("screen", it.text.toString()) }
            }
            for (s in Engine.scripts) if (seen.add(s)) say("constants", JSONObject(page.constants(s.script)).toString())
            while (loads < Engine.loads.size) say("loaded", Engine.loads[loads++])
            while (replies < page.replies.size) say("reply", page.replies[replies++].toString())
            while (evaluated < Engine.evaluated.size) say("eval", Engine.evaluated[evaluated++])
            for (n in phone.notifications()) if (seen.add(n)) {
                say("notification", "${n.extras.getCharSequence("android.title")}: ${n.extras.getCharSequence("android.text")}")
            }
            val shown = shadowOf(phone.app).shownToasts
            while (toasts < shown.size) say("toast", ReflectionHelpers.getField<String>(shadowOf(shown[toasts++]), "text"))
            if (phone.running) {
                phone.picker()?.let { if (seen.add(it.intent)) say("picker", it.intent.toString()) }
                shadowOf(phone.activity).lastRequestedPermission?.let {
                    if (seen.add(it)) say("permission", it.requestedPermissions.joinToString())
                }
            }
            phone.dialog()?.let { if (seen.add(it)) say("dialog", shadowOf(it).message.toString()) }
            while (true) {
                val started = shadowOf(phone.app).nextStartedActivity ?: break
                if (started.action != Phone.REQUEST_PERMISSIONS && started !in seen) say("intent", started.toString())
            }
            val line = held ?: lines.poll() ?: run {
                // After the input ends, the replies still on their way get a moment to arrive.
                if (closing > 0 && System.currentTimeMillis() > closing) return
                Thread.sleep(10)
                null
            } ?: continue
            if (line == EOF || line.trim() == "quit") { closing = System.currentTimeMillis() + if (line == EOF) 3000 else 0; continue }
            if (held == null) heldSince = System.currentTimeMillis()
            held = null
            val done = try {
                act(phone, page, line.trim())
            } catch (e: Exception) {
                say("error", e.toString())
                true
            }
            if (!done) {
                if (System.currentTimeMillis() - heldSince < HOLD_MS) held = line
                else say("nothing", "to answer with '$line'")
            }
            Thread.sleep(if (held != null) 10 else 0)
        }
    }

    /** Does what [line] says; false when it answers something not yet asked. */
    private fun act(phone: Phone, page: Page, line: String): Boolean {
        if (line.isEmpty()) return true
        val words = line.split(Regex("\\s+"))
        if (!phone.running && words[0] !in listOf("open", "tap", "network", "metered", "unmetered")) {
            say("closed", "the app is closed: 'open' or 'tap' opens it")
            return true
        }
        if (line.startsWith("{")) { page.post(line); return true }
        val done = when (words[0]) {
            "go" -> {
                when {
                    !page.navigate(words[1]) -> say("navigation", "kept in the WebView")
                    shadowOf(phone.app).peekNextStartedActivity() == null -> say("navigation", "dropped")
                    else -> say("navigation", "handed to another app")
                }
                true
            }
            "fullscreen" -> { phone.enterFullscreen(); true }
            "exit-fullscreen" -> { phone.leaveFullscreen(); true }
            "file-input" -> {
                page.fileInput(words.getOrNull(1) == "multiple") { say("files", it?.joinToString() ?: "cancelled") }
                true
            }
            "back" -> { say("back", phone.back()); true }
            "tap" -> phone.tapNotification()
            "close" -> { phone.close(); true }
            "open" -> { if (phone.running) say("open", "the app is already open") else phone.launch(); true }
            "ok" -> phone.answerDialog(true)
            "cancel" -> phone.answerDialog(false) || phone.answerPicker()
            "pick" -> phone.answerPicker(*words.drop(1).toTypedArray())
            "grant" -> phone.answerPermission(true)
            "deny" -> phone.answerPermission(false)
            "network" -> { phone.switchNetwork(); true }
            "metered", "unmetered" -> { phone.wifi(unmetered = words[0] == "unmetered"); true }
            "fetch" -> {
                val path = words.getOrElse(1) { "" }
                val r = page.fetch(if (path.startsWith("/")) Page.ORIGIN + path else path)
                if (r == null) say("fetched", "null (loaded by the engine)") else {
                    val body = r.data?.use { it.readBytes() } ?: ByteArray(0)
                    say("fetched", "${r.statusCode} ${r.mimeType} ${r.responseHeaders} ${body.size} bytes" +
                        if (r.mimeType.startsWith("text/") || r.mimeType.contains("json")) ": " + String(body).take(2000) else "")
                }
                true
            }
            "frame" -> { page.frame(words[1].toInt(), words[2].toLong(), Base64.getDecoder().decode(words.getOrElse(3) { "" })); true }
            else -> { say("unknown", line); true }
        }
        return done
    }

    private fun say(what: String, text: String) {
        out.println("$what: $text")
        out.flush()
    }

    private companion object {
        const val EOF = "\u0000EOF"
        const val HOLD_MS = 10_000L
    }
}
