/*
 * Holds the org-key property name and the shared SLF4J build logger.
 */
package co.touchlab.faktory.access

import org.slf4j.LoggerFactory

const val KEY_PROPERTY_NAME = "touchlab.key"

val buildLogger = LoggerFactory.getLogger("TouchlabAccess")
