// Stand-in for the host's key/value parameters handed to a running script.
package jetbrains.youtrack.scripts.sandbox

interface AbstractEvaluationParameters {
    fun loadValue(key: String): String?
    fun saveValue(key: String, value: String?)
    fun hasValue(key: String): Boolean
}
