/*
 * Picks the local or hosted licensing server and key from the FAKTORY_SERVER_LOCALDEV environment
 * variable, where only "true" in any case counts. Lets any Gradle extension-aware object find a
 * product license using the org key in its extra properties.
 */
@file:JvmName("LicenseManagerKt")

package co.touchlab.faktory.access

import org.gradle.api.plugins.ExtensionAware
import org.gradle.api.plugins.ExtraPropertiesExtension

val isDev = System.getenv("FAKTORY_SERVER_LOCALDEV")?.toBoolean() ?: false

val FAKTORY_SERVER = if(isDev) "http://localhost:5003" else "https://api.licensing.example"

fun ExtensionAware.findProductLicense(product: String, onError: () -> LicenseException = {
    LicenseException("Cound not find product license for $product")
}) = LicenseManager.orgLicenseKeyFromProperties(extensions.getByType(ExtraPropertiesExtension::class.java).properties).let { orgLicense ->
    BugsnagGlobal.log("Found org key")
    // Tags each later Bugsnag report with the org key as the user.
    BugsnagGlobal.bugsnag?.addCallback {
        it.setUser("Org Key", orgLicense, orgLicense)
    }
    LicenseManager.findProductLicense(orgLicense, product, onError)
}
