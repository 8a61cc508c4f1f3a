package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.persistence.customfields.autoAttachHandlerDisabled
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.inImportContext
import jetbrains.youtrack.imports.model.createCycle
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportUser
import org.graalvm.polyglot.Context

/**
 * Runs the block as one cycle of a run of the configuration: the import context holds the client
 * (the JS object literal, wrapped by JsClientAdapter), a new schema and a new cycle, which is
 * finished when the block returns.
 */
fun <T> runCycle(configuration: XdImportConfiguration, client: String, block: () -> T): T {
    // The host has to be started before an import context is entered. Repeated calls from every
    // test go through this line.
    HostStart.start()
    return inImportContext(configuration) { context ->
        Context.create("js").use { js ->
            context.setObject(CLIENT_CTX_KEY, JsClientAdapter(js.eval("js", "($client)")))
            context.setObject(Schema.CTX_KEY, Schema())
            // The cycle is created in its own transaction before the block runs, so the block
            // reads it through importCycle.
            ImportCycleContextAccessor.set(transactional { configuration.createCycle() })
            principalManager.setTemporaryServerPrincipal(transactional { XdImportUser.get() })
            // The temporary server principal is removed even when the block or finishing the cycle
            // throws.
            try {
                // The cycle is finished only when the block returns normally. If the block throws,
                // the finish is skipped and the exception propagates.
                runWith(ruleEngineDisabled, autoAttachHandlerDisabled) { block() }
                    .also { transactional { importCycle.finish() } }
            } finally {
                // This unset pairs with the set above it. A later cycle in the same thread must
                // not keep the server principal.
                principalManager.unsetTemporaryServerPrincipal()
            }
        }
    }
}
