// Stand-in for the host's localizer: renders the message key with its arguments filled in; no bundles.
package jetbrains.youtrack.core.l10n

import java.text.MessageFormat

interface Localization {
    fun getDefaultMessage(): String
    fun getLocalizedMessage(): String
}

open class LocalizationObject(val id: String, vararg val params: Any?) : Localization {
    override fun getDefaultMessage(): String = localizer.localizedMsg(id, *params)
    override fun getLocalizedMessage(): String = getDefaultMessage()
    override fun toString(): String = getDefaultMessage()
}

open class LocalizedLogicException(val localization: Localization, cause: Throwable?) :
        RuntimeException(localization.getDefaultMessage(), cause) {
    override fun getLocalizedMessage(): String = localization.getLocalizedMessage()
}

class Localizer {
    fun localizedMsg(key: String, vararg params: Any?): String {
        // An array passed as the only argument stands for the arguments themselves.
        val args = (params.singleOrNull() as? Array<*>)?.toList() ?: params.toList()
        val text = key.substringAfter('.').replace('_', ' ')
        return MessageFormat.format(text.replace("'", "''"), *args.map { it?.toString() ?: "null" }.toTypedArray())
    }

    /** The one locale here is the server's. */
    fun localizedMsgInServerLocale(key: String, vararg params: Any?): String = localizedMsg(key, *params)
}

val localizer = Localizer()
