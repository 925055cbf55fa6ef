package org.norteno.client.phonesync

import org.json.JSONObject

/** It says where a source's documents land: which account, which group, which folder. */
data class Destination(
    val account: String,
    val groupId: String,
    val groupName: String,
    val folder: String,
) {
    /** The key identifying this destination in the ledger. */
    val ledgerKey get() = "$account\n$groupId\n$folder"

    fun toJson(): JSONObject = JSONObject()
        .put("account", account)
        .put("groupId", groupId)
        .put("groupName", groupName)
        .put("folder", folder)

    companion object {
        /**
         * It builds a destination from JSON, capping field lengths and rejecting an incomplete
         * destination, an account that fails the safe-account rule, or a folder with an empty,
         * `.` or `..` component.
         */
        fun fromJson(o: JSONObject): Destination {
            val account = o.optString("account", "").take(64)
            val groupId = o.optString("groupId", "").take(64)
            val folder = o.optString("folder", "").trim().trim('/').take(1024)
            require(account.isNotEmpty() && groupId.isNotEmpty() && folder.isNotEmpty()) { "incomplete" }
            require(DocPlan.SAFE_ACCOUNT.matches(account)) { "bad account" }
            folder.split('/').forEach { seg ->
                require(seg.isNotEmpty() && seg != "." && seg != "..") { "bad folder" }
            }
            return Destination(account, groupId, o.optString("groupName", "").take(256), folder)
        }

        /** It reads a stored destination. Text that cannot be parsed is treated as no destination. */
        fun parse(text: String?): Destination? {
            if (text == null) return null
            return try {
                val o = JSONObject(text)
                Destination(
                    o.getString("account"),
                    o.getString("groupId"),
                    o.optString("groupName"),
                    o.getString("folder"),
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
