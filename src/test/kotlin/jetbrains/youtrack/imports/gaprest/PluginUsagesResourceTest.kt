/*
 * Tests the plugin-usage REST resource end to end against a started host: creating, listing,
 * reading, updating and deleting import configurations, permission checks, project bindings, and
 * moving through states. Before each test a client script entry with a per-instance name is
 * installed and root is logged in; after each test the logged-in user is cleared. Requests are
 * built as posted entities from name/value pairs, and responses are rendered into nested maps so
 * assertions can index plain keys. Deletion jobs and start/stop transitions run asynchronously, so
 * their effects are polled with await until a 30-second deadline.
 */
package jetbrains.youtrack.imports.gaprest

import java.util.concurrent.atomic.AtomicInteger
import javax.ws.rs.BadRequestException
import javax.ws.rs.ForbiddenException
import jetbrains.charisma.executor.UserJobsResource
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.service.userService
import jetbrains.gap.resource.postedEntity
import jetbrains.gap.resource.toMap
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.misc.readProjects
import jetbrains.youtrack.imports.model.PluginUsageState
import jetbrains.youtrack.imports.persistence.XdDeleteImportConfigurationUserJob
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportedUserData
import jetbrains.youtrack.scripts.persistent.XdExternalReference
import jetbrains.youtrack.scripts.persistent.effectiveParent
import jetbrains.youtrack.scripts.persistent.setExternalId
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PluginUsagesResourceTest {
    /**
     * One resource instance serves every call in a test; permissions are decided by whoever
     * principalManager has logged in at the moment of the call.
     */
    private val resource = PluginUsagesResource()
    /**
     * JUnit makes a new instance per test method while counter lives in the companion, so each
     * test gets its own entry name, for example "rest-test-1/client" and then
     * "rest-test-2/client", and tests never share a client script.
     */
    private val scriptName = "rest-test-${counter.incrementAndGet()}/client"

    @BeforeEach
    fun login() {
        // The entry must exist before create() names it in the client-script parameter, so
        // installation comes first and runs in its own transaction.
        transactional { XdPluginEntry.install(scriptName, CLIENT) }
        principalManager.setLoggedInUser(transactional { userService.root })
    }

    @AfterEach
    fun logout() = principalManager.setLoggedInUser(null)

    @Test
    fun `creates, lists, reads and updates a configuration`() {
        // The resource is expected to assign an id on create; the !! fails the test at once if it
        // does not.
        val id = create("token" to "t1").id!!
        // The update sends continuous=true and the client-script parameter again with token t2;
        // the read below expects t2 in place of t1, continuous now true, and enabled still true
        // from create.
        resource.update(id, posted("continuous" to true, "parameters" to params(CLIENT_SCRIPT_PARAMETER_NAME to scriptName, "token" to "t2")))

        assertTrue(resource.list().any { it.id == id })
        val read = render(id)
        assertEquals(true, read["enabled"])
        assertEquals(true, read["continuous"])
        // A configuration that has never been started is expected to report IDLE.
        assertEquals(PluginUsageState.IDLE.name, read["state"])
        assertEquals(mapOf(CLIENT_SCRIPT_PARAMETER_NAME to scriptName, "token" to "t2"), parameters(read))
    }

    @Test
    fun `refuses another client script on an existing configuration`() {
        val id = create().id!!
        // The other entry really exists, so the refusal below is about switching the client of an
        // existing configuration, not about naming an unknown script.
        transactional { XdPluginEntry.install("other-$scriptName", CLIENT) }
        assertThrows(BadRequestException::class.java) {
            resource.update(id, posted("parameters" to params(CLIENT_SCRIPT_PARAMETER_NAME to "other-$scriptName")))
        }
    }

    @Test
    fun `refuses reading without the admin read permission`() {
        val id = create().id!!
        // A brand-new user with no roles; both list and get are expected to throw
        // ForbiddenException.
        principalManager.setLoggedInUser(transactional { XdUser.new { login = "guest-$scriptName" } })
        assertThrows(ForbiddenException::class.java) { resource.list() }
        assertThrows(ForbiddenException::class.java) { resource.get(id) }
    }

    @Test
    fun `an admin reader reads a configuration without its password, and may not create, change or delete one`() {
        val id = create("password" to "s3cret").id!!
        principalManager.setLoggedInUser(transactional {
            val group = XdUserGroup.new("readers-$scriptName")
            // The group's role carries only ADMIN_READ_APP, so the user can read but holds no
            // permission to change anything.
            XdAssignedRole.grantRoleToGroup(XdRole.findOrCreate("reader", Permission.ADMIN_READ_APP), null, group)
            XdUser.new { login = "reader-$scriptName" }.also { it.addToGroup(group) }
        })
        val read = parameters(render(id))
        assertEquals(scriptName, read[CLIENT_SCRIPT_PARAMETER_NAME])
        // The reader sees the client-script parameter but the password parameter is expected to be
        // left out entirely, not blanked.
        assertFalse("password" in read)
        assertThrows(ForbiddenException::class.java) { resource.update(id, posted("continuous" to true)) }
        assertThrows(ForbiddenException::class.java) { resource.delete(id) }
        // create() runs as the reader here, so creating is checked for the same refusal as update
        // and delete.
        assertThrows(ForbiddenException::class.java) { create() }
    }

    @Test
    fun `lists bindings from the available projects and binds a selected one`() {
        // The key gets the counter so project short names from different tests in the shared store
        // do not clash.
        val key = "B${counter.incrementAndGet()}"
        val projectId = newProject(key)
        // p1 carries the key of the project just created and p2 the key "NONE", which no project
        // here has.
        val id = create("availableProjects" to projects("p1" to key, "p2" to "NONE")).id!!

        val before = bindings(render(id))
        // Binding ids are expected as "<configuration id>-<external id>", in the order the
        // projects appear in availableProjects.
        assertEquals(listOf("$id-p1", "$id-p2"), before.map { it["id"] })
        // Before any binding, p1 is expected to be proposed the project whose key matches and p2
        // no target at all.
        assertEquals(listOf(projectId, null), before.map { (it["target"] as Map<*, *>?)?.get("id") })
        assertEquals(listOf(false, false), before.map { it["bound"] })

        // Posting a selected binding of p1 to the created project.
        resource.update(id, posted("bindings" to listOf(binding("p1", projectId))))
        val after = bindings(render(id)).first()
        assertEquals(true, after["bound"])
        assertEquals(true, after["selected"])
        assertEquals(projectId, (after["target"] as Map<*, *>)["id"])
        // Binding is expected to rewrite projectsToImport as project JSON containing only p1.
        transactional { assertEquals(listOf("p1"), (find(id).getParameter("projectsToImport") as String).readProjects()?.map { it.id }) }
    }

    @Test
    fun `shows a project bound by a sibling configuration and refuses to bind it again`() {
        val key = "S${counter.incrementAndGet()}"
        val projectId = newProject(key)
        // Both configurations get the same url, which makes them siblings under one umbrella.
        val url = "https://$key.example.com"
        val first = create("url" to url, "availableProjects" to projects("p1" to key)).id!!
        // The second lists p1 and p2 with the same key, so both would propose the one project.
        val second = create("url" to url, "availableProjects" to projects("p1" to key, "p2" to key)).id!!
        resource.update(first, posted("bindings" to listOf(binding("p1", projectId))))

        val shown = bindings(render(second)).first()
        assertEquals(true, shown["bound"])
        // The binding made through the first configuration is expected to show on the second, with
        // boundBy naming the first.
        assertEquals(first, (shown["boundBy"] as Map<*, *>)["id"])
        // Binding the second configuration's p2 to a project the first already bound is expected
        // to be refused with BadRequestException.
        assertThrows(BadRequestException::class.java) {
            resource.update(second, posted("bindings" to listOf(binding("p2", projectId))))
        }
    }

    @Test
    fun `deletes a configuration with its references and user data, and the umbrella when no sibling is left`() {
        // The url carries the counter so this umbrella is not shared with other tests.
        val url = "https://delete-${counter.incrementAndGet()}.example.com"
        val first = create("url" to url).id!!
        val second = create("url" to url).id!!
        // counter.get() reuses the value just taken for the url, giving a project key like "D5"
        // for url "delete-5".
        val projectId = newProject("D${counter.get()}")
        // setExternalId is given the first configuration, yet the reference is looked up by
        // configuration == umbrella; first { } throws if no such reference exists, so the test
        // expects references to be stored on the umbrella.
        val (umbrella, reference) = transactional {
            val umbrella = find(first).effectiveParent
            setExternalId(XdProject.all().asSequence().first { it.xdId == projectId }, "p1", find(first))
            XdImportedUserData.new("jane-$url", "u1", umbrella)
            umbrella.xdId to XdExternalReference.all().asSequence().first { it.configuration == umbrella }.xdId
        }

        // Deletion runs as a user job; awaitJob finds it by name and waits for it to finish.
        resource.delete(second)
        awaitJob(second)
        // Intersecting with this test's three ids ignores configurations left by other tests; the
        // second is expected gone while the first and the umbrella remain.
        transactional { assertEquals(setOf(first, umbrella), configurationIds().intersect(setOf(first, second, umbrella))) }

        // The second deletion goes through the generic user-jobs resource with a posted job naming
        // the first configuration by id, instead of resource.delete.
        UserJobsResource(XdDeleteImportConfigurationUserJob).create(postedEntity(DeleteImportConfigurationUserJob::class.java, mapOf(
            "configuration" to postedEntity(ImportConfiguration::class.java, mapOf("id" to first)))))
        awaitJob(first)
        transactional {
            // With no sibling left, the umbrella is expected to be deleted too, along with its
            // external reference and the imported user data.
            assertTrue(configurationIds().intersect(setOf(first, umbrella)).isEmpty())
            assertFalse(XdExternalReference.all().asSequence().any { it.xdId == reference })
            assertFalse(XdImportedUserData.all().asSequence().any { it.login == "jane-$url" })
        }
    }

    @Test
    fun `starts and stops a configuration through its state`() {
        val id = create().id!!
        // Start is requested by posting the STARTING state.
        resource.update(id, posted("state" to PluginUsageState.STARTING))
        // CLIENT's getProjects returns p1, so the start is expected to fill availableProjects and
        // then fall back to IDLE.
        await { transactional { find(id).getParameter("availableProjects") } != null }
        await { state(id) == PluginUsageState.IDLE }

        // Reinstalling under the same name swaps in a getProjects that never returns, so the next
        // start cannot complete on its own.
        transactional { XdPluginEntry.install(scriptName, LOOPING_CLIENT) }
        // forceProjectsReload is posted with this start; with it the run is expected to reach the
        // looping getProjects and stay RUNNING until stopped.
        resource.update(id, posted("state" to PluginUsageState.STARTING, "parameters" to params("forceProjectsReload" to "true")))
        await { state(id) == PluginUsageState.RUNNING }
        resource.update(id, posted("state" to PluginUsageState.STOPPING))
        await { state(id) == PluginUsageState.IDLE }
    }

    /**
     * Every configuration made here is enabled, not continuous, and points at this test's script;
     * extra pairs are appended as further parameters.
     */
    private fun create(vararg parameters: Pair<String, String>): ImportConfiguration = resource.create(posted(
        "enabled" to true, "continuous" to false,
        "parameters" to params(CLIENT_SCRIPT_PARAMETER_NAME to scriptName, *parameters)
    )) as ImportConfiguration

    /**
     * Runs get inside a transaction and reads the state from the returned entity.
     */
    private fun state(id: String) = transactional { (resource.get(id) as ImportConfiguration).state }

    /**
     * toMap renders the entity into nested maps and lists, the form that bindings and parameters
     * index by key.
     */
    private fun render(id: String): Map<String, Any?> = transactional { resource.get(id).toMap() }

    /**
     * Throws NoSuchElementException when the id is absent; it must be called inside a transaction,
     * as every caller does.
     */
    private fun find(id: String) = XdImportConfiguration.all().asSequence().first { it.xdId == id }

    /**
     * Collects the ids of every plugin configuration in the store, not only import configurations,
     * so the umbrella id can be checked as well.
     */
    private fun configurationIds() = jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration.all().asSequence().map { it.xdId }.toSet()

    private fun newProject(key: String): String = transactional {
        XdProject.new { name = "Project $key"; shortName = key; leader = userService.root }.xdId
    }

    companion object {
        /**
         * Shared across all instances and atomic, so every call hands out a fresh number.
         */
        private val counter = AtomicInteger()

        /**
         * A minimal client whose getProjects returns the single project p1.
         */
        const val CLIENT = """
            exports.Client = class {
                getServerInfo() { return {version: '1', time: new Date().toISOString()}; }
                getProjects() { return [{id: 'p1', key: 'ONE', name: 'One'}]; }
                getAttachmentContent() { return {data: ''}; }
            };"""

        /**
         * Same as CLIENT except that getProjects loops forever, holding a started run in progress.
         */
        const val LOOPING_CLIENT = """
            exports.Client = class {
                getServerInfo() { return {version: '1', time: new Date().toISOString()}; }
                getProjects() { for (;;) {} }
                getAttachmentContent() { return {data: ''}; }
            };"""

        @JvmStatic
        @BeforeAll
        fun start() {
            // Starts the host once before any test in this class.
            HostStart.start()
        }

        /**
         * Values may be plain values, lists, or nested posted entities, as the bindings and
         * parameters helpers produce.
         */
        fun posted(vararg values: Pair<String, Any?>) = postedEntity(ImportConfiguration::class.java, mapOf(*values))

        /**
         * Each pair becomes one PluginUsageParameter with the given name and value.
         */
        fun params(vararg values: Pair<String, String>) = values.map { (name, value) ->
            postedEntity(PluginUsageParameter::class.java, mapOf("name" to name, "value" to value))
        }

        /**
         * For example, projects("p1" to "K") gives [{"id":"p1","key":"K","name":"Project p1"}].
         */
        fun projects(vararg idToKey: Pair<String, String>) =
            idToKey.joinToString(",", "[", "]") { (id, key) -> """{"id":"$id","key":"$key","name":"Project $id"}""" }

        /**
         * Bindings are always posted as selected, with the target project referenced only by id.
         */
        fun binding(externalId: String, projectId: String) = postedEntity(ProjectBinding::class.java, mapOf(
            "externalId" to externalId, "selected" to true,
            "target" to postedEntity(Project::class.java, mapOf("id" to projectId))
        ))

        @Suppress("UNCHECKED_CAST")
        fun bindings(rendered: Map<String, Any?>) = rendered["bindings"] as List<Map<String, Any?>>

        @Suppress("UNCHECKED_CAST")
        fun parameters(rendered: Map<String, Any?>) =
            (rendered["parameters"] as List<Map<String, Any?>>).associate { it["name"] to it["value"] }

        /**
         * Matches the job by its name, "Delete import configuration <id>", and waits until it is
         * marked finished.
         */
        fun awaitJob(id: String) = await {
            transactional { XdDeleteImportConfigurationUserJob.all().asSequence().any { it.name == "Delete import configuration $id" && it.finished } }
        }

        /**
         * The condition is checked first, so a condition that is already true returns at once;
         * otherwise it is polled every 50 ms until the deadline.
         */
        fun await(condition: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!condition()) {
                // check throws IllegalStateException with "Timed out" once 30 seconds have passed.
                check(System.currentTimeMillis() < deadline) { "Timed out" }
                Thread.sleep(50)
            }
        }
    }
}
