// Stand-in for the host's persistence constants.
package jetbrains.youtrack.core.persistent

const val MAX_NAME_LENGTH = 255
