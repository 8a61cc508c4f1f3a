// Stand-in for the host's merge of plugged data: when one entity replaces another, what plugins keep on the old one goes to the new one.
package jetbrains.charisma.plugin

import kotlinx.dnq.XdEntity
import java.util.concurrent.CopyOnWriteArrayList

class PluggedDataMergeHandler {
    private val mergers = CopyOnWriteArrayList<(XdEntity, XdEntity) -> Unit>()

    /** A plugin's part of the merge: moves its data of one entity to the other. */
    fun register(merger: (from: XdEntity, to: XdEntity) -> Unit) {
        mergers += merger
    }

    fun merge(from: XdEntity, to: XdEntity) = mergers.forEach { it(from, to) }
}

val pluggedDataMergeHandler = PluggedDataMergeHandler()
