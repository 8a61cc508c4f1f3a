// Stand-in for the hub's DTOs of the external tracker's auth module (jetbrains.jetpass.auth.module.rest.client.json).
package jetbrains.jetpass.auth.module.rest.client.json

import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import jetbrains.jetpass.rest.dto.DetailsJSON

class JiraauthmoduleJSON : AuthmoduleJSON() {
    var serverUrl: String? = null
}

class JiradetailsJSON : DetailsJSON()
