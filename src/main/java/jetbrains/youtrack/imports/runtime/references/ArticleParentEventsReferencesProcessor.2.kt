package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.article.event.XdArticleImportedEvent
import jetbrains.youtrack.imports.persistence.XdImportCycle
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp

var XdArticleImportedEvent.temporary by xdStringProp()

var XdArticleImportedEvent.removed by xdBooleanProp()

/**
 * Clearing the event leaves the cycle intact, but deleting the cycle cascades to every event
 * linked to it, so events never outlive their import cycle.
 */
var XdArticleImportedEvent.cycle: XdImportCycle? by xdLink0_1(XdImportCycle::articleParentEvents, onDelete = CLEAR, onTargetDelete = CASCADE)

/**
 * Declared only so the reverse link exists for the cycle link above.
 */
@Suppress("unused")
val XdImportCycle.articleParentEvents by xdLink0_N(XdArticleImportedEvent::cycle, onDelete = CASCADE, onTargetDelete = CLEAR)
