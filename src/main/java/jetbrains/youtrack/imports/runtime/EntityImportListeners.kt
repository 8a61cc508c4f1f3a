/*
 * Spring service that passes each imported project or user to every registered
 * EntityImportListener, in list order.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.api.plugin.EntityImportListener
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import java.util.Locale
import jetbrains.youtrack.spring.runtime.ServiceLocator

@Service
class EntityImportListeners {
    @Autowired
    lateinit var listeners: List<EntityImportListener>

    fun notifyListeners(project: XdProject) {
        listeners.forEach {
            it.projectImported(project)
        }
    }

    fun notifyListeners(user: XdUser) {
        listeners.forEach {
            it.userImported(user)
        }
    }
}

/**
 * Looks up the bean on each access, using the class's simple name with its first letter
 * lowercased: "EntityImportListeners" becomes "entityImportListeners".
 */
val entityImportListeners: EntityImportListeners get() = with(EntityImportListeners::class.java.simpleName) {
    ServiceLocator.getBean("${take(1).lowercase(Locale.ROOT)}${drop(1)}") as EntityImportListeners
}
