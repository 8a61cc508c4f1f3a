// Stand-in for the host's REST entities over the entity store (jetbrains.youtrack.gaprest.db): wrapping, store access, REST class lookup.
package jetbrains.youtrack.gaprest.db

import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.toXd
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider
import org.springframework.core.type.filter.AssignableTypeFilter
import java.lang.reflect.Modifier
import jetbrains.exodus.entitystore.Entity as StoreEntity

/** A REST entity that wraps a store entity; its id is the store entity's. */
abstract class DatabaseEntity : DelegateProvider<DatabaseEntity>() {
    val entity: StoreEntity get() = storeEntity ?: throw IllegalStateException("${javaClass.simpleName} wraps no store entity")

    open val xdEntity: XdEntity get() = entity.toXd()

    /** The store entity's id; on a posted entity the posted id. */
    open val id: String? get() = storeEntity?.toIdString() ?: localValues["id"] as String?
}

object XodusDatabase {
    /** The REST entity of the class over the store entity. */
    fun <T : jetbrains.gap.resource.Entity<*>> wrap(clazz: Class<T>, entity: StoreEntity): T =
        clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance().also { it.storeEntity = entity }

    // the concrete REST classes on the class path, by the store class their xdEntity returns
    private val restClasses: Map<Class<*>, List<Class<out DatabaseEntity>>> by lazy {
        val scanner = ClassPathScanningCandidateComponentProvider(false)
        scanner.addIncludeFilter(AssignableTypeFilter(DatabaseEntity::class.java))
        scanner.findCandidateComponents("jetbrains")
            .map { Class.forName(it.beanClassName, false, javaClass.classLoader).asSubclass(DatabaseEntity::class.java) }
            .filter { !Modifier.isAbstract(it.modifiers) }
            .groupBy { xdClassOf(it) }
            .filterKeys { it != XdEntity::class.java }
    }

    /** The store class that the REST class wraps. */
    fun xdClassOf(restClass: Class<*>): Class<*> = restClass.getMethod("getXdEntity").returnType

    /** The store type that the REST class wraps (the companion of its store class or of a superclass). */
    fun xdTypeOf(restClass: Class<*>): XdEntityType<*> = generateSequence(xdClassOf(restClass)) { it.superclass }
        .firstNotNullOf { c -> c.declaredFields.find { it.name == "Companion" }?.get(null) as? XdEntityType<*> }

    /**
     * The REST class that serves the store class: the one declared for the class or its nearest
     * superclass, a primary one before a @SecondarySerializer, a base class before its subclasses.
     */
    fun restClassOf(xdClass: Class<*>): Class<out DatabaseEntity> = generateSequence(xdClass) { it.superclass }
        .firstNotNullOfOrNull { restClasses[it] }
        ?.minWith(compareBy<Class<*>> { it.isAnnotationPresent(SecondarySerializer::class.java) }
            .thenBy { generateSequence(it) { c -> c.superclass }.count() })
        ?: throw IllegalArgumentException("No REST entity serves ${xdClass.simpleName}")
}

/** The store as the REST layer reaches it. */
class GapStoreProvider {
    val currentStore: GapStore = GapStore()
}

class GapStore {
    val queryEngine: QueryEngine = QueryEngine()
}

class QueryEngine {
    /** Every entity of the type. */
    fun queryGetAll(entityType: String): EntityIterable = QueryOperations.queryGetAll(entityType)
}
