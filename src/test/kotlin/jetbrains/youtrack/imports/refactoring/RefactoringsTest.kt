/*
 * Tests each import migration the same way: build the pre-migration data in the store, run the
 * refactoring through the host's runner, then assert on the resulting configurations,
 * declarations, references and leftover entities. Every test goes through migrate, which first
 * erases any record that the refactoring was applied, so it runs again even though all tests share
 * one store. Names, logins and plugins carry counter-derived suffixes so data from different tests
 * cannot collide. Data is created in one transaction, the migration runs outside it, and a fresh
 * transaction verifies the result.
 */
package jetbrains.youtrack.imports.refactoring

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.get
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics.set
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.runtime.DocType
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportProjectProgress
import jetbrains.youtrack.imports.persistence.XdImportedUserData
import jetbrains.youtrack.imports.persistence.externalReferences
import jetbrains.youtrack.persistent.continuous
import jetbrains.youtrack.persistent.pluginName
import jetbrains.youtrack.refactoring.RefactoringUtil
import jetbrains.youtrack.refactoring.XdAppliedRefactoring
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdExternalReference
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeType
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import jetbrains.youtrack.scripts.persistent.XdPluggedStringAttribute
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdPredefinedPackageDescriptor
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdUmbrellaPluginConfiguration
import jetbrains.youtrack.scripts.persistent.effectiveParent
import jetbrains.youtrack.scripts.persistent.getExternalId
import jetbrains.youtrack.scripts.persistent.setExternalId
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.atomic.AtomicInteger

class RefactoringsTest {
    /**
     * Drawn when the test instance is created; JUnit 5 creates one instance per test method by
     * default, so each test gets its own suffix for names and logins.
     */
    private val n = counter.incrementAndGet()

    /**
     * Installs an entry named name/client and returns the plugin it belongs to; the default name
     * draws a new counter value, so repeated calls in one test give distinct plugins.
     */
    private fun newPlugin(name: String = "test-migrated-${counter.incrementAndGet()}") = XdPluginEntry.install("$name/client", "").plugin

    /** Runs the migration as the host does on a store where it has not run yet, and checks that it is recorded. */
    private fun migrate(refactoring: XdRefactoring) {
        // Deletes every applied-refactoring record keyed by this refactoring's class name, so the
        // runner treats the migration as not yet run even if another test already applied it.
        transactional { XdAppliedRefactoring.query(XdAppliedRefactoring::refactoring eq refactoring.javaClass.name).toList().forEach { it.delete() } }
        RefactoringUtil.runRefactorings(listOf(refactoring))
        // Fails the test if the runner did not record the refactoring as applied afterwards.
        assertTrue(transactional { refactoring.isApplied })
    }

    /** A value stored on the configuration itself, as before umbrellas. */
    private fun XdAbstractPluginConfiguration.putOwn(name: String, value: String) =
        XdPluggedAttributeDeclaration.findOrNew(plugin, entityTypeName, name, XdPluggedAttributeType.STRING).setValue(this, value)

    /**
     * Reduces a plugin's attribute declarations to strings of the form name@entityType:type, for
     * example password@UmbrellaPluginConfiguration:secret, so a test can compare whole sets in one
     * assertion.
     */
    private fun declarations(plugin: XdPlugin) =
        XdPluggedAttributeDeclaration.query(XdPluggedAttributeDeclaration::plugin eq plugin).toList().map { "${it.name}@${it.extendedEntityType}:${it.attributeType.name}" }.toSet()

