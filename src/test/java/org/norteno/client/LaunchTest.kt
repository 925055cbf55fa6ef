package org.norteno.client

import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.norteno.client.host.Engine
import org.norteno.client.host.Page
import org.norteno.client.host.Phone
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private lateinit var phone: Phone
    private lateinit var page: Page

    @Before
    fun start() {
        phone = Phone(Files.createTempDirectory("norteno").toFile())
        phone.launch()
        page = Page(phone)
    }

    @Test
    fun launchHostsThePageWithTheBridge() {
        assertEquals("https://appassets.androidplatform.net/ui/index.html", shadowOf(phone.web).lastLoadedUrl)
        val c = page.constants()
        assertEquals("\"\"", c["HUB_BASE"])
        assertEquals("true", c["BINARY"])
        assertEquals("true", c["CAST"])
        assertEquals("en", page.value("ui:locale", "en"))
    }
}
