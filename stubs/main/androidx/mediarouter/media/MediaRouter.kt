/*
 * Stand-in for androidx.mediarouter, which no registry here serves: the routes are this phone
 * and the stand-in Chromecast receivers named by the system property norteno.cast.receivers
 * (comma-separated; "Living Room TV" when unset). Selecting a receiver's route starts a Cast
 * session on it through the stand-in CastContext. Only the members CastControl calls.
 */
package androidx.mediarouter.media

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastContext

class MediaRouteSelector private constructor(val categories: List<String>) {
    class Builder {
        private val categories = ArrayList<String>()
        fun addControlCategory(category: String) = apply { categories += category }
        fun build() = MediaRouteSelector(categories.toList())
    }
}

class MediaRouter private constructor(private val context: Context) {

    class RouteInfo(val id: String, val name: String, val isDefault: Boolean, val isEnabled: Boolean, private val category: String?) {
        fun matchesSelector(selector: MediaRouteSelector): Boolean =
            category != null && selector.categories.any { it.startsWith(category) }
    }

    abstract class Callback {
        open fun onRouteAdded(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteChanged(router: MediaRouter, route: RouteInfo) {}
        open fun onRouteRemoved(router: MediaRouter, route: RouteInfo) {}
    }

    private val main = Handler(Looper.getMainLooper())
    private val callbacks: MutableSet<Callback> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    val routes: List<RouteInfo> = listOf(RouteInfo("default", "Phone", true, true, null)) +
        receivers().mapIndexed { i, name ->
            RouteInfo("cast-$i", name, false, true, CastMediaControlIntent.categoryForCast(""))
        }

    fun addCallback(selector: MediaRouteSelector, callback: Callback, flags: Int) {
        callbacks += callback
        // An active scan finds every receiver on the network; a callback removed meanwhile hears nothing.
        if (flags and CALLBACK_FLAG_PERFORM_ACTIVE_SCAN != 0) main.post {
            for (r in routes) if (callback in callbacks && r.matchesSelector(selector)) callback.onRouteAdded(this, r)
        }
    }

    fun removeCallback(callback: Callback) {
        callbacks -= callback
    }

    fun selectRoute(route: RouteInfo) {
        if (route.isDefault) return
        CastContext.getSharedInstance(context).sessionManager.start(route.name)
    }

    companion object {
        const val CALLBACK_FLAG_PERFORM_ACTIVE_SCAN = 1

        @Volatile private var instance: MediaRouter? = null

        /** One router per application: a new one (a new run) gets a router of its own. */
        @Synchronized
        fun getInstance(context: Context): MediaRouter =
            instance?.takeIf { it.context === context.applicationContext }
                ?: MediaRouter(context.applicationContext).also { instance = it }

        fun receivers(): List<String> =
            System.getProperty("norteno.cast.receivers", "Living Room TV").split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }
}