    @Test
    fun `import configurations get an umbrella per plugin and url with their project configurations`() {
        val configs = transactional {
            val plugin = newPlugin()
            fun old(url: String?, p: XdPlugin = plugin) = XdImportConfiguration.new { init(p) }.also { c -> url?.let { c.putOwn("url", it) } }
            val other = XdPluginConfiguration.new { init(plugin) }
            // Index 4, a project configuration, is parented to the first old configuration after
            // creation; index 5 keeps a plain configuration as parent.
            listOf(old("https://a"), old("https://a"), old(null), old("https://a", newPlugin()), XdProjectPluginConfiguration.new { this.plugin = plugin },
                XdProjectPluginConfiguration.new { this.plugin = plugin; parentConfiguration = other }).also { it[4].parentConfiguration = it[0] }
        }
        // Destructuring takes the first five; the sixth is read by index.
        val (a, b, noUrl, otherPlugin, projectConfig) = configs
        val stray = configs[5]
        // Captured before migrating, to show later that this project configuration's parent is
        // unchanged.
        val strayParent = transactional { stray.parentConfiguration }
        migrate(RefactoringAddImportUmbrellaConfigurations())
        transactional {
            val umbrella = a.parentConfiguration
            // Every old import configuration, including the one without url, must end up under an
            // umbrella.
            assertTrue(listOf(umbrella, noUrl.parentConfiguration, otherPlugin.parentConfiguration).all { it is XdUmbrellaPluginConfiguration })
            // The two configurations sharing plugin and url share one umbrella, and the project
            // configuration follows its former parent there.
            assertEquals(listOf(umbrella, umbrella), listOf(b.parentConfiguration, projectConfig.parentConfiguration))
            // Each umbrella belongs to the plugin of the configurations it groups, including the
            // second plugin.
            assertEquals(listOf(a.plugin, otherPlugin.plugin), listOf(umbrella!!.plugin, otherPlugin.parentConfiguration!!.plugin))
            assertNotEquals(umbrella, noUrl.parentConfiguration)
            // A project configuration whose parent was never an import configuration keeps that
            // parent.
            assertEquals(strayParent, stray.parentConfiguration)
        }
    }

    @Test
    fun `the minify script of the confluence helper is deleted, a namesake elsewhere stays`() {
        val aux = "@jetbrains/youtrack-confluence-import-aux"
        // Installs two entries in the Confluence helper package and an entry with the same script
        // name in an unrelated package.
        transactional { listOf("$aux/minify-whitespace-replace", "$aux/markdown", "other-aux-$n/minify-whitespace-replace").forEach { XdPluginEntry.install(it, "") } }
        migrate(RefactoringDeleteMinifyWhitespaceReplaceScript())
        transactional {
            // Only the markdown entry remains in the helper package.
            assertEquals(listOf("markdown"), XdPlugin.find(aux)!!.entries.toList().map { it.name })
            // The namesake in the other package survives, so the deletion is limited to the helper
            // package.
            assertTrue(XdPluginEntry.findByFullName("other-aux-$n/minify-whitespace-replace") != null)
        }
    }

    @Test
    fun `a project bound twice by one external id is detached from the import, other projects stay`() {
        // A fresh import configuration on its own plugin, with no url.
        val config = transactional { XdImportConfiguration.new(newPlugin(), null) }
        val (keep, dup, single) = transactional {
            // keep and dup are both bound to external id 10 of the same configuration, single to
            // 20; the short name repeats the name just assigned.
            listOf("10", "10", "20").map { id -> XdProject.new { name = "D$n$id"; shortName = "D$n$id$name" }.also { it.setExternalId(id, config) } }
        }
        val issue = transactional {
            // Starts the created-issues counter at 3 so the test can check how the migration
            // adjusts it.
            config.setParameter("issuesCreated", "3")
            // Both duplicates get an issue progress record, so the test can see which one loses
            // it.
            listOf(keep, dup).forEach { XdImportProjectProgress.create(config, it, DocType.ISSUE) }
            // The only imported issue lives in dup and carries its own external id.
            XdIssue.new(dup).also { it.setExternalId("I-1", config) }
        }
        migrate(RefactoringDetachImportProjectDuplicates())
        transactional {
            // keep, listed first, keeps id 10; dup and its issue lose their ids; the unrelated
            // project keeps 20.
            assertEquals(listOf("10", null, null, "20"), listOf(keep, dup, issue, single).map { it.getExternalId(config) })
            // Only the kept project still has its issue progress record.
            assertEquals(listOf(true, false), listOf(keep, dup).map { XdImportProjectProgress.find(config, it, DocType.ISSUE) != null })
            // The counter drops from 3 to 2, matching the one issue that lived in the detached
            // project.
            assertEquals("2", config.getParameter("issuesCreated"))
        }
    }

