/*
 * Holds one field's imported values together with the handler that writes them into a project. The
 * values go to the handler either in a single call or in transactions of at most VALUES_CHUNK_SIZE
 * values each. The same handler also reports the users and groups that each value references.
 * Without a handler, nothing is written and nothing is reported.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.runtime.handlers.FieldHandler

data class FieldData<V : FieldValue>(val id: String, val values: Iterable<V>?, val handler: FieldHandler<V>?) : UsersAndGroupsExtractable {

    /**
     * Null values are sent as an empty list, so the handler is still called once.
     */
    fun extractValuesTo(xdProject: XdProject) {
        (values ?: listOf()).let {
            handler?.processValues(it, xdProject)
        }
    }

    /**
     * Each chunk runs in its own transaction, so 250 values give three transactions of 100, 100
     * and 50 values.
     */
    fun extractChunkedValuesTo(xdProject: XdProject) {
        if (handler == null) return
        (values ?: listOf())
                .chunked(VALUES_CHUNK_SIZE)
                .forEach { chunk ->
                    transactional {
                        handler.processValues(chunk, xdProject)
                    }
                }
    }

    override fun extractUsersAndGroups(): DataUsersAndGroups {
        // Null or empty values return an empty result before the map step, so reduce never
        // receives an empty list and cannot throw.
        return if (handler == null) DataUsersAndGroups()
        else values?.takeIf(Iterable<*>::isNotEmpty)
                ?.map { value ->
                    DataUsersAndGroups(
                            users = handler.extractUsers(value),
                            groups = handler.extractGroups(value)
                    )
                }
                ?.reduce { acc, usersAndGroups -> acc.plus(usersAndGroups) } ?: DataUsersAndGroups()
    }

    companion object {
        private const val VALUES_CHUNK_SIZE = 100
    }
}
