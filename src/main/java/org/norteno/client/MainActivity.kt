package org.norteno.client

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Insets
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.Toast

import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch

import org.json.JSONObject
import org.norteno.client.bridge.Bridge
import org.norteno.client.bridge.Channels
import org.norteno.client.bridge.KeyChannels
import org.norteno.client.cast.CastChannels
import org.norteno.client.cast.CastService
import org.norteno.client.drive.DriveChannels
import org.norteno.client.drive.DriveKind
import org.norteno.client.hub.HubClient
import org.norteno.client.keys.SecretStore
import org.norteno.client.notify.Notifier
import org.norteno.client.notify.PushChannels
import org.norteno.client.notify.PushState
import org.norteno.client.phonesync.CalendarSource
import org.norteno.client.phonesync.ContactSource
import org.norteno.client.phonesync.DestinationChannels
import org.norteno.client.phonesync.DocChannels
import org.norteno.client.phonesync.Profiles
import org.norteno.client.photos.BackupService
import org.norteno.client.photos.PhotoChannels
import org.norteno.client.save.SaveSinks
import org.norteno.client.shell.EngineCheck
import org.norteno.client.shell.LocalNetwork
import org.norteno.client.shell.NativeText
import org.norteno.client.shell.Pickers
import org.norteno.client.shell.ShellWebView
import org.norteno.client.shell.UiAssets

/**
 * Hosts NorteNo's packaged web UI in a WebView and answers its native requests: system pickers,
 * downloads, casting, push, backups and the local network.
 */
class MainActivity : Activity() {

    private var playing = false

    private var casting = false

    /** Whether this phone carries the backup channels (photos, drives, contacts, calendar). */
    private var backups = false

    /** Surfaces currently backing up; the backup keep-alive stays up while any remain. */
    private val syncers = HashSet<String>()

    private val syncing get() = syncers.isNotEmpty()

    private lateinit var channels: Channels

    private var network: ConnectivityManager.NetworkCallback? = null
    private lateinit var cast: CastChannels

    private lateinit var lan: LocalNetwork
    private lateinit var push: PushChannels

    private var docs: List<DocChannels> = emptyList()
    private var drives: List<DriveChannels> = emptyList()
    private lateinit var photos: PhotoChannels
    /**
     * Kept so the script can be removed before it is installed again.
     */
    private var shim: ScriptHandler? = null
    private val pickers = Pickers(this)

    private lateinit var hub: HubClient
    private val text = NativeText { code ->
        try {
            // A missing locale file gives null.
            assets.open("ui/locales/$code.js").bufferedReader().use { it.readText() }
        } catch (_: IOException) {
            null
        }
    }

    private lateinit var web: ShellWebView
    private lateinit var root: FrameLayout

    /** The page has gone full screen and owns the view it handed us. */
    private var fullscreen: View? = null
    /**
     * Kept so back can end fullscreen.
     */
    private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null

