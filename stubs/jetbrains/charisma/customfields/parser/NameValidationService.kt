// Stand-in for the host's validation of field names: characters a name may not hold become underscores.
package jetbrains.charisma.customfields.parser

object NameValidationService {
    private val forbidden = Regex("[<>/\\\\{}\\[\\]\"',:;]")

    fun isForbiddenName(name: String): Boolean = forbidden.containsMatchIn(name) || name.isBlank()

    fun unforbidName(name: String): String = name.replace(forbidden, "_").trim().ifEmpty { "_" }
}
