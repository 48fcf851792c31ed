/*
 * Registers a license-gated Maven repository for a Gradle settings script: it reads an org license
 * key from the settings' extra properties, looks up that key's Maven license, and adds a
 * repository URL built from it. Any exception is reported and logged instead of rethrown, so the
 * build goes on without the repository.
 */
package co.touchlab.faktory.access

import org.gradle.api.Plugin
import org.gradle.api.initialization.Settings
import org.gradle.kotlin.dsl.maven
import org.gradle.kotlin.dsl.extra

class TouchlabPlugin : Plugin<Settings> {
    override fun apply(settings: Settings) {
        BugsnagGlobal.bugsnag?.setAppVersion(Version.version)
        try{
            val orgLicenseKey: String = LicenseManager.orgLicenseKeyFromProperties(settings.extra.properties)
            BugsnagGlobal.log("Found org license key")
            // Sets the org key as the user in every later error report.
            BugsnagGlobal.bugsnag?.addCallback { it.setUser("Org Key", orgLicenseKey, orgLicenseKey) }
            val mavenKey = LicenseManager.findProductLicense(orgLicenseKey, "Maven"){
                LicenseException("Active maven key required to use Acme tools. Your acme key may be incorrect or inactive. Please contact support")
            }
            BugsnagGlobal.log("Found maven license")
            val mavenRepo: String = "https://api.vendor.example/mvn/${mavenKey.licenseKey}"
            BugsnagGlobal.log("Adding maven repo")
            // Plugin and dependency resolution keep separate repository lists, so the URL is added
            // to both.
            settings.pluginManagement.repositories.maven(mavenRepo)
            settings.dependencyResolutionManagement.repositories.maven(mavenRepo)
        }catch (e: Exception){
            BugsnagGlobal.report(e)
            buildLogger.error("Acme access setup failed: ${e.message} (Stacktrace in debug)")
            buildLogger.debug("Acme access exception", e)
        }
    }
}
