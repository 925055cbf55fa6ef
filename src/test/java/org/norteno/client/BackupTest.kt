/*
 * Robolectric tests that drive the photo, drive, WhatsApp, contacts and calendar backup channels
 * through the page, against files that [prepare] writes under the test storage. Every test first
 * sets a destination, then configures, grants access, plans, fetches each planned item's bytes
 * over the asset host and marks it sent, and checks that nothing is planned again until a file
 * changes. The helpers keep this order: a plan is refused before its destination, its
 * configuration or its permission exists, each test checking these in its own order.
 */
package org.norteno.client

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The backups of the phone's photos, files, WhatsApp, contacts and calendar. */
@RunWith(RobolectricTestRunner::class)
class BackupTest : Run() {

    /**
     * Returns the File so a caller can chain on it, as the drive test does with setReadable; the
     * stamp is milliseconds and feeds the "-edited-" suffix the tests expect.
     */
    private fun file(path: String, text: String, modified: Long = 1_700_000_000_000) =
        File(storage, path).apply { parentFile.mkdirs(); writeText(text); setLastModified(modified) }

    /**
     * The three camera items are stamped 100 seconds apart, so the photo plan's newest-first order
     * is v.mp4, b.jpg, a.jpg.
     */
    override fun prepare() {
        file("shared/DCIM/Camera/a.jpg", "photo a", 1_700_000_000_000)
        file("shared/DCIM/Camera/b.jpg", "photo b", 1_700_000_100_000)
        file("shared/DCIM/Camera/v.mp4", "a video", 1_700_000_200_000)
        file("shared/Pictures/Trip/c.png", "photo c")
        file("shared/Documents/Work/notes.txt", "notes")
        file("shared/Documents/Work/sub/plan.txt", "plan")
        // Two WhatsApp files sit outside Media and one inside, which gives the counts of two plan
        // items without media and three with it.
        file("shared/Android/media/com.whatsapp/WhatsApp/Databases/msgstore.db.crypt14", "chats")
        file("shared/Android/media/com.whatsapp/WhatsApp/Backups/backup.crypt14", "settings")
        file("shared/Android/media/com.whatsapp/WhatsApp/Media/img.jpg", "image")
        file("contacts/ana.vcf", "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Ana\r\nEND:VCARD\r\n")
        // Two calendars, with access levels 700 and 200; the calendar test expects only the Home
        // calendar's event in the export, so the level-200 calendar's "New Year" is left out.
        file("calendar.json", JSONObject()
            .put("calendars", JSONArray().put(JSONObject().put("_id", 1).put("calendar_displayName", "Home").put("calendar_access_level", 700))
                .put(JSONObject().put("_id", 2).put("calendar_displayName", "Holidays").put("calendar_access_level", 200)))
            .put("events", JSONArray().put(JSONObject().put("_id", 10).put("calendar_id", 1).put("title", "Dentist").put("dtstart", 1_700_000_000_000).put("dtend", 1_700_003_600_000).put("eventTimezone", "UTC"))
                .put(JSONObject().put("_id", 11).put("calendar_id", 2).put("title", "New Year").put("dtstart", 1_700_000_000_000)))
            .put("reminders", JSONArray().put(JSONObject().put("event_id", 10).put("minutes", 30)))
            .put("attendees", JSONArray().put(JSONObject().put("event_id", 10).put("attendeeEmail", "dr@example.org").put("attendeeName", "Dr").put("attendeeRelationship", 1)))
            .toString())
    }

    /**
     * The account names the per-kind folders, so "ana" yields Backups/ana-photos,
     * Backups/ana-drive and Backups/ana-contacts; the drive test later switches to "bea".
     */
    private fun destination(account: String = "ana") = page.value("phonesync:set-destination",
        JSONObject().put("account", account).put("groupId", "g1").put("groupName", "Family").put("folder", "Backups"))

