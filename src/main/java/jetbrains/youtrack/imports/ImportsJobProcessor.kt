package jetbrains.youtrack.imports

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.LocalJob
import org.springframework.stereotype.Component

/**
 * Runs import jobs on the dedicated imports thread pool rather than a shared one, one processor
 * per local scope.
 */
@Component
@LocalScoped
class ImportsJobProcessor(threadPool: ImportsJobThreadPool) : AbstractLocalJobProcessor<LocalJob>(threadPool)
