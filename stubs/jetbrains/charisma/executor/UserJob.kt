// Stand-in for the host's REST user job entity (jetbrains.charisma.executor).
package jetbrains.charisma.executor

import javax.ws.rs.ForbiddenException
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.DatabaseEntity

/**
 * A background job a user starts through the REST layer; subclasses name the job's store type.
 * A job class may declare isOperationPermitted(): the user must pass it to start or change the job.
 */
open class UserJob : DatabaseEntity() {
    override fun updateFrom(that: Entity<*>) {
        val permitted = javaClass.methods.find { it.name == "isOperationPermitted" && it.parameterCount == 0 }?.invoke(this)
        if (permitted == false) throw ForbiddenException()
    }
}
