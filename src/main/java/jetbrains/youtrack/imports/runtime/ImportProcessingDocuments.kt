/*
 * Imports issues or articles for one project from the import client, one page at a time, into
 * local project entities. processDocumentsInProject picks an initial or a continuous cycle and
 * builds a retriever closure for it. doProcessDocuments calls that closure repeatedly, asking each
 * time for the page after the last document stored in the cycle progress, and passes every page to
 * processItems. processItems matches the page to existing entities, extracts field, history and
 * user data, writes the fields, applies an optional command to new issues, records external ids
 * and replays add events or history. Progress is written in separate short transactions between
 * these steps.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.persistent.silentApplyEventMarker
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.commands.commandService
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.DocumentFieldValue
import jetbrains.youtrack.imports.api.DocumentFieldValues
import jetbrains.youtrack.imports.api.DocumentFieldValuesStringPresentation
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.EnumElement
import jetbrains.youtrack.imports.api.EnumerableProjectField
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.Project
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.event.processWithoutRealEvents
import jetbrains.youtrack.imports.event.syncByImportEventMarker
import jetbrains.youtrack.imports.misc.bulkSize
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.persistence.XdImportCycleProjectProgress
import jetbrains.youtrack.imports.persistence.XdImportProjectProgress
import jetbrains.youtrack.persistent.listeners.autoWatchListener
import jetbrains.youtrack.scripts.sandbox.Utils

/**
 * Values in string form are parsed with the custom type, or with the predefined field's type when
 * no custom type is given. Each enum result is then swapped for the project's own element. Already
 * typed values are returned unchanged, and any other subclass throws IllegalArgumentException.
 */
fun DocumentFieldValues.toFullFormat(
    fieldId: String,
    customType: FieldType?,
    project: Project,
    path: String
): Iterable<FieldValue> = when (this) {
    is DocumentFieldValuesStringPresentation -> {
        // error() throws IllegalStateException when fieldId has no custom type and is not a known
        // predefined field.
        val actualFieldType = customType ?: (findPredefinedField(fieldId)?.type
            ?: error("$fieldId is neither a custom nor a predefined field"))
        values
            .map { actualFieldType.fieldValueFromString(it, path) }
            .map { findValueInProjectDefinition(project, fieldId, it) }
    }
    is DocumentFieldValue<*> -> values
    else -> throw IllegalArgumentException("Unknown IssueFieldValues descendant")
}

/**
 * Handles one page: binding, data extraction, user and group processing, field writes, command,
 * external ids, then events. Each stage uses the outputs of the stages before it.
 */
