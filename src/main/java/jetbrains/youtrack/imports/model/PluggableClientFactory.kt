package jetbrains.youtrack.imports.model

import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.imports.runtime.JsClientAdapter
import jetbrains.youtrack.imports.runtime.importContext
import jetbrains.youtrack.scripts.persistence.ScriptFullName
import org.graalvm.polyglot.Value

/**
 * The Client export of an installed client script. Each run creates its own client: a class or
 * constructor export is instantiated with the run's parameters, an object export is used as is.
 */
class PluggableClientFactory(val scriptFullName: ScriptFullName, val value: Value) {
    /**
     * Parameters are read from the current run's context at creation. An object export is one
     * instance shared by every run.
     */
    fun create(): Client =
        JsClientAdapter(if (value.canInstantiate()) value.newInstance(importContext.parameters) else value)
}
