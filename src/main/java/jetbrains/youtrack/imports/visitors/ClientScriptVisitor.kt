/*
 * Turns top-level script objects named Client into client factories. Each visited GraalVM value is
 * wrapped together with the full name of the script that defined it.
 */
package jetbrains.youtrack.imports.visitors

import jetbrains.youtrack.imports.model.PluggableClientFactory
import jetbrains.youtrack.scripts.visitors.ObjectVisitor
import jetbrains.youtrack.scripts.visitors.TopLevelVisitor
import org.graalvm.polyglot.Value
import org.springframework.stereotype.Component

@Component
class ClientScriptVisitor : ObjectVisitor<PluggableClientFactory, Value>(setOf("Client")), TopLevelVisitor {
    override fun getPriority(): Int {
        return 100
    }

    /**
     * The value is not inspected here; the factory receives it as is.
     */
    override fun visit(o: Value, ctx: VisitingContext): PluggableClientFactory {
        return PluggableClientFactory(ctx.scriptFullName, o)
    }
}
