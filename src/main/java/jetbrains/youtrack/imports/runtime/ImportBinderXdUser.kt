/*
 * Resolves an imported User to a persistent XdUser by trying, in order, the special import user,
 * the deleted-user placeholder, the per-import cache, the external id stored on a user, the
 * external id stored on imported user data, a login or email match, and finally creation of a new
 * user. Each successful path records the result in schema.usersCache so a later call for the same
 * value returns from the cache. For helpdesk projects the user's type and agent membership are
 * reconciled with the imported UserType. New users are also exported to Hub, throttled by an
 * adaptive pause kept in importContext.hubSyncVariables, which persists between calls.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.service.userService
import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.youtrack.api.heldesk.helpdeskApi
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserType
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.imports.api.IMPORT_USER
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserType
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.unforbid
import jetbrains.youtrack.imports.persistence.XdImportUser
import jetbrains.youtrack.imports.persistence.XdImportedUserData
import jetbrains.youtrack.imports.persistence.ringImporter
import jetbrains.youtrack.persistent.XdDeletedUser
import jetbrains.youtrack.persistent.XdUserData
import jetbrains.youtrack.scripts.persistent.findByExternalId
import jetbrains.youtrack.scripts.persistent.setExternalId

import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

import kotlin.math.max

import org.apache.commons.codec.digest.DigestUtils

/**
 * An export that outlasts the previous one by more than this many ms raises the pause before the next.
 */
private const val INACCURACY = 100

/**
 * A null xdProject or a non-helpdesk project turns off all helpdesk type handling; isEveryoneAgent
 * maps every given UserType to AGENT and lets a type change overwrite instead of only raise.
 */
