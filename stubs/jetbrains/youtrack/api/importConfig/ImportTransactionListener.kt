// Stand-in for the host's import transaction listener: a session listener of the entity store that the host registers at start.
package jetbrains.youtrack.api.importConfig

import jetbrains.exodus.database.TransientStoreSessionListener

interface ImportTransactionListener : TransientStoreSessionListener
