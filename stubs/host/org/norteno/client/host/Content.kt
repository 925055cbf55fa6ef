/*
 * Stand-ins for the phone's content providers that Robolectric lacks, each answering the queries
 * and opens the backups make, with their own projections and selections as written (SQLite runs
 * them), from the content the run is given:
 *  - Media: MediaStore's images and videos, the pictures and videos found under shared storage
 *    (Documents.root), each folder an album; and its Downloads, which takes the files the app
 *    inserts into shared storage's Download/ folder;
 *  - Contacts: ContactsContract's contacts and their vCards, one <lookup key>.vcf file each in
 *    the run's contacts/ folder;
 *  - Calendar: CalendarContract's calendars, events, reminders and attendees, from the run's
 *    calendar.json ({"calendars":[...],"events":[...],...}, each row keyed by the column names).
 */
package org.norteno.client.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.zip.CRC32
import org.json.JSONObject
import org.robolectric.Robolectric

/** A provider whose tables are made again from the run's files before each query. */
abstract class FolderContent : ContentProvider() {
    protected val db: SQLiteDatabase by lazy { SQLiteDatabase.create(null).also { d -> tables.forEach { d.execSQL(it) } } }

    /** The CREATE TABLE statements. */
    protected abstract val tables: List<String>

    /** The table a URI reads. */
    protected abstract fun table(uri: Uri): String

    /** Fills the tables from the files. */
    protected abstract fun refresh()

    override fun onCreate() = true

    @Synchronized
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        refresh()
        // A row's own URI ends in its id.
        val id = uri.lastPathSegment?.toLongOrNull()
        val where = if (id == null) selection else "_id = ?" + (selection?.let { " AND ($it)" } ?: "")
        val args = if (id == null) selectionArgs else arrayOf(id.toString()) + (selectionArgs ?: emptyArray())
        db.query(table(uri), projection, where, args, null, null, sortOrder?.ifEmpty { null }).use { c ->
            // Copied, so a later refresh cannot change rows a caller is still reading.
            val out = MatrixCursor(c.columnNames)
            while (c.moveToNext()) out.addRow(Array<Any?>(c.columnCount) { i -> if (c.isNull(i)) null else if (c.getType(i) == Cursor.FIELD_TYPE_INTEGER) c.getLong(i) else c.getString(i) })
            return out
        }
    }

    protected fun fill(table: String, rows: List<ContentValues>) {
        db.delete(table, null, null)
        rows.forEach { db.insertOrThrow(table, null, it) }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException("read-only")

    companion object {
        fun idOf(text: String): Long = CRC32().apply { update(text.toByteArray()) }.value

        /** Registers the stand-ins for this run; [storage] holds contacts/ and calendar.json. */
        fun register(storage: File) {
            Contacts.folder = File(storage, "contacts")
            Calendar.file = File(storage, "calendar.json")
            for ((type, authority) in listOf(Media::class.java to MediaStore.AUTHORITY,
                    Contacts::class.java to ContactsContract.AUTHORITY, Calendar::class.java to CalendarContract.AUTHORITY)) {
                Robolectric.buildContentProvider(type).create(ProviderInfo().apply { this.authority = authority })
            }
        }
    }
}

class Media : FolderContent() {
    /** When each file was first seen: a picture's date added stays as it is edited. */
    private val added = HashMap<String, Long>()

    override val tables = listOf("images", "video", "downloads").map {
        "CREATE TABLE $it (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, datetaken INTEGER, " +
            "date_added INTEGER, date_modified INTEGER, bucket_id TEXT, bucket_display_name TEXT, mime_type TEXT, " +
            "relative_path TEXT, is_pending INTEGER, _data TEXT)"
    }

    override fun table(uri: Uri) = when (uri.pathSegments.getOrNull(1)) {
        "images" -> "images"
        "video" -> "video"
        "downloads" -> "downloads"
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    /** A new download: an empty file under Download/, renamed " (n)" where the name is taken. */
    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (table(uri) != "downloads" || uri.lastPathSegment?.toLongOrNull() != null) throw UnsupportedOperationException("Unknown URI $uri")
        val folder = File(Documents.root, "Download").apply { mkdirs() }
        val name = values?.getAsString("_display_name") ?: "download"
        val base = name.substringBeforeLast('.')
        var f = File(folder, name)
        var n = 1
        while (!f.createNewFile()) f = File(folder, "$base (${n++})${name.removePrefix(base)}")
        val row = ContentValues(values).apply {
            put("_display_name", f.name)
            put("relative_path", "Download/")
            put("_data", "/storage/emulated/0/Download/${f.name}")
        }
        return ContentUris.withAppendedId(uri, db.insertOrThrow("downloads", null, row))
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        db.update("downloads", values, "_id = ?", arrayOf(downloadId(uri)))

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val id = downloadId(uri)
        file(uri)?.delete()
        return db.delete("downloads", "_id = ?", arrayOf(id))
    }

