/*
 * Imports a batch of issues or articles into a project and replays their history as events.
 * processItems first calls extractFieldSchema, which checks value types and required fields across
 * all documents and defines prototypes for custom fields. It then converts string values into
 * typed values, registers the users and groups they mention, and builds one field handler per
 * non-empty field. Next it creates or reuses persistent documents and merges events from field
 * handlers and history handlers. It sorts those events by timestamp and priority and persists them
 * in one transaction. The steps must run in this order: conversion reads the schema's prototypes,
 * and events are only produced for documents that got a persistent counterpart.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.size
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.article.currentArticleNumber
import jetbrains.youtrack.core.persistent.article.nextArticleNumber
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueKey
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.Article
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.EnumElement
import jetbrains.youtrack.imports.api.EnumerableProjectField
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.Issue
import jetbrains.youtrack.imports.api.IssueFieldValue
import jetbrains.youtrack.imports.api.IssueFieldValues
import jetbrains.youtrack.imports.api.IssueFieldValuesStringPresentation
import jetbrains.youtrack.imports.api.Project
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.persistence.findByExternalId
import jetbrains.youtrack.imports.persistence.getExternalId
import jetbrains.youtrack.imports.persistence.setExternalId
import jetbrains.youtrack.imports.persistence.setExternalVisibleId
import jetbrains.youtrack.scripts.extensions.new
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

/**
 * Works out the value type and multi-valuedness of one field occurrence and checks it against any
 * predefined field of that name. Removes the field from requiredFields once it carries a value,
 * then merges the result into fieldTypes, which is shared across all documents of the batch.
 */
private fun extractAndCheckFieldTypes(fieldTypes: MutableMap<String, ItemDeclaringFieldType>, item: Document, fieldName: String, valuesPresentation: IssueFieldValues, requiredFields: MutableSet<String>, entryDescription: String) {
  val predefinedField = findPredefinedField(fieldName)

  val (type, multi) = when (valuesPresentation) {
    is IssueFieldValuesStringPresentation -> {
      // A predefined single-valued field given two or more strings is rejected before any parsing
      // takes place.
      if (valuesPresentation.values.size > 1 && predefinedField != null && !predefinedField.multi) {
        throw createException(null, "ImportProcedure.{0}_predefined_field_{1}_should_be_singular_but_has_{2}_values", entryDescription, fieldName, valuesPresentation.values.size)
      }
      // Only a non-null first string satisfies a required field, so an empty list leaves the field
      // still required.
      if (valuesPresentation.values.firstOrNull() != null) {
        requiredFields.remove(fieldName.toLowerCase())
      }
      // String presentations carry no type yet (null), and are multi with two or more values,
      // like objects.
      null to (valuesPresentation.values.size > 1)
    }
    is IssueFieldValue -> {
      // An empty object list records no type and satisfies no required field, so it has no effect
      // on the schema at all.
      if (valuesPresentation.values.size == 0) {
        return
      }
      requiredFields.remove(fieldName.toLowerCase())
      // The first value's type is the reference that the predefined field and all other values are
      // compared with.
      val t = valuesPresentation.values.first().type
      if (predefinedField != null && t != predefinedField.type) {
        throw createException(null, "ImportProcedure.{0}_incorrect_value_type_{1}_of_predefined_field_{2}_Should_be_{3}", entryDescription, t.typeName, fieldName, predefinedField.type.typeName)
      }
      if (valuesPresentation.values.size > 1 && predefinedField != null && !predefinedField.multi) {
        throw createException(null, "ImportProcedure.{0}_predefined_field_{1}_should_be_singular_but_has_{2}_values", entryDescription, fieldName, valuesPresentation.values.size)
      }
      val types = valuesPresentation.values.map { it.type }
      // Collects the types that differ from the first one; for example, types [A, B, A] give {B}
      // and raise the error below.
      val otherTypes = types.toSet().subtract(listOf(t))
      if (otherTypes.isNotEmpty()) {
        throw createException(null, "ImportProcedure.{0}_values_of_field_{1}_have_different_types_First_value_type_is_{2}_other_types_are_{3}", entryDescription, fieldName, t.typeName, otherTypes.joinToString(transform = { it.typeName }))
      }

      t to (valuesPresentation.values.size > 1)
    }
    else -> throw IllegalArgumentException("Unknown IssueFieldValues descendant")
  }
  // The first document that mentions a field fixes its type; later documents must agree on the
  // type, and any of them with several values makes the field multi-valued.
  if (!fieldTypes.containsKey(fieldName)) {
    fieldTypes[fieldName] = ItemDeclaringFieldType(item, type, multi)
  } else {
    // containsKey was just checked, so the stored entry is present here.
    val foundEarlier = fieldTypes[fieldName] ?: throw IllegalStateException("Should not have got here")
    // The two branches above reject mixing string and object forms for one field, in either order
    // of appearance; the third rejects two different object types.
    if (foundEarlier.type != null && type == null) {
      throw createException(null, "ImportProcedure.Issue_{0}_enumerates_values_of_field_{1}_as_strings_while_issue_{2}_enumerates_the_values_as_objects_of_type_{3}", item.key, fieldName, foundEarlier.issue.key, foundEarlier.type?.typeName)
    } else if (foundEarlier.type == null && type != null) {
      throw createException(null, "ImportProcedure.Issue_{0}_enumerates_values_of_field_{1}_as_strings_while_issue_{2}_enumerates_the_values_as_objects_of_type_{3}", foundEarlier.issue.key, fieldName, item.key, type)
    } else if (foundEarlier.type != type) {
      throw createException(null, "ImportProcedure.In_issue_{0}_values_of_field_{1}_have_type_{2}_while_in_issue_{3}_the_values_have_type_{4}", foundEarlier.issue.key, fieldName, foundEarlier.type?.typeName, item.key, type?.typeName)
    }
    // Multi-valuedness is only ever upgraded. If one document has one value and a later one has
    // two, the field becomes multi, while the earlier document stays the declaring item.
    if (multi && !foundEarlier.multi) {
      fieldTypes[fieldName] = foundEarlier.copy(multi = true)
    }
  }
}

