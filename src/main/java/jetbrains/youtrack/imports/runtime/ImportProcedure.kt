/*
 * Shared state for an import run: the key names under which counters, times, flags and the client
 * are kept, plus accessors that read the current import context from the scripting context holder.
 * Counters come in two kinds: ctxValueInc keeps an Int object in the context, while
 * pluginUsageValueInc keeps a decimal string in the context parameters. importContext casts the
 * holder's value, so everything built on it needs an ImportContext installed.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.imports.persistence.ImportContext
import jetbrains.youtrack.imports.persistence.XdImportCycle
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder

const val PROJECTS_TO_IMPORT_PARAM_NAME: String = "projectsToImport"
const val AVAILABLE_PROJECTS_PARAM_NAME = "availableProjects"
const val FORCE_PROJECTS_RELOAD = "forceProjectsReload"
const val HAS_PASSWORD_PARAM_NAME: String = "hasPassword"
const val TIME_ZONE_ID_CTX_KEY: String = "timezone"
const val TIMESTAMP_FORMATS_CTX_KEY: String = "timestampFormats"
const val CLIENT_CTX_KEY: String = "&CLIENT&"
const val UPDATED_ISSUES_CTX_KEY: String = "issuesUpdated"
const val CREATED_ISSUES_CTX_KEY: String = "issuesCreated"
const val UPDATED_ARTICLES_CTX_KEY: String = "articlesUpdated"
const val CREATED_ARTICLES_CTX_KEY: String = "articlesCreated"
const val IMPORT_START_TIME_CTX_KEY: String = "importStartTime"
const val IMPORT_FINISH_TIME_CTX_KEY: String = "importFinishTime"
const val IMPORTED_COMMENTS_CTX_KEY = "commentsCreated"
const val IMPORTED_USERS_CTX_KEY = "usersCreated"
const val IMPORTED_PROJECTS_CTX_KEY = "projectsCreated"
const val SYNC_MODE_CTX_KEY = "syncMode"
const val DISABLE_HISTORY_CTX_KEY = "disableHistoryProcessing"
const val DISABLE_LINKS_CTX_KEY = "disableLinksProcessing"
const val OVERRIDE_LINKS_CTX_KEY = "overrideLinksProcessing"
const val PROJECT_IMPORT_START_TIME = "projectImportStartTime"
const val PROJECT_IMPORT_END_TIME = "projectImportEndTime"

val importContext: ImportContext get() {
    return scriptingContextHolder.get() as ImportContext
}

val importCycle: XdImportCycle get() {
    return ImportCycleContextAccessor.get()
}

val schema: Schema get() = importContext.getObject("\$fieldSchema\$") as Schema

/**
 * A missing key counts as 0, so the first call stores 1.
 */
fun ctxValueInc(ctxKey: String) {
    importContext.apply {
        setObject(ctxKey, (getObject(ctxKey) as Int? ?: 0) + 1)
    }
}

/**
 * A stored "4" with delta 3 becomes "7"; a value that isn't a decimal integer makes toInt throw.
 */
fun pluginUsageValueInc(ctxKey: String, delta: Int = 1) {
    val count = importContext.parameters.loadValue(ctxKey)?.toString() ?: "0"
    importContext.parameters.saveValue(ctxKey, (count.toInt() + delta).toString())
}

/**
 * A missing entry or one of another type both end in IllegalArgumentException, because as? yields
 * null.
 */
val client: Client get() {
    return importContext.getObject(CLIENT_CTX_KEY) as? Client ?: throw IllegalArgumentException("No client available in the context")
}

fun saveStage(stage: String) {
    importContext.parameters.saveValue("stage", stage)
}
