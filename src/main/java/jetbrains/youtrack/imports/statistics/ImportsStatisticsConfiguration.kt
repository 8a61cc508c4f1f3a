/*
 * Registers two statistics feature descriptions as Spring beans, one for imported articles and one
 * for starting an import, each built from a pair of string keys.
 */
package jetbrains.youtrack.imports.statistics

import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ImportsStatisticsConfiguration {
    @Bean
    open fun articleImported(): StatisticsFeatureDescription = StatisticsFeatureDescription("imports_article", "imported")

    @Bean
    open fun importStart(): StatisticsFeatureDescription = StatisticsFeatureDescription("import_to_youtrack", "start-import")
}