private fun processItems(
    docType: DocType,
    project: Project,
    xdProject: XdProject,
    docs: List<Document>,
    command: String?,
    realEventMode: Boolean
) {
    val docsTitle = docType.plural
    // The label is built from the first and last ids, so ids "X-1" and "X-50" give "Batch
    // [X-1..X-50] " followed by the plural title.
    val docsBatchInfo =
        if (docs.isNotEmpty()) "Batch [" + docs.first().id + ".." + docs.last().id + "] $docsTitle" else "Batch [] $docsTitle"
    importLogger.info { "$docsBatchInfo - loaded ${docs.size} from project ${project.hr}" }

    // An empty page returns before any transaction is opened.
    if (docs.isEmpty()) {
        importLogger.info { "$docsBatchInfo - skipping empty batch" }
        return
    }

    // The flag is read once in its own transaction and then used both for history extraction and
    // for choosing the events branch below.
    val disableHistory = transactional {
        importCycle.disableHistoryProcessing
    }

    importLogger.info { "$docsBatchInfo - finding documents imported earlier" }
    // The binder sorts the page into documents that already have an entity and documents that need
    // one. Its newDocuments count is used in the log that follows.
    val projectDocumentBinder: ImportBinderXdProjectDocument<out Document, out XdProjectDocument> =
        transactional {
            ImportBinderXdProjectDocumentFactory.create(xdProject, docType, docs)
        }
    importLogger.info { "$docsBatchInfo - found ${projectDocumentBinder.newDocuments}/${docs.size} $docsTitle to create, ${docs.size - projectDocumentBinder.newDocuments}/${docs.size} $docsTitle to update" }

    importLogger.info { "$docsBatchInfo - extracting values and update project fields" }
    val fieldsSchema =
        extractFieldSchema(docType, docs, xdProject, disableHistory)
    val docsFieldsData = extractFieldData(docType, docs, fieldsSchema, project)
    // The flag passed here is true when history is disabled or notification mode is on, which are
    // the two cases where the history branch below is not taken.
    val docsHistoryData =
        extractHistoryData(
            docType,
            docs,
            projectDocumentBinder,
            fieldsSchema,
            project,
            disableHistory || realEventMode
        )
    // User data is taken from both the field data and the history data, so users that appear only
    // in history are included too.
    val docsUserData = extractUserData(docsFieldsData, docsHistoryData)

    importLogger.info { "$docsBatchInfo - processing users and groups" }
    processUsersAndGroups(docsUserData, xdProject)

    // Both branches run the same field processing and differ only in the event context. The
    // resulting Document-to-ContainerData map drives the command, external id and event steps.
    val docsContainerData = if (realEventMode) {
        importLogger.info { "$docsBatchInfo - creating and setting field values with notifications" }
        runWith(autoWatchListener.ignoreRuleEngine, syncByImportEventMarker) {
            processDocumentFields(projectDocumentBinder, docsFieldsData, xdProject, project)
        }
    } else {
        importLogger.info { "$docsBatchInfo - creating and setting field values without notifications" }
        processWithoutRealEvents {
            processDocumentFields(projectDocumentBinder, docsFieldsData, xdProject, project)
        }
    }

    // The command runs only after the containers exist, because processCommand needs the isNew
    // flag and the created issue.
    if (command != null) runWith(silentApplyEventMarker) { processCommand(docsContainerData, command, docType) }
    // External ids are recorded for every document that got a container, new and updated alike.
    transactional { importCycle.addExternalIds(docsContainerData.keys.map { d -> d.id }, docType) }

    // In notification mode no events are replayed; with history disabled only add events are
    // replayed; otherwise add events and full history are replayed.
    if (realEventMode) importLogger.info { "$docsBatchInfo - no events processing due to the mode with notifications" }
    else if (disableHistory) {
        importLogger.info { "$docsBatchInfo - only add events will be imported due to disabled history processing" }
        processWithoutRealEvents {
            processDocumentsAddEvents(docType, docsFieldsData, docsContainerData)
        }
    } else {
        importLogger.info { "$docsBatchInfo - processing add events and history" }
        processWithoutRealEvents {
            processDocumentsHistory(
                docType,
                docsFieldsData,
                docsHistoryData,
                docsContainerData,
                xdProject
            )
        }
    }
}

/**
 * Only issues are handled, only with a non-blank command, and only for newly created containers,
 * so updated issues never get the command. Each issue has its own transaction and try block, so a
 * parse error or an exception is logged and the remaining issues still get the command.
 */
private fun processCommand(
    docsContainerData: Map<Document, ContainerData>,
    command: String,
    docType: DocType
) {
    if (docType != DocType.ISSUE || command.isBlank()) return
    docsContainerData.entries.filter { it.value.isNew }.forEach { documentToContainer ->
        val containerData = documentToContainer.value
        try {
            transactional {
                val issue = containerData.container as XdIssue
                val parsedCommand = commandService.parse(command, issue)
                if (parsedCommand.hasErrors()) {
                    importLogger.warn { "Could not apply command \"$command\" to the newly created issue for ${documentToContainer.key.id}: command has errors" }
                } else {
                    parsedCommand.execute(false)
                    importLogger.trace { "Applied command \"$command\" to the newly created issue for ${documentToContainer.key.id}" }
                }
            }
        } catch (e: Exception) {
            importLogger.warn { "Could not apply command \"$command\" to the newly created issue for ${documentToContainer.key.id}: ${e.message}" }
        }
    }
}

/**
 * Sets up the time window and progress records, skips projects already completed in this cycle,
 * and then runs an initial or a continuous import. The last-start timestamp is moved forward only
 * after that import returns normally.
 */
