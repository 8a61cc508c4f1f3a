/*
 * Supplies a Xodus-DNQ model plugin that adds the externalReferences property to nine entity
 * types: issues, articles, their comments and attachments, custom field prototypes, issue link
 * prototypes and projects. The model reads the plugin's typeExtensions to learn these properties,
 * so the list itself is the whole contract.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import kotlin.reflect.KProperty1

class IntegratedEntitiesXdModelPlugin : XdModelPlugin {
    /**
     * The getter builds a fresh list on each read. An entity type left out of it gets no
     * externalReferences property registered in the model.
     */
    override val typeExtensions: List<KProperty1<out XdEntity, *>>
        get() = listOf(
            XdIssue::externalReferences,
            XdIssueComment::externalReferences,
            XdIssueAttachment::externalReferences,
            XdArticle::externalReferences,
            XdArticleComment::externalReferences,
            XdArticleAttachment::externalReferences,
            XdCustomFieldPrototype::externalReferences,
            XdIssueLinkPrototype::externalReferences,
            XdProject::externalReferences,
        )
}
