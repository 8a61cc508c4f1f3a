/*
 * Lets sandboxed scripts load, save and check named parameters stored on a plugin usage record.
 * Each call runs inside its own transactional block.
 */
package jetbrains.youtrack.imports.sandbox

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.persistent.XdPluginUsage
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters

internal class PersistentEvalParamsAdapter (private val pluginUsage: XdPluginUsage) : AbstractEvaluationParameters {

    override fun loadValue(key: String): Any? = transactional { pluginUsage.getParameter(key) }

    override fun saveValue(key: String, value: Any?) {
        transactional { pluginUsage.setParameter(key, value) }
    }

    override fun hasValue(key: String): Boolean = transactional { pluginUsage.hasParameter(key) }
}
