// Stand-in for the host's knowledge base article: a project document in a tree of articles.
package jetbrains.youtrack.core.persistent.article

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.XdProjectDocumentKey
import jetbrains.youtrack.core.persistent.articleNumberProvider
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1

class XdArticle(entity: Entity) : XdProjectDocument(entity) {
    companion object : XdNaturalEntityType<XdArticle>()

    var parentArticle: XdArticle? by xdLink0_1(XdArticle)

    /** An article created without a number takes the project's next one. */
    override fun beforeFlush() {
        super.beforeFlush()
        if (numberInProject == 0L) numberInProject = articleNumberProvider.next(project)
    }
}

class XdArticleKey(entity: Entity) : XdProjectDocumentKey(entity) {
    companion object : XdNaturalEntityType<XdArticleKey>()
}

/** The last article number given in the project. */
val XdProject.currentArticleNumber: Long get() = articleNumberProvider.getLastUsed(this)

/** Read: the number the next article gets, taken; written: the last number given. */
var XdProject.nextArticleNumber: Long
    get() = articleNumberProvider.next(this)
    set(value) = articleNumberProvider.setLastUsed(this, value)
