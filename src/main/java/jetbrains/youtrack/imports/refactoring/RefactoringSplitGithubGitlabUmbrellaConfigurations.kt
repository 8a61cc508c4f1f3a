/*
 * For the GitHub issues and GitLab client plugins, this refactoring finds each plugin's import
 * configurations, groups them by their umbrella configuration, and gives each configuration in a
 * group its own umbrella. The first configuration in a group keeps the existing umbrella. Each
 * later one gets a newly created umbrella, which receives a full URL built from the old umbrella's
 * url and the configuration's first url project, plus the old login and password. External
 * references on the imported project's entities are then repointed from the old umbrella to the
 * new one. The refactoring is marked applied after both plugins are processed.
 */
package jetbrains.youtrack.imports.refactoring

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.persistent.asQuery
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.misc.readJsonArray
import jetbrains.youtrack.imports.misc.readProjects
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.scripts.persistent.XdExternalReference
import jetbrains.youtrack.scripts.persistent.XdPluggedAttribute
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeStringType
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeType
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import jetbrains.youtrack.scripts.persistent.XdUmbrellaPluginConfiguration
import jetbrains.youtrack.scripts.persistent.effectiveParent
import jetbrains.youtrack.scripts.persistent.findByExternalId
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.queryOf
import kotlinx.dnq.query.toList
import mu.KLogging

class RefactoringSplitGithubGitlabUmbrellaConfigurations : XdRefactoring() {

  /**
   * markApplied is reached after both calls return, even when a plugin is missing, because that
   * case only logs a warning and returns.
   */
  override fun apply() {
    processPluginConfigurations("@jetbrains/youtrack-github-issues-client")
    processPluginConfigurations("@jetbrains/youtrack-gitlab-client")
    markApplied()
  }

  private fun processPluginConfigurations(pluginName: String) {
    val plugin = XdPlugin.find(pluginName)
    if (plugin == null) {
      logger.warn { "[$debugInfo] could not find plugin with name $pluginName, skipping configurations split" }
      return
    }

    // Declares the baseUrl attribute on import configurations before any configuration is touched,
    // because moveParameters later writes that parameter on each configuration.
    declareBaseUrlParameter(plugin)

    // Grouping by effectiveParent collects the configurations that share one umbrella. A group of
    // one still goes through the split: it keeps its umbrella and only has its url and baseUrl
    // rewritten.
    val configurations = XdImportConfiguration.query(XdImportConfiguration::plugin eq plugin).asSequence()
        .groupBy { it.effectiveParent as XdUmbrellaPluginConfiguration }

    for ((umbrella, configs) in configurations) {
      splitUmbrellaConfiguration(plugin, umbrella, configs)
    }
  }

  private fun declareBaseUrlParameter(plugin: XdPlugin) {
    // findOrNew reuses an existing declaration, so running this step for a plugin that already has
    // the attribute does not declare it twice.
    XdPluggedAttributeDeclaration.findOrNew(
        plugin,
        XdImportConfiguration.entityType,
        BASE_URL_PARAMETER,
        XdPluggedAttributeStringType.get() as XdPluggedAttributeType<*, XdPluggedAttribute<*>>
    )
  }

  private fun splitUmbrellaConfiguration(
      plugin: XdPlugin,
      oldUmbrella: XdUmbrellaPluginConfiguration,
      configurations: List<XdImportConfiguration>
  ) {
    logger.info {
      "$debugInfo splitting umbrella ${oldUmbrella.xdId} - contains configs: ${configurations.joinToString { it.xdId }}"
    }
    // The url is read once, before the loop. Every configuration in the group therefore builds its
    // full URL from the original base, even after the first configuration overwrites the old
    // umbrella's url.
    val baseUrl = oldUmbrella.getTypedParameter<String>(URL_PARAMETER)
    // A null or blank base url leaves the whole group untouched: no new umbrellas are created, no
    // parameters are moved and no parents change.
    if (baseUrl.isNullOrBlank()) {
      logger.warn { "$debugInfo not moving url parameters for configurations $configurations, it does not contain a base url" }
      return
    }

    // For configurations [A, B, C] under umbrella U, A stays on U, B gets new umbrella U1 and C
    // gets U2. Parameters and references are moved before each configuration's parent link is
    // reassigned.
    configurations.forEachIndexed { index, configuration ->
      val newUmbrella =
        // The first configuration keeps the original umbrella, every other one gets a new umbrella
        if (index == 0) oldUmbrella else XdUmbrellaPluginConfiguration.new(plugin)
      moveParameters(baseUrl, oldUmbrella, newUmbrella, configuration)
      moveExternalReferences(oldUmbrella, newUmbrella, configuration)
      configuration.parentConfiguration = newUmbrella
    }
  }

