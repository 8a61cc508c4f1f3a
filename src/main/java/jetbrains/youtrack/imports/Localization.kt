/*
 * Localized name of the importer user, resolved from the given message key.
 */
package jetbrains.youtrack.imports

import jetbrains.youtrack.api.l10n.localize0

object Localization {
    val importUser by localize0(
            "ImportUser.YouTrack_importer"
    )
}
