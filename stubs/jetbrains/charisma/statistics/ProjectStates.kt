// Stand-in for the host's per-project usage statistics: each provider bean reports values of the projects it applies to.
package jetbrains.charisma.statistics

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence

/** The values of a project: by name, the values and the rule by which the host folds them. */
interface StateProvider {
    val listParams: Map<String, Pair<List<Any>, String>>
}

abstract class SimpleProjectStateProvider {
    abstract val integrationName: String
    abstract val integrationValue: String

    /** The rule of a list of distinct names, each counted once. */
    protected val importsRule: String = "distinct"

    abstract fun condition(project: XdProject): Boolean
    abstract fun getProjectState(project: XdProject): StateProvider
}

/** What the host reports: for each project, the values of every provider that applies to it. */
fun collectProjectStates(): Map<String, Map<String, Pair<List<Any>, String>>> {
    val providers = ServiceLocator.getBeans(SimpleProjectStateProvider::class.java)
    val projects = transactional { XdProject.all().asSequence().map { it.shortName to it }.toList() }
    return projects.associate { (key, project) ->
        key to providers.filter { transactional { it.condition(project) } }
            .fold(emptyMap<String, Pair<List<Any>, String>>()) { acc, p -> acc + p.getProjectState(project).listParams }
    }
}
