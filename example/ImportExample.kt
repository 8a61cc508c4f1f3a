// The example: does the host's part of an import from a client script given on the command line, then prints what the run left.
package example

import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.service.userService
import jetbrains.gap.resource.postedEntity
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.gaprest.ImportConfiguration
import jetbrains.youtrack.imports.gaprest.PluginUsageParameter
import jetbrains.youtrack.imports.gaprest.PluginUsagesResource
import jetbrains.youtrack.imports.model.PluginUsageState
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.timetracking.persistence._workItems
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.toXd
import java.io.File
import kotlin.system.exitProcess

/**
 * The client script is installed under this full name, and the configuration's
 * clientScriptFullName parameter points to the same name.
 */
private const val SCRIPT_FULL_NAME = "example-import/client"

/**
 * Usage: ImportExample <client script> [retrieve|import|sync] [name=value ...]
 * retrieve starts the configuration once (the source's projects are retrieved); import then
 * selects every retrieved project and starts again; sync starts a third time, for the updates.
 */
fun main(args: Array<String>) {
    // Without a script argument, usage() prints the usage line and exits with status 2 before the
    // host is started.
    val script = File(args.firstOrNull() ?: usage())
    // Any mode other than retrieve gets the second run, and only sync gets the third, so an
    // unknown mode behaves like import.
    val mode = args.getOrNull(1) ?: "retrieve"
    // Each name=value argument splits at its first '=', so a=b=c gives a to b=c. An argument with
    // no '=' maps to itself as both name and value, and a repeated name keeps its last value.
    val parameters = args.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') }
    // The host must be up before any transactional call, and the finally block stops it whatever
    // the runs do.
    HostStart.start()
    try {
        transactional { XdPluginEntry.install(SCRIPT_FULL_NAME, script.readText()) }
        // The resource calls below act as the root user.
        principalManager.setLoggedInUser(transactional { userService.root })
        val resource = PluginUsagesResource()
        // clientScriptFullName is added after the user's parameters, so it replaces any parameter
        // of that name given on the command line.
        val created = resource.create(postedEntity(ImportConfiguration::class.java, mapOf(
            "enabled" to true,
            "parameters" to (parameters + ("clientScriptFullName" to SCRIPT_FULL_NAME)).map { (name, value) ->
                postedEntity(PluginUsageParameter::class.java, mapOf("name" to name, "value" to value))
            })))
        // This id addresses every later update and poll, and it picks this configuration out of
        // all stored ones.
        val id = created.id!!
        run(resource, id)
        if (mode != "retrieve") {
            transactional {
                // first throws when no configuration has this id.
                val configuration = XdImportConfiguration.all().asSequence().first { it.xdId == id }
                // Copies the projects that the retrieval run found into projectsToImport, so the
                // next start imports every one of them.
                configuration.setParameter("projectsToImport", configuration.getParameter("availableProjects"))
            }
            run(resource, id)
        }
        if (mode == "sync") run(resource, id)
        // Printing reads entities, so it runs inside one transaction.
        transactional { print(XdImportConfiguration.all().asSequence().first { it.xdId == id }) }
    } finally {
        HostStart.stop()
    }
    // Reached only when nothing above threw.
    exitProcess(0)
}

private fun usage(): Nothing {
    System.err.println("Usage: ImportExample <client script> [retrieve|import|sync] [name=value ...]")
    exitProcess(2)
}

/** Sets the state to STARTING, as the host's REST layer would, and waits until the run has ended. */
private fun run(resource: PluginUsagesResource, id: String) {
    // The update only requests a start, and the run then proceeds on its own while the loop below
    // polls.
    resource.update(id, postedEntity(ImportConfiguration::class.java, mapOf("state" to PluginUsageState.STARTING)))
    // 10 * 60 * 1000 is 600000 ms, ten minutes from the request.
    val deadline = System.currentTimeMillis() + 10 * 60 * 1000
    // STARTING, STOPPING and RUNNING all keep the loop going, and only IDLE, reported once the run
    // has ended, stops it.
    while ((resource.get(id) as ImportConfiguration).state != PluginUsageState.IDLE) {
        // Past the deadline, check throws IllegalStateException, which leaves main through its
        // finally block.
        check(System.currentTimeMillis() < deadline) { "The import did not end in time" }
        // Polling every 200 ms allows about 3000 polls before the deadline.
        Thread.sleep(200)
    }
}

/**
 * Prints the configuration's parameters in sorted name order, leaving out password. Then it prints
 * every project with its fields, issues and articles, and finally all users and groups.
 */
private fun print(configuration: XdImportConfiguration) {
    println("Configuration ${configuration.xdId}")
    configuration.findAllParameterDeclarations().map { it.name }.sorted().forEach { name ->
        if (name != "password") println("  $name: ${configuration.getParameter(name)}")
    }
    XdProject.all().asSequence().forEach { project ->
        println("Project ${project.shortName}: ${project.name}, lead ${project.leader?.login}")
        project.fields.asSequence().forEach { println("  field ${it.prototype.name} (${it.prototype.presentation})") }
        // Issues print in ascending numberInProject order within the project.
        project.issues.asSequence().sortedBy { it.numberInProject }.forEach { issue ->
            println("  Issue ${issue.idReadable}: ${issue.summary}")
            println("    reporter ${issue.reporter?.login}, created ${issue.created}, description ${issue.description}")
            // Only fields holding at least one value for this issue are printed.
            project.fields.asSequence().forEach { field ->
                field.getValuesString(issue).takeIf { it.isNotEmpty() }?.let { println("    ${field.prototype.name}: ${it.joinToString()}") }
            }
            issue.comments.asSequence().forEach { println("    comment by ${it.author?.login}: ${it.text}") }
            issue.attachments.asSequence().forEach { println("    attachment ${it.name}") }
            issue._workItems.asSequence().forEach { println("    work item by ${it.author?.login}: ${it.duration} min, ${it.description}") }
            issue.tags.asSequence().forEach { println("    tag ${it.name}") }
            // Each issue is checked against every link type, reading its links in the direction
            // that the true argument selects and naming them by sourceToTarget.
            XdIssueLinkPrototype.all().asSequence().forEach { prototype ->
                issue.entity.getLinks(prototype.getAssociationName(true)).forEach { target ->
                    println("    link ${prototype.sourceToTarget} ${target.toXd<XdIssue>().idReadable}")
                }
            }
        }
        project.articles.asSequence().forEach { article ->
            println("  Article ${article.idReadable}: ${article.summary}")
            println("    ${article.description}")
        }
    }
    XdUser.all().asSequence().forEach { println("User ${it.login}: ${it.fullName}, ${it.email}") }
    // Each group's member logins are joined with commas.
    XdUserGroup.all().asSequence().forEach { group -> println("Group ${group.name}: ${group.users.asSequence().joinToString { it.login }}") }
}
