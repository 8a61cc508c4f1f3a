// Stand-in for the host's service locator listeners: called once the host's context has started.
package jetbrains.youtrack.spring.runtime

interface ServiceLocatorListener {
    fun onAfterInit()
}
