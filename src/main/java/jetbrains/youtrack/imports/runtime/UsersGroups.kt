/*
 * Declares an ImportProcessing class whose companion supplies a logger.
 */
package jetbrains.youtrack.imports.runtime

import mu.KLogging

internal class UsersGroups : ImportProcessing {

    companion object: KLogging()
}
