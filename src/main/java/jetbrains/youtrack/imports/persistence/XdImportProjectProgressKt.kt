@file:JvmName("XdImportProjectProgressKt")

package jetbrains.youtrack.imports.persistence

/**
 * Shows lastCycleStarted as "till", and it prints null before any cycle has started.
 */
val XdImportProjectProgress.debugInfo
    get() = "ImportProgress(project=${project.shortName}, till=$lastCycleStarted, initial completed=$isInitialCycleCompleted)"
