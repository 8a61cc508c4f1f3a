package jetbrains.youtrack.imports.runtime

/**
 * Private to this file and never read by any code shown here.
 */
private const val INACCURACY = 100
