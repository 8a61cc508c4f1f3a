@file:JvmName("ImportSystemTimeServiceKt")

package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.api.time.SystemTimeService
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Looks the bean up by name on every access; nothing is cached here.
 */
val importSystemTimeService: SystemTimeService
    get() = ServiceLocator.getBean("importSystemTimeService") as SystemTimeService
