package org.norteno.client.shell

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * The texts the shell shows itself (dialogs, notices), read from the page's catalogues
 * (ui/locales/<code>.js). [load] gives a catalogue's text, or null when there is none.
 */
class NativeText(private val load: (String) -> String?) {

    /** Each locale's catalogue, loaded once; a missing or unreadable one is empty. */
    private val catalogues = ConcurrentHashMap<String, Map<String, String>>()

    /** The key in [locale], else in English, else the key itself. */
    fun get(key: String, locale: String): String =
        catalogue(locale)[key] ?: catalogue(FALLBACK)[key] ?: key

    private fun catalogue(code: String): Map<String, String> =
        catalogues.getOrPut(code) { parse(load(code)) }

    companion object {
        private const val FALLBACK = "en"

        /** A catalogue is a module whose default export is one object literal of JSON strings. */
        fun parse(text: String?): Map<String, String> {
            if (text == null) return emptyMap()
            val start = text.indexOf('{')
            val end = text.lastIndexOf('}')
            if (start < 0 || end < start) return emptyMap()
            return try {
                val o = JSONObject(text.substring(start, end + 1))
                o.keys().asSequence().filter { o.opt(it) is String }.associateWith { o.getString(it) }
            } catch (_: Exception) {
                emptyMap()
            }
        }
    }
}
