/*
 * Holds the licence strings that the server's JSON body lists.
 */
package co.touchlab.faktory.access

data class LicensesResponse(val licenses: List<String>)
