// Stand-in for the host's HTTP client exposed to scripts: the responses a script hands back as "$$raw".
package jetbrains.youtrack.scripts.http

import java.io.InputStream

class ClientWrapper {
    class Request {
        /** What a script's HTTP call gave: an answer from the server, or the exception it threw. */
        sealed class Response

        class ConventionalResponse(
            val code: Int,
            val responseAsStream: InputStream?,
            val entity: Entity? = null
        ) : Response() {
            val isSuccess: Boolean get() = code in 200..299
            override fun toString(): String = "ConventionalResponse(code=$code, contentType=${entity?.contentType?.value})"
        }

        class ExceptionResponse(val exception: Exception) : Response() {
            override fun toString(): String = "ExceptionResponse(exception=$exception)"
        }

        class Header(val name: String, val value: String)

        /** The body's headers. */
        class Entity(val contentType: Header?, val contentEncoding: Header?)
    }
}
