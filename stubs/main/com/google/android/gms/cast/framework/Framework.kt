/*
 * Stand-in for Google Play services' Cast framework (com.google.android.gms.cast.framework),
 * which no registry here serves. CastContext reads the app's OptionsProvider from the manifest
 * meta-data, as the real one does; a session is a connection to a stand-in receiver
 * (media/Receiver.kt). Callbacks arrive on the main thread. Only the members CastControl and
 * CastOptionsProvider use.
 */
package com.google.android.gms.cast.framework

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.framework.media.Receiver
import com.google.android.gms.cast.framework.media.RemoteMediaClient

/**
 * Builds CastOptions from the app's provider and runs session start and end through the registered
 * listeners, each session wrapping one receiver.
 */
class CastOptions private constructor(val receiverApplicationId: String) {
    class Builder {
        private var id = ""
        fun setReceiverApplicationId(id: String) = apply { this.id = id }
        fun build() = CastOptions(id)
    }
}

interface OptionsProvider {
    fun getCastOptions(context: Context): CastOptions
    fun getAdditionalSessionProviders(context: Context): List<SessionProvider>?
}

abstract class SessionProvider

interface SessionManagerListener<T> {
    fun onSessionStarting(session: T)
    fun onSessionStarted(session: T, sessionId: String)
    fun onSessionStartFailed(session: T, error: Int)
    fun onSessionEnding(session: T)
    fun onSessionEnded(session: T, error: Int)
    fun onSessionResuming(session: T, sessionId: String)
    fun onSessionResumed(session: T, wasSuspended: Boolean)
    fun onSessionResumeFailed(session: T, error: Int)
    fun onSessionSuspended(session: T, reason: Int)
}

class CastSession internal constructor(val castDevice: CastDevice?, receiver: Receiver) {
    @Volatile var isConnected = false
        internal set
    val remoteMediaClient: RemoteMediaClient? = RemoteMediaClient(receiver)
}

class SessionManager internal constructor(private val options: CastOptions) {
    private val main = Handler(Looper.getMainLooper())
    private val listeners = ArrayList<SessionManagerListener<CastSession>>()

    @Volatile var currentCastSession: CastSession? = null
        private set

    @Suppress("UNCHECKED_CAST")
    fun <T> addSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        // The type argument is ignored, so every listener gets every CastSession callback, whereas
        // the Cast SDK delivers only for sessions of the requested class.
        synchronized(listeners) { listeners += listener as SessionManagerListener<CastSession> }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> removeSessionManagerListener(listener: SessionManagerListener<T>, type: Class<T>) {
        synchronized(listeners) { listeners -= listener as SessionManagerListener<CastSession> }
    }

    private fun each(call: (SessionManagerListener<CastSession>) -> Unit) =
        synchronized(listeners) { listeners.toList() }.forEach(call)

    /** Connects to the named receiver, which launches the options' receiver application. */
    internal fun start(name: String) {
        endCurrentSession(true)
        val session = CastSession(CastDevice(name), Receiver(options.receiverApplicationId))
        currentCastSession = session
        main.post {
            each { it.onSessionStarting(session) }
            session.isConnected = true
            each { it.onSessionStarted(session, "session-${System.nanoTime()}") }
        }
    }

    fun endCurrentSession(stopCasting: Boolean) {
        val session = currentCastSession ?: return
        currentCastSession = null
        each { it.onSessionEnding(session) }
        session.isConnected = false
        if (stopCasting) session.remoteMediaClient?.receiver?.stop()
        each { it.onSessionEnded(session, 0) }
    }
}

class CastContext private constructor(private val context: Context, options: CastOptions) {
    val sessionManager = SessionManager(options)

    companion object {
        private const val OPTIONS = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME"
        @Volatile private var shared: CastContext? = null

        /** One per application; built from the OptionsProvider the manifest names. */
        @Synchronized
        fun getSharedInstance(context: Context): CastContext {
            val app = context.applicationContext
            shared?.takeIf { it.context === app }?.let { return it }
            val info = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            val name = info.metaData?.getString(OPTIONS)
                ?: throw IllegalStateException("The manifest names no $OPTIONS")
            val provider = Class.forName(name).getDeclaredConstructor().newInstance() as OptionsProvider
            // Only getCastOptions is called here; getAdditionalSessionProviders never is, unlike
            // the Cast SDK, which also asks the provider for additional session providers.
            return CastContext(app, provider.getCastOptions(app)).also { shared = it }
        }
    }
}