class ImportBinderXdUser(
    private val xdProject: XdProject?,
    private val isEveryoneAgent: Boolean = false
) : ImportBinder<User, XdUser> {
    override fun findOrCreateXdEntity(value: User): XdUser {
        if (value == IMPORT_USER) {
            val importUser = XdImportUser.get()
            schema.usersCache.putXdUser(value, importUser)
            return importUser
        }

        // Every deleted user maps to the one XdDeletedUser placeholder, and neither its id nor its
        // name is validated.
        if (value.deleted) {
            val deletedUser = XdDeletedUser.get()
            importGroupsAndUsersLogger.trace {
                "Import user as deleted ${value.hr} -> ${deletedUser.info}"
            }
            schema.usersCache.putXdUser(value, deletedUser)
            return deletedUser
        }

        // Validation runs only after the two special cases, so IMPORT_USER and deleted values pass
        // even with a blank id or name.
        assertId(value)
        assertName(value)

        val user = findCachedUser(value)
        if (user != null) {
            // A cache hit passes newInCache = false, so an AGENT whose type is unchanged is not
            // re-checked for project agent membership.
            updateHelpdeskData(user, value, false)
            importGroupsAndUsersLogger.trace {
                "Found user in cache ${value.hr} -> ${user.info}"
            }
            return user
        }

        val boundUser = findByExternalId(value)
        if (boundUser != null) {
            updateHelpdeskData(boundUser, value, true)
            schema.usersCache.putXdUser(value, boundUser)
            importGroupsAndUsersLogger.trace {
                "Found user by external id ${value.hr} -> ${boundUser.info}"
            }
            return boundUser
        }

        // The user data's login is updated even when no user is bound to it; in that case the
        // lookup continues with the login and email match below.
        val data = findByUserDataExternalId(value)
        if (data != null) {
            update(data, value)

            val userBoundToUserData = data.user
            if (userBoundToUserData != null) {
                updateUserBoundToUserData(userBoundToUserData, value)
                userBoundToUserData.setExternalId(value.id)
                updateHelpdeskData(userBoundToUserData, value, true)
                schema.usersCache.putXdUser(value, userBoundToUserData)
                importGroupsAndUsersLogger.trace {
                    "Found user by external id in user data ${value.hr} -> ${userBoundToUserData.info}"
                }
                return userBoundToUserData
            }
        }

        val fixedLogin: String = normalizeLogin(value.name)
        val fixedEmail: String? = getNonBlankEmail(value)

        // A user matched here keeps its email and full name; only the ban flag, helpdesk type and
        // external id are updated.
        val foundByLoginAndEmail = findByLoginAndEmail(fixedLogin, fixedEmail)
        if (foundByLoginAndEmail != null) {
            updateBanned(foundByLoginAndEmail, value)
            updateHelpdeskData(foundByLoginAndEmail, value, true)
            foundByLoginAndEmail.setExternalId(value.id)
            schema.usersCache.putXdUser(value, foundByLoginAndEmail)
            importGroupsAndUsersLogger.trace {
                "Found by login and email ${value.hr} -> ${foundByLoginAndEmail.info}"
            }
            return foundByLoginAndEmail
        }

        // The type is set to STANDARD_USER before the Hub export, and createHelpdeskData may then
        // replace it for helpdesk projects.
        val newXdUser = createNewXdUser(value, fixedLogin, fixedEmail)
        newXdUser.register()
        updateBanned(newXdUser, value)
        // The user data gets the generated unique login, which may differ from fixedLogin, and it
        // must exist before sendToHub, whose timing update looks it up by this external id.
        createUserData(newXdUser, newXdUser.login, value.id)
        newXdUser.type = XdUserType.STANDARD_USER

        sendToHub(newXdUser, value.id)

        newXdUser.setExternalId(value.id)
        createHelpdeskData(newXdUser, value)
        schema.usersCache.putXdUser(value, newXdUser)
        entityImportListeners.notifyListeners(newXdUser)
        pluginUsageValueInc(IMPORTED_USERS_CTX_KEY)
        importPersistenceLogger.info {
            "Created user ${value.hr} -> ${newXdUser.info}"
        }
        return newXdUser
    }

    private fun findCachedUser(value: User) = schema.usersCache.getXdUser(value)
    private fun findByExternalId(value: User) = XdUser.findByExternalId(value.id)
    private fun findByUserDataExternalId(value: User) = XdImportedUserData.findByExternalId(value.id)

    /**
     * A missing userType defaults to STANDARD_USER, even when isEveryoneAgent is set; the flush
     * makes the type visible before makeAgent runs.
     */
    private fun createHelpdeskData(xdUser: XdUser, value: User) {
        if (xdProject == null) return
        if (xdProject.type != XdProjectType.HELPDESK) return
        val newXdUserType: XdUserType = value.userType?.let { toXdUserType(it) } ?: XdUserType.STANDARD_USER
        xdUser.type = newXdUserType

        flush()

        if (newXdUserType == XdUserType.AGENT) {
            helpdeskApi.makeAgent(xdProject, xdUser)
            flush()
        }
    }

    private fun updateHelpdeskData(
        xdUser: XdUser,
        value: User,
        newInCache: Boolean
    ) {
        if (xdProject == null) return
        if (xdProject.type != XdProjectType.HELPDESK) return
        // Without an imported type the existing user is left untouched.
        val userType = value.userType ?: return
        val oldXdUserType = xdUser.type
        val newXdUserType = toXdUserType(userType)

        val userTypeChanged = oldXdUserType != newXdUserType
        if (userTypeChanged) {
            if (isEveryoneAgent) {
                xdUser.type = newXdUserType
            } else {
                // Types only rise here, so an existing AGENT imported as REPORTER stays AGENT,
                // while a REPORTER imported as STANDARD_USER becomes STANDARD_USER.
                xdUser.type = max(newXdUserType, oldXdUserType)
            }
            flush()
        }

        // The second branch covers a user looked up for the first time whose type is already AGENT
        // but who is not yet an agent of this project.
        if (userTypeChanged && newXdUserType == XdUserType.AGENT) {
            helpdeskApi.makeAgent(xdProject, xdUser)
            flush()
        } else if (newInCache && newXdUserType == XdUserType.AGENT && !helpdeskApi.isAgent(
                xdProject,
                xdUser
            )
        ) {
            helpdeskApi.makeAgent(xdProject, xdUser)
            flush()
        }
    }

    private fun toXdUserType(userType: UserType): XdUserType {
        if (isEveryoneAgent) {
            return XdUserType.AGENT
        }
        return when (userType) {
            UserType.AGENT -> XdUserType.AGENT
            UserType.STANDARD_USER -> XdUserType.STANDARD_USER
            UserType.REPORTER -> XdUserType.REPORTER
        }
    }

    /**
     * Ranks the types AGENT over STANDARD_USER over REPORTER; the Long calls to max in sendToHub
     * still resolve to kotlin.math.max because this overload does not accept them.
     */
    private fun max(userType1: XdUserType, userType2: XdUserType): XdUserType {
        if (userType1 == XdUserType.AGENT || userType2 == XdUserType.AGENT) return XdUserType.AGENT
        if (userType1 == XdUserType.STANDARD_USER || userType2 == XdUserType.STANDARD_USER) return XdUserType.STANDARD_USER
        return XdUserType.REPORTER
    }

    private fun update(data: XdUserData, value: User) {
        // The raw imported name is stored here, not the normalized login.
        data.login = value.name
    }

    private fun updateUserBoundToUserData(xdUser: XdUser, value: User) {
        val nonBlankEmail = getNonBlankEmail(value)
        if (nonBlankEmail != null) {
            xdUser.email = nonBlankEmail
        }
        val nonBlankFullName = getNonBlankFullName(value)
        if (nonBlankFullName != null) {
            xdUser.fullName = nonBlankFullName
        }
    }

    /**
     * Any user with exactly this email wins first; otherwise only root matches, compared
     * case-insensitively by login, and a plain login lookup happens only when the imported user
     * has no email.
     */
    private fun findByLoginAndEmail(fixedLogin: String, fixedEmail: String?): XdUser? {
        fixedEmail?.let { fixedEmail ->
            XdUser.query(
                XdUser::email eq fixedEmail
            ).firstOrNull()?.let { foundUser ->
                return foundUser
            }
        }
        return userService.root.takeIf { it.login.lowercase() == fixedLogin.lowercase() }
            ?: if (fixedEmail != null) {
                null
            } else {
                XdUser.filter { eq(it.login, fixedLogin) }.firstOrNull()
            }
    }

    private fun normalizeLogin(suggestedLogin: String): String {
        // The characters colon, less-than, slash, greater-than and space are passed to unforbid
        // with "." as the replacement.
        val unforbiddenLogin = unforbid(suggestedLogin, ":</> ", ".")
        // Logins shorter than three characters get "_" and the first five hex digits of their MD5,
        // since 0..4 is an inclusive range; "ab" becomes an eight-character login. The !! makes a
        // null result from LoginUtils.fix throw.
        val enlargedLogin = if (unforbiddenLogin.length >= 3) {
            unforbiddenLogin
        } else {
            val hash = DigestUtils.md5Hex(unforbiddenLogin)
            unforbiddenLogin + '_' + hash.substring(0..4)
        }
        return LoginUtils.fix(enlargedLogin)!!
    }

    private fun createNewXdUser(
        value: User,
        fixedLogin: String,
        fixedEmail: String?
    ): XdUser {
        // emptyQuery matches nothing, so findOrNew always creates a new user, and
        // generateUniqueLogin receives fixedLogin to derive the login from.
        flush()

        return XdUser.findOrNew(emptyQuery(XdUser)) {
            login = XdUser.generateUniqueLogin(fixedLogin)
            email = fixedEmail
            // Without a non-blank full name the normalized login is used as the display name.
            fullName = getNonBlankFullName(value) ?: fixedLogin
            PasswordGenerator.generateFor(this)
        }
    }

    private fun createUserData(xdUser: XdUser, fixedLogin: String, externalId: String): XdUserData {
        val userData = XdImportedUserData.createFactory(fixedLogin, externalId).createUserData()
        userData.user = xdUser
        return userData
    }

    private fun assertId(value: User) {
        // The error message receives the name because the id is what is blank; assertName below
        // does the reverse.
        if (value.id.isBlank()) {
            throw createException(
                null,
                "ImportProcedure.User_id_is_either_empty_or_contains_spaces_only_name_{0}",
                value.name
            )
        }
    }

    private fun assertName(value: User) {
        if (value.name.isBlank()) {
            throw createException(
                null,
                "ImportProcedure.Name_of_a_user_with_id_{0}_name_is_either_empty_or_contains_spaces_only",
                value.id
            )
        }
    }

    private fun getNonBlankEmail(value: User) = value.email?.takeUnless { it.isBlank() }
    internal fun getNonBlankFullName(value: User) = value.fullName?.takeUnless { it.isBlank() }

    private fun updateBanned(xdUser: XdUser, value: User) {
        val oldBanned = xdUser.banned
        val newBanned = value.banned
        // A ban is never cleared by import, and the log line appears only when the flag changes
        // from false to true.
        xdUser.banned = oldBanned || newBanned
        if (!oldBanned && newBanned) {
            importPersistenceLogger.info {
                "Marking user: ${value.hr} -> ${xdUser.info} as banned"
            }
        }
    }

    private fun sendToHub(xdUser: XdUser, externalId: String): XdUser {
        importGroupsAndUsersLogger.trace {
            "Sending to Hub user ${xdUser.info}"
        }

        // Timing state is shared across all users of the import, so each export's duration
        // influences the pause before the next one.
        val hsv = importContext.hubSyncVariables
        val currentPauseDuration = systemTimeService.getNow() - hsv.lastUserExportEnd
        // The wait is the adaptive pause minus the time already elapsed since the last export
        // ended, clamped at 0; with a pause of 1000 ms and 300 ms elapsed the thread sleeps 700
        // ms.
        val timeToWait = max(0L, hsv.adaptiveIncrease - currentPauseDuration)
        if (timeToWait > 0) {
            importGroupsAndUsersLogger.trace {
                "Will wait another $timeToWait millis before exporting a user. Has already been waiting for $currentPauseDuration"
            }
        }
        Thread.sleep(timeToWait)
        val start = systemTimeService.getNow()
        val userFromHub = ringImporter.importUser(xdUser)
        flush() // make pending changes visible to the lookup below
        // Timing statistics change only when imported user data with this external id exists after
        // the flush; otherwise the previous values are kept.
        if (XdImportedUserData.findByExternalId(externalId) != null) {
            // The previous duration is taken from the old start and end before they are
            // overwritten.
            hsv.preLastUserExportDuration = hsv.lastUserExportEnd - hsv.lastUserExportStart
            hsv.lastUserExportStart = start
            hsv.lastUserExportEnd = systemTimeService.getNow()

            // Exports that slow down by more than INACCURACY ms raise the pause; otherwise it shrinks by
            // 500 ms and never goes below 0. For example, a previous export of 1000 ms and a
            // current one of 1500 ms gives 1500 - 1000 + 500 = 1000 ms before the next user.
            if (hsv.lastUserExportEnd - hsv.lastUserExportStart > hsv.preLastUserExportDuration + INACCURACY) {
                hsv.adaptiveIncrease =
                    hsv.lastUserExportEnd - hsv.lastUserExportStart - hsv.preLastUserExportDuration + 500
            } else {
                hsv.adaptiveIncrease = max(0L, hsv.adaptiveIncrease - 500)
            }

            // A pause above 120000 ms throws and stops the import instead of waiting longer.
            if (hsv.adaptiveIncrease > 120000) {
                throw RuntimeException("Forced to wait for Hub to receive users for more than 2 minutes")
            }
            importGroupsAndUsersLogger.trace {
                "New adaptive increase: ${hsv.adaptiveIncrease}"
            }
        }
        return userFromHub
    }
}
