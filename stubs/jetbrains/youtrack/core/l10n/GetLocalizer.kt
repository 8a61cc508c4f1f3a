// Stand-in for the host's access to its localizer as a function.
package jetbrains.youtrack.core.l10n

fun getLocalizer(): Localizer = localizer
