package jetbrains.youtrack.imports.persistence

import jetbrains.youtrack.core.transactional

/**
 * Builds a one-line debug summary of a project's import progress inside a transaction; completed
 * takes precedence over a set cursor, which means interrupted.
 */
val XdImportCycleProjectProgress.debugInfo
    get() = transactional {
        val state = when {
            isCompleted -> "completed"
            lastDocument != null -> "interrupted"
            else -> "not started"
        }
        "CycleProgress(project=${project.shortName}, cursor=$lastDocument, time=$finished, $state)"
    }
