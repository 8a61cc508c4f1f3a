/*
 * Holds an imported document together with its creation timestamp and reporting user.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser

internal data class DInfo(
    val document: XdProjectDocument,
    val created: Long,
    val reporter: XdUser
)
