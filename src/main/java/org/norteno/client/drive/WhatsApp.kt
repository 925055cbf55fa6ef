package org.norteno.client.drive

/** The WhatsApp backup's rules: which folder, which files, and which a restore needs. */
object WhatsApp {

    private const val ROOT = "Android/media/com.whatsapp/WhatsApp"

    /** The chat backups; a restore needs these. */
    private val CHATS = setOf("Databases", "Backups")

    /** Null only for the WhatsApp folder on a volume. */
    fun refusal(docId: String): String? =
        if (DrivePlan.pathOf(docId).trim('/') == ROOT) null
        else "pick the WhatsApp folder, $ROOT"

    /** The chat backups always; Media only when [media] is set; nothing else. */
    fun include(file: DriveFile, media: Boolean): Boolean {
        val top = file.sub.substringBefore('/')
        return top in CHATS || (media && top == "Media")
    }

    fun inRestoreSet(file: DriveFile): Boolean = file.sub.substringBefore('/') in CHATS
}
