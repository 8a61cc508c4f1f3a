package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument

/**
 * A container document together with a flag telling whether it is new.
 */
data class ContainerData(val container: XdProjectDocument, val isNew: Boolean)
