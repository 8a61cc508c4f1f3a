/*
 * Registers, as a Spring bean, a DNQ model plugin that contributes two extension properties
 * connecting article import snapshots and parent import stubs to the entity model.
 */
package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.imports.persistence.XdArticleImportSnapshot
import jetbrains.youtrack.imports.persistence.XdArticleParentImportStub
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import org.springframework.stereotype.Component
import kotlin.reflect.KProperty1

@Component
class ArticleParentImportXdModelPlugin : XdModelPlugin {
    /**
     * The getter builds a new list on every read.
     */
    override val typeExtensions: List<KProperty1<out XdEntity, *>>
        get() = listOf(
            XdArticleImportSnapshot::parentStub,
            XdArticleParentImportStub::snapshot
        )
}
