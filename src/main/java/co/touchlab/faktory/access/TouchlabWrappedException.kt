/*
 * Wraps a cause and appends the breadcrumbs, one per line, to the message.
 */
package co.touchlab.faktory.access

class TouchlabWrappedException(message: String?, breadcrumbs: List<String>, cause: Throwable) :
        Exception("$message\nBreadcrumbs:\n${breadcrumbs.joinToString("\n")}", cause)
