/*
 * Turns each imported document's raw field values into typed field data and writes them onto
 * persistent documents. extractFieldData builds a map per document from field id to FieldData.
 * Each FieldData gets a handler chosen by the schema type, the first value's type, or the
 * predefined links and attachments fields. processDocumentFields then runs three steps in a set
 * order: it extracts all values in one transaction, then lets the handlers prepare data outside a
 * transaction, then sets the values in a second transaction. It returns only documents that were
 * bound to a persistent entity.
 */
package jetbrains.youtrack.imports.runtime

import java.util.Comparator
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.PredefinedField
import jetbrains.youtrack.imports.api.Project
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.runtime.handlers.FieldHandler

/**
 * Extracts field values, lets the field handlers prepare their data and sets the field values to the documents.
 */
fun processDocumentFields(projectDocumentBinder: ImportBinderXdProjectDocument<Document, XdProjectDocument>,
                          docsFieldsData: Map<Document, Map<String, FieldData<*>>>,
                          xdProject: XdProject,
                          project: ProjectInfo): Map<Document, ContainerData> {
  // Extract values
  transactional {
    // Values for every field of every document are extracted in this single transaction before any
    // handler's prepareData runs.
    for (docFieldData in docsFieldsData.values) {
      for (fieldData in docFieldData.values) {
        fieldData.extractValuesTo(xdProject)
      }
    }
  }

  // Prepare per-field data
  for ((document, docFieldData) in docsFieldsData) {
    for (fieldData in docFieldData.values) {
      val fieldHandler = fieldData.handler
      // Fields without a handler are skipped here and again when values are set.
      fieldHandler?.prepareData(
          project, document,
          projectDocumentBinder.isDocumentNew(document)
      )
    }
  }

  // Set field values
  return transactional {
    val result = mutableListOf<Pair<Document, ContainerData>>()
    for ((document, docFieldsData) in docsFieldsData) {
      val xdDocument = projectDocumentBinder.findOrCreateXdEntity(document)
      // A null entity means the binder gave no entity for the document, for a document of another
      // project as the trace says, so it is logged and left out of the returned map.
      if (xdDocument == null) {
        importDocumentFieldsLogger.trace { "${document.notNullKey}: skipping - belongs to the wrong project" }
      } else {
        importDocumentFieldsLogger.trace { "${document.notNullKey}: setting field values" }
        val isDocumentNew = projectDocumentBinder.isDocumentNew(document)
        // Sorting by COMPARATOR sets predefined fields before custom ones, whatever order the
        // incoming map had.
        for (fieldData in docFieldsData.toSortedMap(COMPARATOR).values) {
          val fieldHandler = fieldData.handler
          if (fieldHandler != null) {
            // The label joins document key and field id with a dot, e.g. key P-1 and field id
            // state give P-1.state.
            val fieldHr = document.notNullKey + '.' + fieldData.id
            fieldHandler.setValuesToDocument(
                fieldHr, xdDocument,
                isDocumentNew
            )
          }
        }
        result += document to ContainerData(xdDocument, isDocumentNew)
      }
    }
    result.toMap()
  }
}

// Predefined fields first (in declaration order), then the rest alphabetically
private val COMPARATOR: Comparator<String> = Comparator { o1, o2 ->
  val p1 = findPredefinedField(o1)?.ordinal
  val p2 = findPredefinedField(o2)?.ordinal
  when {
    // Two predefined fields compare by enum ordinal, e.g. ordinals 3 and 1 give 2, so the
    // ordinal-1 field sorts first; a predefined field always precedes a non-predefined one.
    p1 != null && p2 != null -> p1 - p2
    p1 != null -> -1
    p2 != null -> 1
    else -> o1.compareTo(o2)
  }
}

@Suppress("UNCHECKED_CAST")
fun extractFieldData(docType: DocType,
                     docs: List<Document>,
                     fieldsSchema: Map<String, FieldType>,
                     project: Project): Map<Document, Map<String, FieldData<*>>> {
  // A document whose fields map is null maps to an empty map.
  return docs.associateWith { doc ->
    doc.fields?.mapValues { (fieldId, fieldValues) ->
      val path = "{$docType id=${doc.id}}.fields[$fieldId]"
      val customType = fieldsSchema[fieldId]
      val values: Iterable<FieldValue>? = fieldValues?.toFullFormat(fieldId, customType, project, path)
      val type = values?.firstOrNull()?.type
      // A schema type takes precedence over the type of the first value; with no schema entry and
      // no values the type stays null.
      val actualType = customType ?: type
      // without a known type only the predefined links and attachments fields get a handler
      FieldData<FieldValue>(fieldId,
                              values,
                              when {
                                actualType != null -> createFieldHandler<FieldValue>(fieldId, actualType)
                                fieldId == PredefinedField.LINKS.fieldId -> createPredefinedFieldHandler(fieldId)
                                fieldId == PredefinedField.ATTACHMENTS.fieldId -> createPredefinedFieldHandler(fieldId)
                                else -> null
                              })
    }?.toMap() ?: emptyMap()
  }.toMap()
}