/**
 * Scans every document's fields and history changes to build one type per field name. It returns
 * prototypes only for custom fields, and throws on the first inconsistency or missing required
 * field.
 */
private fun extractFieldSchema(docs: Iterable<Document>): Map<String, PrototypeAndFieldType> {
  // The whole batch is validated as issues or as articles, based on its first document alone;
  // first() throws on an empty iterable.
  val dealingWithIssues = docs.first() is Issue

  val fieldTypes = mutableMapOf<String, ItemDeclaringFieldType>()
  for (doc in docs) {
    // A fresh copy of the required set is made for each document, so every document must supply
    // all required fields itself, through its fields or its history.
    val requiredFields = (if (dealingWithIssues) REQUIRED_ISSUE_FIELD_NAMES_LOWERCASED else REQUIRED_ARTICLE_FIELD_NAMES_LOWERCASED).toMutableSet()
    doc.fields?.forEach { (fieldName, valuesPresentation) ->
      if (dealingWithIssues) {
        // In issue mode, unknown names pass as custom fields, but a predefined field that is not
        // an issue field is rejected.
        findPredefinedField(fieldName)?.let { field ->
          if (!field.issueField) {
            throw createException(null, "ImportProcedure.Issue_{0}_Field_{1}_is_not_a_valid_issue_field", doc.key, fieldName)
          }
        }
      }
      if (!dealingWithIssues) {
        // In article mode, only predefined article field names are accepted, compared in lower
        // case.
        if (!(fieldName.toLowerCase() in PREDEFINED_ARTICLE_FIELD_NAMES_LOWERCASED)) {
          throw createException(null, "ImportProcedure.Article_{0}_Field_{1}_is_not_a_valid_article_field", doc.key, fieldName)
        }
      }

      valuesPresentation?.let {
        extractAndCheckFieldTypes(
          fieldTypes,
          doc,
          fieldName,
          valuesPresentation,
          requiredFields,
          entryDescription = localizer.localizedMsg("ImportProcedure.Issue_{0}", doc.key)
        )
      }
    }
    // History changes also contribute types and can satisfy required fields, since they share the
    // same requiredFields set.
    doc.history?.forEach { historyItem ->
      val localizedEntryDescription = historyItem.id?.let {
        // Falls back to the issue-level description when the item has no id or the item-level
        // message comes back null.
        localizer.localizedMsg("ImportProcedure.History_item_{0}_of_issue_{1}", it, doc.key) ?: localizer.localizedMsg("ImportProcedure.History_of_issue_{0}", doc.key)
      } ?: localizer.localizedMsg("ImportProcedure.History_of_issue_{0}", doc.key)
      historyItem.fieldChanges.forEach { (fieldName, fieldChange) ->
        fieldChange.addedValues?.let {
          extractAndCheckFieldTypes(fieldTypes, doc, fieldName, it, requiredFields, localizedEntryDescription)
        }
        fieldChange.removedValues?.let {
          extractAndCheckFieldTypes(fieldTypes, doc, fieldName, it, requiredFields, localizedEntryDescription)
        }
      }
    }

    // Checked only after both fields and history have been scanned, and the error lists all names
    // still missing.
    if (requiredFields.isNotEmpty()) {
      throw createException(null, "ImportProcedure.Issue_{0}_the_following_required_fields_are_missing_{1}", doc.key, requiredFields.joinToString(transform = { "'$it'" }))
    }
  }

  // Predefined fields already have types, so prototypes are defined, inside a transaction, only
  // for the remaining custom field names.
  return transactional {
    fieldTypes
      .filter { findPredefinedField(it.key) == null }
      .mapValues { (fieldName, issueDeclaringFieldType) ->
        definePrototype(null, fieldName, issueDeclaringFieldType.type, issueDeclaringFieldType.multi)
      }
  }
}

