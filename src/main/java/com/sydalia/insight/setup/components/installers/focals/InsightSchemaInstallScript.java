/*
 * Configures the base schema script for the Insight product with a schema code of "IS" followed by
 * the given product code, so "ABC" gives "ISABC". Only the schema code uses that product code,
 * since the base class is always given the Insight product code. In edit mode it looks up the
 * existing focal add-on record for the component's product. When none is found, it forces the
 * install step to run; otherwise the base class setting is left as is.
 */
package com.sydalia.insight.setup.components.installers.focals;

import com.sydalia.infra.db.DbProductAddOn;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeEdit;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.pw.setup.components.utils.SchemaInstallScript;
import com.sydalia.shared.exception.PssInternalException;

public class InsightSchemaInstallScript extends SchemaInstallScript {
    public InsightSchemaInstallScript(SetupProcess setupProcess, String indepthProductCode, ComponentInstallation componentInstallation) throws PssInternalException {
        super(setupProcess, RegisteredProductInsight.PRODUCT_CODE, componentInstallation);
        String schemaCode = "IS" + indepthProductCode;
        setSchemaCode(schemaCode);

        if(setupProcess.getMode() instanceof SetupModeEdit) {
            DbProductAddOn currentProductAddons = DbProductAddOn.load(setupProcess.getProxy(), componentInstallation.getComponentInstallationType().getProductCode(), RegisteredProductInsight.TYPE_FOCAL.getProductCode(), InstallationCode.FOCAL, false);

            if(currentProductAddons == null) {
                setRunInstall(true);
            }
        }
    }
}
