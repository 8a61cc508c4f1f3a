// Stand-in for the entity store's constraint exception (jetbrains.exodus.database.exceptions): only the members this module calls.
package jetbrains.exodus.database.exceptions

import jetbrains.exodus.entitystore.Entity

open class DataIntegrityViolationException(message: String, val entity: Entity? = null) : RuntimeException(message)
