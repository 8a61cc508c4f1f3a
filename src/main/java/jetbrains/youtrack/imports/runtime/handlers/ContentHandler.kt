/*
 * Treats the "content" field the same way as a description field.
 */
package jetbrains.youtrack.imports.runtime.handlers

class ContentHandler : AbstractDescriptionHandler("content")
