/*
 * Turns imported documents' current field values and recorded history into event handlers and
 * persists them as events. Field data yields handlers through each field's handler, while history
 * items are first converted by extractHistoryData into FieldChangeData, whose values are written
 * into the project before their handlers are built. Both handler lists are merged, deduplicated,
 * ordered by timestamp and then written in one transaction. Documents without an entry in the
 * container map contribute no events.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.FieldChange
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.Project
import jetbrains.youtrack.imports.api.User

/**
 * Builds events from current field values only, with no history involved.
 */
internal fun processDocumentsAddEvents(
    docType: DocType,
    docsFieldsData: Map<Document, Map<String, FieldData<*>>>,
    docsContainerData: Map<Document, ContainerData>
) {
    val eventFromFieldHandlers = extractEventHandlers(docsFieldsData, docType, docsContainerData)
    processEvents(eventFromFieldHandlers)
}

internal fun processDocumentsHistory(
    docType: DocType,
    docsFieldsData: Map<Document, Map<String, FieldData<*>>>,
    docsHistoryData: Map<Document, List<FieldChangeData<*>>>,
    docsContainerData: Map<Document, ContainerData>,
    xdProject: XdProject
) {
    // Runs as its own transaction that finishes before handler extraction starts; values are
    // extracted for every document, including ones later skipped for lacking container data.
    transactional {
        // adding values before creating events
        docsHistoryData.entries.forEach { (_, docHistory) ->
            docHistory.forEach { it.extractValuesTo(xdProject) }
        }
    }
    val eventFromFieldHandlers = extractEventHandlers(docsFieldsData, docType, docsContainerData)
    val eventFromHistoryHandlers = extractHistoryEventHandlers(docsHistoryData, docsContainerData)
    // History handlers come first in the merged list, so distinct keeps a history handler over an
    // equal field handler, and the stable sort keeps history before field handlers whose sort keys
    // tie.
    processEvents(eventFromHistoryHandlers + eventFromFieldHandlers)
}

private fun extractHistoryEventHandlers(
    docsHistoryData: Map<Document, List<FieldChangeData<*>>>,
    docsContainerData: Map<Document, ContainerData>
): List<EventHandler> {
    return transactional {
        docsHistoryData
            .entries
            .flatMap { (doc, historyData) ->
                val containerData = docsContainerData[doc] ?: return@flatMap emptyList()

                historyData.flatMap {
                    // A missing handler on either side throws here; the catch below turns that, or
                    // any exception from asEventHandlers, into a trace message and an empty list,
                    // so only that change is skipped.
                    val eventHandlers = try {
                        (it
                            .removedValuesData
                            .handler
                            ?: throw IllegalArgumentException("Removed values has undefined handler"))
                            .asEventHandlers(
                                it.path,
                                containerData.container,
                                it.author,
                                it.timestamp,
                                it.addedValuesData.handler
                                    ?: throw IllegalArgumentException("Added values has undefined handler")
                            )
                            .let { eventHandlers ->
                                importDocumentHistoryLogger.trace {
                                    when {
                                        eventHandlers.isEmpty() -> "Skipping event ${it.path}: no handlers found"
                                        else -> "Captured event ${it.path}"
                                    }
                                }

                                eventHandlers
                            }
                    } catch (e: Exception) {
                        importDocumentHistoryLogger.trace {
                            "Skipping event ${it.path}: ${e.message}"
                        }

                        emptyList()
                    }

                    eventHandlers
                }
            }
    }
}

/**
 * Ordering example: at timestamp 5 an ADD event sorts before any other type, and among events with
 * equal timestamp and type an initial one sorts first. Deduplication relies on EventHandler
 * equality.
 */
private fun processEvents(eventHandlers: List<EventHandler>) {
    val allEvents = eventHandlers
        .distinct()
        .sortedWith(
            compareBy(
                { it.timestamp },
                { if (it.type == InMemoryEventType.ADD) 0 else 1 },
                { if (it.initial) 0 else 1 }
            )
        )

    // Events are persisted in sorted order within a single transaction.
    transactional {
        allEvents.forEach { it.createPersistent() }
    }
}