    private fun permit(prefix: String) {
        // Sent without waiting, because the permit call blocks its bridge thread until the
        // permission dialog is answered; the reply is read only after answering.
        val asked = page.send("$prefix:permit")
        assertTrue(phone.until { phone.answerPermission(true) })
        assertEquals("granted", page.reply(asked).getJSONObject("value").getString("permission"))
    }

    /** Adds the folder the person picks at [path]; the reply. */
    private fun addFolder(prefix: String, path: String): JSONObject {
        // Sent without waiting too, since the call holds until the folder picker returns [path].
        val asked = page.send("$prefix:add-folder")
        phone.until { phone.answerPicker(path) }
        return page.reply(asked)
    }

    private fun items(prefix: String) = (page.value("$prefix:plan") as JSONObject).getJSONArray("items").let { a -> (0 until a.length()).map(a::getJSONObject) }

    /**
     * Fetches through the WebView's asset host, passing a range as a query parameter: "0-4"
     * becomes ?range=0-4. Returns the status code and the body.
     */
    private fun bytes(path: String, range: String? = null): Pair<Int, ByteArray> {
        val r = page.fetch("https://appassets.androidplatform.net$path" + (range?.let { "?range=$it" } ?: ""))!!
        return r.statusCode to r.data.use { it.readBytes() }
    }

    /**
     * Each item must be served with 200 before it is marked sent under its token, directory and
     * name; the items are returned for further checks.
     */
    private fun sendAll(prefix: String, path: String) = items(prefix).onEach {
        assertEquals(200, bytes(path + it.getString("token")).first)
        assertEquals(true, page.value("$prefix:sent", it.getString("token"), it.getString("dir"), it.getString("name")))
    }

    @Test
    fun photosAndVideosAreSentOnceAndAnEditAgain() {
        // With no destination set, even configuring is refused.
        assertEquals("Refused: no destination", page.call("photosync:configure", JSONObject()).getString("error"))
        destination()
        assertEquals("Refused: photo backup is off", page.call("photosync:plan").getString("error"))
        val albums = page.value("photosync:albums") as JSONArray
        val camera = albums.getJSONObject(0)
        assertEquals("Camera", camera.getString("name"))
        assertTrue(camera.getBoolean("camera"))
        // Chooses only the camera album, videos included, by the album id the albums channel
        // reported.
        page.value("photosync:configure", JSONObject().put("albums", JSONArray().put(camera.getString("id"))).put("includeVideos", true))
        // The configuration is kept, but planning still needs the media permission.
        assertEquals("Refused: no access", page.call("photosync:plan").getString("error"))
        permit("photosync")
        val first = items("photosync")
        assertEquals(listOf("v.mp4", "b.jpg", "a.jpg"), first.map { it.getString("name") })
        // 1_700_000_000_000 ms is 2023-11-14 22:13:20 UTC, so items go under the year and then the
        // year-month folder.
        assertEquals("Backups/ana-photos/2023/2023-11", first[0].getString("dir"))
        val a = first[2].getString("token")
        // The range is inclusive: bytes 0 to 4 of "photo a" are the five bytes "photo", answered
        // with 206.
        assertArrayEquals("photo".toByteArray(), bytes("/photosync/$a", "0-4").let { (code, b) -> assertEquals(206, code); b })
        // A start at 99 lies past the 7-byte file, so the answer is 416.
        assertEquals(416, bytes("/photosync/$a", "99-").first)
        assertEquals(403, bytes("/photosync/unknown").first)
        assertEquals("Refused: unknown file", page.call("photosync:sent", "unknown", "d", "n").getString("error"))
        sendAll("photosync", "/photosync/")
        assertEquals(3, (page.value("photosync:status") as JSONObject).getInt("sent"))
        // The drives leave what the photo backup covers to it.
        assertTrue(items("photosync").isEmpty())
        // The new stamp, 1_700_000_300_000 ms, is 22:18:20 on 2023-11-14 UTC, which is the suffix
        // expected in the edited copy's name.
        file("shared/DCIM/Camera/a.jpg", "photo a, cropped", 1_700_000_300_000)
        val edited = items("photosync").single()
        assertTrue(edited.getBoolean("edited"))
        assertEquals("a-edited-20231114-221820.jpg", edited.getString("name"))
        val manifest = (page.value("photosync:manifest") as JSONObject).getJSONObject("item")
        // The manifest's first line is a JSON object whose "source" is the path relative to shared
        // storage.
        assertTrue(String(bytes("/photosync/" + manifest.getString("token")).second).lines().first().let(::JSONObject).getString("source").startsWith("DCIM/Camera/"))
        assertEquals(true, page.value("photosync:manifest-sent", manifest.getString("token")))
        // Once its manifest is confirmed, none is pending.
        assertEquals(JSONObject.NULL, (page.value("photosync:manifest") as JSONObject).get("item"))
        // While it runs, the backup service keeps the phone awake with its notice.
        page.value("photosync:keep-alive", true, "Backing up 3 photos")
        val service = org.robolectric.Shadows.shadowOf(phone.app).nextStartedService
        assertEquals("Backing up 3 photos", service.getStringExtra("text"))
        page.value("photosync:keep-alive", false, "")
        // Drains the stopped services until one matches the started service's component.
        assertTrue(generateSequence { org.robolectric.Shadows.shadowOf(phone.app).nextStoppedService }.any { it.component == service.component })
        // A failure is noticed once per new code.
        assertEquals(true, page.value("photosync:failed", "QUOTA", "The destination is full"))
        assertEquals(false, page.value("photosync:failed", "QUOTA", "The destination is full"))
        page.value("photosync:completed")
        assertFalse((page.value("photosync:status") as JSONObject).getBoolean("due"))
    }

