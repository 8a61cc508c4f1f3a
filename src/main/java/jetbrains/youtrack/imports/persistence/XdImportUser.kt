/*
 * Defines the single user that imports run as, built on the super user. On first set-up it runs
 * the super-user set-up, gives the user a login made of a fixed prefix plus a random number, sets
 * the localized full name and generates a password. The user always reports itself as a system
 * user.
 */
package jetbrains.youtrack.imports.persistence

import java.util.Random
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiJsDocIgnore
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.security.AllowAllSecurity
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.imports.Localization
import kotlin.math.abs
import kotlinx.dnq.XdNaturalWrapper
import kotlinx.dnq.singleton.XdSingletonEntityType

@AllowAllSecurity
@ApiJsDocIgnore
class XdImportUser(entity: Entity) : XdSuperUser(entity) {
    companion object : XdSingletonEntityType<XdImportUser>("ImportUser", TransientStoreContainer), XdNaturalWrapper {
        private const val IMPORT_USER_LOGIN = "import_user_"

        override fun XdImportUser.initSingleton() {
            XdSuperUser.doInit(this)
            // The suffix is the absolute value of a random int; for example, 12345 gives the login
            // import_user_12345.
            val id = abs(Random().nextInt()).toString()

            login = "$IMPORT_USER_LOGIN$id"
            localize()
            PasswordGenerator.generateFor(this)
        }

        /**
         * Builds the wrapper straight from the raw entity.
         */
        override fun naturalWrap(entity: Entity): XdImportUser = XdImportUser(entity)
    }

    override val isSystem: Boolean get() = true

    /**
     * Can be called again later to reset fullName from Localization.
     */
    fun localize() {
        fullName = Localization.importUser()
    }
}
