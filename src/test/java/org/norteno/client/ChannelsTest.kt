/*
 * Drives each bridge channel the page can post to, on a fresh launch from Run with its own
 * temporary storage. Plain results come through page.value. When the answer waits on a picker,
 * dialog or permission that phone answers, the call goes out with page.send or page.post and is
 * read back with page.reply. The local error helper is used wherever a refusal is expected. Beyond
 * the replies, the tests check effects the app leaves elsewhere: files under storage/shared,
 * services and activities it started, scripts and page loads recorded on Engine, and requests seen
 * by a loopback HTTP server set up as the hub.
 */
package org.norteno.client

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.norteno.client.bridge.Channels
import org.norteno.client.cast.CastService
import org.norteno.client.host.Engine
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The channels the bridge answers, as the page posts them. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest : Run() {

    /**
     * Posts ch with args and requires a failed reply, returning its error text so callers can
     * match it exactly or by substring; a successful reply fails the test here rather than at a
     * later, less telling assertion.
     */
    private fun error(ch: String, vararg args: Any?): String {
        val r = page.call(ch, *args)
        assertFalse(r.getBoolean("ok"))
        return r.getString("error")
    }

    @Test
    fun hubSetProbesRecordsAndReloadsThenFetchStaysOnItsOrigin() {
        // Port 0 lets the system choose a free loopback port, so base below is built from the port
        // actually bound.
        val hub = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The version path answers with a small JSON body, the probe the test name ties to
        // hub:set; every other path echoes method and path, so a fetch result can be matched
        // against the request that produced it.
        hub.createContext("/") { x ->
            val body = if (x.requestURI.path == "/v1/hub/version") """{"hub":"1.0"}""" else "${x.requestMethod} ${x.requestURI.path}"
            x.responseHeaders.add("X-Hub", "yes")
            // A length of 0 asks for a chunked response of unknown size, so the body written next
            // is ended by closing the stream in the use block.
            x.sendResponseHeaders(200, 0)
            x.responseBody.use { it.write(body.toByteArray()) }
        }
        hub.start()
        try {
            val base = "http://127.0.0.1:${hub.address.port}"
            // Plain http to a public host is refused with a message naming https; the second case
            // shows that a name merely starting with localhost is refused as well, while the http
            // loopback base is accepted.
            assertTrue(error("hub:set", "http://example.org").contains("https"))
            assertTrue(error("hub:set", "http://localhost.example.org").contains("https"))
            // The stored base comes back without the trailing slash: "$base/" is returned as base.
            assertEquals(base, page.value("hub:set", "$base/"))
            // The script is installed again with the new base, alone, and the page reloaded.
            assertTrue(phone.until { page.constants()["HUB_BASE"] == JSONObject.quote(base) })
            assertEquals(1, Engine.scripts.size)
            // Two loads are the launch plus the one reload caused by hub:set.
            assertEquals(2, Engine.loads.size)
            // The lowercase method goes out upper-cased, as the echoed "POST /v1/things" shows,
            // and response header names come back lower-cased, X-Hub being read as x-hub.
            val r = page.value("hub:fetch", "$base/v1/things", JSONObject().put("method", "post").put("body", "x")) as JSONObject
            assertEquals(200, r.getInt("status"))
            assertEquals("POST /v1/things", r.getString("body"))
            assertEquals("yes", r.getJSONObject("headers").getString("x-hub"))
            // A URL off the set base is refused even over https, which keeps fetch on the hub's
            // origin.
            assertEquals("Refused: not this hub", error("hub:fetch", "https://example.org/v1/things", null))
        } finally {
            // Stops the server with no grace delay, whether or not an assertion failed.
            hub.stop(0)
        }
    }

    @Test
    fun theLocaleNeedsACatalogue() {
        // The reply is the locale actually used: fr and the region tag en-us both come back as en,
        // so an unsupported request is replaced rather than kept.
        assertEquals("en", page.value("ui:locale", "fr"))
        assertEquals("en", page.value("ui:locale", "en-us"))
        assertEquals("en", page.value("ui:locale", "en"))
    }

    @Test
    fun playbackHoldsTheKeepAliveServiceWithTheCataloguesText() {
        // Turning keep-alive on starts CastService, and its text extra comes from the catalogue.
        assertEquals(true, page.value("playback:keep-alive", true))
        // nextStartedService takes the oldest recorded service start, so this must follow the
        // keep-alive call directly.
        val started = shadowOf(phone.app).nextStartedService
        assertEquals(CastService::class.java.name, started.component!!.className)
        assertEquals("Playing music", started.getStringExtra("text"))
        // While it plays, the page keeps running with the app in the background.
        phone.web.dispatchWindowVisibilityChanged(android.view.View.GONE)
        // Engine.windowVisibility records what the WebView was told; while playback holds, the
        // GONE from the window must not reach it.
        org.junit.Assert.assertNotEquals(android.view.View.GONE, Engine.windowVisibility)
        page.value("playback:keep-alive", false)
        // Once keep-alive is released, the WebView does see GONE and the service is stopped.
        assertEquals(android.view.View.GONE, Engine.windowVisibility)
        assertEquals(CastService::class.java.name, shadowOf(phone.app).nextStoppedService.component!!.className)
    }

    @Test
    fun stunHostsResolveToIpv4() {
        val out = page.value("ice:resolve-stun", JSONArray(listOf("stun:localhost:3478", "stun:[::1]:3478", "turn:x:1?transport=udp"))) as JSONArray
        assertEquals(listOf("stun:127.0.0.1:3478", "stun:[::1]:3478", "turn:x:1?transport=udp"), (0 until out.length()).map(out::getString))
        // A host with no IPv4 address is dropped.
        val v6only = Channels.resolveStun(JSONArray(listOf("stuns:h:5349"))) { arrayOf(InetAddress.getByName("::1")) }
        assertEquals(0, v6only.length())
    }

    @Test
    fun aDownloadGoesThroughThePickerOrTheChosenFolderInPieces() {
        // Asked where: the picker.
        val first = page.send("save:begin", "report.txt", JSONObject().put("auto", false))
        assertTrue(phone.until { phone.picker() != null })
        // Choosing Download completes the begin call, whose reply carries the id that every later
        // save call uses.
        phone.answerPicker("Download")
        val id = page.reply(first).getJSONObject("value").getLong("id")
        // One piece arrives as base64 text and the next as a binary frame carrying the same id;
        // they join in order into hello world.
        page.value("save:write", id, Base64.getEncoder().encodeToString("hello ".toByteArray()))
        page.reply(page.frame(1, id, "world".toByteArray()))
        // The content is read only after save:end, since that call finishes the file under
        // shared/Download.
        assertEquals(true, page.value("save:end", id))
        assertEquals("hello world", File(storage, "shared/Download/report.txt").readText())
        // Opening the finished file starts an activity typed text/plain, matching the .txt name.
        assertEquals(true, page.value("save:open", id))
        assertEquals("text/plain", shadowOf(phone.app).nextStartedActivity.type)

        // A chosen folder takes automatic downloads, under a .part name until they are whole.
        File(storage, "shared/Saved").mkdirs()
        // folder:choose waits on the picker too, and its reply is the chosen folder's name.
        val choose = page.send("folder:choose")
        assertTrue(phone.until { phone.picker() != null })
        phone.answerPicker("Saved")
        assertEquals("Saved", page.reply(choose).getString("value"))
        // With a folder chosen, folder:get reports its name and isDefault false.
        assertEquals(JSONObject().put("name", "Saved").put("isDefault", false).toString(), (page.value("folder:get") as JSONObject).toString())
        // With auto true no picker is shown: the id comes back at once, and until the end the file
        // exists only as data.bin.part.
        val auto = (page.value("save:begin", "data.bin", JSONObject().put("auto", true)) as JSONObject).getLong("id")
        assertTrue(File(storage, "shared/Saved/data.bin.part").exists())
        page.value("save:write", auto, "AAEC")
        page.value("save:end", auto)
        // After end the .part suffix is gone and the file holds the three written bytes under its
        // own name.
        assertEquals(3, File(storage, "shared/Saved/data.bin").length())
        // An ended download's id is no longer known, so a late write is refused.
        assertEquals("No such download", error("save:write", auto, "AAEC"))
        assertEquals(true, page.value("folder:forget"))
        // After folder:forget, folder:get reports the default folder again.
        assertEquals(true, (page.value("folder:get") as JSONObject).getBoolean("isDefault"))
    }

    @Test
    fun aKilledProcessLeavesNoHalfWrittenFile() {
        File(storage, "shared/Saved").mkdirs()
        val choose = page.send("folder:choose")
        phone.until { phone.picker() != null }
        phone.answerPicker("Saved")
        page.reply(choose)
        // Starts an automatic download into Saved and never ends it, leaving only the .part file.
        page.value("save:begin", "big.bin", JSONObject().put("auto", true))
        assertTrue(File(storage, "shared/Saved/big.bin.part").exists())
        // The process dies; the next start sweeps what it left.
        phone.launch()
        // Polled with phone.until, since the sweep need not be done when launch returns.
        assertTrue(phone.until { !File(storage, "shared/Saved/big.bin.part").exists() })
    }

    @Test
    fun accountKeysAskThePersonBeforeTheBrowserMayUseThem() {
        // A fixed account id in UUID form; keys:fingerprint below refuses a string that is not
        // one.
        val user = "0f8fad5b-d9cb-469f-a165-70867728950e"
        assertEquals(true, page.value("keys:available"))
        assertEquals("android_keystore", page.value("secrets:backend"))
        // A session derived from password, username, id and pepper is what lets keys:has-session
        // report true for that id.
        assertEquals(true, page.value("keys:derive-session",
            JSONObject().put("password", "pw").put("username", "ana").put("userId", user).put("pepperB64", "AAAA")))
        assertEquals(true, page.value("keys:has-session", user))
        val minted = page.value("keys:mint", user, "bm9kZQ==") as JSONObject
        // Minting for the id and then asking for its identity must give the same pkEdB64 public
        // key.
        assertEquals(minted.getString("pkEdB64"), (page.value("keys:identity", user, "bm9kZQ==") as JSONObject).getString("pkEdB64"))
        page.value("keys:created-here", user)
        // Even for keys marked as created here, browser access starts off.
        assertEquals(false, page.value("keys:browser-access", user))
        // Turning browser access on asks through a system dialog.
        val declined = page.send("keys:set-browser-access", user, true)
        assertTrue(phone.until { phone.dialog() != null })
        assertEquals("Let the browser use this account's keys?", shadowOf(phone.dialog()).message)
        // Declining gives a failed reply with this error and leaves access off; a second request
        // must be made and granted.
        phone.answerDialog(false)
        assertEquals("Declined on this phone.", page.reply(declined).getString("error"))
        val granted = page.send("keys:set-browser-access", user, true)
        assertTrue(phone.until { phone.dialog() != null })
        phone.answerDialog(true)
        assertTrue(page.reply(granted).getBoolean("ok"))
        assertEquals(true, page.value("keys:browser-access", user))
        // Any argument that is not an account id is refused before a lookup.
        assertEquals("Refused: not an account id", error("keys:fingerprint", "nope"))
    }

    @Test
    fun theDeviceKeySignsAndIsForgotten() {
        val pk = page.value("device:ensure") as String
        // A second ensure returns the same public key, so the key is made once and then reused.
        assertEquals(pk, page.value("device:ensure"))
        val signed = page.value("device:sign", "ana") as JSONObject
        // The signed message is the prefix, the user name and the returned timestamp joined by
        // colons; the test rebuilds it and checks the signature with Bouncy Castle's Ed25519
        // verifier against the returned public key.
        val message = "norteno:user_auth:ana:${signed.getLong("timestamp")}".toByteArray()
        val verifier = Ed25519Signer().apply {
            init(false, Ed25519PublicKeyParameters(Base64.getDecoder().decode(pk)))
            update(message, 0, message.size)
        }
        assertTrue(verifier.verifySignature(Base64.getDecoder().decode(signed.getString("signature"))))
        assertEquals(true, page.value("device:forget"))
        // Once forgotten, device:public answers JSON null.
        assertEquals(JSONObject.NULL, page.value("device:public"))
    }

    @Test
    fun theLocalNetworkPermissionIsAskedAndRemembered() {
        // Before any request the status is denied and asked is false.
        assertEquals("""{"permission":"denied","asked":false}""", page.value("lan:status").toString())
        // Posted raw under id 50, so the reply can be read after the permission prompt is
        // answered.
        page.post("""{"id":50,"ch":"lan:permit","args":[]}""")
        assertTrue(phone.until { shadowOf(phone.activity).lastRequestedPermission != null })
        phone.answerPermission(true)
        assertEquals("""{"permission":"granted","asked":true}""", page.reply(50).getJSONObject("value").toString())
        // lan:scan is not an exposed channel, so the generic refusal comes back.
        assertEquals("Refused: no such channel", error("lan:scan"))
    }

    @Test
    fun theBackupDestinationIsCheckedAndKept() {
        assertEquals(JSONObject.NULL, page.value("phonesync:destination"))
        val d = JSONObject().put("account", "ana").put("groupId", "g1").put("groupName", "Family").put("folder", "/Backups/Phone/")
        // Leading and trailing slashes are trimmed: "/Backups/Phone/" is stored as Backups/Phone.
        assertEquals("Backups/Phone", (page.value("phonesync:set-destination", d) as JSONObject).getString("folder"))
        // Parent steps, empty segments and dot segments are each refused; copying d through its
        // text leaves the valid object unchanged for every attempt.
        for (bad in listOf("a/../b", "a//b", "./x")) {
            assertEquals("Refused: bad folder", error("phonesync:set-destination", JSONObject(d.toString()).put("folder", bad)))
        }
        // The account name is checked separately from the folder.
        assertEquals("Refused: bad account", error("phonesync:set-destination", JSONObject(d.toString()).put("account", "../x")))
        // No refused attempt has replaced the stored destination.
        assertEquals("Backups/Phone", (page.value("phonesync:destination") as JSONObject).getString("folder"))
    }
}
