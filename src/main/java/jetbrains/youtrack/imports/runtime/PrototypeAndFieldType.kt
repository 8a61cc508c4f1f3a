/*
 * Pairs a custom field prototype with its import field type as one value with value equality.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.youtrack.imports.api.FieldType

data class PrototypeAndFieldType(val prototype: XdCustomFieldPrototype, val fieldType: FieldType)
