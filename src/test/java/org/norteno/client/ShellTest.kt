/*
 * Checks the shell around the page after a full launch from Run. It covers the loaded URL and
 * injected constants, the origins the message listener accepts, and which requests and navigations
 * the WebView is allowed. It also covers notification taps, fullscreen video, the file chooser and
 * network callbacks. Page and phone supply input the way the WebView and system would, and Engine
 * records what the app did to the engine (scripts, listeners, evaluated JavaScript) for the
 * assertions. EngineCheckTest removes a WebView feature in prepare, before launch, to see the
 * explanation screen in place of the page.
 */
package org.norteno.client

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import android.widget.TextView
import androidx.webkit.WebViewFeature
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.norteno.client.host.Engine
import org.norteno.client.notify.Notifier
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Launch, engine check, request policy, notification links, fullscreen, file chooser, network. */
@RunWith(RobolectricTestRunner::class)
class ShellTest : Run() {

    @Test
    fun launchLoadsThePageWithTheBridgeAndItsConstants() {
        assertEquals("https://appassets.androidplatform.net/ui/index.html", shadowOf(phone.web).lastLoadedUrl)
        // Constants are JS source text, so the empty hub base appears as two quote characters and
        // the flags as true.
        assertEquals(mapOf("HUB_BASE" to "\"\"", "BINARY" to "true", "CAST" to "true", "BACKUP" to "true"), page.constants())
        assertTrue(Engine.scripts.single().script.contains("nortenoNative"))
        // The listener is reachable from the app-assets origin alone.
        assertEquals(setOf("https://appassets.androidplatform.net"), Engine.listeners.getValue("nortenoNative").origins)
        // The page is padded clear of the system bars.
        val root = phone.web.parent as FrameLayout
        // Bar insets of 24 at the top and 48 at the bottom become the root's padding, with the
        // sides left at 0.
        root.dispatchApplyWindowInsets(android.view.WindowInsets.Builder()
            .setInsets(android.view.WindowInsets.Type.systemBars(), android.graphics.Insets.of(0, 24, 0, 48)).build())
        assertEquals(listOf(0, 24, 0, 48), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun aFrameFromAnotherOriginIsRefusedWithItsId() {
        // A frame from another origin still gets a reply under its id 7, carrying the refusal.
        page.post("""{"id":7,"ch":"ui:locale","args":["en"]}""", origin = "https://evil.example")
        assertEquals("Refused: not the NorteNo interface", page.reply(7).getString("error"))
        // A subframe is refused even from the right origin.
        page.post("""{"id":8,"ch":"ui:locale","args":["en"]}""", mainFrame = false)
        assertFalse(page.reply(8).getBoolean("ok"))
    }

    @Test
    fun appAssetsAreServedAndEverythingElseIsRefused() {
        val index = page.fetch("https://appassets.androidplatform.net/ui/index.html")!!
        assertEquals("text/html", index.mimeType)
        assertTrue(String(index.data.readBytes()).contains("NorteNo"))
        // Only existing files under /ui/ on the asset host are served; a missing one, the bridge
        // script and any other host get 403, and a blob URL gets null.
        assertEquals(403, page.fetch("https://appassets.androidplatform.net/ui/missing.js")!!.statusCode)
        assertEquals(403, page.fetch("https://appassets.androidplatform.net/bridge/norteno-bridge.js")!!.statusCode)
        assertEquals(403, page.fetch("https://tracker.example/pixel.gif")!!.statusCode)
        assertNull(page.fetch("blob:https://appassets.androidplatform.net/1234"))
    }

    @Test
    fun outsideLinksGoToABrowserAndMailToMail() {
        // navigate returns whether the app took the link; its own asset URLs stay in the page.
        assertFalse(page.navigate("https://appassets.androidplatform.net/ui/x"))
        assertTrue(page.navigate("https://example.org/help"))
        val browser = shadowOf(phone.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        assertTrue(page.navigate("mailto:help@example.org"))
        assertEquals(Intent.ACTION_SENDTO, shadowOf(phone.app).nextStartedActivity.action)
        // An intent: link is taken but starts nothing.
        assertTrue(page.navigate("intent://x"))
        assertNull(shadowOf(phone.app).nextStartedActivity)
    }

    @Test
    fun aNotificationLinkMovesThePageWhileItRuns() {
        // The link holds quotes, so the check shows it reaches location.hash escaped as a JS
        // string by JSONObject.quote.
        Notifier.show(phone.app, "chat", 5, "Ana", "hello", "/chat/5?a=\"b\"")
        assertTrue(phone.tapNotification())
        assertEquals("location.hash = ${org.json.JSONObject.quote("/chat/5?a=\"b\"")};", Engine.evaluated.last())
        // A launcher intent carries no link; a tapped notification that starts the app does,
        // followed once the page has loaded.
        assertNull(Notifier.linkOf(Intent(Intent.ACTION_MAIN)))
        Notifier.show(phone.app, "chat", 6, "Ana", "again", "/chat/6")
        phone.close()
        Engine.evaluated.clear()
        assertTrue(phone.tapNotification())
        // With the app closed, the tap starts it again, and the link is applied exactly once after
        // the page loads.
        assertEquals(listOf("location.hash = ${org.json.JSONObject.quote("/chat/6")};"), Engine.evaluated.filter { it.startsWith("location.hash") })
    }

    @Test
    fun fullscreenVideoCoversTheAppAndBackLeavesIt() {
        val chrome = shadowOf(phone.web).webChromeClient
        val video = View(phone.activity)
        var hidden = 0
        // The callback counts hides and calls onHideCustomView itself, as the WebView would.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden++; chrome.onHideCustomView() })
        val root = video.parent as FrameLayout
        assertEquals(View.INVISIBLE, phone.web.visibility)
        // Back while fullscreen ends it: the callback runs once, the video leaves the root, the
        // WebView shows again and the root is back to one child.
        phone.back()
        assertEquals(1, hidden)
        assertNull(video.parent)
        assertEquals(View.VISIBLE, phone.web.visibility)
        assertEquals(1, root.childCount)
        // Back in the page goes back when it can; else the app goes to the background.
        shadowOf(phone.web).setCanGoBack(true)
        phone.back()
        assertEquals(1, shadowOf(phone.web).goBackInvocations)
    }

    @Test
    fun theFileChooserHandsThePickedFilesToThePage() {
        java.io.File(phone.storage, "shared/a.txt").writeText("a")
        java.io.File(phone.storage, "shared/b.txt").writeText("b")
        // Starts non-null, so the later null check proves the cancel was delivered.
        var chosen: Array<Uri>? = arrayOf()
        assertTrue(page.fileInput(multiple = true) { chosen = it })
        assertTrue(phone.until { phone.picker() != null })
        assertTrue(phone.picker()!!.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        phone.answerPicker("a.txt", "b.txt")
        assertTrue(phone.until { chosen?.size == 2 })
        // A cancel reaches the page as null.
        page.fileInput(multiple = true) { chosen = it }
        assertTrue(phone.until { phone.picker() != null })
        // Answering with no names is a cancel.
        phone.answerPicker()
        assertTrue(phone.until { chosen == null })
    }

    @Test
    fun networkChangesReachThePage() {
        // A metered Wi-Fi network reaches the page as evaluated JavaScript with unmetered: false.
        phone.wifi(unmetered = false)
        assertTrue(phone.until { Engine.evaluated.any { it.contains("unmetered: false") } })
        // A change of default network is passed on in a script naming norteno-default-network.
        phone.switchNetwork()
        assertTrue(phone.until { Engine.evaluated.any { it.contains("norteno-default-network") } })
    }
}

/** A WebView without the needed features gets an explanation instead. */
@RunWith(RobolectricTestRunner::class)
class EngineCheckTest : Run() {
    /**
     * Runs before launch, so the activity starts without DOCUMENT_START_SCRIPT.
     */
    override fun prepare() {
        Engine.features.remove(WebViewFeature.DOCUMENT_START_SCRIPT)
    }

    @Test
    fun anOldWebViewGetsAnExplanationAndBackStillWorks() {
        val content = phone.activity.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        // The content is a TextView asking for a WebView update, and no message listener is added.
        assertTrue((content as TextView).text.contains("Update Android System WebView"))
        assertTrue(Engine.listeners.isEmpty())
        phone.back()
        // Back on the explanation screen leaves the activity in place.
        assertNotNull(phone.activity)
    }
}