  private fun moveExternalReferences(
      oldUmbrella: XdUmbrellaPluginConfiguration,
      newUmbrella: XdUmbrellaPluginConfiguration,
      configuration: XdImportConfiguration
  ) {
    // The configuration stays in its umbrella, so its references stay where they are
    if (oldUmbrella == newUmbrella) {
      logger.info { "$debugInfo preserving references in ${configuration.xdId}" }
      return
    }
    // Only the first project listed in projectsToImport is used. Its id is looked up as an
    // external id under the old umbrella to find the local project whose references are moved.
    val projects = configuration.getTypedParameter<String>("projectsToImport")?.let(::readProjects)
    val projectToImport = projects?.firstOrNull()
    val projectToImportId = projectToImport?.id
    val project = if (projects == null || projectToImport == null || projectToImportId == null) {
      null
    } else {
      XdProject.findByExternalId(projectToImportId, null, oldUmbrella)
    }

    // A missing projectsToImport, an empty list, a null id or no matching project all end here.
    // References then stay on the old umbrella, while the caller still moves the configuration to
    // the new umbrella.
    if (project == null) {
      logger.warn {
        "$debugInfo skipping references move for ${configuration.xdId}, no project to import found in configuration"
      }
      return
    }
    logger.info {
      "$debugInfo moving references for ${configuration.xdId}: ${oldUmbrella.xdId} -> ${newUmbrella.xdId}"
    }

    val projectQuery = XdProject.queryOf(project)
    projectQuery.moveExternalLinks(XdProject, oldUmbrella, newUmbrella)

    val projectFields = project.fields
    projectFields.moveExternalLinks(XdProjectCustomField, oldUmbrella, newUmbrella)

    // Team members are moved through the team's user query, separately from the users reached
    // through user-field bundles below.
    project.team.users.moveExternalLinks(XdUser, oldUmbrella, newUmbrella)

    // Only bundle-backed project fields have elements. Each bundle type is filtered separately, so
    // its children are moved under the matching entity type, which also names the progress log
    // line.
    val bundles = projectFields.asSequence().filter { it is XdBundleProjectCustomField }.map { it.bundle }
    bundles.filterIsInstance<XdStatesBundle>().moveExternalLinksForBundleElements(
        XdState,
        oldUmbrella,
        newUmbrella
    )
    bundles.filterIsInstance<XdEnumFieldsBundle>().moveExternalLinksForBundleElements(
        XdEnumField,
        oldUmbrella,
        newUmbrella
    )
    bundles.filterIsInstance<XdOwnedFieldBundle>().moveExternalLinksForBundleElements(
        XdOwnedField,
        oldUmbrella,
        newUmbrella
    )
    bundles.filterIsInstance<XdBuildsBundle>().moveExternalLinksForBundleElements(
        XdBuild,
        oldUmbrella,
        newUmbrella
    )
    bundles.filterIsInstance<XdProjectVersionsBundle>().moveExternalLinksForBundleElements(
        XdProjectVersion,
        oldUmbrella,
        newUmbrella
    )
    // User fields are handled apart from the other bundles, because their elements are the
    // bundle's users rather than its children.
    val userBundles = projectFields.asSequence().filter { it is XdUserProjectCustomField }
        .map { it.bundle }.filterIsInstance<XdUsersBundle>()
    userBundles.moveExternalLinksForBundleUsers(XdUser, oldUmbrella, newUmbrella)

    // Issues, issue comments and work items are selected by their project link to the resolved
    // project.
    XdIssue.query(XdIssue::project eq project).moveExternalLinks(XdIssue, oldUmbrella, newUmbrella)
    XdIssueComment.query(XdIssueComment::project eq project).moveExternalLinks(
        XdIssueComment,
        oldUmbrella,
        newUmbrella
    )
    // Issue attachments are matched in memory over all attachments. An attachment matches when its
    // issue, its comment, or the comment it was removed from belongs to this project. The result
    // is turned back into a query for the shared move helper.
    val attachments = XdIssueAttachment.all().asSequence().filter { attachment ->
      attachment.issue?.project == project || attachment.comment?.project == project ||
          attachment.removedFromComment?.project == project
    }
    attachments.asQuery(XdIssueAttachment).moveExternalLinks(XdIssueAttachment, oldUmbrella, newUmbrella)

    XdIssueWorkItem.query(XdIssueWorkItem::project eq project).moveExternalLinks(
        XdIssueWorkItem,
        oldUmbrella,
        newUmbrella
    )

    // Articles and article comments are selected by project in the same way as issues.
    XdArticle.query(XdArticle::project eq project).moveExternalLinks(XdArticle, oldUmbrella, newUmbrella)
    XdArticleComment.query(XdArticleComment::project eq project).moveExternalLinks(
        XdArticleComment,
        oldUmbrella,
        newUmbrella
    )
    // Article attachments use the same three-way match as issue attachments, with article in place
    // of issue.
    XdArticleAttachment.all().asSequence().filter { attachment ->
      attachment.article?.project == project || attachment.comment?.project == project ||
          attachment.removedFromComment?.project == project
    }.asQuery(XdArticleAttachment).moveExternalLinks(XdArticleAttachment, oldUmbrella, newUmbrella)
  }

