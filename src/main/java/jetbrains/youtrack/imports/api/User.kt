/*
 * Describes a user as an identifiable field value of type USER, extending UserInfo with an id,
 * optional full name and email, and a user type.
 */
package jetbrains.youtrack.imports.api

/**
 * banned and deleted default to false, so a user built only from id and name reports neither flag.
 */
class User(
    override val id: String,
    name: String,
    val fullName: String? = null,
    val email: String? = null,
    val banned: Boolean = false,
    val deleted: Boolean = false,
    val userType: UserType? = null
) : UserInfo(name), Identifiable, FieldValue {
    override val type = FieldType.USER

    override fun toString(): String {
        return "User(id=$id, name=$name, fullName=$fullName, email=$email, banned=$banned, deleted=$deleted, userType=$userType, type=$type)"
    }
}
