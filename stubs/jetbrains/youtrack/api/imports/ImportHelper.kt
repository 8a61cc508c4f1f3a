// Stand-in for the host's import helper: whether an entity came from an import.
package jetbrains.youtrack.api.imports

import kotlinx.dnq.XdEntity

interface ImportHelper {
    fun isImported(entity: XdEntity): Boolean
}