    @Test
    fun filesAreSentFromPickedFoldersOnceAndAnEditAgain() {
        destination()
        page.value("drivesync:configure", JSONObject())
        // A whole volume is refused.
        assertTrue(addFolder("drivesync", "").getString("error").contains("whole storage volume"))
        assertEquals("Work", addFolder("drivesync", "Documents/Work").getJSONObject("value").getJSONArray("folders").getJSONObject(0).getString("name"))
        val first = items("drivesync")
        // Files in subfolders are planned too, keeping their path below the picked folder.
        assertEquals(setOf("Backups/ana-drive/Work/notes.txt", "Backups/ana-drive/Work/sub/plan.txt"),
            first.map { it.getString("dir") + "/" + it.getString("name") }.toSet())
        // Range 1-3 of "notes" is "ote".
        assertArrayEquals("ote".toByteArray(), bytes("/drivesync/" + first.first { it.getString("name") == "notes.txt" }.getString("token"), "1-3").second)
        sendAll("drivesync", "/drivesync/")
        assertTrue(items("drivesync").isEmpty())
        // Same size, new stamp, bytes that can no longer be read: sent again as edited.
        file("shared/Documents/Work/sub/plan.txt", "plan", 1_700_000_400_000).setReadable(false)
        assertEquals("plan-edited-20231114-222000.txt", items("drivesync").single().getString("name"))
        // Readable again, so sendAll can fetch it with 200.
        File(storage, "shared/Documents/Work/sub/plan.txt").setReadable(true)
        sendAll("drivesync", "/drivesync/")
        // 1_700_000_500_000 ms is 22:21:40 UTC, the suffix in the next name.
        file("shared/Documents/Work/notes.txt", "notes, more", 1_700_000_500_000)
        assertEquals("notes-edited-20231114-222140.txt", items("drivesync").single().getString("name"))
        // A manifest issued for the old destination cannot confirm the new one's.
        val manifest = (page.value("drivesync:manifest") as JSONObject).getJSONObject("item").getString("token")
        // The manifest token was issued for account "ana", so after switching to "bea" it is
        // refused.
        destination("bea")
        assertEquals("Refused: unknown manifest", page.call("drivesync:manifest-sent", manifest).getString("error"))
    }

