// Stand-in for the host's article events: the imported event of an article and the article change handler (the bean "articleChangeHandler").
package jetbrains.youtrack.article.event

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.event.persistent.ChangeHandler
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import kotlinx.dnq.XdNaturalEntityType
import org.springframework.stereotype.Component

class XdArticleImportedEvent(entity: Entity) : XdAbstractEvent(entity) {
    companion object : XdNaturalEntityType<XdArticleImportedEvent>()
}

@Component("articleChangeHandler")
open class ArticleChangeHandler : ChangeHandler<XdArticleImportedEvent>(XdArticleImportedEvent)
