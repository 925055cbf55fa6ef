package org.norteno.client.phonesync

import android.Manifest
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import java.io.File
import java.security.MessageDigest
import java.util.TimeZone
import org.norteno.client.photos.PhotoChannels

class ContactSource(private val context: Context) : DocSource {
    override val suffix = "contacts"
    override val permissions = arrayOf(Manifest.permission.READ_CONTACTS)

    override fun export(marker: String?, dir: File, now: Long, zone: TimeZone): Export? {
        val lookups = ArrayList<String>()
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts.LOOKUP_KEY), null, null,
            "",
        )?.use { c ->
            while (c.moveToNext()) c.getString(0)?.let(lookups::add)
        }
        if (lookups.isEmpty()) return null

        val file = File(dir, "contacts.vcf")
        val sha = MessageDigest.getInstance("SHA-256")
        var count = 0
        file.outputStream().buffered().use { out ->
            for (k in lookups) {
                val uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, Uri.encode(k))
                // One contact per stream; a single failure must not sink the whole export.
                val bytes = try {
                    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                } catch (_: Exception) {
                    null
                } ?: continue
                out.write(bytes)
                // The digest covers every byte written.
                sha.update(bytes)
                count++
            }
        }
        val hex = PhotoChannels.hex(sha.digest())
        if (count == 0 || hex == marker) {
            file.delete()
            return null
        }
        return Export(file, DocPlan.nameFor(suffix, "vcf", now, zone), "text/vcard", hex, count)
    }
}
