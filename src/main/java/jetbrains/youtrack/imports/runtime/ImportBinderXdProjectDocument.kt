/*
 * Binds imported documents to project-scoped persistent entities, either issues or articles. The
 * factory first looks up each document's existing entity and builds a cache keyed by imported id,
 * then hands that cache to the binder for the chosen type. findOrCreateXdEntity parses the number
 * from the document key, delegates lookup or creation to the subclass and then stores the key as
 * the external visible id. Subclasses can use ensureCorrectProject to decide whether a found
 * entity may join this project, and pickNumberInProject to fit the incoming number to the project
 * counter.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.ProjectDocumentNumberProvider
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.XdProjectDocumentKey
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.Issue
import jetbrains.youtrack.scripts.persistent.getExternalId
import jetbrains.youtrack.scripts.persistent.setExternalVisibleId
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

abstract class ImportBinderXdProjectDocument<out F : Document, out T : XdProjectDocument>(
    protected val xdProject: XdProject,
    containerCache: Map<String, XdProjectDocument?>
) : ImportBinder<@UnsafeVariance F, T> {

    protected val containerCache = containerCache

    override fun findOrCreateXdEntity(value: @UnsafeVariance F): T? {
        // A key "PRJ-42" gives number 42, while a null key gives null, so the subclass receives no
        // number.
        return doFindOrCreateXdEntity(value, extractNumberInProject(value))?.also {
            it.setExternalVisibleId(value.notNullKey)
        }
    }

    protected abstract fun doFindOrCreateXdEntity(value: @UnsafeVariance F, numberInProject: Long?): T?

    /**
     * key is not null, but is not a number in project
     */
    private fun extractNumberInProject(value: F): Long? {
        return try {
            // With no '-' the whole key is parsed, so "42" gives 42, while "PRJ-abc" fails and is
            // rethrown with the key in the message.
            value.key?.substringAfterLast("-")?.toLong()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException("The document key '${value.notNullKey}' is invalid. Only numbers are accepted after the last '-' symbol.", e)
        }
    }

    protected fun ensureCorrectProject(document: @UnsafeVariance F, existingXdDocument: XdProjectDocument): Boolean {
        if (existingXdDocument.project == xdProject)
            return true

        // A document in another project is moved here only when that project has an external id;
        // otherwise it is left in place and the caller gets false, so it can skip the document.
        if (existingXdDocument.project.getExternalId() != null) {
            existingXdDocument.project = xdProject
            importPersistenceLogger.info { "Change project for document ${existingXdDocument.info}" }
            return true
        } else {
            importLogger.warn {
                val projectInDB = existingXdDocument.project
                val projectToImportTo = xdProject
                "An ${if (document is Issue) "issue" else "article"} with id '${document.id}' and key '${document.key}' currently reside in project ${projectInDB.info}, " +
                    "whereas it has just been requested for project " +
                    "${projectToImportTo.info}. " +
                    "For this reason, the ${if (document is Issue) "issue" else "article"} will be skipped"
            }
            return false
        }
    }

    protected fun pickNumberInProject(
        numberInProject: Long,
        documentNumberProvider: ProjectDocumentNumberProvider,
        documentKeyType: XdEntityType<out XdProjectDocumentKey>,
        entityType: String,
        existingDocQuery: XdQuery<out XdEntity>
    ): Long {
        val lastUsedNumber = documentNumberProvider.getLastUsed(xdProject)
        // Example: last used 41 and incoming 42, so the counter is simply advanced with next().
        if (lastUsedNumber == numberInProject - 1) {
            // apply next id
            return documentNumberProvider.next(xdProject)

        } else if (lastUsedNumber < numberInProject) {
            // move the counter to fit incoming id
            importDocumentFieldsLogger.debug { "Setting next $entityType number to project ${xdProject.shortName}: ${numberInProject - 1}" }
            // Example: last used 10 and incoming 15, so the counter is set to 14 before next() is
            // called.
            documentNumberProvider.setLastUsed(xdProject, numberInProject - 1)
            // apply next id
            return documentNumberProvider.next(xdProject)
        } else {
            // getting here means that the requested number is behind our current counter state - the probability that it leads to duplicate
            val existingKey = documentKeyType.filter {
                (it.project eq xdProject).and(
                    it.numberInProject eq numberInProject
                )
            }
                .firstOrNull()

            // An incoming number at or below the counter may already be held by a key record or by
            // a document matched by the caller's query.
            val existingDoc = existingDocQuery.firstOrNull()

            // If either one exists, a fresh counter number replaces the original. Otherwise, say
            // with last used 20 and incoming 5, the 5 is returned and the counter is left
            // untouched.
            if (existingKey != null || existingDoc != null) {
                val next = documentNumberProvider.next(xdProject)
                importDocumentFieldsLogger.warn { "Numbering fragmentation detected: Creating $entityType number $next in project ${xdProject.shortName}, whereas original number is project is $numberInProject" }
                return next
            } else {
                importDocumentFieldsLogger.debug { "Number in project for ${xdProject.shortName}-$numberInProject taken as is, no next${entityType}Number sequence incremented" }
                return numberInProject
            }
        }
    }

    fun isDocumentNew(value: @UnsafeVariance F): Boolean {
        // A null cache entry means no existing entity was found, and an id missing from the cache
        // also counts as new.
        return containerCache[value.id] == null
    }

    /**
     * Counts the cached documents for which no existing entity was found.
     */
    val newDocuments get() = containerCache.values.count { it == null }
}

object ImportBinderXdProjectDocumentFactory {

    fun create(xdProject: XdProject, docType: DocType, docs: List<Document>): ImportBinderXdProjectDocument<*, *> {
        val finder = when (docType) {
            DocType.ISSUE -> ImportFinderXdIssue
            DocType.ARTICLE -> ImportFinderXdArticle
        }
        // documents already present in the database, keyed by the imported id; null for new ones
        val containerCache = docs.associate { it.id to finder.findXdProjectDocument(it) }
        return when (docType) {
            DocType.ISSUE -> ImportBinderXdIssue(xdProject, containerCache)
            DocType.ARTICLE -> ImportBinderXdArticle(xdProject, containerCache)
        }
    }
}
