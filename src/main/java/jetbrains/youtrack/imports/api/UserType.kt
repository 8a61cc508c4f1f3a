/*
 * Lists the kinds of user a User may carry as its optional userType.
 */
package jetbrains.youtrack.imports.api

enum class UserType {
    REPORTER, STANDARD_USER, AGENT
}
