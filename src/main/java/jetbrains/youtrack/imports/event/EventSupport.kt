/*
 * Runs an import action under one of two contexts via runWith: with the issue event listener
 * disabled, or, in real-event mode, with autoWatchListener.ignoreRuleEngine and the import sync
 * marker set.
 */
package jetbrains.youtrack.imports.event

import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.events.eventIssueListenerDisabled
import jetbrains.youtrack.persistent.listeners.autoWatchListener

fun <R> processWithoutRealEvents(action: () -> R) =
        runWith(eventIssueListenerDisabled, action)

fun <R> processByMode(realEventMode: Boolean, action: () -> R): R =
        if (realEventMode)
            runWith(autoWatchListener.ignoreRuleEngine, syncByImportEventMarker) {
                action()
            }
        else
            processWithoutRealEvents(action)