  /**
   * Materializes the query into a list and processes it in batches. For each entity it finds the
   * plugin's data container and repoints the first external reference bound to the old umbrella.
   * Entities with no container, or with no reference on the old umbrella, are left as they are.
   */
  private fun <T : XdEntity> XdQuery<T>.moveExternalLinks(
      xdEntityType: XdEntityType<T>,
      oldUmbrella: XdUmbrellaPluginConfiguration,
      newUmbrella: XdUmbrellaPluginConfiguration
  ) {
    // The plugin is read from the new umbrella. New umbrellas are created with the plugin passed
    // down from processPluginConfigurations, so both umbrellas carry the same plugin.
    val plugin = newUmbrella.plugin

    toList().processInBatches("$debugInfo processed external references for %d ${xdEntityType.entityType}s") { entity: T ->
      val container = XdPluggedDataContainer.find(entity, plugin)
      val reference = container?.externalReferences?.firstOrNull(XdExternalReference::configuration eq oldUmbrella)
      reference?.configuration = newUmbrella
    }
  }

  /**
   * Applies the query-based move to each bundle's children, typed by the given field entity type.
   */
  private fun <E : XdField, B : XdFieldBundle<*>> Sequence<B>.moveExternalLinksForBundleElements(
      xdEntityType: XdEntityType<E>,
      oldUmbrella: XdUmbrellaPluginConfiguration,
      newUmbrella: XdUmbrellaPluginConfiguration
  ) = forEach { it.children.moveExternalLinks(xdEntityType, oldUmbrella, newUmbrella) }

  /**
   * Applies the query-based move to each user bundle's users.
   */
  private fun Sequence<XdUsersBundle>.moveExternalLinksForBundleUsers(
      xdEntityType: XdEntityType<XdUser>,
      oldUmbrella: XdUmbrellaPluginConfiguration,
      newUmbrella: XdUmbrellaPluginConfiguration
  ) = forEach { it.users.moveExternalLinks(xdEntityType, oldUmbrella, newUmbrella) }

  private fun moveParameters(
      baseUrl: String,
      oldUmbrella: XdUmbrellaPluginConfiguration,
      newUmbrella: XdUmbrellaPluginConfiguration,
      configuration: XdImportConfiguration
  ) {
    // Only the first entry of the urlProjects JSON array is used. A missing parameter or an empty
    // array skips every parameter change for this configuration, including baseUrl.
    val urlProjects = configuration.getTypedParameter<String>(URL_PROJECTS_PARAMETER)
        ?.let { readJsonArray(it) }?.firstOrNull()

    if (urlProjects == null) {
      logger.warn {
        "$debugInfo not moving url parameters for configuration ${configuration.xdId}, it does not contain url projects"
      }
      return
    }

    // Trailing slashes are trimmed from the base and leading slashes from the project path, so
    // they are joined with exactly one slash. Example: baseUrl "srv/" with presentationId
    // "/team/repo" gives "srv/team/repo". Without a presentationId the result is "srv".
    val urlProject = urlProjects["presentationId"] as String?
    val fullUrl = if (urlProject == null) {
      baseUrl.trimEnd('/')
    } else {
      baseUrl.trimEnd('/') + "/" + urlProject.trimStart('/')
    }

    // For the first configuration, newUmbrella is the original umbrella, so its base url is
    // replaced by the full URL. The base is kept on the configuration as baseUrl below.
    newUmbrella.setParameter(URL_PARAMETER, fullUrl)
    // Login and password are copied only to newly created umbrellas; the original umbrella already
    // holds them.
    if (newUmbrella != oldUmbrella) {
      newUmbrella.setParameter(LGN_PARAMETER, oldUmbrella.getParameter(LGN_PARAMETER))
      newUmbrella.setParameter(PWD_PARAMETER, oldUmbrella.getParameter(PWD_PARAMETER))
    }
    configuration.setParameter(BASE_URL_PARAMETER, baseUrl)
  }

  /**
   * url, login and password are read and written on umbrellas. baseUrl and urlProjects are read
   * and written on import configurations.
   */
  companion object : KLogging() {
    const val URL_PARAMETER = "url"
    const val PWD_PARAMETER = "password"
    const val LGN_PARAMETER = "login"
    const val BASE_URL_PARAMETER = "baseUrl"
    const val URL_PROJECTS_PARAMETER = "urlProjects"
  }

  /**
   * Prefix used in every log line of this refactoring, including the batch progress message passed
   * to processInBatches.
   */
  private val debugInfo = "[SplitGithubGitlabUmbrella]"
}
