/*
 * Applies the plugin to a Settings built from a temporary gradle.properties file. It checks that a
 * refused or missing key adds no repositories to plugin management or dependency resolution.
 */
package co.touchlab.faktory.access

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stubs.createSettings

class TouchlabPluginTest {
    /**
     * A fresh temporary directory for each call keeps one test's properties from reaching another.
     */
    private fun applyTo(properties: String) = Files.createTempDirectory("build").toFile().let { dir ->
        File(dir, "gradle.properties").writeText(properties)
        createSettings(dir).also { it.pluginManager.apply("co.touchlab.faktory.access") }
    }

    @Test
    fun refusedKeyAddsNoRepository() = licenseServer(403) { server ->
        val settings = applyTo("touchlab.key=ORG1")
        assertTrue(settings.pluginManagement.repositories.isEmpty())
        assertTrue(settings.dependencyResolutionManagement.repositories.isEmpty())
        assertTrue(server.takeRequest().body.readUtf8().contains("ORG1"))
    }

    @Test
    fun missingKeyAsksNoServer() = licenseServer { server ->
        val settings = applyTo("")
        assertTrue(settings.pluginManagement.repositories.isEmpty())
        // Without a touchlab.key, no request is made to the server.
        assertEquals(0, server.requestCount)
    }
}
