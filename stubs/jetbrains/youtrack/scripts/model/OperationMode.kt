// Stand-in for the host's operation mode: the access control domain the current thread acts in.
package jetbrains.youtrack.scripts.model

import jetbrains.youtrack.scripts.access.AccessControlDomain

class OperationMode {
    private val domain = ThreadLocal<AccessControlDomain?>()

    val currentControlDomain: AccessControlDomain get() = domain.get() ?: AccessControlDomain.DEFAULT

    fun setCurrentControlDomain(controlDomain: AccessControlDomain) = domain.set(controlDomain)

    fun removeCurrentControlDomain() = domain.remove()
}

val operationMode: OperationMode = OperationMode()