    private fun downloadId(uri: Uri): String =
        uri.lastPathSegment?.takeIf { table(uri) == "downloads" && it.toLongOrNull() != null } ?: throw UnsupportedOperationException("read-only: $uri")

    /** The file a row's URI names, if there is one. */
    private fun file(uri: Uri): File? {
        val id = uri.lastPathSegment ?: return null
        return db.query(table(uri), arrayOf("_data"), "_id = ?", arrayOf(id), null, null, null).use {
            if (it.moveToFirst()) File(Documents.root, it.getString(0).removePrefix("/storage/emulated/0/")) else null
        }
    }

    override fun refresh() {
        val root = Documents.root
        val files = root.walkTopDown().filter { it.isFile && typeOf(it) != null }.toList()
        for (kind in listOf("image", "video")) {
            fill(if (kind == "image") "images" else "video", files.filter { typeOf(it)!!.startsWith("$kind/") }.map { f ->
                val rel = f.relativeTo(root).path
                val dir = f.parentFile!!.relativeTo(root).path
                ContentValues().apply {
                    put("_id", idOf(rel))
                    put("_display_name", f.name)
                    put("_size", f.length())
                    put("datetaken", f.lastModified())
                    put("date_added", added.getOrPut(rel) { f.lastModified() / 1000 })
                    put("date_modified", f.lastModified() / 1000)
                    put("bucket_id", idOf(dir).toString())
                    put("bucket_display_name", f.parentFile!!.name)
                    put("mime_type", typeOf(f))
                    put("relative_path", "$dir/")
                    put("is_pending", 0)
                    put("_data", "/storage/emulated/0/$rel")
                }
            })
        }
    }

    /** Pictures and videos are read; a download is also written. */
    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        refresh()
        val f = file(uri) ?: throw FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(f, if (table(uri) == "downloads") ParcelFileDescriptor.parseMode(mode) else ParcelFileDescriptor.MODE_READ_ONLY)
    }

    private fun typeOf(f: File): String? = when (f.extension.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "mp4" -> "video/mp4"
        else -> null
    }
}

class Contacts : FolderContent() {
    override val tables = listOf("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT)")

    override fun table(uri: Uri) = if (uri.pathSegments == listOf("contacts")) "contacts" else throw IllegalArgumentException("Unknown URI $uri")

    override fun refresh() = fill("contacts", vcards().map { ContentValues().apply { put("_id", idOf(it.name)); put("lookup", it.nameWithoutExtension) } })

    private fun vcards() = folder.listFiles { f -> f.extension == "vcf" }?.sortedBy { it.name } ?: emptyList()

    /** A contact's vCard: content://com.android.contacts/contacts/as_vcard/<lookup key>. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val s = uri.pathSegments
        if (s.size != 3 || s[1] != "as_vcard") throw FileNotFoundException("$uri")
        val f = File(folder, s[2] + ".vcf")
        if (!f.isFile || f.parentFile != folder) throw FileNotFoundException("$uri")
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    companion object {
        @Volatile lateinit var folder: File
    }
}

class Calendar : FolderContent() {
    private val columns = mapOf(
        "calendars" to "_id INTEGER PRIMARY KEY, calendar_displayName TEXT, calendar_access_level INTEGER",
        "events" to "_id INTEGER PRIMARY KEY, calendar_id INTEGER, uid2445 TEXT, title TEXT, description TEXT, " +
            "eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER DEFAULT 0, " +
            "eventTimezone TEXT, rrule TEXT, rdate TEXT, exdate TEXT, original_id INTEGER, " +
            "originalInstanceTime INTEGER, originalAllDay INTEGER DEFAULT 0, eventStatus INTEGER, deleted INTEGER DEFAULT 0",
        "reminders" to "_id INTEGER PRIMARY KEY, event_id INTEGER, minutes INTEGER",
        "attendees" to "_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeEmail TEXT, attendeeName TEXT, attendeeRelationship INTEGER",
    )

    override val tables = columns.map { (t, c) -> "CREATE TABLE $t ($c)" }

    override fun table(uri: Uri) = uri.pathSegments.singleOrNull()?.takeIf { it in columns } ?: throw IllegalArgumentException("Unknown URI $uri")

    override fun refresh() {
        val o = if (file.isFile) JSONObject(file.readText()) else JSONObject()
        for (t in columns.keys) {
            val rows = o.optJSONArray(t)
            fill(t, (0 until (rows?.length() ?: 0)).map { i ->
                val r = rows!!.getJSONObject(i)
                ContentValues().apply { r.keys().forEach { k -> val v = r.get(k); if (v is Number) put(k, v.toLong()) else put(k, v.toString()) } }
            })
        }
    }

    companion object {
        @Volatile lateinit var file: File
    }
}
