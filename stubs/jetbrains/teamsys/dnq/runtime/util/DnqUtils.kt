// Stand-in for the entity store's legacy utilities (jetbrains.teamsys.dnq.runtime.util): only the members this module calls.
package jetbrains.teamsys.dnq.runtime.util

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl
import jetbrains.exodus.database.TransientEntityStore
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.entitystore.Entity
import jetbrains.teamsys.dnq.runtime.queries.EnumConst
import java.util.concurrent.ConcurrentHashMap

object DnqUtils {
    private val classes = ConcurrentHashMap<String, BasePersistentClassImpl>()
    private val enums = ConcurrentHashMap<String, EnumConst.Container>()

    @JvmStatic
    fun getTransientStore(): TransientEntityStore = TransientEntityStore.instance

    /** The current thread's transaction, or null outside one. */
    @JvmStatic
    fun getCurrentTransientSession(): TransientStoreSession? = TransientEntityStore.instance.threadSession

    @JvmStatic
    fun setPersistentClassInstance(entityType: String, instance: BasePersistentClassImpl) {
        classes[entityType] = instance
    }

    /** The class registered for the entity's type, or else for the given type. */
    @JvmStatic
    fun getPersistentClassInstance(entity: Entity?, entityType: String): BasePersistentClassImpl =
        entity?.let { classes[it.type] } ?: classes[entityType] ?: throw IllegalStateException("No persistent class for $entityType")

    @JvmStatic
    fun setPersistentEnumContainer(entityType: String, container: EnumConst.Container) {
        enums[entityType] = container
    }
}
