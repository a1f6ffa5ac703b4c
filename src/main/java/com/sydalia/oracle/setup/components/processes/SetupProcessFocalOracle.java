/*
 * Configures the focal setup for the Oracle product. It reports the Oracle product code, adds
 * Oracle-specific collection entries after the inherited ones, and declares a single mandatory
 * unique focal component produced with the focal-server-machine-name parameter key. The PW
 * limitation entry is checked against the Oracle focal type and an Oracle database type.
 */
package com.sydalia.oracle.setup.components.processes;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntries;
import com.sydalia.infra.setup.core.collection.entries.predefined.focal.EntryFocalPwLimitation;
import com.sydalia.infra.setup.core.components.ComponentInstallation;
import com.sydalia.infra.setup.core.components.ComponentsInstallations;
import com.sydalia.infra.setup.core.components.FactoryComponentInstallation;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.entries.focal.EntryOracleFocalDefaultServer;
import com.sydalia.oracle.setup.components.entries.focal.EntryOracleFocalDependencies;
import com.sydalia.oracle.setup.components.entries.focal.EntryOracleFocalSupportMatrix;
import com.sydalia.pw.setup.components.types.dbtype.DbTypeOracle;
import com.sydalia.shared.exception.PssInternalException;

public class SetupProcessFocalOracle extends SetupProcessIndepthFocal {
    @Override
    public ProductCode getFocalProductCode() {
        return RegisteredProductOracle.PRODUCT_CODE;
    }

    @Override
    public CollectionEntries getCollectionEntries() throws PssInternalException {
        // The base focal entries come first; the Oracle default-server, support-matrix, dependency
        // and PW-limitation entries are appended after them.
        final CollectionEntries entries = super.getCollectionEntries();
        entries.addEntry(new EntryOracleFocalDefaultServer(this));
        entries.addEntry(new EntryOracleFocalSupportMatrix(this));
        entries.addEntry(new EntryOracleFocalDependencies(this));
        entries.addEntry(new EntryFocalPwLimitation(this, RegisteredProductOracle.TYPE_FOCAL, new DbTypeOracle()));
        return entries;
    }

    @Override
    protected ComponentsInstallations getComponents() throws PssInternalException {
        final ComponentsInstallations componentsInstallations = new ComponentsInstallations();

        final FactoryComponentInstallation factoryComponentInstallation = new FactoryComponentInstallation();
        // Unlike the OA app-tier process, which uses produceMandatoryCollector, this uses
        // produceMandatoryUnique and passes the focal-server-machine-name key; it yields the
        // single component this process declares.
        final ComponentInstallation componentInstallation = factoryComponentInstallation.produceMandatoryUnique(this, RegisteredProductOracle.TYPE_FOCAL, "focal-server-machine-name");
        componentsInstallations.addComponentInstallation(componentInstallation);

        return componentsInstallations;
    }
}