    @Test
    fun `connection parameters move to the umbrella, whose own values win`() {
        val (umbrella, first, second, plain) = transactional {
            val plugin = newPlugin()
            // The umbrella already holds its own url, which must survive the move.
            val umbrella = XdUmbrellaPluginConfiguration.new(plugin).apply { setParameter("url", "https://umbrella") }
            fun old(parent: XdPluginConfiguration, login: String) =
                XdImportConfiguration.new { init(plugin); parentConfiguration = parent }.apply { putOwn("url", "https://own"); putOwn("login", login) }
            // plain is parented to an ordinary configuration, not an umbrella, to check that it is
            // left untouched.
            listOf(umbrella, old(umbrella, "first"), old(umbrella, "second"), old(XdPluginConfiguration.new { init(plugin) }, "plain"))
        }
        migrate(RefactoringMoveAllConnectionParametersToUmbrella())
        transactional {
            assertEquals(listOf("https://umbrella", "first"), listOf(umbrella.getParameter("url"), umbrella.getParameter("login")))
            // Neither child keeps url or login afterwards; second's login is dropped because the
            // umbrella already took first's.
            assertEquals(listOf(null, null, null), listOf(first.getParameter("url"), first.getParameter("login"), second.getParameter("login")))
            // Without an umbrella parent, the configuration keeps its own login.
            assertEquals("plain", plain.getParameter("login"))
        }
    }

    @Test
    fun `external references and user data of an import configuration move to its umbrella`() {
        val config = transactional { XdImportConfiguration.new(newPlugin(), null) }
        val (other, moved, kept) = transactional {
            // A separate umbrella of the same plugin; references and user data bound to it must
            // stay where they are.
            val other = XdUmbrellaPluginConfiguration.new(config.plugin)
            // Reference 1 is bound to the import configuration, reference 2 to the other umbrella.
            listOf(other, XdExternalReference.new { id = "1"; configuration = config }, XdExternalReference.new { id = "2"; configuration = other })
        }
        // One user data record for each configuration, both with id 1 and the same login.
        val (movedData, keptData) = transactional {
            listOf(config, other).map { c -> XdImportedUserData.new { login = "u$n"; id = "1"; integration = c as XdPluginConfiguration } }
        }
        migrate(RefactoringMoveExternalReferencesToUmbrella())
        // Runs after the references migration, each recording its own applied entry.
        migrate(RefactoringMoveUserDataToUmbrella())
        transactional {
            // Read after migrating, the import configuration's parent is the umbrella that its
            // references and user data are expected to move to.
            val umbrella = config.parentConfiguration
            // Items bound to the import configuration now point at its umbrella, while those bound
            // to other keep other.
            assertEquals(listOf(umbrella, other), listOf((moved as XdExternalReference).configuration, (kept as XdExternalReference).configuration))
            assertEquals(listOf(umbrella, other), listOf(movedData.integration, keptData.integration))
        }
    }

    @Test
    fun `a password stored as text under a plain declaration becomes a secret, a missing one stays missing`() {
        val (config, empty) = transactional {
            val config = XdImportConfiguration.new(newPlugin(), null)
            // Declares password as a plain string, the representation these migrations convert.
            val plain = config.findOrCreateParamDeclaration("password").apply { attributeType = XdPluggedAttributeType.STRING }
            val attribute = XdPluggedStringAttribute.new { declaration = plain; value = "secret" }
            // Stores the plaintext in the data container of the configuration's effective parent,
            // where passwordAsString does not find it before the migrations.
            XdPluggedDataContainer.findOrNew(config.effectiveParent.entity, config.plugin).attributes.add(attribute)
            // The second configuration never gets a password.
            listOf(config, XdImportConfiguration.new(newPlugin(), null))
        }
        // Confirms the plaintext is not readable through the secret accessor before migrating.
        assertNull(transactional { config.passwordAsString })
        migrate(RefactoringPasswordAttributeToSecretAgain())
        // With both password migrations applied, the old text reads back through the secret
        // accessor.
        migrate(RefactoringPasswordParameterToSecretAgain())
        transactional {
            assertEquals("secret", config.passwordAsString)
            // A configuration with no password still has none; no empty value is made up.
            assertNull(empty.getParameter("password"))
        }
    }

