/*
 * The start: launches MainActivity under Robolectric (the host) with the stand-ins of this folder,
 * then plays the page's part from standard input. A line holding a JSON object is a message the
 * page posts ({"id","ch","args"}); a few words do what the person or the phone does:
 *   back, tap (the last notification), ok / cancel (the dialog; cancel also cancels a picker),
 *   pick <path>... (answers the picker with paths under shared storage), grant / deny (the
 *   permission asked), network (the default network changes), metered / unmetered,
 *   fetch <path> (as the page fetches it), frame <channel> <handle> <base64>, quit.
 * It prints what the page would see: the URL loaded, the installed script's constants, replies,
 * events evaluated into the page, notifications shown, dialogs, pickers and intents started.
 * The phone's storage is the folder -Dnorteno.storage names (a new temporary one if unset): its
 * shared/ is the shared storage (pictures and videos there are the media store's), contacts/ holds
 * one .vcf per contact and calendar.json the calendar (see Content.kt).
 */
package org.norteno.client.host

import android.app.NotificationManager
import java.io.File
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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
        phone.launch()
        val page = Page(phone)
        say("storage", storage.path)
        say("constants", JSONObject(page.constants()).toString())

        val lines = LinkedBlockingQueue<String>()
        Thread {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(EOF)
        }.apply { isDaemon = true }.start()

        var url: String? = null
        var replies = 0
        var evaluated = 0
        val seen = HashSet<Any>()
        var closing = 0L
        // A person's answer waits, with what follows it, until there is something to answer.
        var held: String? = null
        var heldSince = 0L
        val nm = shadowOf(phone.app.getSystemService(NotificationManager::class.java))
        while (true) {
            phone.pump()
            shadowOf(phone.web).lastLoadedUrl?.takeIf { it != url }?.let { url = it; say("loaded", it) }
            while (replies < page.replies.size) say("reply", page.replies[replies++].toString())
            while (evaluated < Engine.evaluated.size) say("eval", Engine.evaluated[evaluated++])
            for (n in nm.allNotifications.reversed()) if (seen.add(n)) {
                say("notification", "${n.extras.getCharSequence("android.title")}: ${n.extras.getCharSequence("android.text")}")
            }
            phone.picker()?.let { if (seen.add(it.intent)) say("picker", it.intent.toString()) }
            phone.dialog()?.let { if (seen.add(it)) say("dialog", shadowOf(it).message.toString()) }
            shadowOf(phone.activity).lastRequestedPermission?.let {
                if (seen.add(it.requestedPermissions)) say("permission", it.requestedPermissions.joinToString())
            }
            while (true) {
                val started = shadowOf(phone.app).nextStartedActivity ?: break
                if (started.action != Phone.REQUEST_PERMISSIONS) say("intent", started.toString())
            }
            while (true) {
                val service = shadowOf(phone.app).nextStartedService ?: break
                say("service", service.toString())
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
        if (line.startsWith("{")) { page.post(line); return true }
        val words = line.split(Regex("\\s+"))
        val done = when (words[0]) {
            "back" -> { phone.back(); true }
            "tap" -> phone.tapNotification()
            "ok" -> phone.answerDialog(true)
            "cancel" -> phone.answerDialog(false) || phone.answerPicker()
            "pick" -> phone.answerPicker(*words.drop(1).toTypedArray())
            "grant" -> phone.answerPermission(true)
            "deny" -> phone.answerPermission(false)
            "network" -> { phone.switchNetwork(); true }
            "metered", "unmetered" -> { phone.wifi(unmetered = words[0] == "unmetered"); true }
            "fetch" -> {
                val path = words.getOrElse(1) { "" }
                val r = page.fetch(if (path.startsWith("https:")) path else Page.ORIGIN + path)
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
