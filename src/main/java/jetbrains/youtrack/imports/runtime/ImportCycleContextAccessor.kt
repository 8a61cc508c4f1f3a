/*
 * Keeps the current import cycle in importContext under a single key. get casts whatever is
 * stored, so calling it before set or after remove fails that cast.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.persistence.XdImportCycle

object ImportCycleContextAccessor {
    private const val CTX_KEY = "importCycle"

    fun get(): XdImportCycle {
        return importContext.getObject(CTX_KEY) as XdImportCycle
    }

    fun set(importLaunch: XdImportCycle) {
        importContext.setObject(CTX_KEY, importLaunch)
    }

    fun remove() {
        importContext.setObject(CTX_KEY, null)
    }
}
