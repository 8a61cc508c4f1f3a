package jetbrains.youtrack.imports.runtime

// Predefined fields come first in their declaration order, the rest follow by name
internal object PredefinedFirstComparator : Comparator<String> {
  override fun compare(o1: String, o2: String): Int {
    val order1 = findPredefinedField(o1)?.ordinal
    val order2 = findPredefinedField(o2)?.ordinal
    // A predefined field sorts before any other; two non-predefined names compare lexically.
    return if (order1 == null || order2 == null) {
      when {
        order1 != null -> -1
        order2 != null -> +1
        else -> o1.compareTo(o2)
      }
    } else {
      // Ordinals are small, so the subtraction cannot overflow.
      order1 - order2
    }
  }
}
