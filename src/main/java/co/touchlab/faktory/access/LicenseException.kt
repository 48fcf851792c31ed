/*
 * Signals a missing org key, a rejected key, or no usable product license.
 */
package co.touchlab.faktory.access

class LicenseException(message: String?, cause: Throwable? = null): Exception(message, cause)
