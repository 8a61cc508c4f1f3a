// Stand-in for the hub's REST DTOs (jetbrains.jetpass.rest.dto): auth modules, user details, emails.
package jetbrains.jetpass.rest.dto

import jetbrains.jetpass.api.authority.module.AuthModule

open class AuthmoduleJSON() : AuthModule {
    override var id: String? = null
    override var name: String? = null

    constructor(module: AuthModule) : this() {
        id = module.id
        name = module.name
    }
}

/** A user's login details in one auth module. */
open class DetailsJSON {
    var login: String? = null
    var email: EmailJSON? = null
    var authModule: AuthmoduleJSON? = null
}

class EmailJSON(var email: String? = null) {
    var verified: Boolean? = null
}
