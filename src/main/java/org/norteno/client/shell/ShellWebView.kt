package org.norteno.client.shell

import android.content.Context
import android.view.View
import android.webkit.WebView

/**
 * The WebView that hosts the UI. While [setKeepVisible] is on (casting, music or a backup), the
 * window going invisible is kept from the engine, so the page keeps running in the background.
 */
class ShellWebView(context: Context) : WebView(context) {

    private var keepVisible = false

    /** The window's real visibility, passed on once keep-visible ends. */
    private var windowVisibility = View.VISIBLE

    fun setKeepVisible(on: Boolean) {
        if (keepVisible == on) return
        keepVisible = on
        if (!on) super.onWindowVisibilityChanged(windowVisibility)
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        windowVisibility = visibility
        if (keepVisible && visibility != View.VISIBLE) return
        super.onWindowVisibilityChanged(visibility)
    }
}
