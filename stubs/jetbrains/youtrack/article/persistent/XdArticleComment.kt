// Stand-in for the host's article comments and attachments, linked to their article.
package jetbrains.youtrack.article.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdBaseAttachment
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

class XdArticleComment(entity: Entity) : XdComment(entity) {
    companion object : XdNaturalEntityType<XdArticleComment>() {
        /** A comment of the article by the author, written now. */
        fun new(text: String, article: XdArticle, author: XdUser?, init: XdArticleComment.() -> Unit = {}): XdArticleComment = new {
            this.text = text
            this.article = article
            this.author = author
            this.created = System.currentTimeMillis()
            init()
        }
    }

    var article: XdArticle by xdLink1(XdArticle, onTargetDelete = OnDeletePolicy.CASCADE)
    val attachments by xdLink0_N(XdArticleAttachment)
    val project: XdProject get() = article.project
}

class XdArticleAttachment(entity: Entity) : XdBaseAttachment(entity) {
    companion object : XdNaturalEntityType<XdArticleAttachment>()

    var article: XdArticle? by xdLink0_1(XdArticle, onTargetDelete = OnDeletePolicy.CASCADE)
    var comment: XdArticleComment? by xdLink0_1(XdArticleComment, onTargetDelete = OnDeletePolicy.CLEAR)
    var removedFromComment: XdArticleComment? by xdLink0_1(XdArticleComment, onTargetDelete = OnDeletePolicy.CLEAR)
}

val XdArticle.comments: XdQuery<XdArticleComment> get() = XdArticleComment.query(XdArticleComment::article eq this)

val XdArticle.attachments: XdQuery<XdArticleAttachment> get() = XdArticleAttachment.query(XdArticleAttachment::article eq this)