    @Test
    fun `password declarations of import plugins become secret`() {
        val (plugin, foreign) = transactional {
            val config = XdImportConfiguration.new(newPlugin(), null)
            // The import plugin's password starts out as a string declaration.
            config.findOrCreateParamDeclaration("password").attributeType = XdPluggedAttributeType.STRING
            // A plugin without import configurations declares the same password attribute on the
            // umbrella type, and it must stay a string.
            val foreign = newPlugin().also { XdPluggedAttributeDeclaration.findOrNew(it, "UmbrellaPluginConfiguration", "password", XdPluggedAttributeType.STRING) }
            listOf(config.plugin, foreign)
        }
        migrate(RefactoringPasswordParameterToSecretAgain())
        transactional {
            // The import plugin ends with a secret password and a string login declared on the
            // umbrella type.
            assertTrue("password@UmbrellaPluginConfiguration:secret" in declarations(plugin) && "login@UmbrellaPluginConfiguration:string" in declarations(plugin))
            // The other plugin's declarations are unchanged.
            assertEquals(setOf("password@UmbrellaPluginConfiguration:string"), declarations(foreign))
        }
    }

    @Test
    fun `shared parameters are declared for the umbrella, the others for the import configuration`() {
        val (plugin, foreign) = transactional {
            val plugin = XdImportConfiguration.new(newPlugin(), null).plugin
            val foreign = newPlugin()
            // Each pair is a plugin with entityType:name, split at the colon before declaring it
            // as a string.
            listOf(plugin to "ImportConfiguration:url", plugin to "ImportConfiguration:projectsToImport", plugin to "UmbrellaPluginConfiguration:note", foreign to "UmbrellaPluginConfiguration:note")
                .forEach { (p, d) -> XdPluggedAttributeDeclaration.findOrNew(p, d.substringBefore(':'), d.substringAfter(':'), XdPluggedAttributeType.STRING) }
            listOf(plugin, foreign)
        }
        migrate(RefactoringRebindImportParametersDeclarations())
        transactional {
            // Expected umbrella declarations: url and login as strings, password as secret.
            val umbrella = listOf("url:string", "login:string", "password:secret").map { it.replace(":", "@UmbrellaPluginConfiguration:") }
            // projectsToImport stays on ImportConfiguration, and note moves from the umbrella type
            // to ImportConfiguration.
            assertEquals((umbrella + "projectsToImport@ImportConfiguration:string" + "note@ImportConfiguration:string").toSet(), declarations(plugin))
            // The same note declaration on a plugin without import configurations stays on the
            // umbrella type.
            assertEquals(setOf("note@UmbrellaPluginConfiguration:string"), declarations(foreign))
        }
    }

    @Test
    fun `predefined import packages without their plugin are dropped`() {
        // Two predefined import package names and a third, test-specific name.
        val names = listOf("@jetbrains/youtrack-monday-client", "@jetbrains/youtrack-zendesk-client", "@acme/client-$n")
        transactional {
            names.forEach { XdPredefinedPackageDescriptor.new { name = it } }
            // Only the second name gets a plugin installed.
            newPlugin(names[1])
        }
        migrate(RefactoringRestoreDeletedPredefinedImports())
        // The first descriptor, whose plugin is missing, is dropped; the installed one and the
        // third name stay.
        transactional { assertEquals(listOf(null, names[1], names[2]), names.map { XdPredefinedPackageDescriptor.findByName(it)?.name }) }
    }