private fun extractEventHandlers(
    fieldsData: Map<Document, Map<String, FieldData<*>>>,
    docType: DocType,
    docsContainerData: Map<Document, ContainerData>
): List<EventHandler> {
    return transactional {
        fieldsData.flatMap { (d, docFieldData) ->
            val containerData = docsContainerData[d] ?: return@flatMap emptyList()

            docFieldData.values.flatMap {
                // For a document with id 7 and a field with id f, the path ends in
                // "id=7}.fields[f]".
                val path = "{$docType id=${d.id}}.fields[${it.id}]"
                // A null handler or a null result gives an empty list for that field;
                // containerData.isNew tells the handler whether the document is newly created.
                it.handler?.createEventFromFieldHandlers(path, d, containerData.isNew)
                    ?.let { eventHandlers ->
                        importDocumentHistoryLogger.trace {
                            when {
                                eventHandlers.isEmpty() -> "Skipping event $path: no handlers found"
                                else -> "Captured event $path"
                            }
                        }

                        eventHandlers
                    }
                    ?: emptyList()
            }
        }
    }
}

private fun toFieldChangeData(
    id: String,
    author: User?,
    timestamp: Long,
    path: String,
    fieldsSchema: Map<String, FieldType>,
    fieldId: String,
    fieldChange: FieldChange,
    project: Project
): FieldChangeData<FieldValue> {
    // Null when the schema has no entry for this field.
    val customType = fieldsSchema[fieldId]
    val removedValues = fieldChange.removedValues?.toFullFormat(fieldId, customType, project, path)
    val addedValues = fieldChange.addedValues?.toFullFormat(fieldId, customType, project, path)

    // An empty added list falls through to the removed list; if both are null or empty, the change
    // is rejected.
    val valueToGetType = addedValues?.firstOrNull()
        ?: removedValues?.firstOrNull()
        ?: throw IllegalArgumentException("$path both 'addedValues' and 'removedValues' are empty")

    // We try to use custom field type if it was provided by user
    // But if it wasn't, we take type of first available value
    val actualFieldType = customType ?: valueToGetType.type

    return FieldChangeData(
        id,
        path,
        author,
        timestamp,
        FieldData(
            fieldId,
            removedValues,
            createFieldHandler(fieldId, actualFieldType)
        ),
        FieldData(
            fieldId,
            addedValues,
            createFieldHandler(fieldId, actualFieldType)
        )
    )
}

internal fun extractHistoryData(
    docType: DocType,
    documents: List<Document>,
    projectDocumentBinder: ImportBinderXdProjectDocument<Document, XdProjectDocument>,
    fieldsSchema: Map<String, FieldType>,
    project: Project,
    skipHistory: Boolean
): Map<Document, List<FieldChangeData<*>>> {
    // With history skipped, processDocumentsHistory only produces events from current field
    // values.
    if (skipHistory) {
        return emptyMap()
    }

    // Every document gets an entry; a null history maps to an empty list.
    return documents.associateWith { doc ->
        val history = doc.history ?: return@associateWith emptyList()
        // Authors are resolved through the users cache; an unknown author becomes a User whose two
        // values are both the author's name.
        history
            .filter {
                // New documents keep their full history; existing ones keep only items that do not
                // fall outside TimeInterval.
                projectDocumentBinder.isDocumentNew(doc) || !TimeInterval.fallsOut(doc, it)
            }
            .flatMapIndexed { index, historyItem ->
                val author = historyItem
                    .author
                    ?.let { author ->
                        schema
                            .usersCache
                            .findUser(author)
                            ?: User(author.name, author.name)
                    }

                val timestamp = historyItem.timestamp
                // A history item without an id is labelled "?" in paths and change data.
                val id = historyItem.id ?: "?"

                historyItem
                    .fieldChanges
                    .map {
                        // The index counts positions in the filtered history, so it can differ
                        // from the item's position in doc.history.
                        val path =
                            "{$docType id=${doc.id}}.{history[${index}] id=${id}}.fieldChanges[${it.key}]"
                        // An exception thrown for a change with no values is not caught here and
                        // ends the whole extraction.
                        toFieldChangeData(id, author, timestamp, path, fieldsSchema, it.key, it.value, project)
                    }
            }
    }
}
