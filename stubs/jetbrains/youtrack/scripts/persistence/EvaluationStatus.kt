// Stand-in for the host's script evaluation status callback.
package jetbrains.youtrack.scripts.persistence

interface EvaluationStatus {
    fun finished()
    fun failed()
    fun setOutput(key: String, value: Any?)
}
