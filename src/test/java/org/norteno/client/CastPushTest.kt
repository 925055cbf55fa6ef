/*
 * Robolectric tests of the cast relay, the Chromecast control and push notifications, all driven
 * through page channels. The relay tests build fMP4-style boxes, push them as base64 text messages
 * or binary frames, and read what the relay serves over HTTP with and without a Range header. The
 * Chromecast test fills the receiver list from a system property before scanning. The push test
 * answers the notification permission dialog, then remembers a subscription, shows events, taps a
 * notification and turns push off, in that order.
 */
package org.norteno.client

import android.app.NotificationManager
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.norteno.client.host.Engine
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The cast relay, the Chromecast control and push notifications. */
@RunWith(RobolectricTestRunner::class)
class CastPushTest : Run() {

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    /**
     * A box is a 4-byte big-endian total size, the 4-letter type and a body of 7s: box("ftyp", 4)
     * is 12 bytes, size 0x0000000C.
     */
    private fun box(type: String, body: Int) =
        ByteBuffer.allocate(8 + body).putInt(8 + body).put(type.toByteArray()).array().also { it.fill(7, 8) }

    /** The relay's URL as a television on this machine reaches it. */
    private fun local(url: String) = URL(url.replace("192.0.2.10", "127.0.0.1"))

    private fun get(url: String, range: String? = null): Pair<Int, ByteArray> {
        val c = local(url).openConnection() as HttpURLConnection
        range?.let { c.setRequestProperty("Range", it) }
        // Error statuses read errorStream, which can be null; the body is then empty.
        val body = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return c.responseCode to body
    }

    @Test
    fun theRelayServesTheInitSegmentAndEachCompleteGroupThenEnds() {
        // 12 + 14 = 26 bytes of start segment.
        val init = box("ftyp", 4) + box("moov", 6)
        val url = page.value("cast:start", JSONObject().put("initSegment", b64(init))
            .put("subtitle", JSONObject().put("text", "WEBVTT\n").put("label", "English").put("language", "en"))) as String
        assertTrue(url.startsWith("http://192.0.2.10:") && url.endsWith("/stream"))
        // One complete group: a 16-byte moof followed by a 28-byte mdat, 44 bytes.
        val group = box("moof", 8) + box("mdat", 20)
        // Half as a text message, the rest and a stray box as a binary frame; an incomplete group waits.
        page.value("cast:push", b64(group.copyOf(10)))
        // The served stream is the start segment and the one group: the stray free box and the
        // lone moof that ends this frame are not in it.
        page.reply(page.frame(2, 0, group.copyOfRange(10, group.size) + box("free", 2) + box("moof", 8)))
        page.value("cast:finish")
        val (code, body) = get(url)
        assertEquals(200, code)
        // Finishing ends the stream, so the read ends after the bytes pushed.
        assertArrayEquals(init + group, body)
        val status = page.value("cast:status") as JSONObject
        assertEquals(true, status.getBoolean("active"))
        assertEquals("en", status.getJSONObject("subtitle").getString("language"))
        // The subtitle has its own URL on the relay, serving the text as given.
        assertEquals("WEBVTT\n", String(get(status.getJSONObject("subtitle").getString("url")).second))
        // Nothing else is served: another path, another session's path, a file outside the relay.
        assertEquals(404, get(url.substringBeforeLast('/') + "/../secrets").first)
        // The request is the stream URL with its 32-hex-digit segment replaced by zeros, a session
        // that was never started.
        assertEquals(404, get(url.replaceAfterLast(':', "").let { url.substringBefore("/", "") } .let { url.replace(Regex("/[0-9a-f]{32}/"), "/00000000000000000000000000000000/") }).first)
        page.value("cast:stop")
        assertEquals(false, (page.value("cast:status") as JSONObject).getBoolean("active"))
        // A stream pushed after a file began, with no cast:start, keeps its start segment too.
        page.value("cast:file:begin", JSONObject().put("type", "audio/mpeg").put("size", 1))
        val stream = (page.value("cast:status") as JSONObject).getString("url")
        // Start segment, two groups and a trailing lone moof; only the start segment and the two
        // complete groups come out.
        page.value("cast:push", b64(init + group + group + box("moof", 8)))
        page.value("cast:finish")
        assertArrayEquals(init + group + group, get(stream).second)
    }

