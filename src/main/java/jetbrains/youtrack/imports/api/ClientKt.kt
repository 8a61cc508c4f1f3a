package jetbrains.youtrack.imports.api

val IMPORT_USER = User("IMPORT_USER", "IMPORT_USER")

val DUMB_ID = "111"

val ALL_USERS_GROUP = UserGroup("<ALL_USERS>", "<ALL_USERS>")

fun findType(typeName: String): FieldType? {
    // The spelling "date and time" is mapped explicitly; any other name must equal a typeName
    // exactly, else null.
    return if (typeName == "date and time") FieldType.DATE_AND_TIME
    else FieldType.values().firstOrNull { it.typeName == typeName }
}
