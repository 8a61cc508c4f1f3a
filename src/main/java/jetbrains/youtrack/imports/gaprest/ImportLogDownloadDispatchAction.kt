/*
 * Serves the import log files to admins as one zip download. The factory builds a per-window
 * Action. On entry, the Action checks the logged-in user's ADMIN_READ_APP permission inside a
 * transaction and zips every import log file into a temporary file. It then returns either a
 * not-found response when there are no logs, or a response action that streams the zip and then
 * deletes it.
 */
package jetbrains.youtrack.imports.gaprest

import javax.servlet.http.HttpServletResponse

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.misc.FileUtil
import jetbrains.charisma.persistent.xdLoggedInUser
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory
import jetbrains.mps.webr.runtime.templateComponent.ActionController
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.api.misc.LogFile
import jetbrains.youtrack.api.misc.logFileService
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.scripts.restricted.putEntry

import mu.KLogging

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream
import org.apache.commons.io.IOUtils
import org.springframework.stereotype.Service

import webr.framework.runtime.response.ResponseAction

@Service("importLogDownloadDispatchAction")
class ImportLogDownloadDispatchAction : ActionFactory("ImportLog") {
  override fun createAction(idParameter: String?, windowId: String): ActionController {
    return Action(windowId, this)
  }

  private class Action(windowId: String, actionFactory: ActionFactory) : ActionController("dispatchAction", windowId, actionFactory) {
    override fun doEnterAction(): ResponseAction {
      // The permission check reads persistent user data, so it runs inside a transaction.
      val hasAccess = transactional {
        xdLoggedInUser.hasPermission(Permission.ADMIN_READ_APP)
        }
      if (!hasAccess) {
        return ResponseFactory.getInstance().getForbiddenResponse("Current user does not have ${Permission.ADMIN_READ_APP} permission")
      }
      // The temp file is created even when no logs exist; deleteOnExit covers cases where doAction
      // never runs and so never deletes it.
      val zipped = FileUtil.createTempFile("import_log", "zip")
      zipped.deleteOnExit()

      val logFiles = logFileService.getLogFiles(LogFile.IMPORT)

      if (logFiles.isNotEmpty()) {
        // use closes the zip stream, which finishes the archive, before the file length is read
        // for Content-Length.
        ZipArchiveOutputStream(zipped).use { zip ->
          logFiles.forEach { logFile ->
            logFile.inputStream().use { part -> zip.putEntry(logFile.name, logFile.length(), part) }
          }
        }
      }

      return when (logFiles.isEmpty()) {
        true -> {
          ResponseFactory.getInstance().getNotFoundResponse(
            localizer.localizedMsg("ImportLogDownloadDispatchAction.Import_logs_not_found_in_logs_directory")
          )
        }
        false -> {
          object : ResponseAction {
            override fun doAction(response: HttpServletResponse) {
              response.setHeader("Content-Disposition", "attachment; filename=\"import_log.zip\"")
              response.setContentLengthLong(zipped.length())
              response.setContentType("application/zip")
              zipped.inputStream().use { input -> IOUtils.copy(input, response.getOutputStream()) }
              // The file is removed only after a successful copy; if copying throws, deletion is
              // left to deleteOnExit.
              zipped.delete()
            }
          }
        }
      }
    }
  }

  companion object : KLogging()
}
