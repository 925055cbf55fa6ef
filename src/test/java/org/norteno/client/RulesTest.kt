/*
 * Checks the rules the app's jobs depend on, each with inputs placed at the edge where the rule's
 * answer changes. Nothing is launched: each test builds the object under test directly. Text
 * loading gets a recording lambda, Pickers and EngineCheck get a Robolectric activity, range
 * serving reads an in-memory stream, and the backup planners take DriveFile and Photo values with
 * UTC fixed. Engine is reset before its features are removed, so the engine check starts from a
 * complete set.
 */
package org.norteno.client

import android.app.Activity
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.norteno.client.drive.DriveFile
import org.norteno.client.drive.DriveLedger
import org.norteno.client.drive.DrivePlan
import org.norteno.client.drive.WhatsApp
import org.norteno.client.host.Engine
import org.norteno.client.photos.Photo
import org.norteno.client.photos.PhotoChannels
import org.norteno.client.photos.PhotoPlan
import org.norteno.client.shell.EngineCheck
import org.norteno.client.shell.NativeText
import org.norteno.client.shell.Pickers
import org.norteno.client.shell.UiAssets
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the jobs rest on, each where it breaks. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun nativeTextFallsBackToEnglishThenToTheKeyAndLoadsEachCatalogueOnce() {
        val loads = ArrayList<String>()
        // The loader records every code it is asked for, so the final list shows which catalogues
        // were fetched and in what order.
        val text = NativeText { code ->
            loads += code
            when (code) {
                "en" -> "export default {\n  \"dialog.ok\": \"OK\",\n  \"dialog.cancel\": \"Cancel\"\n};"
                "es" -> "export default { \"dialog.ok\": \"Aceptar\" };"
                "de" -> "export default { broken"
                else -> null
            }
        }
        // es supplies its own dialog.ok but falls back to English for dialog.cancel; broken de and
        // missing fr give English, and a key found nowhere comes back as itself.
        assertEquals("Aceptar", text.get("dialog.ok", "es"))
        assertEquals("Cancel", text.get("dialog.cancel", "es"))
        assertEquals("OK", text.get("dialog.ok", "de"))
        assertEquals("OK", text.get("dialog.ok", "fr"))
        assertEquals("push.unknown", text.get("push.unknown", "es"))
        text.get("dialog.ok", "es")
        // The repeat es lookup adds nothing, en is loaded once though used four times, and de and
        // fr each appear once though they failed, so failed loads are remembered too.
        assertEquals(listOf("es", "en", "de", "fr"), loads)
    }

    @Test
    fun uiAssetsServeOnlyWhatIsUnderUi() {
        val assets = UiAssets(RuntimeEnvironment.getApplication())
        assertEquals("text/html", assets.handle("index.html")!!.mimeType)
        assertEquals("text/javascript", assets.handle("locales/en.js")!!.mimeType)
        // Empty, missing, parent-escaping, doubled-slash and dot-led paths all get null; the path
        // is the assertion message, naming the case that failed.
        for (path in listOf("", "missing.html", "../bridge/norteno-bridge.js", "locales/../../bridge/norteno-bridge.js", "locales//en.js", "./index.html")) {
            assertNull(path, assets.handle(path))
        }
    }

    @Test
    fun pickersClaimOnlyTheirOwnRequestCodes() {
        val pickers = Pickers(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Codes outside the pickers' own give false, leaving them to another handler, while
        // Pickers.FIRST is claimed even on a cancel.
        assertFalse(pickers.deliver(10, Activity.RESULT_OK, null))
        assertFalse(pickers.deliver(4209, Activity.RESULT_OK, null))
        assertTrue(pickers.deliver(Pickers.FIRST, Activity.RESULT_CANCELED, null))
    }

    @Test
    fun theEngineCheckNamesWhatIsMissing() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        Engine.reset()
        // After reset nothing is missing; each removal that follows makes problem return a message
        // naming the gap.
        assertNull(EngineCheck.problem(activity))
        Engine.features.remove(WebViewFeature.WEB_MESSAGE_LISTENER)
        assertTrue(EngineCheck.problem(activity)!!.contains("pass messages"))
        Engine.webViewPackage = null
        // With no WebView package, the message leads with that, ahead of the missing listener
        // feature.
        assertTrue(EngineCheck.problem(activity)!!.startsWith("This phone has no working WebView."))
    }

    @Test
    fun bytesAreServedWholeOrByRange() {
        // Ten bytes with a declared length of 10, so every case can be compared with an exact
        // slice.
        fun serve(range: String?) = PhotoChannels.serveRange(ByteArrayInputStream("0123456789".toByteArray()), 10, "text/plain", range)
        serve(null).let {
            assertEquals(200, it.statusCode)
            assertEquals("bytes", it.responseHeaders["Accept-Ranges"])
            assertEquals("0123456789", String(it.data.readBytes()))
        }
        // The range end is inclusive: 3-5 gives the three bytes 345 and the header bytes 3-5/10.
        serve("bytes=3-5").let {
            assertEquals(206, it.statusCode)
            assertEquals("bytes 3-5/10", it.responseHeaders["Content-Range"])
            assertEquals("345", String(it.data.readBytes()))
        }
        // A start equal to the length is out of range, and the suffix form -3 gets 416 as well.
        assertEquals(416, serve("bytes=10-").statusCode)
        assertEquals(416, serve("bytes=-3").statusCode)
    }

    private fun file(docId: String, sub: String, name: String, size: Long = 5, modified: Long = 1_000) =
        DriveFile("content://tree", docId, sub, name, size, modified, "text/plain")

    @Test
    fun theFilesBackupRefusesVolumesAndAppPrivateTrees() {
        // pathOf drops the volume id before the colon.
        assertEquals("Documents/Work", DrivePlan.pathOf("primary:Documents/Work"))
        assertTrue(DrivePlan.refusal("primary:")!!.contains("whole storage volume"))
        // A bare volume is refused, as are Android/data and Android/obb on any volume, while
        // Android/database passes, so the match is on whole folder names rather than a text
        // prefix.
        assertTrue(DrivePlan.refusal("1234-ABCD:Android/data/com.app")!!.contains("Android/data"))
        assertTrue(DrivePlan.refusal("primary:Android/obb") != null)
        assertNull(DrivePlan.refusal("primary:Android/database"))
        assertNull(DrivePlan.refusal("primary:Documents"))
    }

    @Test
    fun theFilesPlanSkipsWhatIsSentOrPhotographedAndRenamesEdits() {
        val zone = TimeZone.getTimeZone("UTC")
        // A ledger entry for a.txt with the same modified time and size as its file, so it reads
        // as already sent.
        val sent = DriveLedger.Entry("primary:D/a.txt", 1_000, 5, "h", "d", "a.txt", 0)
        val files = listOf(
            file("primary:D/a.txt", "", "a.txt"),
            file("primary:D/b.txt", "x", "b.txt", modified = 3_000),
            file("primary:DCIM/Camera/p.jpg", "", "p.jpg"),
            file("primary:D/.hidden", "", ".hidden", modified = 2_000),
        )
        // The lookup finds only a.txt, the set holds p.jpg's lowercased path as already
        // photographed, and Top names the tree. a.txt and p.jpg drop out; b.txt (3000) comes
        // before .hidden (2000).
        val plan = DrivePlan.plan(files, "base", mapOf("content://tree" to "Top"), { if (it == sent.docId) sent else null },
            setOf("dcim/camera/p.jpg"), zone) { _, _ -> true }
        // Newest first; an unsafe name gets a safe one.
        assertEquals(listOf("base/Top/x", "base/Top"), plan.map { it.dir })
        assertEquals("b.txt", plan[0].name)
        // .hidden is renamed file- plus twelve hex digits.
        assertTrue(plan[1].name.matches(Regex("file-[0-9a-f]{12}")))
        // Same size, other stamps: the same bytes are skipped, other bytes go again as edited.
        val moved = listOf(file("primary:D/a.txt", "", "a.txt", modified = 60_000))
        assertTrue(DrivePlan.plan(moved, "base", emptyMap(), { sent }, emptySet(), zone) { _, _ -> true }.isEmpty())
        val edited = DrivePlan.plan(moved, "base", emptyMap(), { sent }, emptySet(), zone) { _, _ -> false }.single()
        assertTrue(edited.edited)
        // 60000 ms after the epoch in UTC is 19700101-000100, placed after -edited- and before the
        // extension.
        assertEquals("a-edited-19700101-000100.txt", edited.name)
        // A dot early in a long name leaves the suffix too long for any of the base.
        val long = "a." + "b".repeat(120)
        // The result is capped at 128 characters: the 25-character "a-edited-19700101-000100."
        // leaves room for only 103 of the extension's 120 b's.
        assertEquals("a-edited-19700101-000100." + "b".repeat(103), DrivePlan.editedName(file("x", "", long, modified = 60_000), zone))
        // The photo planner's edited names keep the same 128-character cap.
        assertEquals(128, PhotoPlan.editedName(Photo(1, long, 5, 0, 0, 60, "c", "image/jpeg"), zone).length)
    }

    @Test
    fun whatsAppTakesOnlyItsFolderAndItsChatBackups() {
        // Only the WhatsApp folder itself is accepted, not the package folder above it nor any
        // other tree.
        assertNull(WhatsApp.refusal("primary:Android/media/com.whatsapp/WhatsApp"))
        assertTrue(WhatsApp.refusal("primary:Android/media/com.whatsapp") != null)
        assertTrue(WhatsApp.refusal("primary:Documents") != null)
        val db = file("x", "Databases", "msgstore.db.crypt14")
        val media = file("y", "Media/WhatsApp Images", "img.jpg")
        val other = file("z", ".Shared", "tmp")
        // Databases files are taken with the flag off and are in the restore set; media is taken
        // only with the second argument true and is never restorable; .Shared is never taken.
        assertTrue(WhatsApp.include(db, false) && WhatsApp.inRestoreSet(db))
        assertFalse(WhatsApp.include(media, false))
        assertTrue(WhatsApp.include(media, true))
        assertFalse(WhatsApp.inRestoreSet(media))
        assertFalse(WhatsApp.include(other, true))
    }
}