    @Test
    fun aFileAndItsCoverAreServedWithRangesAndChromecastPlaysIt() {
        page.value("cast:start", JSONObject())
        val bytes = ByteArray(10) { it.toByte() }
        // A ten-byte file, with a three-byte PNG cover.
        val fileUrl = page.value("cast:file:begin", JSONObject().put("type", "audio/mpeg").put("size", 10).put("title", "Song")
            .put("cover", JSONObject().put("bytes", b64(byteArrayOf(1, 2, 3))).put("type", "image/png"))) as String
        // The first four bytes go as text and the last six as a binary frame.
        page.value("cast:file:write", b64(bytes.copyOf(4)))
        page.reply(page.frame(3, 0, bytes.copyOfRange(4, 10)))
        page.value("cast:file:end")
        assertArrayEquals(bytes, get(fileUrl).second)
        // bytes=2-5 is inclusive: four bytes, the values 2 to 5, answered with 206.
        val (partial, slice) = get(fileUrl, "bytes=2-5")
        assertEquals(206, partial)
        assertArrayEquals(byteArrayOf(2, 3, 4, 5), slice)
        // A start at 20 lies past the ten-byte file, so 416.
        assertEquals(416, get(fileUrl, "bytes=20-").first)
        assertArrayEquals(byteArrayOf(1, 2, 3), get(fileUrl.replace("/file", "/cover")).second)

        // The scan takes its receivers from this comma-separated property, which is cleared right
        // after so no other test sees it.
        System.setProperty("norteno.cast.receivers", "Living Room TV, Kitchen")
        page.value("cast:scan")
        System.clearProperty("norteno.cast.receivers")
        val devices = (page.value("cast:devices") as JSONObject).getJSONArray("devices")
        assertEquals("Living Room TV", devices.getJSONObject(0).getString("name"))
        val connected = page.value("cast:chromecast:connect", JSONObject().put("deviceId", devices.getJSONObject(0).getString("id"))
            .put("mediaUrl", fileUrl)) as JSONObject
        assertEquals("Living Room TV", connected.getString("deviceName"))
        assertEquals("PLAYING", connected.getString("playerState"))
        assertEquals("PAUSED", (page.value("cast:chromecast:pause") as JSONObject).getString("playerState"))
        assertEquals("PLAYING", (page.value("cast:chromecast:play") as JSONObject).getString("playerState"))
        // Seeks to 30 seconds; the status position is then at least 30.
        page.value("cast:chromecast:seek", 30.0)
        val status = (page.value("cast:status") as JSONObject).getJSONObject("chromecast")
        assertTrue(status.getBoolean("connected"))
        assertTrue(status.getDouble("position") >= 30.0)
        // Another receiver asked for while one is connected is the one that plays.
        assertEquals("Kitchen", (page.value("cast:chromecast:connect", JSONObject().put("deviceId", "cast-1")
            .put("mediaUrl", fileUrl)) as JSONObject).getString("deviceName"))
        // Only this relay's own URLs are cast.
        assertEquals("Refused: not this relay's stream",
            page.call("cast:chromecast:reload", JSONObject().put("mediaUrl", "http://example.org/x")).getString("error"))
        // Disconnecting returns true and the status then shows no connection.
        assertEquals(true, page.value("cast:chromecast:disconnect"))
        assertFalse((page.value("cast:status") as JSONObject).getJSONObject("chromecast").getBoolean("connected"))
    }

    @Test
    fun aCastTheTelevisionGetsNothingFromTellsThePersonWhy() {
        val url = page.value("cast:start", JSONObject()) as String
        // Finished with nothing pushed, so the receiver gets no stream.
        page.value("cast:finish")
        val failed = page.call("cast:chromecast:connect", JSONObject().put("deviceId", "cast-0").put("mediaUrl", url))
        assertEquals("The receiver gave up on the stream (error)", failed.getString("error"))
        // Besides the error reply, a toast tells the person what went wrong.
        assertTrue(phone.until { ShadowToast.getTextOfLatestToast()?.contains("the television did reach this phone") == true })
    }

    @Test
    fun pushPollsShowsNewEventsOnceAndTheirLinksMoveThePage() {
        // Android 13 and later ask leave to post notifications; the status comes whatever the answer.
        val refused = page.send("push:enable")
        // The first enable is answered with a refusal.
        assertTrue(phone.until { phone.answerPermission(false) })
        assertEquals(listOf(android.Manifest.permission.POST_NOTIFICATIONS), shadowOf(phone.activity).lastRequestedPermission.requestedPermissions.toList())
        // A refused permission still gives the "ready" state.
        assertEquals("ready", page.reply(refused).getJSONObject("value").getString("state"))
        val asked = page.send("push:enable")
        assertTrue(phone.until { phone.answerPermission(true) })
        val enabled = page.reply(asked).getJSONObject("value")
        assertEquals("ready", enabled.getString("state"))
        // Even granted, the state stays "ready" with reason NO_DISTRIBUTOR.
        assertEquals("NO_DISTRIBUTOR", enabled.getString("reason"))
        // "nope" as the subscription id is refused; the UUID below is taken.
        assertFalse(page.call("push:remember", "nope", "acct", "s", "t").getBoolean("ok"))
        val sub = "3f2504e0-4f89-11d3-9a0c-0305e82c3301"
        page.value("push:remember", sub, "acct-1", "secret-secret-secret-1", "2026-01-01T00:00:00Z")
        val target = page.value("push:poll-target") as JSONObject
        assertEquals(sub, target.getString("id"))
        val events = JSONArray()
            .put(JSONObject().put("id", 1).put("createdAt", "2026-01-02T00:00:00Z").put("kind", "chat").put("title", "Ana").put("text", "hi").put("link", "/chat/1"))
            .put(JSONObject().put("id", 2).put("createdAt", "2026-01-03T00:00:00Z").put("kind", "account").put("title", "Sign-in").put("text", "new device").put("link", "/account"))
        // Both events are new, so two are shown; the same list again shows none.
        assertEquals(2, page.value("push:show", events))
        assertEquals(0, page.value("push:show", events))
        // The poll target's "since" moves to the newest createdAt shown.
        assertEquals("2026-01-03T00:00:00Z", (page.value("push:poll-target") as JSONObject).getString("since"))
        val nm = phone.app.getSystemService(NotificationManager::class.java)
        // Each event kind posts to a notification channel named after it, "chat" being titled
        // "Chats".
        assertEquals(setOf("chat", "account"), shadowOf(nm).allNotifications.map { it.channelId }.toSet())
        assertEquals("Chats", nm.getNotificationChannel("chat").name)
        phone.tapNotification()
        // Tapping the notification sets the page's hash to its link, here the second event's
        // "/account".
        assertEquals("location.hash = ${JSONObject.quote("/account")};", Engine.evaluated.last())
        page.value("push:forget")
        // After forget there is no poll target.
        assertEquals(JSONObject.NULL, page.value("push:poll-target"))
        assertEquals("off", (page.value("push:disable") as JSONObject).getString("state"))
        // There is no push:register channel.
        assertEquals("Refused: no such channel", page.call("push:register").getString("error"))
    }
}