    /** A notification link that arrived before the page was up. */
    private var pendingLink: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this).also { setContentView(it) }
        applyInsets(root)
        // Keep the splash up briefly on a fresh launch.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) holdSplash()
        // Returning here leaves hub, web, cast, lan and photos unset. That is why onNewIntent,
        // onRequestPermissionsResult and onDestroy check isInitialized.
        EngineCheck.problem(this)?.let { reason ->
            setContentView(EngineCheck.screen(this, reason))
            return
        }

        hub = HubClient(getSharedPreferences("shell", MODE_PRIVATE))

        web = ShellWebView(this).also { root.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        configure(web)

        // channels is assigned further down. These lambdas read channels.locale only when called,
        // which is after onCreate has finished.
        val keys = KeyChannels(SecretStore(this), ::confirmNatively) {
            text.get("native.declined", channels.locale)
        }
        // The intent is started on the UI thread; the request arrives off it.
        val sinks = SaveSinks(
            this,
            getSharedPreferences("downloads", MODE_PRIVATE),
            pickers,
        ) { intent -> runOnUiThread { startActivity(intent) } }
        // Sweep what a killed process left behind, off the startup path.
        Thread { sinks.cleanUpAfterAKilledProcess() }.start()

        cast = CastChannels(
            context = this,
            onCasting = { on -> runOnUiThread { casting = on; keepAlive() } },
            tell = { m -> runOnUiThread { Toast.makeText(this, m, Toast.LENGTH_LONG).show() } },
        )

        // The backup channels exist only on a personal profile.
        backups = Profiles.isPersonal(this)

        // Shared by the photo library, the drives and the documents.
        val destinations = DestinationChannels(getSharedPreferences(DestinationChannels.PREFS, MODE_PRIVATE))
        // Built even without backups, because report() in watchNetwork reads its unmetered().
        // Channels and the request interceptor use it only when backups is set.
        photos = PhotoChannels(
            this,
            getSharedPreferences("photosync", MODE_PRIVATE),
            destinations,
            File(filesDir, "photosync"),
        ) { on, line -> runOnUiThread { backup("photos", on, line) } }
        // One channel per drive kind, each with its own preferences and folder.
        drives = if (!backups) {
            emptyList()
        } else {
            listOf(DriveKind.FILES, DriveKind.WHATSAPP).map { kind ->
                DriveChannels(
                    kind,
                    this,
                    getSharedPreferences(kind.prefix, MODE_PRIVATE),
                    File(filesDir, kind.prefix),
                    destinations,
                    pickers,
                    { photos.backedUpPaths() },
                    { photos.unmetered() },
                ) { on, line -> runOnUiThread { backup(kind.suffix, on, line) } }
            }
        }
        // Contacts and the calendar read what this phone already has.
        docs = if (!backups) {
            emptyList()
        } else {
            listOf(
                DocChannels(
                    "contactsync",
                    this,
                    getSharedPreferences("contactsync", MODE_PRIVATE),
                    destinations,
                    File(cacheDir, "contactsync"),
                    ContactSource(this),
                    10,
                    4209,
                ),
                DocChannels(
                    "calendarsync",
                    this,
                    getSharedPreferences("calendarsync", MODE_PRIVATE),
                    destinations,
                    File(cacheDir, "calendarsync"),
                    CalendarSource(this),
                    12,
                    4211,
                ),
            )
        }

        lan = LocalNetwork(this, getSharedPreferences("shell", MODE_PRIVATE))

        channels = Channels(
            hub = hub,
            onHubChanged = { runOnUiThread { reloadForHub() } },
            hasCatalogue = { tag -> hasAsset("ui/locales/$tag.js") },
            keys = keys,
            saves = sinks,
            cast = cast,
            // Music playback holds the same keep-alive a cast does.
            onPlayback = { on -> runOnUiThread { playing = on; keepAlive() } },
            push = PushChannels(
                activity = this,
                state = PushState(getSharedPreferences(PushState.PREFS, MODE_PRIVATE)),
                labels = {
                    mapOf(
                        "chat" to text.get("push.channel_chat", channels.locale),
                        "account" to text.get("push.channel_other", channels.locale),
                    )
                },
            ).also { push = it },
            photos = if (backups) photos else null,
            destinations = if (backups) destinations else null,
            docs = docs,
            drives = drives,
            lan = lan,
        )

        WebViewCompat.addWebMessageListener(
            web,
            Bridge.PORT,
            setOf("https://appassets.androidplatform.net"),
            Bridge(channels),
        )

        // Warm the cast control up early so it is ready when the page asks for it.
        cast.control.warmUp()

        // Must follow the creation of cast and the setting of backups, which the shim reads.
        // Document-start scripts apply only to loads made after they are added, so it also
        // precedes loadUrl.
        installShim()
        // A link from the notification that started the app is followed once the page has loaded.
        pendingLink = Notifier.linkOf(intent)
        web.loadUrl("https://appassets.androidplatform.net/ui/index.html")
        // Registered last: photos and web are already set when a callback first runs report().
        watchNetwork()
    }

    /** A notification tapped while the app runs moves the page to its link. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // If the engine check stopped onCreate, there is no page and the link is dropped.
        Notifier.linkOf(intent)?.let { if (this::web.isInitialized) goTo(it) }
    }

    /** Moves the page by setting its location hash. */
    private fun goTo(link: String) {
        // Quoted the same way, so quotes or backslashes in the link stay inside the string.
        web.evaluateJavascript("location.hash = ${JSONObject.quote(link)};", null)
    }

    private fun configure(webView: WebView) {
        WebView.setWebContentsDebuggingEnabled(false)
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mediaPlaybackRequiresUserGesture = false
            setSupportMultipleWindows(false)
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        val assets =
            WebViewAssetLoader.Builder()
                .setDomain("appassets.androidplatform.net")
                .addPathHandler("/ui/", UiAssets(this))
                .build()

        webView.webViewClient =
            object : WebViewClientCompat() {
                override fun onPageFinished(view: WebView, url: String) {
                    // The page is up: deliver a link that arrived before it was.
                    pendingLink?.let { pendingLink = null; goTo(it) }
                }

                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? {
                    val url = request.url
                    // Backup photos come from the photos channel, with byte ranges; refused when
                    // backups are off.
                    if (url.host == "appassets.androidplatform.net" && url.path?.startsWith("/photosync/") == true) {
                        // Refused both when backups are off and when the channel returns null for
                        // the path.
                        return photos.takeIf { backups }?.serve(url.path.orEmpty(), rangeOf(request)) ?: refused()
                    }
                    // A drive's files are served the same way, under the drive's own path.
                    drives.firstOrNull {
                        url.host == "appassets.androidplatform.net" && url.path?.startsWith(it.path) == true
                    }?.let {
                        return it.serve(url.path.orEmpty(), rangeOf(request)) ?: refused()
                    }
                    // Contact and calendar exports come from whichever channel answers the path.
                    if (url.host == "appassets.androidplatform.net" && url.path?.startsWith("/phonesync/") == true) {
                        // Returns the first non-null answer. A path no doc channel answers is
                        // refused.
                        return docs.firstNotNullOfOrNull { it.serve(url.path.orEmpty()) }
                            ?: refused()
                    }
                    if (url.host == "appassets.androidplatform.net") {
                        // Only /ui/ is registered with the loader, so any other path on this host
                        // gets a 403.
                        return assets.shouldInterceptRequest(url) ?: refused()
                    }
                    // Blob and data URLs the page made itself load as usual.
                    if (url.scheme == "blob" || url.scheme == "data") return null
                    // Everything else is refused.
                    return refused()
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    val url = request.url
                    // Navigation within the app origin stays in the WebView.
                    if (url.host == "appassets.androidplatform.net") return false
                    // Outside links leave for a real browser: the engine never navigates away.
                    if (request.isForMainFrame && (url.scheme == "https" || url.scheme == "http")) {
                        openExternally(url)
                    }
                    // Mail links go to a mail client.
                    if (request.isForMainFrame && url.scheme == "mailto") openMail(url)
                    // Cancels every other navigation in the WebView. Subframe loads and other
                    // schemes are simply dropped.
                    return true
                }
            }

        webView.webChromeClient =
            object : WebChromeClient() {
                // Camera, microphone and every other page permission request is denied.
                override fun onPermissionRequest(request: PermissionRequest) = request.deny()

                // Fullscreen video: host the page's view over the app and hide the system bars.
                // Back exits it.
                override fun onShowCustomView(view: View, cb: CustomViewCallback) {
                    // A second show without a hide replaces the old view instead of stacking it.
                    fullscreen?.let(root::removeView)
                    fullscreen = view
                    fullscreenCallback = cb
                    root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                    webView.visibility = View.INVISIBLE
                    // fullscreen is set first, so the insets pass triggered here drops the
                    // padding.
                    setFullscreenBars(true)
                }

                override fun onHideCustomView() {
                    fullscreen?.let(root::removeView)
                    fullscreen = null
                    fullscreenCallback = null
                    webView.visibility = View.VISIBLE
                    // fullscreen is already null here, so the padding returns.
                    setFullscreenBars(false)
                }

                // Files are attached only through the platform's picker;
                // nothing is read ahead of a person choosing it.
                override fun onShowFileChooser(
                    view: WebView,
                    callback: ValueCallback<Array<Uri>?>,
                    params: FileChooserParams,
                ): Boolean {
                    val intent =
                        Intent(Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("*/*")
                            .putExtra(
                                Intent.EXTRA_ALLOW_MULTIPLE,
                                params.mode == FileChooserParams.MODE_OPEN_MULTIPLE,
                            )
                    // pickers.run blocks until a result, so it runs on its own thread. Returning
                    // true obliges us to call the callback exactly once, which happens on the UI
                    // thread.
                    Thread {
                        val data = pickers.run(intent)
                        // Clip data before data: a picker may carry both.
                        val uris =
                            data?.clipData?.takeIf { it.itemCount > 0 }?.let {
                                    clip -> List(clip.itemCount) { i -> clip.getItemAt(i).uri }
                                }
                                ?: data?.data?.let(::listOf)
                        // An empty or missing choice becomes null, which the WebView takes as a
                        // cancel.
                        val chosen = uris?.takeIf { it.isNotEmpty() }?.toTypedArray()
                        runOnUiThread { callback.onReceiveValue(chosen) }
                    }.start()
                    return true
                }

                // Console output from the page is dropped.
                override fun onConsoleMessage(m: ConsoleMessage) = true
            }
    }

    /**
     * Installs the bridge script at document start for the app's origin, preceded by the shell's
     * constants. Reinstalled when the hub changes.
     */
    private fun installShim() {
        // Drops the previous registration, so a reload for a new hub does not run two copies of
        // the bridge.
        shim?.remove()
        val bridge =
            assets.open("bridge/norteno-bridge.js").bufferedReader().use { it.readText() }
        // Binary messages only where the engine supports array buffers.
        val binary =
            WebViewFeature.isFeatureSupported(
                WebViewFeature.WEB_MESSAGE_ARRAY_BUFFER,
            )
        // Cast is offered only when its control is available here.
        val castOk = cast.control.available()
        // JSONObject.quote yields a quoted, escaped string literal, so quotes or newlines in the
        // base cannot end the literal. The flags are plain booleans, for example "const BACKUP =
        // false;".
        val shim =
            "const HUB_BASE = ${JSONObject.quote(hub.base)};\n" +
                "const BINARY = $binary;\n" +
                "const CAST = $castOk;\n" +
                "const BACKUP = $backups;\n"
        this.shim =
            WebViewCompat.addDocumentStartJavaScript(
                web,
                "(function(){$shim$bridge\n})();",
                setOf("https://appassets.androidplatform.net"),
            )
    }

    /** Reinstalls the shim with the new hub base and reloads the UI. */
    private fun reloadForHub() {
        installShim()
        web.loadUrl("https://appassets.androidplatform.net/ui/index.html")
    }

    /**
     * Asks the person through a system dialog. Blocks the calling thread until the dialog is
     * dismissed; true only when OK was chosen.
     */
    private fun confirmNatively(key: String): Boolean {
        val latch = CountDownLatch(1)
        var granted = false
        runOnUiThread {
            AlertDialog.Builder(this)
                .setMessage(text.get(key, channels.locale))
                .setPositiveButton(text.get("dialog.ok", channels.locale)) { _, _ -> granted = true }
                .setNegativeButton(text.get("dialog.cancel", channels.locale), null)
                .setOnDismissListener {
                    web.requestFocus()
                    // Every way out of the dialog counts down: OK, Cancel, back or a tap outside.
                    // The OK click sets granted before the dismiss, and the latch makes that write
                    // visible to the waiting thread.
                    latch.countDown()
                }
                .show()
        }
        // Must be called off the UI thread. On it, the dialog block above runs inline, and this
        // wait then blocks the thread that has to deliver the dismiss, so it never returns.
        latch.await()
        return granted
    }

    @Deprecated("Activity results for the system pickers; the platform API, kept for minSdk 26.")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // False when the request code is not one the pickers issued.
        if (!pickers.deliver(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /** One foreground service holds the process while casting or playing music. */
    private fun keepAlive() {
        // Backups keep the page visible but have their own service, so only casting and playing
        // decide CastService below.
        web.setKeepVisible(casting || playing || syncing)
        val intent = Intent(this, CastService::class.java)
        if (!casting && !playing) {
            stopService(intent)
            return
        }
        val noun = when {
            casting -> "Casting on this Wi-Fi"
            else -> text.get("music.queue_title", channels.locale)
        }
        intent.putExtra(CastService.EXTRA_TEXT, noun)
        // A backgrounded app may be refused a foreground service start.
        try {
            // Started only when casting or playing. The notice names casting ahead of music.
            startForegroundService(intent)
        } catch (e: IllegalStateException) {
            Log.w("NorteNo", "keep-alive refused: $e")
        }
    }

    /** Tracks which surfaces are backing up and keeps the backup service's notice in step. */
    private fun backup(who: String, on: Boolean, line: String) {
        val intent = Intent(this, BackupService::class.java)
        // Taken before the set changes, so the steps below can tell a start and a stop from a line
        // update. For example, photos on starts the service; a drive on while photos runs only
        // updates the line; photos off while the drive runs changes nothing; the last one off
        // stops the service.
        val was = syncing
        if (on) syncers.add(who) else syncers.remove(who)
        // The service is already up: only its line changes.
        if (on && was) {
            BackupService.update(this, line)
            return
        }
        // Covers a repeated off for a surface already gone and an off that leaves others running.
        if (syncing == was) return
        if (on) {
            try {
                startForegroundService(intent.putExtra(BackupService.EXTRA_TEXT, line))
            } catch (e: IllegalStateException) {
                Log.w("NorteNo", "backup keep-alive refused: $e")
            }
        } else {
            stopService(intent)
        }
        // Recomputes keep-visible, which also counts syncing. The foreground CastService is still
        // tied only to casting and playing.
        keepAlive()
    }

    /** Tells the page when the default network changes and when meteredness changes. */
    private fun watchNetwork() {
        var unmetered: Boolean? = null
        var bound: Network? = null
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(net: Network) {
                // The first call reports the network we started on; only a switch is news.
                val cutover = bound != null && bound != net
                bound = net
                // Network callbacks arrive off the UI thread, and the WebView may only be used on
                // it.
                if (cutover) runOnUiThread {
                    if (this@MainActivity::web.isInitialized) {
                        web.evaluateJavascript("window.dispatchEvent(new Event('norteno-default-network'));", null)
                    }
                }
            }

            override fun onCapabilitiesChanged(net: Network, caps: NetworkCapabilities) = report()
            override fun onLost(net: Network) = report()

            // Reports only a change in meteredness.
            private fun report() {
                val value = photos.unmetered()
                // unmetered starts as null, so the first report always reaches the page.
                if (value == unmetered) return
                unmetered = value
                runOnUiThread {
                    if (this@MainActivity::web.isInitialized) web.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('norteno-network'," +
                            " { detail: { unmetered: $value } }));",
                        null,
                    )
                }
            }
        }
        try {
            getSystemService(ConnectivityManager::class.java)
                .registerDefaultNetworkCallback(callback)
            // Kept only when registration succeeded, so onDestroy unregisters nothing it never
            // registered.
            network = callback
        } catch (e: Exception) {
            Log.w("NorteNo", "no network callback: $e")
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // Each channel that asked for a permission claims its own result.
        if (this::photos.isInitialized && photos.deliverPermission(requestCode)) return
        if (this::lan.isInitialized && lan.deliverPermission(requestCode)) return
        if (this::push.isInitialized && push.deliverPermission(requestCode)) return
        if (docs.any { it.deliverPermission(requestCode) }) return
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** Byte ranges arrive as a query parameter. */
    private fun rangeOf(request: WebResourceRequest): String? =
        request.url.getQueryParameter("range")?.let { "bytes=$it" }

    /** False for any failure to open the asset. */
    private fun hasAsset(path: String): Boolean =
        try {
            // Only checks that the asset opens; nothing is read.
            assets.open(path).close()
            true
        } catch (_: IOException) {
            false
        }

    private fun refused() =
        WebResourceResponse("text/plain", "utf-8", 403, "Forbidden", mapOf(), "".byteInputStream())

    private fun openMail(url: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_SENDTO, url))
        } catch (_: ActivityNotFoundException) {
            Log.w("NorteNo", "no mail application")
        }
    }

    private fun openExternally(url: Uri) {
        val intent =
            Intent(Intent.ACTION_VIEW, url)
                .addCategory(Intent.CATEGORY_BROWSABLE)
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Log.w("NorteNo", "no browser for $url")
        }
    }

    /** Holds back drawing until SPLASH_MS have passed. */
    private fun holdSplash() {
        val until = SystemClock.uptimeMillis() + SPLASH_MS
        root.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Returning false cancels this frame. For example, with uptime at 10_000 ms,
                    // drawing resumes from 10_500.
                    if (SystemClock.uptimeMillis() < until) return false
                    root.viewTreeObserver.removeOnPreDrawListener(this)
                    return true
                }
            },
        )
    }

    private fun applyInsets(view: View) {
        view.setOnApplyWindowInsetsListener { v, insets ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // In fullscreen the page's view covers the area under the bars. Otherwise the
                // padding covers the bars, the keyboard and the cutout.
                val bars =
                    if (fullscreen != null) Insets.NONE
                    else insets.getInsets(
                        WindowInsets.Type.systemBars() or
                            WindowInsets.Type.ime() or
                            WindowInsets.Type.displayCutout(),
                    )
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            } else {
                @Suppress("DEPRECATION")
                v.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom,
                )
            }
            // Returned unconsumed, so child views still receive them.
            insets
        }
    }

    /** Hides the system bars in fullscreen; a swipe reveals them transiently. */
    private fun setFullscreenBars(on: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // With no controller yet, neither the bars nor the padding are changed.
            val controller = window.insetsController ?: return
            if (on) {
                controller.hide(WindowInsets.Type.systemBars())
                controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                controller.show(WindowInsets.Type.systemBars())
            }
        }
        // Re-run the insets listener so the padding follows the change.
        root.requestApplyInsets()
    }

    /** Leaves fullscreen, else goes back in the WebView, else moves the app to the background. */
    @Deprecated("The platform's back key handler, kept for minSdk 26.")
    override fun onBackPressed() {
        if (fullscreen != null) {
            // Tells the engine to leave fullscreen; the view and the bars are restored in
            // onHideCustomView.
            fullscreenCallback?.onCustomViewHidden()
            return
        }
        if (this::web.isInitialized && web.canGoBack()) {
            web.goBack()
            return
        }
        // Backgrounds the task without finishing the activity, so casting and playback keep their
        // page.
        moveTaskToBack(true)
    }

    override fun onDestroy() {
        if (this::cast.isInitialized && cast.relay.active) cast.relay.stop()
        // Both flags are cleared before keepAlive, so it stops CastService.
        if (casting || playing) {
            casting = false
            playing = false
            keepAlive()
        }
        if (syncing) {
            // Cleared before keepAlive, so keep-visible drops as well.
            syncers.clear()
            stopService(Intent(this, BackupService::class.java))
            keepAlive()
        }
        network?.let {
            try {
                getSystemService(ConnectivityManager::class.java)
                    .unregisterNetworkCallback(it)
            } catch (_: Exception) {
            }
        }
        if (this::web.isInitialized) {
            // Detached from the layout before destroy.
            root.removeView(web)
            web.destroy()
        }
        super.onDestroy()
    }

    companion object {
        /** Minimum time the launch splash stays up. */
        private const val SPLASH_MS = 500L
    }
}
