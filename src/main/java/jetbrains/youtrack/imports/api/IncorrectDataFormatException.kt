/*
 * Signals malformed import data with a localized message. The vararg constructors wrap the id and
 * params in a LocalizationObject and delegate to the third constructor, with or without a cause.
 */
package jetbrains.youtrack.imports.api

import jetbrains.youtrack.core.l10n.Localization
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.l10n.LocalizedLogicException

open class IncorrectDataFormatException: LocalizedLogicException {

    constructor(localizationId: String, vararg params: Any)
            : this(LocalizationObject(localizationId, params), null)

    constructor(e: Exception, localizationId: String, vararg params: Any)
            : this(LocalizationObject(localizationId, params), e)

    constructor(l10n: Localization, e: Exception?): super(l10n, e)
}
