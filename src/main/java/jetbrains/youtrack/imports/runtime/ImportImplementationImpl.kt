/*
 * Stores the client and a fresh Schema in the shared import context. It then runs the full import
 * sequence when projectsToImport is set, or otherwise only loads the available projects to test
 * the connection.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.imports.api.ImportImplementation
import mu.KLogging

class ImportImplementationImpl : ImportImplementation {
  override fun invoke(client: Client) {
    importContext.setObject("&CLIENT&", client)
    importContext.setObject("\$fieldSchema\$", Schema())
    if (importContext.parameters.hasValue("projectsToImport")) {
      logger.info("Starting import procedure")
      prepareToImport()
      processLinkTypes()
      processProjects()
      finish()
    } else {
      logger.info("Checking connection and loading available projects")
      try {
        retrieveAllProjects()
        logger.info("Available projects loaded successfully")
      } catch (e: Throwable) {
        logger.info("Failed to load available projects")
        throw e
      }
    }
  }

  companion object : KLogging()
}
