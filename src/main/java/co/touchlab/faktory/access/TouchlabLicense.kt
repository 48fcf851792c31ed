/*
 * Carries one licence's keys, product, expiration time and string claims together.
 */
package co.touchlab.faktory.access

data class TouchlabLicense(
        val apiKey: String,
        val licenseKey: String,
        val product: String,
        val expiration: Long,
        val claims: Map<String, String>)