/**
 * Converts field value from single value format into full format.
 * Enumerated values are replaced by the matching ones declared for the field in the project.
 */
private fun fieldValuesToFullFormat(prototypesAndFieldTypes: Map<String, PrototypeAndFieldType>,
                                    fieldName: String,
                                    fieldValues: IssueFieldValues?,
                                    project: Project,
                                    path: String): Iterable<FieldValue>? {
  // A missing presentation stays null, which lets callers tell an absent side of a change from an
  // empty one.
  if (fieldValues == null) {
    return null
  }
  return when (fieldValues) {
    is IssueFieldValuesStringPresentation -> {
      // The type comes from the custom prototype first and from the predefined field second; a
      // name known to neither is an error.
      val fieldType = prototypesAndFieldTypes[fieldName]?.fieldType
          ?: findPredefinedField(fieldName)?.type
          ?: throw IllegalStateException("$fieldName is neither a custom nor a predefined field")
      // Swaps a parsed enum element for the project field's element of the same name, ignoring
      // case. If the field is absent, not enumerable or has no such element, the parsed value is
      // kept.
      val findValueInProjectDefinition: (FieldValue) -> FieldValue = { value ->
        if (value is EnumElement) {
          (project.fields.firstOrNull { fieldName.equals(it.name, ignoreCase = true) } as? EnumerableProjectField)
              ?.values?.firstOrNull { (it as? EnumElement)?.name?.equals(value.name, ignoreCase = true) == true } ?: value
        } else value
      }
      // The path only feeds error messages, for example "Issue X-1.fields.Priority".
      fieldValues.values.map { fieldType.fieldValueFromString(it, "$path.$fieldName") }.map { findValueInProjectDefinition(it) }
    }
    is IssueFieldValue -> fieldValues.values
    else -> throw IllegalArgumentException("Unknown IssueFieldValues descendant")
  }
}

/**
 * Entry point of the import for one batch of documents of a project; see the opening overview for
 * the order of its stages.
 */
