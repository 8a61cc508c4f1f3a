/*
 * Finds or creates users, projects and user groups during an import, exporting newly created ones
 * to Hub through ringImporter. A new user is exported only after a pause that adapts to how long
 * earlier exports took. The timing for that pause is kept in importContext.hubSyncVariables, which
 * every export reads and some exports update. Projects are matched by external id, then by key,
 * and are otherwise built from the default template under a name no other project uses. Groups are
 * matched by name; missing ones are created and exported, and when a project is given, the group
 * is tied to it with a role.
 */
package jetbrains.youtrack.imports.api

import jetbrains.jetpass.pojo.api.authority.profile.LoginUtils
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.core.legacy.flush
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.user.PasswordGenerator
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.findUniqueName
import jetbrains.youtrack.imports.persistence.XdImportedUserData
import jetbrains.youtrack.imports.persistence.findByExternalId
import jetbrains.youtrack.imports.persistence.getExternalId
import jetbrains.youtrack.imports.persistence.ringImporter
import jetbrains.youtrack.imports.persistence.setExternalId
import jetbrains.youtrack.imports.runtime.importContext
import jetbrains.youtrack.imports.runtime.importLogger as logger
import jetbrains.youtrack.persistent.UserDataFactory
import jetbrains.youtrack.persistent.XdDeletedUser
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.timetracking.persistence.getTimeTrackingSettings
import jetbrains.charisma.persistent.defaultProjectTemplate
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.toXd
import org.apache.commons.codec.digest.DigestUtils
import kotlin.math.max

/**
 * Milliseconds of slack allowed before an export counts as slower than the one before it.
 */
private const val INACCURACY = 100

/**
 * Without a factory this returns the deleted-user placeholder and creates nothing. Otherwise it
 * returns a matching user or a new one. The banned flag can only be turned on here: an existing
 * ban stays even when banned is false.
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdUser.Companion.findOrCreate(login: String, email: String?, displayName: String?, banned: Boolean, userDataFactory: UserDataFactory?): XdUser {
    logger.trace { "User lookup: login='$login', email='$email', displayName='$displayName'" }
    if (userDataFactory == null) {
        logger.debug { "No UserData factory provided to find or create user '$login', will use DeletedUser" }
        return XdDeletedUser.get()
    }
    // too short logins are extended with a part of their md5 hash
    val goodLogin = if (login.length < 3) {
        // For example, "ab" becomes "ab_" followed by the first five hex digits of its MD5 hash,
        // so the login is no longer under three characters.
        login + "_" + DigestUtils.md5Hex(login).substring(0, 5)
    } else login
    val fixedLogin = LoginUtils.fix(goodLogin)!!

    // When an email is given, a user whose email or fixed login matches counts as the same user.
    val findQuery = if (email != null) XdUser.filter { it.email.eq(email) or it.login.eq(fixedLogin) }
    else XdUser.filter { it.login eq fixedLogin }
    val findOrCreateAndImport = {
        logger.info { "Creating user: login='$login', email='$email', displayName='$displayName'" }
        flush()
        val user = XdUser.findOrNew(findQuery) {
            this.login = fixedLogin
            this.email = email
            password = PasswordGenerator.generate()
            fullName = if (displayName.isNullOrBlank()) login else displayName!!
        }
        if (user.isNew) {
            user.register()
            val userData = userDataFactory.createUserData()?.apply { this.user = user }
            // The external id comes from the imported user data's id if there is one, then from
            // the user data's login, and last from the raw login passed in rather than the padded
            // one.
            val externalId = (userData as? XdImportedUserData)?.id
                    ?: userData?.login
                    ?: login
            logger.info { "Sending '$login' user with external id $externalId to Hub" }
            user.sendToHub(externalId)
        }
        logger.info { "Successfully created user '$login'" }
        user
    }
    // The lambda runs only when the query finds no user, so existing users are never registered or
    // exported again.
    val result = findQuery.firstOrNull() ?: findOrCreateAndImport()
    val newBanned = result.banned || banned
    if (result.banned != newBanned)
        logger.info { "Marking user '$login' as banned" }
    result.banned = newBanned
    return result
}


/**
 * This sleeps until adaptiveIncrease milliseconds have passed since the previous export ended,
 * then exports. The timing state is updated only when externalId matches an existing
 * XdImportedUserData record.
 */
