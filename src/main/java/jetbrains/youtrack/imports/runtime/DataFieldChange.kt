package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.FieldValue

/**
 * Null values for added or removed values may not be provided at all.
 */
data class DataFieldChange<F: FieldValue>(
    val removedValues: Iterable<F>?,
    val addedValues: Iterable<F>?
)
