/*
 * Tests licence lookup against a local mock server, and checks how BugsnagGlobal reports errors.
 * Each test queues response codes through licenseServer, and the server answers requests in that
 * order, so every find call uses the next code. The tests then check the messages LicenseManager
 * throws, the cache it writes, the request it sends, and the breadcrumbs in a report.
 */
package co.touchlab.faktory.access

import com.bugsnag.Report
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

// The licence server as mockwebserver on the port that FAKTORY_SERVER_LOCALDEV points at
fun licenseServer(vararg codes: Int, block: (MockWebServer) -> Unit) = MockWebServer().use { server ->
    codes.forEach { server.enqueue(MockResponse().setResponseCode(it).setBody("{\"licenses\": [\"a.b.c\"]}")) }
    // The port is fixed, so a second server started while this one runs cannot bind it.
    server.start(5003)
    // The block runs while the server is up, and use closes the server once the block returns or
    // throws.
    block(server)
}

class LicenseManagerTest {
    /**
     * The lambda supplies the exception thrown when no product licence is found.
     */
    private fun find(key: String) = LicenseManager.findProductLicense(key, "Maven") { LicenseException("none active") }

    @Test
    fun serverRefusalsGiveTheirOwnErrors() = licenseServer(403, 404, 500) {
        // The three calls get 403, 404 and 500 in turn, and each code gives its own message.
        assertEquals("The Touchlab key provided is not active", assertThrows<LicenseException> { find("E") }.message)
        assertEquals("The Touchlab key provided was not found", assertThrows<LicenseException> { find("E") }.message)
        assertTrue(assertThrows<LicenseException> { find("E") }.message!!.startsWith("Error calling server code 500"))
    }

    @Test
    fun tokenFailingItsCheckIsCachedThenSkipped() = licenseServer(200, 403) { server ->
        val cache = File(System.getProperty("user.home"), ".touchlab/license/org-C")
        // Deleting the cache forces the first call to fetch from the server.
        cache.delete()
        // The first call gets a 200 response, but its token yields no licence, so the fallback's
        // message is thrown.
        assertEquals("none active", assertThrows<LicenseException> { find("C") }.message)
        // The cache holds the body in compact form without spaces, so it is written back out
        // rather than copied from the raw response.
        assertEquals("""{"licenses":["a.b.c"]}""", cache.readText())
        assertEquals("The Touchlab key provided is not active", assertThrows<LicenseException> { find("C") }.message)
        // The second call still reaches the server and gets the 403, which makes two requests in
        // total.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun orgKeyComesFromGradleProperties() {
        assertEquals("K", LicenseManager.orgLicenseKeyFromProperties(mapOf(KEY_PROPERTY_NAME to "K")))
        assertEquals("touchlab.key required in gradle properties",
                assertThrows<LicenseException> { LicenseManager.orgLicenseKeyFromProperties(emptyMap()) }.message)
    }

    @Test
    fun extensionAwareSendsItsOrgKey() = licenseServer(403) { server ->
        val project = ProjectBuilder.builder().build()
        // The key is read from the project's extra properties.
        project.extensions.extraProperties.set(KEY_PROPERTY_NAME, "ORG4")
        assertEquals("The Touchlab key provided is not active",
                assertThrows<LicenseException> { project.findProductLicense("Kermit") }.message)
        val request = server.takeRequest()
        assertEquals("POST /lic/org", "${request.method} ${request.path}")
        assertEquals("""{"apiKey":"ORG4"}""", request.body.readUtf8())
    }

    @Test
    fun reportCarriesTheThirtyNewestBreadcrumbs() {
        val reports = mutableListOf<Report>()
        BugsnagGlobal.setup("00000000000000000000000000000000")
        // Recording each report and then cancelling it keeps anything from being sent.
        BugsnagGlobal.bugsnag!!.addCallback { reports.add(it); it.cancel() }
        (0..30).forEach { BugsnagGlobal.log("crumb $it") }
        val cause = IllegalStateException("boom")
        BugsnagGlobal.report(cause)
        val wrapped = reports.single().exception as TouchlabWrappedException
        assertSame(cause, wrapped.cause)
        assertTrue(wrapped.message!!.startsWith("boom"))
        // Crumbs 0 to 30 make 31 entries, but only 30 down to 1 appear, newest first, so the
        // oldest is dropped.
        assertTrue(wrapped.message!!.endsWith((30 downTo 1).joinToString("\n") { "crumb $it" }))
    }
}
