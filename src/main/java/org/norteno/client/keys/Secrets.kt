package org.norteno.client.keys

import org.json.JSONObject

/**
 * Where secret key material lives when this device keeps it.
 */
interface Secrets {
    /** What is holding the values, for display. */
    fun backend(): String

    /** Read the store's contents, whatever shape it holds. */
    fun read(): JSONObject

    /**
     * Change the store in one step: read it, apply [fn], and write it back whole.
     */
    fun update(fn: (JSONObject) -> Unit)
}
