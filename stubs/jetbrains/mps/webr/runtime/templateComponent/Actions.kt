// Stand-in for the host's web actions (jetbrains.mps.webr.runtime.templateComponent): a named factory makes the action of one request.
package jetbrains.mps.webr.runtime.templateComponent

import javax.servlet.http.HttpServletResponse
import webr.framework.runtime.response.ResponseAction

/** The web action of the given name; the host finds it as a bean and dispatches requests to it. */
abstract class ActionFactory(val name: String) {
    abstract fun createAction(idParameter: String?, windowId: String): ActionController

    /** Serves one request as the host's dispatcher does: makes the action, enters it, writes its response. */
    fun dispatch(response: HttpServletResponse, idParameter: String? = null, windowId: String = "") {
        createAction(idParameter, windowId).doEnterAction().doAction(response)
    }
}

abstract class ActionController(val name: String, val windowId: String, val actionFactory: ActionFactory) {
    abstract fun doEnterAction(): ResponseAction
}
