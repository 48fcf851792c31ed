/*
 * Declares AnalyticsManager as an empty class with no members or behavior.
 */
package co.touchlab.faktory.access

class AnalyticsManager {}
