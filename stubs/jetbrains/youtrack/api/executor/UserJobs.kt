// Stand-in for the host's user jobs: a job entity that, once created, runs its work on a thread of the host's user job pool.
package jetbrains.youtrack.api.executor

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.job.AbstractJobThreadPool
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.Job
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.transactional
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

abstract class XdUserJob(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserJob>("UserJob") {
        /** What every new job starts with. */
        fun doInit(job: XdUserJob) {
            job.created = System.currentTimeMillis()
            job.finished = false
        }
    }

    var name by xdStringProp()
    var created by xdLongProp()
    var finished by xdBooleanProp()

    open fun generateName(): String = javaClass.simpleName

    /** The work of the job; null for a job with nothing to run. */
    open fun getJob(): PersistentUserActionJob<*>? = null

    /** Names the job and hands its work to the user job processor. */
    open fun onCreate() {
        name = generateName()
        getJob()?.let(UserJobProcessor::submitUserJob)
    }
}

/** The work of a user job; the job is marked finished when it ends. */
abstract class PersistentUserActionJob<T : XdUserJob>(val userJob: T) : Job("User job ${userJob.xdId}")

private object UserJobThreadPool : AbstractJobThreadPool("user-jobs", 2)

object UserJobProcessor : AbstractLocalJobProcessor<Job>(UserJobThreadPool) {
    fun submitUserJob(job: PersistentUserActionJob<*>) = submit(object : LocalJob(job.description) {
        override fun execute() {
            try {
                job.execute()
            } finally {
                transactional { job.userJob.finished = true }
            }
        }
    })
}
