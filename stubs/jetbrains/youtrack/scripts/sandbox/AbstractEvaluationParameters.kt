// Stand-in for the host's key/value parameters handed to a running script.
package jetbrains.youtrack.scripts.sandbox

interface AbstractEvaluationParameters {
    fun loadValue(key: String): Any?
    fun saveValue(key: String, value: Any?)
    fun hasValue(key: String): Boolean
    fun valueKeys(): List<String> = emptyList()
}
