// Stand-in for the host's merge of plugged data: when one entity replaces another, what plugins keep on the old one goes to the new one.
package jetbrains.charisma.plugin

import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.toList
import java.util.concurrent.CopyOnWriteArrayList

class PluggedDataMergeHandler {
    private val mergers = CopyOnWriteArrayList<(XdEntity, XdEntity) -> Unit>()

    /** A plugin's part of the merge: moves its data of one entity to the other. */
    fun register(merger: (from: XdEntity, to: XdEntity) -> Unit) {
        mergers += merger
    }

    /** Moves the plugged data containers of `from` to `to` (their references into `to`'s container of the plugin, if any), then the plugins' parts. */
    fun merge(from: XdEntity, to: XdEntity) {
        XdPluggedDataContainer.findAllContainers(from).toList().forEach { container ->
            val target = XdPluggedDataContainer.find(to, container.plugin)
            if (target == null) {
                from.entity.deleteLink(XdPluggedDataContainer.CONTAINERS_LINK, container.entity)
                container.entity.setLink("owner${from.entity.type}", null)
                container.entity.setLink("owner${to.entity.type}", to.entity)
                to.entity.addLink(XdPluggedDataContainer.CONTAINERS_LINK, container.entity)
            } else container.externalReferences.toList().forEach {
                container.externalReferences.remove(it)
                target.externalReferences.add(it)
            }
        }
        mergers.forEach { it(from, to) }
    }
}

val pluggedDataMergeHandler = PluggedDataMergeHandler()
