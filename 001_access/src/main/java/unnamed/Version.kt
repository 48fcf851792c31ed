package unnamed

import java.util.Properties

object Version {
    val version: String = Properties().apply {
        load(Version::class.java.getResourceAsStream("/access-version.properties"))
    }.getProperty("version")
}
