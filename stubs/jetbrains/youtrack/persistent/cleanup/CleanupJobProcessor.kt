// Stand-in for the host's processor of clean-up jobs: they run on threads of their own pool.
package jetbrains.youtrack.persistent.cleanup

import jetbrains.youtrack.core.job.AbstractJobThreadPool
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.Job
import org.springframework.stereotype.Component

object CleanupJobThreadPool : AbstractJobThreadPool("cleanup", 2)

@Component
class CleanupJobProcessor : AbstractLocalJobProcessor<Job>(CleanupJobThreadPool)
