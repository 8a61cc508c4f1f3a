/*
 * Runs the field-import pipeline on single in-memory documents and checks the issues, events,
 * links and tags it produces. Each test runs inside inRun, which opens an import context with a
 * fresh Schema and a new project whose lead is registered in the users cache. importIssue calls
 * the stages in batch order because each consumes earlier output: the extracted types feed value
 * and history extraction, the binder and field data feed field processing, and the resulting
 * containers feed history processing. Handler tests instead call one handler directly and compare
 * an old state with a new one.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.imports.api.Attachment
import jetbrains.youtrack.imports.api.DateTimeFieldValue
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.DocumentFieldValue
import jetbrains.youtrack.imports.api.EnumElement
import jetbrains.youtrack.imports.api.FieldChange
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.FloatFieldValue
import jetbrains.youtrack.imports.api.HistoryItem
import jetbrains.youtrack.imports.api.IncorrectDataFormatException
import jetbrains.youtrack.imports.api.IntegerFieldValue
import jetbrains.youtrack.imports.api.Issue
import jetbrains.youtrack.imports.api.LinkType
import jetbrains.youtrack.imports.api.LinkValue
import jetbrains.youtrack.imports.api.ParentValue
import jetbrains.youtrack.imports.api.Project
import jetbrains.youtrack.imports.api.StringFieldValue
import jetbrains.youtrack.imports.api.Tag
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.inImportContext
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.imports.runtime.handlers.AttachmentsHandler
import jetbrains.youtrack.imports.runtime.handlers.ParentArticleHandler
import jetbrains.youtrack.imports.runtime.handlers.TagsHandler
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.scripts.persistent.setExternalId
import jetbrains.youtrack.workflow.api.addAttachment
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FieldHandlingTest {
    /**
     * Used as project lead and as the author of every built issue, so the run must be able to map
     * it to a stored user.
     */
    private val lead = User("lead", "lead")
    private val project = Project("p", "F", "F", null, null, lead, emptyList())

    /**
     * Wraps the values as one document field; more than one value makes the field multi-valued
     * during schema extraction.
     */
    private fun values(vararg v: FieldValue) = DocumentFieldValue(v.toList())

    /**
     * Every issue gets summary S, created 1000 and the lead as author; fields passed in replace
     * these defaults, because the right-hand map wins on duplicate keys with +.
     */
    private fun issue(id: String, fields: Map<String, DocumentFieldValue<*>>, history: List<HistoryItem>? = null) = Issue(id, "F-$id",
        mapOf("summary" to values(StringFieldValue("S")), "created" to values(DateTimeFieldValue(1000)), "author" to values(lead)) + fields, history)

    /** Runs the block in an import context with a new project and the lead user known to the run. */
    private fun inRun(block: (XdProject) -> Unit) = inImportContext(newImportConfiguration()) { context ->
        context.setObject(Schema.CTX_KEY, Schema())
        val xdProject = transactional {
            // The generated unique login avoids clashing with users of earlier tests; caching it
            // lets the run find this entity for the api user lead.
            val xdLead = XdUser.new { login = XdUser.generateUniqueLogin("lead") }.also { schema.usersCache.putXdUser(lead, it) }
            // nanoTime keeps project names distinct between tests; the short name is the same
            // string.
            XdProject.new { name = "F${System.nanoTime()}"; shortName = name; leader = xdLead }
        }
        block(xdProject)
    }

    /** The field stages of a batch: schema, values, the issue itself, then its add and history events. */
    @Suppress("UNCHECKED_CAST")
    private fun importIssue(doc: Document, xdProject: XdProject): XdIssue {
        // Derives field types for the project from the documents and throws on conflicting value
        // types, as the first test shows.
        val types = extractFieldSchema(DocType.ISSUE, listOf(doc), xdProject, false)
        val fieldsData = extractFieldData(DocType.ISSUE, listOf(doc), types, project)
        // The cast gives the factory's result the document types that history extraction and field
        // processing expect.
        val binder = transactional { ImportBinderXdProjectDocumentFactory.create(xdProject, DocType.ISSUE, listOf(doc)) }
            as ImportBinderXdProjectDocument<Document, XdProjectDocument>
        val historyData = extractHistoryData(DocType.ISSUE, listOf(doc), binder, types, project, false)
        val containers = processDocumentFields(binder, fieldsData, xdProject, project)
        processDocumentsHistory(DocType.ISSUE, fieldsData, historyData, containers, xdProject)
        // containers maps each document to the entity created for it.
        return containers.getValue(doc).container as XdIssue
    }

    @Test
    fun `a value of another type than its field's is rejected`() = inRun { xdProject ->
        val wrongSummary = issue("1", mapOf("summary" to values(IntegerFieldValue(3))))
        // An integer value conflicts with summary's string type.
        assertThrows<IncorrectDataFormatException> { extractFieldSchema(DocType.ISSUE, listOf(wrongSummary), xdProject, false) }
        val integer = issue("2", mapOf("Estimate" to values(IntegerFieldValue(3))))
        val float = issue("3", mapOf("Estimate" to values(FloatFieldValue(2.5))))
        // One field holding an integer in one document and a float in another is rejected, even
        // though both are numbers.
        assertThrows<IncorrectDataFormatException> { extractFieldSchema(DocType.ISSUE, listOf(integer, float), xdProject, false) }
    }

    @Test
    fun `a field with several values in a later document is multi-valued`() = inRun { xdProject ->
        val one = issue("1", mapOf("Size" to values(EnumElement("S"))))
        val two = issue("2", mapOf("Size" to values(EnumElement("M"), EnumElement("L"))))
        extractFieldSchema(DocType.ISSUE, listOf(one, two), xdProject, false)
        // The second document's two values make Size multi-valued although the first document had
        // one.
        transactional { assertTrue(schema.findFieldByExternalId(xdProject, "Size")!!.prototype.isMultiValue) }
    }

    @Test
    fun `custom field values are set to the issue`() = inRun { xdProject ->
        val xdIssue = importIssue(issue("1", mapOf("Estimate" to values(IntegerFieldValue(3)), "Priority" to values(EnumElement("Major")))), xdProject)
        transactional {
            assertEquals("S", xdIssue.summary)
            // The integer 3 reads back through the schema field found by external id Estimate.
            assertEquals(3, schema.findFieldByExternalId(xdProject, "Estimate")!!.getValue(xdIssue))
            assertEquals("Major", (schema.findFieldByExternalId(xdProject, "Priority")!!.getValue(xdIssue) as XdEnumField).name)
        }
    }

    @Test
    fun `history changes become events of the issue`() = inRun { xdProject ->
        HostStart.start()
        // At time 2000, summary changed from Old to S and Estimate from 2 to 3; the new values
        // match the issue's current fields.
        val change = HistoryItem("h1", null, 2000, mapOf(
            "summary" to FieldChange(values(StringFieldValue("Old")), values(StringFieldValue("S"))),
            "Estimate" to FieldChange(values(IntegerFieldValue(2)), values(IntegerFieldValue(3)))))
        val xdIssue = importIssue(issue("1", mapOf("Estimate" to values(IntegerFieldValue(3))), listOf(change)), xdProject)
        transactional {
            val events = XdImportedEvent.all().asSequence().filter { it.container == xdIssue }.map { Triple(it.timestamp, it.oldValue, it.newValue) }.toList()
            // Each event is compared as timestamp, old and new value; the failure message lists
            // every event found.
            assertTrue(events.containsAll(listOf(Triple(2000L, "Old", "S"), Triple(2000L, 2, 3))), events.toString())
        }
    }

    @Test
    fun `a changed parent of an article is the old one removed and the new one added`() = inRun { xdProject ->
        val article = transactional { XdArticle.new { project = xdProject } }
        fun parent(id: String) = ParentArticleHandler().apply { processValues(listOf(ParentValue(DocumentInfo(id, id))), xdProject) }
        // The handler holding old is the earlier state and the one holding new the later, giving a
        // removal of old and an addition of new.
        val events = parent("old").asEventHandlers("p", article, null, 1, parent("new")).map { it as StubLinkEventHandler }
        assertEquals(listOf("old" to true, "new" to false), events.map { it.externalLinkedContainerId to it.removed })
    }

    @Test
    fun `an attachment gone from an article is a removal event`() = inRun { xdProject ->
        val article = transactional { XdArticle.new { project = xdProject }.also { it.addAttachment("x".byteInputStream(), "a.txt", null, "text/plain").setExternalId("a1") } }
        fun attachments(vararg a: Attachment) = AttachmentsHandler().apply { processValues(a.toList(), xdProject) }
        // The earlier state lists a1 and the later one is empty, so the single event has path
        // a1-del.
        val events = transactional { attachments(Attachment("a1", "a.txt", lead, 1000, mimeType = "text/plain")).asEventHandlers("p", article, null, 1, attachments()) }
        assertEquals(listOf("a1-del"), events.map { it.path })
    }

    @Test
    fun `link types and link names are matched ignoring case`() = inRun { _ ->
        val n = System.nanoTime()
        transactional {
            XdIssueLinkPrototype.new { name = "Depend $n"; sourceToTarget = "Depends on $n"; targetToSource = "is required for $n"; directed = true }
            // The two directions of this new link type differ only in case, so the created
            // prototype is not directed.
            assertFalse(ImportBinderXdIssueLinkPrototype().findOrCreateXdEntity(LinkType("d$n", "Duplicate $n", "Duplicates $n", "duplicates $n")).directed)
            // Lower-case depends on matches the Depends on name above, giving an outbound link.
            assertTrue(toDirectedLink(LinkValue("depends on $n", DocumentInfo("2", "F-2"))).outbound)
        }
    }

    @Test
    fun `the imported tags of an article replace its old shared tags`() = inRun { xdProject ->
        val article = transactional { XdArticle.new { project = xdProject } }
        // Imports tag old, then tag new, in separate transactions on the same article.
        for (name in listOf("old", "new")) transactional {
            TagsHandler().apply { processValues(listOf(Tag(name, name, lead)), xdProject) }.setValuesToDocument("F-A.tags", article, false)
        }
        // Only the later tag remains, so the second import replaced the first.
        transactional { assertEquals(listOf("new"), article.tags.asSequence().map { it.name }.toList()) }
    }
}
