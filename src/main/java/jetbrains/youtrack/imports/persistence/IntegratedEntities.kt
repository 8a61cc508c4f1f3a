/*
 * Adds external-reference links to imported entity types and offers lookups and accessors that tie
 * an entity's external ID to the integration now running. Every current-integration helper reads
 * currentIntegration, which takes the plugin usage from the ImportContext held by
 * scriptingContextHolder and throws if there is none, so these calls only work inside an active
 * import. A type-level finder turns the type's full query into findManyInQueryByExternalId and
 * takes the first match. The issue and article finders then drop drafts or deleted entities. The
 * per-entity getters and setters all go through the externalId property, which passes the current
 * integration to getExternalId and setExternalId.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.annotations.ApiDoc
import jetbrains.youtrack.core.annotations.ApiDocReturns
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiMpsIgnore
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdExternalProjectDocumentReference
import jetbrains.youtrack.persistent.XdExternalReference
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.persistent.XdPluginUsage
import jetbrains.youtrack.scripts.persistent.findByExternalVisibleId
import jetbrains.youtrack.scripts.persistent.findManyInQueryByExternalId
import jetbrains.youtrack.scripts.persistent.getExternalId
import jetbrains.youtrack.scripts.persistent.getExternalVisibleId
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.persistent.setExternalId
import jetbrains.youtrack.scripts.persistent.setExternalVisibleId

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.util.entityType
import kotlinx.dnq.xdLink0_N

/**
 * Articles and issues link to XdExternalProjectDocumentReference, which the visible-ID helpers
 * below use, while the other types link to plain XdExternalReference. CASCADE deletes an owner's
 * references along with the owner, and CLEAR removes the link when a reference itself is deleted.
 */
val XdArticle.externalReferences by xdLink0_N(XdExternalProjectDocumentReference, onDelete = CASCADE, onTargetDelete = CLEAR)

val XdArticleComment.externalReferences by xdLink0_N(XdExternalReference, onDelete = CASCADE, onTargetDelete = CLEAR)

val XdArticleAttachment.externalReferences by xdLink0_N(XdExternalReference, onDelete = CASCADE, onTargetDelete = CLEAR)

val XdIssue.externalReferences by xdLink0_N(XdExternalProjectDocumentReference, onDelete = CASCADE, onTargetDelete = CLEAR)

val XdIssueComment.externalReferences by xdLink0_N(XdExternalReference, onDelete = CASCADE, onTargetDelete = CLEAR)

val XdIssueAttachment.externalReferences by xdLink0_N(XdExternalReference, onDelete = CASCADE, onTargetDelete = CLEAR)

val XdCustomFieldPrototype.externalReferences by xdLink0_N(XdExternalReference, onDelete = CASCADE, onTargetDelete = CLEAR)

val XdIssueLinkPrototype.externalReferences by xdLink0_N(XdExternalReference, onDelete = CASCADE, onTargetDelete = CLEAR)

val XdProject.externalReferences by xdLink0_N(XdExternalReference, onDelete = CASCADE, onTargetDelete = CLEAR)

/**
 * The unchecked cast lets a caller view the issue's references as any subtype T without a runtime
 * check. JvmName is needed because the JVM getter of the externalReferences property on XdIssue
 * would otherwise have the same signature.
 */
@Suppress("UNCHECKED_CAST") @JvmName("externalReferencesOf") fun <T : XdExternalReference> XdIssue.getExternalReferences() = externalReferences as XdMutableQuery<T>

// Entities with an external reference of the current integration with the given id
fun <T : XdEntity> XdQuery<out T>.findManyByExternalIdForCurrentIntegration(externalId: String): XdQuery<T> =
  findManyInQueryByExternalId(externalId, currentIntegration)

/**
 * Finds the link by name through XdModel metadata instead of a typed property, so it works for any
 * entity type that declares an externalReferences link. A type without one fails with
 * IllegalArgumentException rather than returning null.
 */
fun XdEntity.getExternalReferenceForIntegration(pluginUsage: XdPluginUsage): XdExternalReference? {
  val externalReferencesLink = XdModel[this::class.entityType]?.linkProperties?.get("externalReferences")
    ?: throw IllegalArgumentException("Entity type does not support external ids")
  // Reads the raw links of the underlying entity by the link's database property name and wraps
  // them as an XdExternalReference query, which the integration filter below needs.
  val externalReferences = entity.getLinks(externalReferencesLink.dbPropertyName).asQuery(XdExternalReference)

  return externalReferences.firstOrNull(XdExternalReference::integration eq pluginUsage)
}

/**
 * Both accessors throw IllegalStateException outside an import, because they read
 * currentIntegration. References that belong to other integrations are neither read nor touched.
 */
var XdEntity.externalId: String?
  get() = getExternalId(currentIntegration)
  // Setting null deletes the whole reference, with any visible ID stored on it.
  set(value) = setExternalId(value, currentIntegration)

fun XdEntity.getExternalIdForIntegration(pluginUsage: XdPluginUsage): String? = getExternalId(pluginUsage)

/**
 * The safe cast means a context of any other type fails the same way as no context at all.
 */
