/*
 * Scripting context for imports that raises the network response size limit and supplies the
 * localized message shown when that limit is exceeded.
 */
package jetbrains.youtrack.imports.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.maintenance.MaintenanceUtil;
import jetbrains.exodus.entitystore.Entity;
import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.scripts.model.AbstractScriptingContext;

public class ImportContext extends AbstractScriptingContext {
    @Override
    public long getMaxNetworkBufferSize() {
        // The limit is the larger of ten times the base limit and the configured
        // maxUploadFileSize: with a 10 MB base and a 50 MB upload setting the result is 100 MB,
        // while a 200 MB setting gives 200 MB.
        return Math.max(super.getMaxNetworkBufferSize() * 10, ((Long) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("applicationMetaData")), "maxUploadFileSize", Long.class, null)).longValue());
    }

    public String getNetworkBufferExceededMessage() {
        return ((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImportContext.Response_size_exceeded_limit_of_{0}_You_can_increase_the_limit_using_The_Max_Upload_File_Size_in_General_settings", MaintenanceUtil.formatFileSizeNoParenthesis(getMaxNetworkBufferSize()));
    }
}
