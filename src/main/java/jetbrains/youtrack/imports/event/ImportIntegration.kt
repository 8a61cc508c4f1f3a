/*
 * Presents an import plugin configuration as an Integration with the fixed name Import. The id,
 * type and url all read the configuration, so it must be non-null whenever they are read.
 */
package jetbrains.youtrack.imports.event

import jetbrains.youtrack.event.gaprest.impl.Integration
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import kotlinx.dnq.query.first

open class ImportIntegration(private val configuration: XdAbstractPluginConfiguration? = null) : Integration() {
    override val id: String
        get() = this.configuration!!.xdId
    override val name: String
        get() = "Import"
    /**
     * Takes the first non-widget configuration and requires it to be an
     * XdPluginEntryConfiguration; otherwise first() or the cast throws.
     */
    override val type: String
        get() = (this.configuration!!.nonWidgetConfigurations.first() as XdPluginEntryConfiguration).entry.fullName.toString()
    override val url: String?
        get() {
            val urlParam = this.configuration!!.getParameter("url")
            return if (urlParam == null) {
                null
            } else {
                // A url setting that is not a String raises a type-mismatch exception rather than
                // being converted.
                if (urlParam !is String) {
                    throw XdPluggedAttributeDeclaration.createException(
                            "XdPluggedAttributeDeclaration.Setting_type_mismatch_expected_{0}_actual_{1}",
                            String::class.java, urlParam.javaClass)
                }
                urlParam
            }
        }
}