val currentIntegration: XdPluginUsage
  get() = (scriptingContextHolder.get() as? ImportContext)?.pluginUsage
    ?: throw IllegalStateException("No integration is currently in progress")

/**
 * When several entities share the external ID, one of them is returned and the rest are ignored.
 */
fun <E : XdEntity, T : XdEntityType<E>> T.findByExternalIdForCurrentIntegration(externalId: String) =
  findManyByExternalIdForCurrentIntegration(externalId).firstOrNull()

fun <E : XdEntity, T : XdEntityType<E>> T.findManyByExternalIdForCurrentIntegration(externalId: String): XdQuery<E> =
  all().findManyByExternalIdForCurrentIntegration(externalId)

@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiMpsIgnore
fun XdIssueLinkPrototype.Companion.findByExternalId(@ApiDoc("The external ID.") externalId: String): XdIssueLinkPrototype? =
  findByExternalIdForCurrentIntegration(externalId)

@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiMpsIgnore
fun XdCustomFieldPrototype.Companion.findByExternalId(@ApiDoc("The external ID.") externalId: String): XdCustomFieldPrototype? =
  findByExternalIdForCurrentIntegration(externalId)

/**
 * A match that is still a draft or is marked deleted gives null. For example, an imported draft
 * with external ID "X" is not found by findByExternalId("X").
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiDoc("Finds an issue by the ID that was assigned to the issue or similar object in an originating third-party system.")
@ApiDocReturns("The issue with the specified external ID.")
fun XdIssue.Companion.findByExternalId(@ApiDoc("The external ID.") externalId: String): XdIssue? =
  findByExternalIdForCurrentIntegration(externalId)?.takeIf { !it.isDraft && !it.deleted }

/**
 * Only deleted articles are filtered out here. Articles have no draft check in this finder.
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiDoc("Finds an issue by the ID that was assigned to the article or similar object in an originating third-party system.")
@ApiDocReturns("The article with the specified external ID.")
fun XdArticle.Companion.findByExternalId(@ApiDoc("The external ID.") externalId: String): XdArticle? =
  findByExternalIdForCurrentIntegration(externalId)?.takeIf { !it.deleted }

@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiDoc(
  "Finds an issue by the visible ID that was assigned to the issue or similar object in an originating third-party system."
)
@ApiDocReturns("The issue with the specified external visible ID.")
fun XdIssue.Companion.findByExternalVisibleId(@ApiDoc("The external visible ID.") externalVisibleId: String): XdIssue? {
  // This call resolves to the two-argument findByExternalVisibleId from the scripts package, not
  // to this one-argument function, so it does not recurse. No draft or deleted filter is applied
  // on this path.
  return findByExternalVisibleId(externalVisibleId, currentIntegration)
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
@ApiDoc(
  "Finds an article by the visible ID that was assigned to the article or similar object in an originating third-party system."
)
@ApiDocReturns("The issue with the specified external visible ID.")
fun XdArticle.Companion.findByExternalVisibleId(@ApiDoc("The external visible ID.") externalVisibleId: String): XdArticle? {
  return findByExternalVisibleId(externalVisibleId, currentIntegration)
}

/**
 * The return type is inferred as XdProject? from the generic finder, and no further filtering is
 * done.
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdProject.Companion.findByExternalId(externalId: String) =
  findByExternalIdForCurrentIntegration(externalId)

/**
 * Each scripted getter/setter pair reuses the generic externalId property. Because the setter
 * takes a non-null String, scripts cannot clear a reference through it. Assigning null to the
 * property itself would delete the whole reference.
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdIssue.getExternalId() = externalId

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdIssue.setExternalId(externalId: String) {
  this.externalId = externalId
}

/**
 * The annotation targets the getter because this is a property, and it exposes the visible ID
 * stored on the current integration's reference.
 */
@get:ApiMethod(scopes = [ApiScope.PLUGIN])
val XdIssue.externalVisibleId: String?
  get() = getExternalVisibleId(currentIntegration)

fun XdProjectDocument.setExternalVisibleId(externalVisibleId: String) {
  // An existing reference keeps its ID, and only the visible ID is replaced. A new one has a visible
  // ID but no ID until externalId is set.
  setExternalVisibleId(externalVisibleId, currentIntegration)
}

/**
 * Comments, attachments, projects, custom field prototypes and link prototypes use the same
 * pattern as issues. They only resolve if the type has an externalReferences link declared above.
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdIssueComment.getExternalId() = externalId

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdIssueComment.setExternalId(externalId: String) {
  this.externalId = externalId
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdIssueAttachment.getExternalId() = externalId

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdIssueAttachment.setExternalId(externalId: String) {
  this.externalId = externalId
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdProject.getExternalId() = externalId

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdProject.setExternalId(externalId: String) {
  this.externalId = externalId
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdCustomFieldPrototype.getExternalId() = externalId

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdCustomFieldPrototype.setExternalId(externalId: String) {
  this.externalId = externalId
}

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdIssueLinkPrototype.getExternalId() = externalId

@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdIssueLinkPrototype.setExternalId(externalId: String) {
  this.externalId = externalId
}
