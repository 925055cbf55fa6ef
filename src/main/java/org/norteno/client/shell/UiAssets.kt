/*
 * Serves files from the packaged ui/ asset folder to the WebView asset loader: [handle] screens
 * the requested path, opens ui/<path> from the assets and wraps the stream in a response typed by
 * [mimeOf] from the extension.
 */
package org.norteno.client.shell

import android.content.Context
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewAssetLoader
import java.io.IOException

/** Serves the packaged UI, assets/ui/<path>, for the asset loader's /ui/ path. */
class UiAssets(private val context: Context) : WebViewAssetLoader.PathHandler {

    /** Null for a missing file or a path that would leave ui/. */
    override fun handle(path: String): WebResourceResponse? {
        val parts = path.split('/')
        // Every segment is checked, so "a/../b", "./x", "a//b", a trailing slash or any backslash
        // all get null, while "css/app.css" passes.
        if (path.isEmpty() || parts.any { it.isEmpty() || it == "." || it == ".." || it.contains('\\') }) return null
        val stream = try {
            context.assets.open("ui/$path")
        } catch (_: IOException) {
            return null
        }
        return WebResourceResponse(mimeOf(path), null, stream)
    }

    companion object {
        /**
         * Only the text after the last dot counts, lowercased: "App.MIN.JS" gives text/javascript,
         * and a name with no dot gives "" and so application/octet-stream.
         */
        fun mimeOf(path: String): String = when (path.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html"
            "js", "mjs" -> "text/javascript"
            "css" -> "text/css"
            "json", "map" -> "application/json"
            "webmanifest" -> "application/manifest+json"
            "svg" -> "image/svg+xml"
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "ico" -> "image/x-icon"
            "woff2" -> "font/woff2"
            "woff" -> "font/woff"
            "ttf" -> "font/ttf"
            "wasm" -> "application/wasm"
            "txt" -> "text/plain"
            else -> "application/octet-stream"
        }
    }
}
