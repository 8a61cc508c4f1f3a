package jetbrains.youtrack.imports.api

/**
 * The IssueFieldValues interface provides ability to provide field values in different representations: user defined or default string.
 */
interface IssueFieldValues