fun processDocumentsInProject(
    project: Project,
    xdProject: XdProject,
    docType: DocType
) {
    val configuration = importContext.pluginConfiguration
    val importProjectProgress = transactional {
        XdImportProjectProgress.findOrCreate(configuration, xdProject, docType)
    }
    // The current time is taken before any fetching, and the next cycle starts its window here.
    // Changes made while this cycle is fetching therefore fall into the next window.
    val currentStart = importSystemTimeService.now
    // The fallback is 0 when no cycle has started yet, so the saved start time is "0".
    val previousStart = transactional {
        importProjectProgress.lastCycleStarted
    } ?: 0
    val cycleProjectProgress = transactional {
        XdImportCycleProjectProgress.find(importCycle, xdProject, docType)
            ?: XdImportCycleProjectProgress.create(importCycle, xdProject, docType)
    }
    importContext.parameters.saveValue(PROJECT_IMPORT_START_TIME, previousStart.toString())
    importContext.parameters.saveValue(PROJECT_IMPORT_END_TIME, currentStart.toString())

    val isProjectCompleted = transactional {
        cycleProjectProgress.isCompleted
    }
    if (isProjectCompleted) {
        importLogger.info {
            "Processing of ${docType.plural} in project ${project.hr} skipped - it has been already processed in the cycle"
        }
        return
    }

    val isInitialCycle = transactional {
        !importProjectProgress.isInitialCycleCompleted
    }
    // Notification mode is never used for the initial cycle, even when the import cycle has real
    // events mode set.
    val syncMode = transactional {
        !isInitialCycle && importCycle.realEventsMode
    }

    if (isInitialCycle) {
        val clientRequest =
            defineInitialClientRequest(docType, project)
        doProcessDocuments(
            importProjectProgress,
            cycleProjectProgress,
            docType,
            project,
            xdProject,
            syncMode,
            clientRequest
        )
        // If doProcessDocuments throws, neither flag is set, so the next run repeats the initial
        // import with the old start time.
        transactional {
            importProjectProgress.isInitialCycleCompleted = true
            importProjectProgress.lastCycleStarted = currentStart
        }
    } else {
        val clientRequest =
            defineContinuousClientRequest(docType, project, previousStart)
        withTimeInterval(previousStart, currentStart) {
            doProcessDocuments(
                importProjectProgress,
                cycleProjectProgress,
                docType,
                project,
                xdProject,
                syncMode,
                clientRequest
            )
        }
        transactional {
            importProjectProgress.lastCycleStarted = currentStart
        }
    }

}

/**
 * The previous start is moved back by the client's delay. For example, lastStart 10000 with a
 * delay of 2000 gives an interval of 8000..thisStart. The finally block removes the interval even
 * when apply throws.
 */
private fun withTimeInterval(lastStart: Long, thisStart: Long, apply: () -> Unit) {
    try {
        val lastStartWithDelay = lastStart - client.getTimeIntervalDelay()
        TimeInterval.update(lastStartWithDelay, thisStart)
        apply()
    } finally {
        TimeInterval.remove()
    }
}

/**
 * The closure asks for the page after lastItem and caps it at bulkSize. A null result becomes an
 * empty list. The cap matters because the caller stops looping as soon as a page is not exactly
 * bulkSize long.
 */
private fun defineInitialClientRequest(
    docType: DocType,
    project: ProjectInfo
): (DocumentInfo?) -> List<Document> {
    val requestedNumberOfItems = bulkSize
    return { lastItem ->
        when (docType) {
            DocType.ISSUE -> client.getIssues(project, lastItem, requestedNumberOfItems)?.take(
                requestedNumberOfItems
            ) ?: listOf()
            DocType.ARTICLE -> client.getArticles(project, lastItem, requestedNumberOfItems)?.take(
                requestedNumberOfItems
            ) ?: listOf()
        }
    }
}

private fun defineContinuousClientRequest(
    docType: DocType,
    project: ProjectInfo,
    lastStart: Long
): (DocumentInfo?) -> List<Document> {
    val requestedNumberOfItems = bulkSize
    // Only the first configured timestamp format is used. updatedAfter is formatted once, when the
    // closure is built, so every page uses the same threshold.
    val format = (importContext.getObject(TIMESTAMP_FORMATS_CTX_KEY) as List<String>).first()
    val timezoneId = importContext.getObject(TIME_ZONE_ID_CTX_KEY) as String
    val updatedAfter = Utils.formatTimestamp(lastStart, format, timezoneId)
    return { lastItem ->
        when (docType) {
            DocType.ISSUE -> client.getIssueUpdates(
                project,
                lastItem,
                updatedAfter,
                requestedNumberOfItems
            )?.take(
                requestedNumberOfItems
            ) ?: listOf()
            DocType.ARTICLE -> client.getArticleUpdates(
                project,
                lastItem,
                updatedAfter,
                requestedNumberOfItems
            )?.take(
                requestedNumberOfItems
            ) ?: listOf()
        }
    }
}

