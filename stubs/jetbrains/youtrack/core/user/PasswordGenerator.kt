// Stand-in for the host's password generator: random passwords, set on a user.
package jetbrains.youtrack.core.user

import jetbrains.youtrack.core.persistent.user.XdUser
import java.math.BigInteger
import java.security.SecureRandom

object PasswordGenerator {
    private val random = SecureRandom()

    fun generate(): String = BigInteger(130, random).toString(32)

    /** Gives the user a new random password, known to nobody. */
    fun generateFor(user: XdUser) {
        user.password = generate()
    }
}
