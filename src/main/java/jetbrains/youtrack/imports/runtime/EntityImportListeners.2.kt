package jetbrains.youtrack.imports.runtime

import java.util.Locale

import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * The bean name is the class's simple name with only its first letter lowercased, e.g.
 * "EntityImportListeners" becomes "entityImportListeners".
 */
fun getEntityImportListeners(): EntityImportListeners = with(EntityImportListeners::class.java.simpleName) {
    ServiceLocator.getBean("${take(1).toLowerCase(Locale.ROOT)}${drop(1)}") as EntityImportListeners
}