fun processItems(project: Project, ytProject: XdProject, docs: Iterable<Document>) {

  // Must come first, because fieldValuesToFullFormat looks up prototypes from this result.
  val prototypesAndFieldTypes = extractFieldSchema(docs)

  // Human-readable prefix of error paths
  fun documentPath(doc: Document) = "${doc.javaClass.simpleName} ${doc.key}"

  // Maps each document to its field values in typed form, where null stands for a field given
  // without values.
  val docsToFullValues = docs.associate { doc ->
    doc to doc.fields.orEmpty().mapValues { (fieldName, fieldValues) ->
      fieldValuesToFullFormat(prototypesAndFieldTypes, fieldName, fieldValues, project, "${documentPath(doc)}.fields")
    }
  }

  // History items that TimeInterval.fallsOut reports for the document are dropped before
  // conversion, so the index in error paths counts only the kept items.
  val docsToFullHistoryValues = docs.associate { doc ->
    doc to doc.history?.filterNot { TimeInterval.fallsOut(doc, it) }?.mapIndexed { index, historyItem ->
      val fieldChanges = historyItem.fieldChanges.mapValues { (fieldName, fieldChange) ->
        val path = "${documentPath(doc)}.{history[$index] with id ${historyItem.id ?: "?"}}.fieldChanges"
        // Both sides of a change are converted with the same field name, so they resolve to the
        // same field type.
        val fieldChangePresentation = FieldChangePresentation(removedValues = fieldValuesToFullFormat(prototypesAndFieldTypes, fieldName, fieldChange.removedValues, project, path),
          addedValues = fieldValuesToFullFormat(prototypesAndFieldTypes, fieldName, fieldChange.addedValues, project, path))

        // A change with neither added nor removed values is rejected, and the message names its
        // path.
        if (fieldChangePresentation.addedValues.isEmpty() &&
          fieldChangePresentation.removedValues.isEmpty()) {
          throw IllegalArgumentException("$path both 'addedValues' and 'removedValues' are empty")
        }
        fieldChangePresentation
      }.toMap()
      HistoryItemPresentation(id = historyItem.id,
        author = historyItem.author?.toUser(),
        timestamp = historyItem.timestamp,
        fieldChanges = fieldChanges)
    }
  }

  // Gathers the users and groups mentioned in the non-null field values, as one entry per field of
  // every document.
  val usersAndGroupsFromFields = docsToFullValues.mapValues { (_, fields) ->
    fields.filterValues { values -> values != null }.mapValues { (fieldName, fieldValues) ->
      fieldValues?.let { extractUsersAndGroups(fieldName, it) } ?: UsersAndGroups()
    }.values
  }.values.flatten()

  val usersAndGroupsFromHistory = docsToFullHistoryValues.mapValues { (_, historyItemPresentations) ->
    historyItemPresentations?.map { historyItemPresentation ->
      historyItemPresentation.fieldChanges.mapValues { (fieldName, fieldChangePresentation) ->
        val removed = fieldChangePresentation.removedValues?.let { extractUsersAndGroups(fieldName, it) } ?: UsersAndGroups()
        val added = fieldChangePresentation.addedValues?.let { extractUsersAndGroups(fieldName, it) } ?: UsersAndGroups()
        // The author of a history item counts too, along with the users and groups in its removed
        // and added values.
        removed.plus(added).plus(UsersAndGroups(historyItemPresentation.author))
      }.values
    }?.flatten() ?: emptyList()
  }.values.flatten()

  // All the entries are merged into one; reduce needs at least one entry to work with.
  val usersAndGroups = (usersAndGroupsFromFields + usersAndGroupsFromHistory).reduce { a, b -> a.plus(b) }

  // Users and groups are handled in one step, before any field handler is built below.
  processUsersAndGroups(usersAndGroups)

  // For each non-empty field, a handler is chosen by field name and the first value's type, then
  // fed the values inside a transaction. Empty or null fields map to null.
  val docsToFieldValueHandlers = transactional {
    docsToFullValues.mapValues { (_, fields) ->
      fields.mapValues { (fieldName, fieldValues) ->
        if (fieldValues != null && fieldValues.isNotEmpty()) {
          val fieldType = fieldValues.first().type
          (getFieldHandler(fieldName, fieldType) as FieldHandler<FieldValue>).apply {
            processValues(fieldValues, ytProject)
          }
        } else {
          null
        }
      }
    }
  }
  // prepareData runs outside the transaction, and only after handlers exist for every document.
  docsToFieldValueHandlers.forEach { (item, handlers) ->
    handlers.forEach {
      it.value?.prepareData(project, item)
    }
  }

  // Documents skipped because they live in another project are missing from this map.
  val docsToXdDocs = transactional {
    createPersistentDocs(docsToFieldValueHandlers, ytProject, project)
  }

  // Only handlers of documents that got a persistent counterpart contribute events.
  val eventFromFieldHandlers = docsToFieldValueHandlers.entries.asSequence()
    .filter { docsToXdDocs[it.key] != null }
    .map { (_, fieldValueHandlers) -> fieldValueHandlers.values }
    .flatten()
    .mapNotNull { fieldHandler -> fieldHandler?.events }
    .flatten()
    .toList()

  // History is turned into handlers only for documents that have a persistent counterpart; other
  // documents map to null.
  val docsToHistoryValueHandlersContainers = transactional {
    docsToFullHistoryValues.mapValues { (document: Document, histories: List<HistoryItemPresentation>?) ->
      if (docsToXdDocs[document] != null) {
        histories?.map {
          // Each change gets separate handlers for added and removed values. Their type comes from
          // the first added value, or else the first removed one.
          val fieldChanges = it.fieldChanges.mapValues { (fieldName, fieldChange) ->
            val fieldType = (fieldChange.addedValues?.firstOrNull() ?: fieldChange.removedValues?.firstOrNull())
                ?.type ?: throw IllegalArgumentException("Both addedValues and removedValues are empty, field $fieldName")
            FieldChangeValueHandlersContainer(
              addedValuesHandler = (getFieldHandler(fieldName, fieldType) as FieldHandler<FieldValue>).apply { processValues(fieldChange.addedValues ?: emptyList(), ytProject) },
              removedValuesHandler = (getFieldHandler(fieldName, fieldType) as FieldHandler<FieldValue>).apply { processValues(fieldChange.removedValues ?: emptyList(), ytProject) })
          }.toMap()
          // Carries the raw author from the history item, not the converted user built earlier.
          HistoryValueHandlersContainer(it.id, it.author, it.timestamp, fieldChanges)
        }
      } else null
    }
  }

  // The removed-values handler pairs with the added-values handler of the same change to produce
  // events for the persistent document, stamped with the item's author and timestamp.
  docsToHistoryValueHandlersContainers.mapValues { (document, historyHandlerContainers) ->
    val xdDoc = docsToXdDocs[document]
    if (xdDoc != null && historyHandlerContainers != null) {
      // History events and field events are merged and de-duplicated, then ordered by timestamp,
      // with priority breaking ties.
      historyHandlerContainers.flatMap { historyHandlerContainer ->
        historyHandlerContainer.fieldChangeContainers.values.flatMap { fieldChange ->
          fieldChange.removedValuesHandler.asEventHandlers(xdDoc,
            historyHandlerContainer.author, historyHandlerContainer.timestamp, fieldChange.addedValuesHandler)
        }
      }
    } else null
  }.values.filterNotNull().flatten().let { eventFromHistoryHandlers ->
    (eventFromHistoryHandlers + eventFromFieldHandlers)
  }.distinct().sortedWith(compareBy<EventHandler>({ it.timestamp }, { it.priority })).also { allEvents ->
    transactional {
      // Every event is persisted in one transaction in the sorted order; the result of
      // createPersistent is discarded.
      @Suppress("RedundantLambdaArrow")
      allEvents.forEach { it.createPersistent().let { Unit } }
    }
  }
}

