// Stand-in for the host's web action responses (webr.framework.runtime.response).
package webr.framework.runtime.response

import javax.servlet.http.HttpServletResponse

/** Writes an action's answer to the HTTP response. */
interface ResponseAction {
    fun doAction(response: HttpServletResponse)
}
