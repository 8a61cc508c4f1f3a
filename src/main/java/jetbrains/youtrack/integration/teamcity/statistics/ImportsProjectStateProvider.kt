/*
 * Reports, for statistics, which import plugins have been used with a project. The project's state
 * lists the distinct short plugin names from its import progress records, keyed by the integration
 * name and paired with importsRule.
 */
package jetbrains.youtrack.integration.teamcity.statistics

import jetbrains.charisma.statistics.SimpleProjectStateProvider
import jetbrains.charisma.statistics.StateProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.persistence.XdImportProjectProgress
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class ImportsProjectStateProvider : SimpleProjectStateProvider() {

    override val integrationName: String = "imports"
    override val integrationValue: String = "zendesk"

    /**
     * Accepts every project; one without progress records gets an empty list.
     */
    override fun condition(project: XdProject): Boolean = true

    override fun getProjectState(project: XdProject) = object : StateProvider {
        // Recomputed in a new transaction each time the property is read.
        override val listParams: Map<String, Pair<List<Any>, String>>
            get() {
                val importsNamesList = transactional {
                    XdImportProjectProgress.filter { it.project eq project }
                        .toList()
                        .map {
                            // A scoped name such as "@jetbrains/youtrack-foo-client" becomes
                            // "foo". A scoped name missing the prefix or the suffix keeps the part
                            // that did not match. Any name outside the scope becomes
                            // "custom_import".
                            it.configuration.plugin
                                .name
                                .takeIf { it.startsWith("@jetbrains/") }
                                ?.removePrefix("@jetbrains/youtrack-")
                                ?.removeSuffix("-client")
                                ?: "custom_import"
                        }
                }
                    .distinct()
                // Because of the distinct step above, several records with the same plugin yield a
                // single entry.
                return mapOf(integrationName to Pair(importsNamesList, importsRule))
            }
    }
}