private fun XdUser.sendToHub(externalId: String?): XdUser {
    val hsv = importContext.hubSyncVariables

    val currentPauseDuration = System.currentTimeMillis() - hsv.lastUserExportEnd
    // For example, with adaptiveIncrease at 1500 and 600 ms since the last export ended, the wait
    // is 900 ms. A negative difference is clamped to 0.
    val timeToWait = max(0L, hsv.adaptiveIncrease - currentPauseDuration)

    if (timeToWait > 0) {
        logger.debug { "Will wait another $timeToWait millis before exporting a user. Has already been waiting for $currentPauseDuration" }
    }

    Thread.sleep(timeToWait)

    val start = System.currentTimeMillis()
    val xdUser = ringImporter.importUser(this.entity).toXd<XdUser>()
    flush()

    if (externalId?.let { XdImportedUserData.findByExternalId(it) } != null) {
        // The previous export's duration is saved before its start and end are overwritten.
        hsv.preLastUserExportDuration = hsv.lastUserExportEnd - hsv.lastUserExportStart
        hsv.lastUserExportStart = start
        hsv.lastUserExportEnd = System.currentTimeMillis()

        // For example, if the previous export took 1000 ms and this one took 1200 ms, then 1200 >
        // 1100, so adaptiveIncrease becomes 1200 - 1000 + 500 = 700. Had it taken 1050 ms,
        // adaptiveIncrease would instead drop by 500, but not below 0.
        if (hsv.lastUserExportEnd - hsv.lastUserExportStart > hsv.preLastUserExportDuration + INACCURACY) { // took longer than expected
            hsv.adaptiveIncrease = hsv.lastUserExportEnd - hsv.lastUserExportStart - hsv.preLastUserExportDuration + 500 // increase 500ms more
        } else hsv.adaptiveIncrease = max(0L, hsv.adaptiveIncrease - 500) // decrease by 500ms

        // If the required pause grows past two minutes, the import stops with an exception.
        if (hsv.adaptiveIncrease > 120_000) throw RuntimeException("Forced to wait for Hub to receive users for more than 2 minutes")
        logger.trace { "New adaptive increase: ${hsv.adaptiveIncrease}" }
    }

    return xdUser
}

/**
 * A project found by external id is returned as is. A project found by key takes this external id,
 * unless it already has one, in which case this throws. Otherwise a new project is created.
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdProject.Companion.findOrCreate(externalId: String, name: String, key: String, description: String?, lead: XdUser): XdProject {
    logger.trace { "Project lookup: externalId='$externalId', name='$name', key='$key'" }
    val projectByExternalId = XdProject.findByExternalId(externalId)
    if (projectByExternalId != null) {
        logger.trace { "Found project by externalId '$externalId'" }
        return projectByExternalId
    }

    val projectByKey = XdProject.findByKey(key)
    if (projectByKey != null) {
        if (projectByKey.getExternalId() != null) {
            throw createException(null, "EntitiesImporter.Error_importing_project_with_key_{0}_a_project_with_this_key_has_already_been_imported_earlier_and_has_external_id_{1}", key, externalId)
        }
        logger.debug { "Found project by key '$key', will assign externalId '$externalId'" }
        projectByKey.setExternalId(externalId)
        return projectByKey
    }
    flush()

    // The lambda tells findUniqueName whether a candidate name is free, meaning no project already
    // has it.
    val newName = findUniqueName(name, localizer.localizedMsg("EntitiesImporter.project")) { newName ->
        XdProject.query(XdProject::name eq newName).isEmpty
    }
    if (newName != name)
        logger.info { "Found unique name $newName instead of $name" }

    logger.info { "Creating project: externalId='$externalId', name='$newName', key='$key'" }
    val pb = defaultProjectTemplate.getProjectBuilder()
            .withName(newName)
            .withShortName(key)
            .withLeader(lead)
    val project = pb.buildProject().apply {
        this.description = description
    }
    // The external id is set on the project returned from Hub only when that project has none.
    val res = ringImporter.importProject(project.entity).toXd<XdProject>().apply {
        if (this.getExternalId().isNullOrEmpty())
            this.setExternalId(externalId)
    }
    flush()

    // Time tracking is switched on for every project created here.
    res.getTimeTrackingSettings().apply { enabled = true }
    flush()

    logger.info { "Successfully created project '$name'($key)" }
    return res
}

/**
 * Shorthand for a group with no project and no role.
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdUserGroup.Companion.findOrCreate(name: String) = findOrCreate(name, null, null)

/**
 * For an existing group, a given project leads to importTeam, and its result is returned instead
 * of the group found by name.
 */
@ApiMethod(scopes = [ApiScope.PLUGIN])
fun XdUserGroup.Companion.findOrCreate(name: String, project: XdProject?, role: XdRole?): XdUserGroup {
    logger.trace { "UserGroup lookup: name='$name', project='${project?.shortName}', role='${role?.name}'" }
    val xdUserGroup = XdUserGroup.all().filter { it.name.eq(name) }.firstOrNull()
    return if (xdUserGroup == null) {
        logger.info { "Creating user group '$name'" }
        flush()
        val newUserGroup = XdUserGroup.new(name)
            .let {

                if (project == null) {
                    logger.info { "Exporting user group '$name' to Hub" }
                    ringImporter.importGroup(it.entity).toXd<XdUserGroup>()
                } else {
                    // A project without a role fails with IllegalArgumentException after the group
                    // is created but before it is exported.
                    requireNotNull(role, { "Role can not be null if project is not null" })
                    logger.info { "Exporting user group '$name' to Hub with role '${role!!.name}' in project '${project.name}'" }
                    ringImporter.importGroup(it.entity, project.entity, role.entity).toXd<XdUserGroup>()
                }
            }
        flush()
        logger.info { "Successfully created user group '$name'" }
        newUserGroup
    } else {
        if (project != null) {
            requireNotNull(role, { "Role can not be null if project is not null" })
            ringImporter.importTeam(xdUserGroup.entity, project.entity, role!!.entity).toXd<XdUserGroup>()
        } else {
            logger.trace { "Found existing UserGroup by name '$name'" }
            xdUserGroup
        }
    }
}
