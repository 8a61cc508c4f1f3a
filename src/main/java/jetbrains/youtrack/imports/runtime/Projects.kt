/*
 * An ImportProcessing type with no members; its companion provides logging.
 */
package jetbrains.youtrack.imports.runtime

import mu.KLogging

internal class Projects : ImportProcessing {
    companion object : KLogging()
}
