package org.norteno.client

import java.io.File
import java.nio.file.Files
import java.util.TimeZone
import org.junit.After
import org.junit.Before
import org.norteno.client.host.Page
import org.norteno.client.host.Phone

/** A run of the app as the start makes it: the phone, MainActivity launched, the page. */
abstract class Run {
    lateinit var phone: Phone
    lateinit var page: Page
    lateinit var storage: File

    /** What the phone holds before the launch. */
    open fun prepare() {}

    @Before
    fun launch() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
        storage = Files.createTempDirectory("norteno").toFile()
        phone = Phone(storage)
        prepare()
        phone.launch()
        page = Page(phone)
    }

    @After
    fun close() {
        if (this::phone.isInitialized && phone.running) phone.close()
        storage.deleteRecursively()
    }
}
