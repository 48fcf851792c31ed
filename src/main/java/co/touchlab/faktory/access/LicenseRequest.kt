/*
 * Request body Gson serializes for the server's organization license lookup.
 */
package co.touchlab.faktory.access

data class LicenseRequest(val apiKey: String)
