/*
 * Stand-in for the WebView engine's part of androidx.webkit, which Robolectric lacks: the
 * features MainActivity and EngineCheck ask for, the web message listeners and the
 * document-start scripts, recorded in [Engine] so the page's stand-in (Page.kt) posts to the
 * listener as the page would and reads the script that was installed. Robolectric custom shadows,
 * named in src/test/resources/robolectric.properties.
 */
package org.norteno.client.host

import android.content.Context
import android.content.pm.PackageInfo
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** What the engine stand-in holds for a run; [reset] before each. */
object Engine {
    class Listener(val view: WebView, val origins: Set<String>, val listener: WebViewCompat.WebMessageListener)
    class Script(val script: String, val origins: Set<String>)

    /** The features this engine has; all that the app asks for unless a test takes some away. */
    val features = HashSet<String>()
    /** The WebView package; null for a phone without a WebView. */
    var webViewPackage: PackageInfo? = null
    val listeners = HashMap<String, Listener>()
    val scripts = CopyOnWriteArrayList<Script>()
    /** Every script evaluated into the page, in order. */
    val evaluated = CopyOnWriteArrayList<String>()
    /** Every URL loaded, in order. */
    val loads = CopyOnWriteArrayList<String>()
    /** The page's video is fullscreen: shown to the app and not yet hidden. */
    @Volatile var fullscreen = false
    /** The window visibility the engine was last told of (the page pauses when it is not visible). */
    @Volatile var windowVisibility: Int? = null

    fun reset() {
        features.clear()
        features += listOf(
            WebViewFeature.WEB_MESSAGE_LISTENER,
            WebViewFeature.DOCUMENT_START_SCRIPT,
            WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER,
        )
        webViewPackage = PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "131.0" }
        listeners.clear()
        scripts.clear()
        evaluated.clear()
        loads.clear()
        fullscreen = false
        windowVisibility = null
        GooglePlay.present = true
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        @JvmStatic
        @Implementation
        fun addWebMessageListener(view: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            Engine.listeners[name] = Engine.Listener(view, origins, listener)
        }

        @JvmStatic
        @Implementation
        fun addDocumentStartJavaScript(view: WebView, script: String, origins: Set<String>): ScriptHandler {
            val s = Engine.Script(script, origins)
            Engine.scripts += s
            return ScriptHandler { Engine.scripts -= s }
        }

        @JvmStatic
        @Implementation
        fun getCurrentWebViewPackage(context: Context): PackageInfo? = Engine.webViewPackage
    }
}

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String): Boolean = feature in Engine.features
    }
}

/**
 * Every load finishes as the engine's would and is recorded, and enters the history unless it
 * loads the page already shown again; every script evaluated is recorded, not just the last, and
 * so is the window visibility the engine is told of.
 */
@Implements(WebView::class)
class ShadowEngineWebView : ShadowWebView() {
    @Implementation
    override fun loadUrl(url: String) {
        if (copyBackForwardList().currentItem?.url != url) pushEntryToHistory(url)
        Engine.loads += url
        performSuccessfulPageLoadClientCallbacks()
        super.loadUrl(url)
    }

    @Implementation
    fun onWindowVisibilityChanged(visibility: Int) {
        Engine.windowVisibility = visibility
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        Engine.evaluated += script
        super.evaluateJavascript(script, callback)
    }
}

/** Stand-in for Google Play services on the phone: present unless a test says otherwise. */
object GooglePlay {
    @Volatile var present = true
}

@Implements(GoogleApiAvailabilityLight::class)
class ShadowGoogleApiAvailability {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int =
        if (GooglePlay.present) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_MISSING

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minVersion: Int): Int = isGooglePlayServicesAvailable(context)
}
