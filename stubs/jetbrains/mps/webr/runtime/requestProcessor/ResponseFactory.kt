// Stand-in for the host's web error responses (jetbrains.mps.webr.runtime.requestProcessor).
package jetbrains.mps.webr.runtime.requestProcessor

import javax.servlet.http.HttpServletResponse
import webr.framework.runtime.response.ResponseAction

class ResponseFactory {
    fun getForbiddenResponse(message: String): ResponseAction = error(HttpServletResponse.SC_FORBIDDEN, message)

    fun getNotFoundResponse(message: String): ResponseAction = error(HttpServletResponse.SC_NOT_FOUND, message)

    private fun error(status: Int, message: String) = object : ResponseAction {
        override fun doAction(response: HttpServletResponse) = response.sendError(status, message)
    }

    companion object {
        private val instance = ResponseFactory()

        @JvmStatic
        fun getInstance(): ResponseFactory = instance
    }
}
