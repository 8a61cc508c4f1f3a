package jetbrains.youtrack.imports

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.persistence.XdImportConfiguration

/** A new import configuration, under its own umbrella, of the client of that full name, with the given parameters. */
fun clientConfiguration(fullName: String, vararg parameters: Pair<String, String>): XdImportConfiguration = transactional {
    val entry = XdPluginEntry.findByFullName(fullName) ?: XdPluginEntry.install(fullName, "exports.Client = {};")
    XdImportConfiguration.new(entry.plugin, null) { clientEntry = entry }.also { c -> parameters.forEach { c.setParameter(it.first, it.second) } }
}

/** Waits up to ten seconds for the condition. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}
