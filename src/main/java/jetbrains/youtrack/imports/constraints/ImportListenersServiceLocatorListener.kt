/*
 * Hooks the import concurrent-change check into entity change events once the service locator has
 * initialised. It creates one prohibiter and registers it with the transient changes multiplexer
 * for five entity types. From then on, removing any of those entities is checked against running
 * imports.
 */
package jetbrains.youtrack.imports.constraints

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdLocalizableField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.spring.runtime.ServiceLocatorListener
import kotlinx.dnq.listener.addListener
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class ImportListenersServiceLocatorListener : ServiceLocatorListener {

    /**
     * Injected by Spring; lateinit, so reading it before injection throws instead of yielding
     * null.
     */
    @Autowired
    lateinit var transientChangesMultiplexer: TransientChangesMultiplexer

    /**
     * Runs after initialisation, when the injected multiplexer is available; each call registers
     * the listener again.
     */
    override fun onAfterInit() {
        // The prohibiter keeps no per-entity state, so one instance serves all five entity types.
        val prohibiter = ImportConcurrentChangesProhibiter()
        transientChangesMultiplexer.addListener(XdCustomFieldPrototype, prohibiter)
        transientChangesMultiplexer.addListener(XdIssueLinkPrototype, prohibiter)
        transientChangesMultiplexer.addListener(XdProjectCustomField, prohibiter)
        transientChangesMultiplexer.addListener(XdLocalizableField, prohibiter)
        transientChangesMultiplexer.addListener(XdOwnedField, prohibiter)
    }
}
