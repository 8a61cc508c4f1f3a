/*
 * Registers events as an import processing step with its own companion logger.
 */
package jetbrains.youtrack.imports.runtime

import mu.KLogging

internal class Events : ImportProcessing {
    companion object : KLogging()
}
