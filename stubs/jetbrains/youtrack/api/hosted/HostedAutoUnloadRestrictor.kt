// Stand-in for the host's hosted-instance auto-unload: every restrictor bean must allow it.
package jetbrains.youtrack.api.hosted

import jetbrains.youtrack.spring.runtime.ServiceLocator

interface HostedAutoUnloadRestrictor {
    fun canAutoUnload(): Boolean
}

/** Whether the host may unload the idle instance now. */
fun canAutoUnload(): Boolean = ServiceLocator.getBeans(HostedAutoUnloadRestrictor::class.java).all { it.canAutoUnload() }