/**
 * Creates persistent documents for the imported ones, or reuses the existing ones found by external id.
 */
private fun createPersistentDocs(allDocsToFullValues: Map<Document, Map<String, FieldHandler<out FieldValue?>?>>,
                                 ytProject: XdProject,
                                 project: Project): Map<Document, XdProjectDocument> {

  // Turns each document into a new or reused persistent document, sets its field values and keeps
  // the pair. Documents that live in another project are dropped.
  return allDocsToFullValues.mapNotNull { (document, fields) ->
    val key = document.key

    // Checks if entity exists at all and resides in another project. In that case it should not be processed further
    fun shouldBeProcessed(existingPersistentDocument: XdProjectDocument?,
                          docType: String,
                          ctxKeyToUpdate: String): Boolean {

      // An existing document in another project is skipped with a warning. Otherwise the given
      // counter is incremented and processing goes on.
      if (existingPersistentDocument != null && existingPersistentDocument.project != ytProject) {
        logger.warn {
          "$docType with id '${document.id}' and key '$key' currently reside in project ${ytProject.shortName} (external id = '${ytProject.getExternalId()}') in YouTrack," +
          " whereas it has just been retrieved from project $project." +
          " For this reason, the article will be skipped"
        }
        return false
      } else {
        ctxValueInc(ctxKeyToUpdate)
        return true
      }
    }

    // The number is taken from the text after the last dash, so "PRJ-42" gives 42; a non-numeric
    // suffix makes toLong throw.
    val numberInProject = key.substringAfterLast("-").toLong()

    logger.info("$key: setting field values and converting events")

    val persistentDocument: XdProjectDocument = when (document) {
      is Issue -> {
        // A document found by external id is reused, and its fields are set again below.
        val existing = XdIssue.findByExternalId(document.id)
        if (!shouldBeProcessed(existing, "Issue", "issuesUpdated")) {
          return@mapNotNull null
        }
        // A new issue gets a number from pickNumberInProject, which may differ from the number in
        // its key.
        existing ?: XdIssue.new(ytProject).apply {
          this.numberInProject = pickNumberInProject(ytProject, numberInProject)
          setExternalId(document.id)
          ctxValueInc("issuesCreated")
          usesMarkdown = document.usesMarkdown
        }
      }
      is Article -> {
        val existing = XdArticle.findByExternalId(document.id)
        if (!shouldBeProcessed(existing, "Article", "articlesUpdated")) {
          return@mapNotNull null
        }
        existing ?: XdArticle.new {
          this.project = ytProject
          // When the article counter is behind the key's number, the counter is moved to that
          // number minus one before the number is assigned.
          if (ytProject.currentArticleNumber < numberInProject) {
            logger.debug { "Setting next article number: ${numberInProject - 1L}" }
            ytProject.nextArticleNumber = numberInProject - 1L
            this.numberInProject = ytProject.nextArticleNumber
          }
          setExternalId(document.id)
          ctxValueInc("articlesCreated")
        }.also {
          // Counted for every processed article, whether created here or reused.
          statisticsService.incForInstance(StatisticsFeatureDescription("article", "imported"))
        }
      }
      else -> throw IllegalArgumentException("Unknown descendant of ${Document::class.java.name}: ${document.javaClass.name}")
    }
    // The visible id is set on new and reused documents alike.
    persistentDocument.setExternalVisibleId(key)

    logger.trace { "Processing document fields for $key" }

    // Predefined fields go first, the rest in alphabetical order
    fields.toSortedMap(Comparator { first, second -> compareValuesBy(first, second, { findPredefinedField(it) == null }, { it }) }).forEach { (fieldName, fieldHandler) ->
      fieldHandler?.run {
        // The key-qualified path is passed for messages raised while setting values.
        setValuesToDocument("$key.$fieldName", persistentDocument)
      }
    }

    document to persistentDocument
  }.toMap()
}

