// Stand-in for the host's user job registry: which jobs act on an entity, and the job that runs its work in a transaction.
package jetbrains.charisma.executor

import jetbrains.youtrack.api.executor.PersistentUserActionJob
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence

/** A bean that knows the user jobs of its kind that act on an entity. */
interface UserJobTypeAware {
    fun getJobsForEntity(entity: XdEntity): XdQuery<XdUserJob>
}

class UserJobTypeMapping {
    /** The jobs of every kind on the entity that have not finished. */
    fun getUnfinishedJobsForEntity(entity: XdEntity): XdQuery<XdUserJob> =
        ServiceLocator.getBeans(UserJobTypeAware::class.java)
            .flatMap { aware -> aware.getJobsForEntity(entity).asSequence().filter { !it.finished }.map { it.entity }.toList() }
            .asQuery(XdUserJob)
}

val userJobTypeMapping = UserJobTypeMapping()

/** Runs the action on its job entity in one transaction. */
open class SilentTransactionalUserActionJob<T : XdUserJob>(userJob: T, private val action: (T) -> Unit) :
    PersistentUserActionJob<T>(userJob) {
    override fun execute() {
        transactional { action(userJob) }
    }
}
