/*
 * Sends log lines to the build logger and a bounded breadcrumb list, and reports errors with those
 * breadcrumbs to Bugsnag once setup has created a client.
 */
package co.touchlab.faktory.access

import com.bugsnag.Bugsnag
import java.util.LinkedList

object BugsnagGlobal {

    internal var bugsnag: Bugsnag? = null
    private val breadcrumbs = LinkedList<String>()

    fun log(s: String){
        buildLogger.debug(s)
        // Newest entry first, and the loop below keeps only the 30 latest.
        breadcrumbs.addFirst(s)
        while(breadcrumbs.size > 30){
            breadcrumbs.removeLast()
        }
    }

    fun report(throwable: Throwable){
        bugsnag?.notify(TouchlabWrappedException(throwable.message, breadcrumbs, throwable))
    }

    fun setup(apiKey: String) {
        bugsnag = Bugsnag(apiKey)
        bugsnag?.setAppVersion(Version.version)
    }


}