/**
 * Loops over pages until one comes back shorter than bulkSize, and saves the last document of each
 * page so the next request continues after it. startCycle and finishCycle bracket the loop.
 */
private fun doProcessDocuments(
    importProjectProgress: XdImportProjectProgress,
    cycleProjectProgress: XdImportCycleProjectProgress,
    docType: DocType,
    project: Project,
    xdProject: XdProject,
    syncMode: Boolean,
    docsRetriever: (DocumentInfo?) -> List<Document>
) {
    importLogger.info {
        val lastDocument = transactional {
            cycleProjectProgress.lastDocument
        }
        if (lastDocument == null)
            "Processing of ${docType.plural} in project ${project.hr} started."
        else
            "Processing of ${docType.plural} in project ${project.hr} resumed. Last processed document is ${lastDocument}"
    }

    val requestedNumberOfItems = bulkSize

    // Ids are tracked only within this call, so duplicates are detected within one project and doc
    // type for one run.
    val processedItemIds = HashSet<String>()
    var docsProcessed = 0

    transactional {
        cycleProjectProgress.startCycle()
    }

    val command = transactional {
        importProjectProgress.command
    }
    // Example with bulkSize 50: pages of 50, 50 and 12 give three requests. With exactly 100
    // documents, a third request returns an empty page, processItems skips it, and the loop ends.
    do {
        val lastDocument = transactional {
            cycleProjectProgress.lastDocument
        }
        val docs = docsRetriever(lastDocument)
        // the client must not return the same document twice within one cycle
        docs.forEach {
            // A repeated id stops the whole run with a localized error that names the client
            // methods for this doc type.
            if (!processedItemIds.add(it.id)) throw createException(
                null,
                "ImportProcedure.{0}_with_id_{1}_was_returned_at_least_twice_Make_methods_{2}_and_{3}_of_your_client_return_unique_items",
                localizer.localizedMsg(if (docType == DocType.ISSUE) "ImportProcedure.Issue" else "ImportProcedure.Article"),
                it.id,
                if (docType == DocType.ISSUE) "getIssues" else "getArticles",
                if (docType == DocType.ISSUE) "getIssueUpdates" else "getArticleUpdates"
            )
        }
        // The page is processed before lastDocument moves forward. If processItems throws, the
        // stored position still points at the previous page's end, so the same page is requested
        // again on the next run.
        processItems(docType, project, xdProject, docs, command, syncMode)
        // The stage message is updated only when something was imported, using the running total
        // across pages.
        if (docs.isNotEmpty()) {
            docsProcessed += docs.size
            when (docType) {
                DocType.ISSUE -> saveStage(
                    localizer.localizedMsg(
                        "ImportProcedure.{0}_issues_processed_in_project_{1}",
                        docsProcessed,
                        project.key
                    )
                )
                DocType.ARTICLE -> saveStage(
                    localizer.localizedMsg(
                        "ImportProcedure.{0}_articles_processed_in_project_{1}",
                        docsProcessed,
                        project.key
                    )
                )
            }
        }
        transactional {
            // An empty page stores null here.
            cycleProjectProgress.lastDocument = docs.lastOrNull()
        }
    } while (docs.size == requestedNumberOfItems)

    // finishCycle is reached only after a short page. An exception thrown in the loop skips it.
    transactional {
        cycleProjectProgress.finishCycle()
    }
}

// Replaces an enum value with the element of the same name from the project field definition, if there is one
private fun findValueInProjectDefinition(
    project: Project,
    fieldId: String,
    value: FieldValue
): FieldValue {
    // The field is matched to fieldId ignoring case and must be enumerable. Element names are also
    // compared ignoring case, so a parsed "high" returns the project's "High" element. With no
    // match, the parsed value is kept.
    if (value is EnumElement) {
        return project.fields.firstOrNull { it.name.equals(fieldId, true) }
            .let { it as? EnumerableProjectField<*> }
            ?.values
            ?.firstOrNull { it is EnumElement && it.name?.equals(value.name, true) ?: false }
            ?: value
    } else {
        return value
    }
}