    @Test
    fun whatsAppTakesItsOwnFolderLeavesMediaOutAndRecordsTheRestoreSet() {
        destination()
        page.value("wasync:configure", JSONObject())
        // Any folder but the WhatsApp one is refused.
        assertTrue(addFolder("wasync", "Documents").getString("error").contains("WhatsApp folder"))
        assertTrue(addFolder("wasync", "Android/media/com.whatsapp/WhatsApp").getBoolean("ok"))
        // Media is left out by default: only the two non-media files are planned.
        assertEquals(setOf("msgstore.db.crypt14", "backup.crypt14"), items("wasync").map { it.getString("name") }.toSet())
        // Turning media on adds the one Media file.
        page.value("wasync:configure", JSONObject().put("media", true))
        assertEquals(3, items("wasync").size)
        sendAll("wasync", "/wasync/")
        val manifest = (page.value("wasync:manifest") as JSONObject).getJSONObject("item")
        // The manifest is one JSON object per line.
        val lines = String(bytes("/wasync/" + manifest.getString("token")).second).trim().lines().map(::JSONObject)
        val set = lines.single { it.getString("kind") == "restore-set" }
        // Though all three files were sent, the restore set lists two, the media file not among
        // them.
        assertEquals(2, set.getJSONArray("files").length())
    }

    @Test
    fun contactsAreExportedAsOneVcardAndNotAgainUnchanged() {
        destination()
        // Here access is checked before the backup is configured.
        assertEquals("Refused: no access", page.call("contactsync:plan").getString("error"))
        permit("contactsync")
        assertEquals("Refused: this backup is off", page.call("contactsync:plan").getString("error"))
        page.value("contactsync:configure", JSONObject())
        val item = (page.value("contactsync:plan") as JSONObject).getJSONObject("item")
        // The name carries the date and a four-digit time, as in contacts-YYYY-MM-DD-HHMM.vcf.
        assertTrue(item.getString("name").matches(Regex("contacts-\\d{4}-\\d\\d-\\d\\d-\\d{4}\\.vcf")))
        assertEquals("Backups/ana-contacts", item.getString("dir"))
        // Contacts and calendar exports are served under /phonesync/, not under their own prefix.
        assertTrue(String(bytes("/phonesync/" + item.getString("token")).second).contains("FN:Ana"))
        page.value("contactsync:sent", item.getString("token"), item.getString("dir"), item.getString("name"))
        // With the contacts unchanged since the last send, the plan's item is JSON null.
        assertEquals(JSONObject.NULL, (page.value("contactsync:plan") as JSONObject).get("item"))
    }

    @Test
    fun theCalendarIsExportedAsIcsAndNotAgainUnchanged() {
        destination()
        // Here configuring comes first and the permission is checked at planning.
        page.value("calendarsync:configure", JSONObject())
        assertEquals("Refused: no access", page.call("calendarsync:plan").getString("error"))
        permit("calendarsync")
        val item = (page.value("calendarsync:plan") as JSONObject).getJSONObject("item")
        assertTrue(item.getString("name").endsWith(".ics"))
        // Only one event is counted, the Home calendar's "Dentist".
        assertEquals(1, item.getInt("count"))
        val ics = String(bytes("/phonesync/" + item.getString("token")).second)
        assertTrue(ics.contains("SUMMARY:Dentist"))
        // Each event carries its calendar's display name in this extra property.
        assertTrue(ics.contains("X-NORTENO-CALENDAR:Home"))
        assertFalse(ics.contains("New Year"))
        page.value("calendarsync:sent", item.getString("token"), item.getString("dir"), item.getString("name"))
        // optJSONObject gives null for the JSON null item.
        assertNull((page.value("calendarsync:plan") as JSONObject).optJSONObject("item"))
        // A changed calendar is exported again.
        val calendar = File(storage, "calendar.json")
        // Changing a title in calendar.json makes the next plan export again.
        calendar.writeText(calendar.readText().replace("Dentist", "Dentist again"))
        assertTrue(String(bytes("/phonesync/" + (page.value("calendarsync:plan") as JSONObject).getJSONObject("item").getString("token")).second).contains("Dentist again"))
    }
}
