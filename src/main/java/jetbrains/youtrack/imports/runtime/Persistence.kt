/*
 * Holds only a companion logger, provided by KLogging.
 */
package jetbrains.youtrack.imports.runtime

import mu.KLogging

internal class Persistence {
    companion object : KLogging()
}
