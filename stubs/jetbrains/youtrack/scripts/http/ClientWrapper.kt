// Stand-in for the host's scripting HTTP client: the response shapes that attachment content is read from.
package jetbrains.youtrack.scripts.http

import java.io.InputStream

class ClientWrapper {
    class Request {
        class Header(val value: String?)
        class Entity(val contentType: Header?, val contentEncoding: Header?)

        abstract class Response

        class ConventionalResponse(val code: Int, val responseAsStream: InputStream?, val entity: Entity?) : Response() {
            val isSuccess: Boolean get() = code in 200..299
        }

        class ExceptionResponse(val exception: Exception) : Response()
    }
}
