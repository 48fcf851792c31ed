/*
 * Loads the version property from access-version.properties on the classpath, closing the stream
 * afterwards.
 */
package co.touchlab.faktory.access

import java.util.Properties

object Version {
    val version: String = Properties().apply {
        Version::class.java.getResourceAsStream("/access-version.properties").use { load(it) }
    }.getProperty("version")
}
