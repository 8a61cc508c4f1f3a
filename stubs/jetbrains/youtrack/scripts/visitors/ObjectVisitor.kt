// Stand-in for the host's visitors that turn a script's exports into pluggable objects.
package jetbrains.youtrack.scripts.visitors

import jetbrains.youtrack.scripts.persistence.ScriptFullName

/** Visits the exports whose name is one of [types]. */
abstract class ObjectVisitor<T, V>(val types: Set<String>) {
    /** Visitors of higher priority are asked first. */
    open fun getPriority(): Int = 0

    abstract fun visit(o: V, ctx: VisitingContext): T

    class VisitingContext(val scriptFullName: ScriptFullName, val exportName: String)
}

/** Marks a visitor of a script's top-level exports. */
interface TopLevelVisitor
