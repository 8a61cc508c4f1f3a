/*
 * Creates imported history events for plugin-driven imports, always through an imported event
 * factory. The generic create functions get the change handler for their target and pass their
 * arguments straight to its factory as add, remove, property or link events. createIssueFieldEvent
 * uses the issue change handler bean instead and picks the event kind from the field: simple
 * fields give property events, other fields give link events. For those link events, string values
 * are parsed into entities by the field. Multi-value fields first have the old and new collections
 * reduced to their difference.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.event.persistent.changeHandler
import jetbrains.youtrack.event.persistent.handler.IssueChangeHandler
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdImportedEvent.Companion.createAddEvent(target: XdEntity, author: XdUser, timestamp: Long): XdAbstractEvent? {
    return changeHandler(target).importedEventFactory.newEvent(target, author, null, InMemoryEventType.ADD, timestamp)
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdImportedEvent.Companion.createRemoveEvent(target: XdEntity, author: XdUser, timestamp: Long): XdAbstractEvent? {
    return changeHandler(target).importedEventFactory.newEvent(target, author, null, InMemoryEventType.REMOVE, timestamp)
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdImportedEvent.Companion.createPropEvent(target: XdEntity, author: XdUser, timestamp: Long, memberName: String,
                                              oldData: Comparable<*>?, newData: Comparable<*>?): XdAbstractEvent? {
    return changeHandler(target).importedEventFactory.newPropEvent(target, author, memberName,
            oldData, newData, timestamp, null, null, null)
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdImportedEvent.Companion.createLinkEvent(target: XdEntity, author: XdUser, timestamp: Long, memberName: String,
                                              added: Sequence<XdEntity>?, removed: Sequence<XdEntity>?): XdAbstractEvent? {
    // Removed entities are passed before added ones, the same order that newIssueFieldEvent uses.
    return changeHandler(target).importedEventFactory.newLinkEvent(target, author, memberName,
            removed?.map { it.entity }?.asIterable(),
            added?.map { it.entity }?.asIterable(),
            timestamp, null, null, null
    )
}

/**
 * The bean is looked up from the service locator on every access, not cached.
 */
private val issueChangeHandler: IssueChangeHandler
    get() = ServiceLocator.getBean("issueChangeHandler") as IssueChangeHandler

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdImportedEvent.Companion.createIssueFieldEvent(
        issue: XdIssue, author: XdUser, timestamp: Long, field: XdProjectCustomField,
        oldData: Any?, newData: Any?): XdAbstractEvent? {

    // The field prototype's id is the member name recorded on the event.
    val memberName = field.prototype.id
    return if (field.isSimple) {
        // Simple field values are passed unconverted, cast to comparables.
        @Suppress("UNCHECKED_CAST")
        issueChangeHandler.importedEventFactory.newPropEvent(
                issue, author, memberName,
                oldData as Comparable<Any>?, newData as Comparable<Any>?, timestamp, null, null, null)
    } else {
        // Strings are parsed by the field into its value entity, and any other value is cast
        // directly, so a null value stays null.
        val convertValue: (Any?) -> XdEntity? = { if (it is String) field.fromStringNullSafe(it) as XdEntity else it as XdEntity? }
        // Multi-value fields expect old and new data as iterables, or null.
        if (field.isMulti) {
            newIssueFieldEvent(issue, author, timestamp, memberName, oldData as Iterable<*>?, newData as Iterable<*>?, convertValue)
        } else {
            // Single-value fields wrap each side in a singleton, so the event records at most one
            // old and one new entity.
            issueChangeHandler.importedEventFactory.newLinkEvent(
                    issue, author, memberName,
                    QueryOperations.singleton(convertValue(oldData)?.entity),
                    QueryOperations.singleton(convertValue(newData)?.entity), timestamp, null, null, null)
        }
    }
}

private fun XdProjectCustomField.fromStringNullSafe(value: String?): Any? {
    // A null input gives null without calling the parser.
    return value?.let { createValueFromString(it) }
}

private fun newIssueFieldEvent(issue: XdIssue, author: XdUser, timestamp: Long, memberName: String,
                               oldData: Iterable<*>?,
                               newData: Iterable<*>?,
                               convertValue: (Any?) -> XdEntity?): XdAbstractEvent? {

    // Values that convert to null are dropped, and duplicates collapse because the results are
    // kept as sets.
    val removed = oldData?.mapNotNull(convertValue)?.map { it.entity }?.toMutableSet()
    val added = newData?.mapNotNull(convertValue)?.map { it.entity }?.toMutableSet()

    // entities present both before and after are dropped from both sides
    val previous = removed?.toSet()
    // The previous snapshot is needed because this line shrinks removed before added is filtered.
    // For example, old {A,B} and new {B,C} give removed {A} and added {C}. If either side is null,
    // neither set is reduced.
    added?.let { removed?.removeAll(it) }
    previous?.let { added?.removeAll(it) }

    return issueChangeHandler.importedEventFactory.newLinkEvent(issue, author, memberName, removed, added, timestamp, null, null, null)
}
