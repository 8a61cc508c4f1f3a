// Stand-in for the host's bridge to legacy entity classes and its legacy transaction helpers.
package jetbrains.youtrack.core.legacy

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

/** The type of entities whose behaviour lives in a legacy class M (registered with DnqUtils under the type name). */
abstract class XdLegacyEntityType<M : BasePersistentClassImpl, X : XdEntity>(entityType: String? = null) : XdNaturalEntityType<X>(entityType) {
    /** The legacy class instance of the entity's type. */
    @Suppress("UNCHECKED_CAST")
    fun getMpsType(xdEntity: X): M = DnqUtils.getPersistentClassInstance(xdEntity.entity, this.entityType) as M
}

fun <T> transactional(block: () -> T): T = jetbrains.youtrack.core.transactional(block)

fun flush() = jetbrains.youtrack.core.flush()

/** Gives the policy by which long queries of a transaction are cancelled; none here. */
class QueryCancellingPolicyProvider {
    val queryCancellingPolicy: QueryCancellingPolicy? = null
}

val queryCancellingPolicyProvider: QueryCancellingPolicyProvider? = QueryCancellingPolicyProvider()
