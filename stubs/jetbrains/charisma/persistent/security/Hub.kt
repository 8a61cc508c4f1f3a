// Stand-in for the host's hub client (jetbrains.charisma.persistent.security): auth modules kept in memory.
package jetbrains.charisma.persistent.security

import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.auth.module.rest.client.json.JiraauthmoduleJSON
import jetbrains.jetpass.rest.dto.AuthmoduleJSON

/** The hub's auth modules. */
class AuthModuleDAO {
    private val modules = CopyOnWriteArrayList<AuthmoduleJSON>()

    fun getByUrl(url: String): AuthModule? = modules.find { (it as? JiraauthmoduleJSON)?.serverUrl == url }

    fun create(module: AuthmoduleJSON): AuthmoduleJSON = module.also { modules += it }
}

class RingApi {
    val authModuleDAO = AuthModuleDAO()

    /** What was exported to the hub, by kind and name ("user:login" to the user's details...). */
    val exported = java.util.concurrent.ConcurrentHashMap<String, Any>()
}

val ringApi = RingApi()
