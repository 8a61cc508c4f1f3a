// Stand-in for the host's move of projects from one field prototype to another, keeping the values of their issues.
package jetbrains.charisma.customfields.common

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.listener.CustomFieldChangeHandler
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

object MoveProjectUtil {
    /**
     * Replaces each project's field of the source prototype with a field of the target one: the
     * settings, the bundle and the issues' values go over, the change handlers are told, the old
     * field goes. The last argument is not used by this stand-in.
     */
    fun moveProjectsRaw(projects: List<XdProject>, from: XdCustomFieldPrototype, to: XdCustomFieldPrototype, options: Any?) {
        projects.forEach { project ->
            val old = from.getProjectCustomField(project) ?: return@forEach
            val new = to.findOrCreateProjectCustomField(project)
            new.canBeEmpty = old.canBeEmpty
            new.nullValueText = old.nullValueText
            new.isPrivate = old.isPrivate
            if (old is XdBundleProjectCustomField && new is XdBundleProjectCustomField) {
                new.bundle.delete()
                new.bundle = old.bundle
            } else if (old is XdUserProjectCustomField && new is XdUserProjectCustomField) {
                new.bundle.delete()
                new.bundle = old.bundle
            }
            XdIssue.query(XdIssue::project eq project).asSequence().forEach { issue ->
                new.setValues(issue, old.getValues(issue))
                old.setValues(issue, emptyList<Any>())
            }
            ServiceLocator.getBeans(CustomFieldChangeHandler::class.java).forEach { it.handleReplaceProjectField(old, new) }
            old.entity.deleteLinks("bundle")
            old.delete()
        }
    }
}
