/*
 * Thread pool named imports, sized by maxPoolSize, used by ImportsJobProcessor.
 */
package jetbrains.youtrack.imports

import jetbrains.youtrack.core.job.AbstractJobThreadPool
import org.springframework.stereotype.Component

@Component
class ImportsJobThreadPool : AbstractJobThreadPool("imports", maxPoolSize)
