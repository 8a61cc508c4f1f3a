// Stand-in for the host's job processors: jobs run on real threads of a fixed pool.
package jetbrains.youtrack.core.job

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

abstract class Job(val description: String = "") {
    abstract fun execute()
}

abstract class LocalJob(description: String = "") : Job(description)

data class JobExclusionGroup(val name: String)

abstract class AbstractJobThreadPool(val name: String, maxPoolSize: Int) {
    private val counter = AtomicInteger()
    val executor: ExecutorService = Executors.newFixedThreadPool(maxPoolSize, ThreadFactory { r ->
        Thread(r, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
    })
}

abstract class AbstractLocalJobProcessor<T : Job>(private val threadPool: AbstractJobThreadPool) {
    private val groups = mutableMapOf<JobExclusionGroup, Future<*>>()

    fun submit(job: T): Future<*> = threadPool.executor.submit { run(job) }

    /**
     * Skips the job while another job of the same group has not finished.
     */
    @Synchronized
    fun submitExclusively(job: T, group: JobExclusionGroup): Future<*>? {
        if (groups[group]?.isDone == false) return null
        return submit(job).also { groups[group] = it }
    }

    private fun run(job: T) {
        try {
            job.execute()
        } catch (e: Throwable) {
            org.apache.commons.logging.LogFactory.getLog(javaClass).error("Job ${job.description} failed", e)
        }
    }
}
