/*
 * Pairs the removed and added values of one field change; either side may be null.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.FieldValue

internal data class FieldChangePresentation<F: FieldValue>(val removedValues: Iterable<F>?, val addedValues: Iterable<F>?)
