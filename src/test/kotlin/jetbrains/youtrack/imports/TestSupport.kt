package jetbrains.youtrack.imports

import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.persistence.ImportContext
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import java.util.concurrent.atomic.AtomicInteger

/**
 * Shared by all tests in the run, so every installed client gets a distinct plugin name.
 */
private val counter = AtomicInteger()

/** A new import configuration of a client script installed for it, with the given shared url. */
fun newImportConfiguration(url: String? = null, script: String = "exports.Client = {};"): XdImportConfiguration = HostStart.start().let { transactional {
    val entry = XdPluginEntry.install("test-import/client-${counter.incrementAndGet()}", script)
    XdImportConfiguration.new(entry.plugin, url) {
        clientEntry = entry
        // With no url, the URL parameter is left unset.
        url?.let { setParameter(XdImportConfiguration.URL_PARAMETER, it) }
    }
} }

/** Runs the block with the import context of the configuration as the current scripting context. */
fun <T> inImportContext(configuration: XdImportConfiguration, block: (ImportContext) -> T): T {
    val context = ImportContext(configuration)
    scriptingContextHolder.set(context)
    try {
        return block(context)
    } finally {
        // Removed even when the block throws, so the context never leaks into later code on this
        // thread.
        scriptingContextHolder.remove()
    }
}

/** A new import configuration, under its own umbrella, of the client of that full name, with the given parameters. */
fun clientConfiguration(fullName: String, vararg parameters: Pair<String, String>): XdImportConfiguration = transactional {
    // Reuses an existing client of that name, so two calls with one name share the plugin but get
    // separate configurations.
    val entry = XdPluginEntry.findByFullName(fullName) ?: XdPluginEntry.install(fullName, "exports.Client = {};")
    XdImportConfiguration.new(entry.plugin, null) { clientEntry = entry }.also { c -> parameters.forEach { c.setParameter(it.first, it.second) } }
}

/** Waits up to ten seconds for the condition. */
fun await(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        // Checked only after the condition fails, so a condition that already holds returns at
        // once; it polls every 20 ms.
        check(System.currentTimeMillis() < end) { "Timed out" }
        Thread.sleep(20)
    }
}