/**
 * Picks the issue number for a new issue. If the counter is just below the wanted number, it takes
 * the next number from the sequence. If the counter is further behind, it first moves it to the
 * wanted number minus one; for example, with current 10 and wanted 42, the counter is set to 41
 * and then advanced. If the wanted number is at or below the counter, it is reused only when no
 * issue key or issue in the project holds it; otherwise the next free sequence number is used and
 * a warning is logged.
 */
private fun pickNumberInProject(ytProject: XdProject, numberInProject: Long): Long = when {
  ytProject.currentIssueNumber == numberInProject - 1L -> ytProject.nextIssueNumber()
  ytProject.currentIssueNumber < numberInProject -> {
    logger.debug { "Setting next issue number to project ${ytProject.shortName}: ${numberInProject - 1L}" }
    ytProject.nextIssueNumber = numberInProject - 1L
    ytProject.nextIssueNumber()
  }
  else -> {
    // Both issue keys and issues are checked, so a number still held by a key is not reused.
    val existingKey = XdIssueKey.filter { (it.project eq ytProject) and (it.numberInProject eq numberInProject) }.firstOrNull()
    val existingIssue = XdIssue.filter { (it.project eq ytProject) and (it.numberInProject eq numberInProject) }.firstOrNull()
    if (existingKey == null && existingIssue == null) {
      numberInProject.also {
        logger.debug { "Number in project for ${ytProject.shortName}-$it taken as is, no nextIssueNumber sequence incremented" }
      } // Perfect case, just take it
    } else {
      ytProject.nextIssueNumber().also { nextIssue ->
        logger.warn { "Numbering fragmentation detected: Creating issue number $nextIssue in project ${ytProject.shortName}, whereas original number is project is $numberInProject" }
      }
    }
  }
}
