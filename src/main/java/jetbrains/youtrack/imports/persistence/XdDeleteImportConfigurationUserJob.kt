/*
 * Defines a stored user job that deletes an import configuration. Creating the job marks its
 * linked configuration as no longer pending. Running the job, inside a silent transaction, picks
 * either that configuration or its effective parent. It then deletes the external references and
 * imported user data that point at the chosen configuration, in batches, and finally deletes the
 * configuration itself.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.charisma.executor.SilentTransactionalUserActionJob
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.executor.PersistentUserActionJob
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.imports.model.pendingPluginUsages
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdExternalReference
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import jetbrains.youtrack.scripts.persistent.effectiveParent
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_1

open class XdDeleteImportConfigurationUserJob(entity: Entity) : XdUserJob(entity) {
    companion object : XdNaturalEntityType<XdDeleteImportConfigurationUserJob>("DeleteImportConfigurationUserJob", TransientStoreContainer) {
        /**
         * doInit runs on the new entity before the caller's init block, so any values the caller
         * sets are applied last.
         */
        override fun new(init: XdDeleteImportConfigurationUserJob.() -> Unit) =
                super.new {
                    doInit(this)
                    init()
                }

        private inline fun <reified T : XdEntity> removeEntities(query: XdQuery<T>) {
            processInBatchesReducingSequence(query, "Processed %d ${query.entityType.entityType}") {
                it.delete()
            }
        }
    }

    /**
     * This is null until set, and the CLEAR policy empties it when the configuration is deleted,
     * so every use below checks for null.
     */
    var configuration by xdLink0_1(XdImportConfiguration, onDelete = OnDeletePolicy.CLEAR)

    override fun onCreate() {
        super.onCreate()
        configuration?.let { configuration ->
            pendingPluginUsages.notPending(configuration)
        }
    }

    /**
     * For example, with parent P and children A and B, deleting A finds B and removes only A; a
     * later job for B finds no other child and removes P instead.
     */
    override fun getJob(): PersistentUserActionJob<*>? = SilentTransactionalUserActionJob(this) { job ->
        job.configuration?.let { configuration ->
            configuration.effectiveParent.let { effectiveParent ->
                // The shared parent is removed only when no other import still refers to it
                if (XdAbstractPluginConfiguration.query(XdAbstractPluginConfiguration::parentConfiguration eq effectiveParent)
                                .asSequence()
                                .any { it != configuration }) {
                    deleteConfiguration(configuration)
                } else {
                    deleteConfiguration(effectiveParent)
                }
            }
        }
    }

    /**
     * The dependent references and imported user data are deleted before the configuration entity
     * itself.
     */
    private fun deleteConfiguration(config: XdPluginConfiguration) {
        XdExternalReference.query(XdExternalReference::configuration eq config).let { query ->
            processInBatchesReducingSequence(query, "Processed %d ${query.entityType.entityType}") {
                it.delete()
            }
        }
        XdImportedUserData.query(XdImportedUserData::integration eq config).let { query ->
            processInBatchesReducingSequence(query, "Processed %d ${query.entityType.entityType}") {
                it.delete()
            }
        }
        config.delete()
    }

    /**
     * If the link has been cleared, the name ends with the text "null".
     */
    override fun generateName() = "Delete import configuration ${configuration?.xdId}"

}
