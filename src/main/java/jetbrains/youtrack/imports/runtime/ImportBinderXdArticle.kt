/*
 * Binds an imported Article to a stored XdArticle. If the container cache holds an entry under the
 * article's id and ensureCorrectProject accepts it, that entity is reused. Otherwise a new article
 * is created in the binder's project. Reuse bumps an updated-articles counter in the import
 * context. Creation bumps a plugin usage counter, stamps the external id and plugin channel, and
 * emits an articleImported statistics event and a debug log line.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.api.statistics.StatisticsProvider
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.article.XdArticleKey
import jetbrains.youtrack.core.persistent.articleNumberProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.Article
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.scripts.persistent.setExternalId
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.filter

class ImportBinderXdArticle(xdProject: XdProject,
                            containerCache: Map<String, XdProjectDocument?>)
    : ImportBinderXdProjectDocument<Article, XdArticle>(xdProject, containerCache) {
    override fun doFindOrCreateXdEntity(value: Article, numberInProject: Long?): XdArticle? {
        return findOrCreateXdArticle(value, numberInProject)
    }

    /**
     * Returns null when the cached entity fails ensureCorrectProject, and in that case no new
     * article is created for the id.
     */
    private fun findOrCreateXdArticle(article: Article, numberInProject: Long?): XdArticle? {
        val xdArticle = containerCache[article.id]
        if (xdArticle != null) {
            // The cast requires every cache entry stored under an article id to be an XdArticle;
            // any other XdProjectDocument would throw ClassCastException here.
            val xdExistingArticle = xdArticle as XdArticle
            val xdUpdatedArticle = if (ensureCorrectProject(article, xdExistingArticle)) xdExistingArticle else null
            if (xdUpdatedArticle != null) {
                ctxValueInc(UPDATED_ARTICLES_CTX_KEY)
                return xdUpdatedArticle
            }
            return null
        }
        // Reached whenever the cache yields no non-null entry for the id, which includes an id
        // explicitly mapped to null.
        val xdNewArticle = createNewXdArticle(numberInProject)
        pluginUsageValueInc(CREATED_ARTICLES_CTX_KEY)
        xdNewArticle.setExternalId(article.id)
        xdNewArticle.channel = importContext.pluginChannel
        statisticsService.logServerEvent(ServiceLocator.getBean("articleImported") as StatisticsProvider)
        importPersistenceLogger.debug { "Created new article ${article.hr} -> ${xdNewArticle.xdId}" }
        return xdNewArticle
    }

    private fun createNewXdArticle(numberInProject: Long?) =
            XdArticle.new {
                project = xdProject
                // With a null requested number, numberInProject is left unassigned in this block.
                if (numberInProject != null) {
                    // the number is picked among articles of the same project that already use it
                    this.numberInProject = pickNumberInProject(numberInProject, articleNumberProvider, XdArticleKey, XdArticle.entityType,
                            XdArticle.filter { (it.project eq xdProject) and (it.numberInProject eq numberInProject) })
                }
            }
}
