/*
 * Checks how import configurations fit the host's security and job services. Permissions are
 * checked per operation through the PerTypeEntitySecurity bean. Delete jobs are listed per entity,
 * and a configuration's client script entry is wrapped as a pluggable object. The host starts once
 * for the class through the @BeforeAll companion.
 */
package jetbrains.youtrack.imports.security

import jetbrains.charisma.executor.userJobTypeMapping
import jetbrains.charisma.service.userService
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.gaprest.ClientFactoryPluggableObject
import jetbrains.youtrack.imports.model.PluggableClientFactory
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.imports.persistence.XdDeleteImportConfigurationUserJob
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.scripts.gaprest.PluggableObjectsTypeProvider
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.toList
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class ImportConfigurationSecurityTest {
    @Test
    fun `reading needs the global admin read permission, changing the admin update one`() {
        val configuration = newImportConfiguration()
        // Picks the one security bean for import configurations; the cast is unchecked because
        // getBeans gives the general type.
        val security = ServiceLocator.getBeans(PerTypeEntitySecurity::class.java).single { it.xdEntityType == XdImportConfiguration }
            as PerTypeEntitySecurity<XdImportConfiguration>
        transactional {
            // A null project grants the role globally, so reader holds ADMIN_READ_APP for the
            // whole application.
            val reader = userWith("reader", null, Permission.ADMIN_READ_APP)
            // Every permission, but only in project SEC, which is not enough to read a
            // configuration (checked below).
            val projectAdmin = userWith("project-admin", XdProject.new { name = "Secured"; shortName = "SEC"; leader = userService.root }, *Permission.values())
            assertTrue(security.isAccessible(configuration, Operation.READ, reader))
            assertFalse(security.isAccessible(configuration, Operation.UPDATE, reader))
            assertFalse(security.isAccessible(configuration, Operation.READ, projectAdmin))
        }
    }

    @Test
    fun `lists the delete jobs of a configuration`() {
        val configuration = newImportConfiguration()
        // The job is created in its own transaction, so it is committed before the query.
        val job = transactional { XdDeleteImportConfigurationUserJob.new { this.configuration = configuration } }
        transactional {
            assertEquals(listOf(job), userJobTypeMapping.getUnfinishedJobsForEntity(configuration).toList())
            // The job is tied to the configuration only, so another entity such as root has none.
            assertTrue(userJobTypeMapping.getUnfinishedJobsForEntity(userService.root).toList().isEmpty())
        }
    }

    @Test
    fun `wraps a client script entry as a client pluggable object`() {
        val configuration = newImportConfiguration()
        // The provider whose model class is PluggableClientFactory.
        val provider = ServiceLocator.getBeans(PluggableObjectsTypeProvider::class.java).single { it.pluggableObjectModelClass == PluggableClientFactory::class }
        transactional {
            // Wrapping keeps the same entity and reports the type alias "client".
            val wrapped = provider.doWrap(configuration.clientEntry) as ClientFactoryPluggableObject
            assertEquals(configuration.clientEntry, wrapped.xdEntity)
            assertEquals("client", wrapped.typeAlias)
        }
    }

    /**
     * Makes a group named after the login, gives it a role with the permissions (in the project,
     * or globally when project is null) and adds a new user to it; it must run inside a
     * transaction.
     */
    private fun userWith(login: String, project: XdProject?, vararg permissions: Permission): XdUser {
        val group = XdUserGroup.new("$login group")
        XdAssignedRole.grantRoleToGroup(XdRole.findOrCreate("$login role", *permissions), project, group)
        return XdUser.new { this.login = login }.also { it.addToGroup(group) }
    }

    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            HostStart.start()
        }
    }
}
