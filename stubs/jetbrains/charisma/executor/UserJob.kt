// Stand-in for the host's REST user jobs (jetbrains.charisma.executor): the job entity and the collection that starts jobs.
package jetbrains.charisma.executor

import javax.ws.rs.ForbiddenException
import jetbrains.charisma.main.gapStoreProvider
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd

/**
 * A background job a user starts through the REST layer; subclasses name the job's store type.
 * A job class may declare isOperationPermitted(): the user must pass it to start or change the job.
 */
open class UserJob : DatabaseEntity() {
    override val xdEntity: XdUserJob get() = entity.toXd()

    override fun updateFrom(that: Entity<*>) {
        val permitted = javaClass.methods.find { it.name == "isOperationPermitted" && it.parameterCount == 0 }?.invoke(this)
        if (permitted == false) throw ForbiddenException()
    }
}

/** The user jobs of a store type: a job made from a posted one is started once it is stored. */
open class UserJobsResource(entityType: XdEntityType<XdUserJob>) :
    XodusRootEntitySequenceResource(gapStoreProvider, entityType, defaultSecurityFilter) {
    override fun create(posted: DatabaseEntity): DatabaseEntity =
        super.create(posted).also { job -> transactional { (job as UserJob).xdEntity.onCreate() } }
}
