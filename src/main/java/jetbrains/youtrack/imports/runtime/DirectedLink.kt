/*
 * A link prototype paired with a direction flag.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.persistent.XdIssueLinkPrototype

data class DirectedLink(
    val type: XdIssueLinkPrototype,
    val outbound: Boolean
)
