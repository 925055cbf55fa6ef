package org.norteno.client.hub

import android.content.SharedPreferences
import org.norteno.client.bridge.Refused
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException

/**
 * Client for the recorded hub: probes and records its base, and performs fetches limited to its
 * origin. Every failure is surfaced as a [Refused] with a readable message.
 */
class HubClient(private val prefs: SharedPreferences) {

    /**
     * Redirects are not followed, so a response can only come from the URL whose origin fetch
     * checked, not from wherever a redirect points.
     */
    private val http = OkHttpClient.Builder()
        .callTimeout(FETCH_TIMEOUT_S, TimeUnit.SECONDS)
        .followRedirects(false)
        .build()

    // getString can return null – treat it as the empty base.
    val base: String
        get() = prefs.getString(KEY_BASE, "") ?: ""

    /**
     * Record a hub base, refusing a non-https base and any origin that is not reachable and a hub.
     * A loopback http hub is allowed.
     */
    fun setBase(raw: String): String {
        val base = raw.trim().trimEnd('/')
        if (base.isEmpty()) throw Refused("Enter the address of a hub.")
        if (!base.startsWith("https://") && !LOOPBACK_HTTP.containsMatchIn(base)) {
            throw Refused("The hub address must be https")
        }

        // Any path given in the base is replaced by the version endpoint; only scheme, host and
        // port are probed.
        val probe = base.toHttpUrlOrNull()
            ?.newBuilder()
            ?.encodedPath("/v1/hub/version")
            ?.build()
            ?: throw Refused("${base} is not an address")

        val body = try {
            // The derived client shares the original's connection pool but stops after 10 s
            // instead of 30 s.
            val req = http.newBuilder().callTimeout(PROBE_TIMEOUT_S, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(probe).build())
            req.execute().use { resp ->
                if (!resp.isSuccessful) throw IOException("answered ${resp.code}")
                // A body that is not JSON throws here and is reported as unreachable by the catch
                // below.
                JSONObject(resp.body.string())
            }
        } catch (e: Exception) {
            throw Refused(describeUnreachable(base, e))
        }
        // Only the presence of a "hub" key is checked; its value is never read.
        if (!body.has("hub")) {
            throw Refused(describeUnreachable(base, IOException("did not answer as a hub")))
        }
        // The base is written only after the probe passes, so a refused address never replaces the
        // recorded one.
        prefs.edit().putString(KEY_BASE, base).apply()
        return base
    }

    /**
     * Perform a fetch against the recorded hub, refusing any URL whose origin is not exactly it.
     * [init] holds `method`, `headers` (a JSONObject map), and `body` (a string), as in a browser
     * RequestInit. Returns `{ status: number, ok: boolean, headers: object, body: string }`.
     */
    fun fetch(url: String, init: JSONObject?): JSONObject {
        val target = url.toHttpUrlOrNull() ?: throw Refused("not an address")
        // With no recorded base the hub is null and every URL is refused.
        val hub = base.toHttpUrlOrNull()
        if (hub == null || !sameOrigin(target, hub)) {
            throw Refused("Refused: not this hub")
        }

        // A missing or empty method means GET; uppercasing lets "post" work.
        val method = init?.optString("method")?.takeIf { it.isNotEmpty() }?.uppercase() ?: "GET"
        val requestBuilder = Request.Builder().url(target)

        var contentType: String? = null
        init?.optJSONObject("headers")?.let { headers ->
            val keys = headers.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // Non-string header values such as numbers are sent as their string form.
                val v = headers.get(k).toString()
                // content-type is matched case-insensitively
                if (k.equals("content-type", ignoreCase = true)) contentType = v
                // header() replaces an earlier value under the same name, so the last one set is
                // sent.
                requestBuilder.header(k, v)
            }
        }

        // A missing body and a JSON null body both mean no body string.
        val bodyStr = init?.let { i ->
            when (val b = i.opt("body")) {
                null -> null
                JSONObject.NULL -> null
                else -> b.toString()
            }
        }

        // GET and HEAD never carry a body; other methods get an empty body rather than none, since
        // OkHttp rejects a null body for methods such as POST.
        val body: RequestBody? = if (method != "GET" && method != "HEAD") {
            // an explicit content-type header sets the body's media type
            val mt = contentType?.toMediaTypeOrNull()
            (bodyStr ?: "").toRequestBody(mt)
        } else null

        requestBuilder.method(method, body)

        try {
            return http.newCall(requestBuilder.build()).execute().use { resp ->
                val headersOut = JSONObject()
                // header names are lowercased; repeated values are joined
                for (name in resp.headers.names()) {
                    headersOut.put(name.lowercase(), resp.headers.values(name).joinToString(", "))
                }
                JSONObject()
                    .put("status", resp.code)
                    .put("ok", resp.isSuccessful)
                    .put("headers", headersOut)
                    .put("body", resp.body.string())
            }
        } catch (e: IOException) {
            // A timeout surfaces as SocketTimeoutException or an IOException mentioning "timeout" –
            // name it outright.
            if (e is SocketTimeoutException || (e.message ?: "").contains("timeout", ignoreCase = true)) {
                // Errors name the hub origin rather than the full URL.
                throw Refused("${originOf(hub)} accepted the connection but did not answer within ${FETCH_TIMEOUT_S}s.")
            }
            throw Refused(describeUnreachable(originOf(hub), e))
        }
    }

    companion object {
        const val FETCH_TIMEOUT_S = 30L
        private const val PROBE_TIMEOUT_S = 10L
        private const val KEY_BASE = "hubBase"
        private val LOOPBACK_HTTP = Regex("^http://(localhost|127\\.\\d+\\.\\d+\\.\\d+)(:\\d+)?(/|$)")

        /** Scheme, host, and effective port agree. userinfo and path are ignored. */
        fun sameOrigin(a: HttpUrl, b: HttpUrl): Boolean =
            a.scheme == b.scheme && a.host == b.host && a.port == b.port

        private fun originOf(u: HttpUrl): String {
            val skip = (u.scheme == "https" && u.port == 443) || (u.scheme == "http" && u.port == 80)
            return "${u.scheme}://${u.host}${if (skip) "" else ":${u.port}"}"
        }

        /** Turn a failure into something a person can act on rather than "ssl error". */
        fun describeUnreachable(url: String, e: Throwable): String {
            // An SSL failure on an https:// address usually means the server speaks plain http; say that.
            if (url.startsWith("https:") && e is SSLException) {
                // Only an https address gets this hint; on http an SSLException falls through to
                // the generic message.
                return "$url does not speak https. If this hub is on your own machine, it is probably " +
                    "http — try http:// instead."
            }
            if (e is ConnectException) return "Nothing is listening at $url. Is the hub running?"
            if (e is UnknownHostException) return "$url could not be found. Check the address."
            if (e is SocketTimeoutException || (e.message ?: "").contains("timeout", true)) {
                return "$url did not answer in time."
            }
            // A null message falls back to the exception's class name.
            return "Could not reach $url: ${e.message ?: e.javaClass.simpleName}"
        }
    }
}
