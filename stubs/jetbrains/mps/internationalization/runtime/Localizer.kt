// Stand-in for the host's localizer as Java code looks it up (the "localizer" bean): renders through the host's localizer.
package jetbrains.mps.internationalization.runtime

import org.springframework.stereotype.Component

@Component("localizer")
class Localizer {
    fun localizedMsg(key: String, vararg params: Any?): String = jetbrains.youtrack.core.l10n.localizer.localizedMsg(key, *params)
}
