/*
 * Groups a project document with its creation time and reporting user.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser

data class DInfo(
  val document: XdProjectDocument,
  val created: Long,
  val reporter: XdUser)
