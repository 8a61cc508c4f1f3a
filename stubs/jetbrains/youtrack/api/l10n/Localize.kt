// Stand-in for the host's localized constants.
package jetbrains.youtrack.api.l10n

import jetbrains.youtrack.core.l10n.localizer
import kotlin.properties.ReadOnlyProperty

fun localize0(key: String): ReadOnlyProperty<Any?, String> = ReadOnlyProperty { _, _ -> localizer.localizedMsg(key) }

val localizer: jetbrains.youtrack.core.l10n.Localizer get() = jetbrains.youtrack.core.l10n.localizer
