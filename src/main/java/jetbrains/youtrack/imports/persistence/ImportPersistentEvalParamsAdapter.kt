/*
 * Gives sandboxed import scripts key-value access to an import configuration's stored parameters,
 * with each read, write, lookup and key listing run inside a transactional block. The "password"
 * key is handled apart: it is read through passwordAsString and cannot be written.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.youtrack.core.annotations.PluginSandbox
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters

class ImportPersistentEvalParamsAdapter(private val importConfiguration: XdImportConfiguration) : AbstractEvaluationParameters {

    @PluginSandbox
    override fun loadValue(key: String): Any? {
        return transactional {
            if (key == "password") {
                // The password comes from passwordAsString, not from getParameter, inside a nested
                // transactional call.
                transactional() { importConfiguration.passwordAsString }
            } else {
                importConfiguration.getParameter(key)
            }
        }
    }

    @PluginSandbox
    override fun saveValue(key: String, value: Any?) {
        transactional {
            if (key == "password") {
                // Thrown before setParameter runs, so the stored password stays unchanged.
                throw IllegalStateException("Can not modify password from import scripts")
            }
            importConfiguration.setParameter(key, value)
        }
    }

    @PluginSandbox
    override fun hasValue(key: String) = transactional {
        importConfiguration.hasParameter(key)
    }

    @PluginSandbox
    override fun valueKeys() = transactional {
        importConfiguration.findAllParameterDeclarations().map { it.name }.toList()
    }
}
