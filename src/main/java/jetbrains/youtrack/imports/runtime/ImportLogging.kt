package jetbrains.youtrack.imports.runtime

import mu.KLogger
import mu.KLogging

/**
 * The import log: what a run does, under the logger the import log file collects.
 */
object ImportLogging : KLogging()

/**
 * Shared accessors so each import area logs under its own logger.
 */
val importLogger : KLogger
    get() = ImportLogging.logger

val importProjectLogger : KLogger
    get() = Projects.logger

val importGroupsAndUsersLogger : KLogger
    get() = UsersGroups.logger

val importDocumentFieldsLogger : KLogger
    get() = Fields.logger

val importDocumentHistoryLogger : KLogger
    get() = Events.logger

val importPersistenceLogger : KLogger
    get() = Persistence.logger