    /**
     * Every configuration of the import plugin, used to find or count what the Jira migration
     * creates.
     */
    private fun jiraConfigurations() = transactional { XdPluginConfiguration.all().asSequence().filter { it.pluginName == "@jetbrains/youtrack-import-plugin" }.toList() }

    @Test
    fun `the jira integration settings become a plugin configuration with external references`() {
        val (user, project, issue) = transactional {
            // Creates raw entities of the old Jira layout, setting each property by name, with no
            // typed wrapper.
            fun old(type: String, vararg props: Pair<String, Comparable<*>>) = MemoryStore.newEntity(type).also { e -> props.forEach { (k, v) -> set(e, k, v) } }
            // The linked ssl key entity comes back as its name in sslKeyName.
            old("JiraIntegrationSettings", "jiraUrl" to "https://jira", "jiraLogin" to "bot", "jiraPassword" to "pw", "authModuleId" to "hub")
                .setLink("sslKey", XdStorageEntry.new { name = "key" }.entity)
            // Maps project key P to the name Project P; the pair reappears as JSON in
            // projectsToImport.
            old("ImportParameter", "key" to "projectKey.P", "value" to "Project P")
            // Reappears unchanged as the usersDirectory parameter.
            old("ImportParameter", "key" to "usersDirectory", "value" to "/users")
            // Per-project state uses key.property names; P.lastProcessedIssueId becomes nested
            // JSON in projects.
            old("ImportStatus", "P.lastProcessedIssueId" to "P-9", "projects" to "[]", "lastRun" to 5L)
            old("JiraImport", "continuous" to true)
            val user = XdUser.new { login = "jira-user-$n" }
            // The old link to the user should become imported user data of the new configuration.
            old("JiraUserData", "jiraId" to "u1").setLink("user", user.entity)
            // The project and the issue carry Jira ids as raw properties, which the migration
            // turns into external references.
            val project = XdProject.new { name = "J$n"; shortName = "J$n" }.also { set(it.entity, "jiraId", "100") }
            Triple(user, project, XdIssue.new(project).also { set(it.entity, "jiraId", "10001"); set(it.entity, "jiraVisibleId", "P-1") })
        }
        migrate(RefactoringRenameJiraToExternal())
        transactional {
            val config = jiraConfigurations().single()
            // Parameter names in the order of the expected values below.
            val parameters = listOf("clientScriptFullName", "url", "login", "password", "hasPassword", "authModuleId", "sslKeyName", "projectsToImport",
                "usersDirectory", "userDataFileName", "availableProjects", "lastRun", "projects").map { config.getParameter(it) }
            // A stored password gives hasPassword true, lastRun 5L becomes the string 5, and
            // userDataFileName is export-users.csv although no old entity held it.
            assertEquals(listOf("@jetbrains/youtrack-jira-client/client", "https://jira", "bot", "pw", "true", "hub", "key", """[{"id":"P","key":"P","name":"Project P"}]""",
                "/users", "export-users.csv", "[]", "5", """{"P":{"lastProcessedIssueId":"P-9"}}"""), parameters)
            // The continuous flag of the old import carries over.
            assertEquals(true, config.continuous)
            assertEquals(config, XdImportedUserData.all().asSequence().single { it.user == user }.integration)
            val reference = issue.externalReferences.toList().single()
            // The issue's reference keeps both the Jira id and the visible id P-1 and is bound to
            // the new configuration.
            assertEquals(listOf("10001", "P-1", config), listOf(reference.id, reference.visibleId, reference.integration))
            assertEquals(listOf("100"), project.externalReferences.toList().map { it.id })
            // The raw jiraId property is gone once it is an external reference.
            assertNull(get(issue.entity, "jiraId", String::class.java, null))
            // Every old Jira entity type is left empty.
            assertTrue(listOf("JiraIntegrationSettings", "ImportParameter", "ImportStatus", "JiraImport", "JiraUserData").all { QueryOperations.queryGetAll(it).none() })
        }
    }

