// Stand-in for the host's REST user job entity (jetbrains.charisma.executor).
package jetbrains.charisma.executor

import jetbrains.youtrack.gaprest.db.DatabaseEntity

/** A background job a user starts through the REST layer; subclasses name the job's store type. */
open class UserJob : DatabaseEntity()
