// Stand-in for the host's auto-attach of fields to new projects: a thread switch turns it off.
package jetbrains.charisma.persistence.customfields

class AutoAttachHandler {
    internal val disabled: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

    fun ignoreThread() = disabled.set(true)
    fun removeIgnoreThread() = disabled.remove()
    val isIgnoredThread: Boolean get() = disabled.get()
}

val autoAttachHandler = AutoAttachHandler()

/** On while fields must not be attached to new projects on their own (see runWith). */
val autoAttachHandlerDisabled: ThreadLocal<Boolean> get() = autoAttachHandler.disabled