    @Test
    fun `jira settings without a url make no configuration and leave the ids`() {
        // Taken before migrating, because other tests may already have left Jira configurations in
        // the shared store.
        val before = jiraConfigurations()
        val issue = transactional {
            set(MemoryStore.newEntity("JiraIntegrationSettings"), "jiraUrl", "http://")
            XdIssue.new(XdProject.new { name = "E$n"; shortName = "E$n" }).also { set(it.entity, "jiraId", "1") }
        }
        migrate(RefactoringRenameJiraToExternal())
        assertEquals(before, jiraConfigurations())
        // With no configuration to point at, the issue's raw jiraId stays.
        assertEquals("1", transactional { get(issue.entity, "jiraId", String::class.java, null) })
    }

    @Test
    fun `configurations sharing a github umbrella get one umbrella per repository`() {
        val github = transactional { newPlugin("@jetbrains/youtrack-github-issues-client") }
        // Creates an import configuration with an optional url, login bot and one repository in
        // urlProjects; init can set more inside the same block.
        fun config(plugin: XdPlugin, url: String?, repository: String, init: XdImportConfiguration.() -> Unit = {}) = XdImportConfiguration.new(plugin, url) {
            url?.let { setParameter("url", it) }
            setParameter("login", "bot")
            setParameter("urlProjects", """[{"presentationId":"$repository"}]""")
            init()
        }
        val (first, second) = transactional {
            // Two GitHub configurations with the same base url and different repositories; the
            // second also lists project 2 for import.
            listOf(config(github, "https://github.com/", "org/a"),
                config(github, "https://github.com/", "org/b") { setParameter("projectsToImport", """[{"id":"2","key":"B","name":"B"}]""") })
        }
        val (project, issue) = transactional {
            // Project 2 and issue 7 are bound to the first configuration before the split.
            val project = XdProject.new { name = "G$n"; shortName = "G$n" }.also { it.setExternalId("2", first) }
            listOf(project, XdIssue.new(project).also { it.setExternalId("7", first) })
        }
        val (gitlabFirst, gitlabSecond) = transactional {
            val gitlab = newPlugin("@jetbrains/youtrack-gitlab-client")
            val gitlabFirst = config(gitlab, null, "org/c")
            // Two GitLab configurations without url, the second put under the first's umbrella;
            // the split must leave them sharing it.
            listOf(gitlabFirst, config(gitlab, null, "org/d") { parentConfiguration = gitlabFirst.parentConfiguration })
        }
        // Remembered before migrating, to check that the first configuration keeps its umbrella.
        val umbrella = transactional { first.parentConfiguration!! }
        migrate(RefactoringSplitGithubGitlabUmbrellaConfigurations())
        transactional {
            val newUmbrella = second.parentConfiguration!!
            assertEquals(umbrella, first.parentConfiguration)
            assertNotEquals(umbrella, newUmbrella)
            assertEquals(listOf("https://github.com/org/a", "https://github.com/org/b", "bot"), listOf(umbrella.getParameter("url"), newUmbrella.getParameter("url"), newUmbrella.getParameter("login")))
            // The former base url is kept on the configuration as baseUrl.
            assertEquals("https://github.com/", second.getParameter("baseUrl"))
            // The bindings of project 2 and issue 7 move to the new umbrella and no longer exist
            // on the old one.
            assertEquals(listOf("2", "7", null), listOf(project.getExternalId(newUmbrella), issue.getExternalId(newUmbrella), project.getExternalId(umbrella)))
            assertEquals(gitlabFirst.parentConfiguration, gitlabSecond.parentConfiguration)
            // A configuration that had no url gets no baseUrl.
            assertNull(gitlabSecond.getParameter("baseUrl"))
        }
    }

    companion object {
        /**
         * Shared by all instances, so suffixes stay distinct across the tests of one run.
         */
        private val counter = AtomicInteger()
    }
}
