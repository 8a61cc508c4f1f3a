/*
 * Common contract for finders mapping an import document to its stored project document, or null.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.Document

abstract class ImportFinderXdProjectDocument<T : XdProjectDocument> {
    abstract fun findXdProjectDocument(document: Document): XdProjectDocument?
}
