package org.norteno.client.shell

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/** Whether this phone's WebView can host the UI, and the screen shown when it cannot. */
object EngineCheck {

    /** Null when the WebView has what MainActivity uses; otherwise what is missing and how to mend it. */
    fun problem(activity: Activity): String? = try {
        when {
            WebViewCompat.getCurrentWebViewPackage(activity) == null ->
                "This phone has no working WebView. $MEND"
            !WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ->
                "This phone's WebView is too old to pass messages between the app and its page. $MEND"
            !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT) ->
                "This phone's WebView is too old to run the app's script when a page starts. $MEND"
            else -> null
        }
    } catch (e: Exception) {
        "This phone's WebView could not be checked (${e.message ?: e.javaClass.simpleName}). $MEND"
    }

    /** A plain screen that shows [reason]. */
    fun screen(activity: Activity, reason: String): View =
        TextView(activity).apply {
            text = reason
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
        }

    private const val MEND = "Update Android System WebView from the app store, then open NorteNo again."
}
