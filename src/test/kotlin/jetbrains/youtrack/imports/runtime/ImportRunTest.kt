/*
 * Runs whole imports against a fake source and checks what ends up in the store. Each test gives
 * runCycle a JS object literal built by client(), issue() and fullIssue, calls doProjectsRetrieval
 * or doProjectsImport inside the cycle, and then asserts inside a fresh transaction. getIssues and
 * getIssueUpdates return their list only while `after` is falsy, so each source serves exactly one
 * page. Tests that reuse one configuration across two runCycle calls check behaviour between
 * cycles. Failing runs are judged both by the exception message and by what the store still lacks
 * afterwards.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.fields
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.inImportContext
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.imports.persistence.findByExternalId
import jetbrains.youtrack.imports.persistence.externalVisibleId
import jetbrains.youtrack.imports.persistence.findByExternalVisibleId
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.timetracking.persistence._workItems
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.size
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ImportRunTest {
    /** A client of one project KEY with a Priority field, serving the given issues and updates. */
    private fun client(key: String, issues: String = "[]", updates: String = "[]", projects: String? = null) = """{
        getServerInfo: () => ({version: '1', time: '2026-01-01T00:00:00.000Z'}),
        getProjects: () => ${projects ?: "[{id: '$key', key: '$key', name: 'Project $key'}]"},
        getProject: (info) => ({id: info.id, key: '$key', name: 'Project $key', lead: 'jane',
            fields: [{id: 'priority', name: 'Priority', type: 'enum', values: ['Normal', 'Critical']}]}),
        getLinkTypes: () => [{id: 'l1', name: 'Relates', sourceToTarget: 'relates to', targetToSource: 'relates to'}],
        getIssues: (info, after, top) => after ? [] : $issues,
        getIssueUpdates: (info, after, updatedAfter, top) => after ? [] : $updates,
        getAttachmentContent: () => ({data: 'aGVsbG8=', metadata: {mimeType: 'text/plain'}})
    }"""

    /**
     * The fields text is spliced in right after summary, so a non-empty value must begin with a
     * comma, as fullIssue and the color fields do.
     */
    private fun issue(id: String, key: String, summary: String, fields: String = "") =
        "{id: '$id', key: '$key', fields: {created: '2026-01-05T10:00:00.000Z', author: 'jane', summary: '$summary'$fields}}"

    /**
     * Holds one child of every kind; its link points at source id '2' (RUN-2), so a test using it
     * must also serve that issue for the link to have a target.
     */
    private val fullIssue = issue("1", "RUN-1", "The first issue", """,
        priority: 'Critical',
        comments: [{id: 'c1', text: 'A comment', author: 'john', created: '2026-01-06T10:00:00.000Z'}],
        attachments: [{id: 'a1', filename: 'notes.txt', mimeType: 'text/plain', author: 'jane', created: '2026-01-06T11:00:00.000Z'}],
        workItems: [{id: 'w1', text: 'Looked into it', author: 'jane', duration: 90, created: '2026-01-07T10:00:00.000Z'}],
        tags: [{id: 't1', name: 'imported', type: 'tag', owner: 'jane'}],
        links: [{linkName: 'relates to', target: {id: '2', key: 'RUN-2'}}]""")

    @Test
    fun `the source's projects are retrieved and the configuration is ready to import`() {
        val configuration = newImportConfiguration()
        // Retrieval alone stores the source's project list in the availableProjects parameter and
        // sets the status; the check at the next line only looks for the key in its text form.
        runCycle(configuration, client("RET")) { doProjectsRetrieval() }
        transactional {
            assertTrue(configuration.getParameter("availableProjects").toString().contains("RET"))
            assertEquals("READY_TO_IMPORT", configuration.getParameter("status"))
        }
    }

    @Test
    fun `an imported project has the lead and the custom fields of the source`() {
        // getProject in the client returns lead 'jane' and an enum field named Priority, which the
        // assertions below expect on the created project.
        runCycle(newImportConfiguration(), client("PRJ")) { doProjectsImport() }
        transactional {
            val project = XdProject.findByKey("PRJ")!!
            assertEquals("jane", project.leader?.login)
            assertTrue(project.fields.asSequence().any { it.prototype.name == "Priority" })
        }
    }

    @Test
    fun `an issue is imported with its fields, comment, attachment, work item, tag and link`() {
        // The second issue is served so that fullIssue's 'relates to' link from RUN-1 to RUN-2 can
        // find its target.
        runCycle(newImportConfiguration(), client("RUN", "[$fullIssue, ${issue("2", "RUN-2", "The second issue")}]")) { doProjectsImport() }
        transactional {
            val project = XdProject.findByKey("RUN")!!
            // The issue is picked by its number in the project, and the summary check expects the
            // first source issue to get number 1.
            val issue = project.issues.asSequence().first { it.numberInProject == 1L }
            assertEquals("The first issue", issue.summary)
            assertEquals("jane", issue.reporter?.login)
            // The source value 'Critical' sits under the key 'priority', the id of the Priority
            // field in getProject, and is expected back as that field's only value.
            assertEquals(listOf("Critical"), project.fields.asSequence().first { it.prototype.name == "Priority" }.getValuesString(issue))
            assertEquals("A comment", issue.comments.first().text)
            assertEquals("notes.txt", issue.attachments.first().name)
            assertEquals(90, issue._workItems.first().duration)
            assertEquals(listOf("imported"), issue.tags.asSequence().map { it.name }.toList())
            val relates = XdIssueLinkPrototype.all().asSequence().first { it.sourceToTarget == "relates to" }
            // Exactly one link of the 'Relates' type, named by the source's 'relates to', is
            // expected on the entity in the direction that getAssociationName(true) names.
            assertEquals(1, issue.entity.getLinks(relates.getAssociationName(true)).count())
        }
    }

    @Test
    fun `the script API finds the imported issue and project by their source ids`() {
        val configuration = newImportConfiguration()
        runCycle(configuration, client("APX", "[${issue("1001", "APX-11", "Found")}]")) { doProjectsImport() }
        // The lookups by source id run inside the configuration's import context, with the
        // transaction nested in it.
        inImportContext(configuration) { transactional {
            // External ids are the source's ids ('1001') and visible ids the source's keys
            // ('APX-11'), which differ from the project's own numbering; an unknown id gives null.
            val issue = XdIssue.findByExternalId("1001")!!
            assertEquals("Found", issue.summary)
            assertEquals(issue, XdIssue.findByExternalVisibleId("APX-11"))
            assertEquals("APX-11", issue.externalVisibleId)
            assertEquals(XdProject.findByKey("APX"), XdProject.findByExternalId("APX"))
            assertNull(XdIssue.findByExternalId("9999"))
        } }
    }

    @Test
    fun `a later cycle updates the imported issue instead of creating another`() {
        val configuration = newImportConfiguration()
        // The first cycle serves the issue through getIssues with color Red.
        runCycle(configuration, client("UPD", "[${issue("1", "UPD-1", "Before", ", color: 'Red'")}]")) { doProjectsImport() }
        // The second cycle serves no new issues, only the same id through getIssueUpdates with a
        // new summary and color.
        runCycle(configuration, client("UPD", updates = "[${issue("1", "UPD-1", "After", ", color: 'Blue'")}]")) { doProjectsImport() }
        transactional {
            val issues = XdProject.findByKey("UPD")!!.issues
            // One issue whose summary is After means the update was matched by source id, not
            // added as a second issue.
            assertEquals(1, issues.size())
            assertEquals("After", issues.first().summary)
            // Exactly one project field whose name starts with "color" (case ignored) is expected
            // after both cycles, so the second cycle must not add another.
            assertEquals(1, XdProject.findByKey("UPD")!!.fields.asSequence().count { it.prototype.name.startsWith("color", true) })
        }
    }

    @Test
    fun `a client without a required function fails the run naming the function`() {
        val e = assertThrows<Exception> {
            // The client has only getServerInfo, so retrieval is expected to fail once it needs
            // getProjects.
            runCycle(newImportConfiguration(), "{getServerInfo: () => ({version: '1', time: 'now'})}") { doProjectsRetrieval() }
        }
        assertTrue(e.message!!.contains("getProjects"))
    }

    @Test
    fun `projects with a duplicate id are refused before anything is stored`() {
        val configuration = newImportConfiguration()
        val e = assertThrows<Exception> {
            // Both projects share id 'd'; the error is expected to name the second one's key,
            // DUP2.
            runCycle(configuration, client("DUP", projects = "[{id: 'd', key: 'DUP1'}, {id: 'd', key: 'DUP2'}]")) { doProjectsRetrieval() }
        }
        assertTrue(e.message!!.contains("DUP2"))
        // A null availableProjects shows that the check ran before anything was written.
        transactional { assertEquals(null, configuration.getParameter("availableProjects")) }
    }

    @Test
    fun `issues with a duplicate id are refused before any is created`() {
        val e = assertThrows<Exception> {
            // Two issues share source id '1' under different keys.
            runCycle(newImportConfiguration(), client("DDD", "[${issue("1", "DDD-1", "A")}, ${issue("1", "DDD-2", "B")}]")) { doProjectsImport() }
        }
        assertTrue(e.message!!.contains("id 1"), e.message)
        // The project itself is expected to exist, but with no issues: the check happens before
        // any issue is created.
        transactional { assertTrue(XdProject.findByKey("DDD")!!.issues.isEmpty) }
    }
}
