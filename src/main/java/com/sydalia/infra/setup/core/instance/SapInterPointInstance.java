/*
 * Attaches a SAP interpoint to a DB2, SQL Server or Oracle database instance. The instance's
 * technology selects the product and SAP installation code, and any other technology throws
 * InfraException. handleFromInstaller is the entry point for a setup process. It takes the
 * database instance from an app-tier process with a collector and then installs or removes the
 * interpoint. Removal happens in uninstall mode or when the add-on parameter is false.
 */
package com.sydalia.infra.setup.core.instance;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class SapInterPointInstance extends InterPointInstance
{
    public SapInterPointInstance(DbInstance majorInstance)
    {
        super(majorInstance);
    }
    
    private ProductCode getSapInterPointProductCode() throws PssInternalException
    {
        // The three technologies are checked in the same order here as in
        // getSapInterPointInstallationCode, so product and installation always come from the same
        // branch.
        if (RegisteredProductDb2.TECHNOLOGY_DB2.equals(m_databaseInstance.getTechnology().getCode()))
            return RegisteredProductDb2.PRODUCT_CODE;
        
        if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(m_databaseInstance.getTechnology().getCode()))
            return RegisteredProductSqlServer.PRODUCT_CODE;
        
        if (RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(m_databaseInstance.getTechnology().getCode()))
            return RegisteredProductOracle.PRODUCT_CODE;

        
        throw new InfraException(null, "instance is not supported for sap inter point " + m_databaseInstance.getNiceDescription());
    }
    
    private InstallationCode getSapInterPointInstallationCode() throws PssInternalException
    {
        // DB2 uses its own SAP inter point installation code, while SQL Server and Oracle use
        // their SAP installation codes.
        if (RegisteredProductDb2.TECHNOLOGY_DB2.equals(m_databaseInstance.getTechnology().getCode()))
            return RegisteredProductDb2.INSTALLATION_SAP_INTER_POINT;
        
        if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(m_databaseInstance.getTechnology().getCode()))
            return RegisteredProductSqlServer.INSTALLATION_SAP;
        
        if (RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(m_databaseInstance.getTechnology().getCode()))
            return RegisteredProductOracle.INSTALLATION_SAP;

        throw new InfraException(null, "instance is not supported for sap inter point " + m_databaseInstance.getNiceDescription());
    }
    
    @Override
    protected InstallationCode getInterPointInstallation() throws PssInternalException
    {
        return getSapInterPointInstallationCode();
    }

    @Override
    protected ProductCode getInterPointProduct() throws PssInternalException
    {
        return getSapInterPointProductCode();
    }

    @Override
    protected TechnologyCode getTechnologyCode() throws PssInternalException
    {
        return RegisteredProductInfrastructure.TECHNOLOGY_SAP_INTERPOINT;
    }

    /**
     * The process must be a SetupProcessAppTierWithCollector; any other type fails at the cast.
     */
    public static void handleFromInstaller(SetupProcess process, String addonParameterName, String sapInstanceNameParameter) throws PssInternalException
    {
        SetupProcessAppTierWithCollector processAppTier = (SetupProcessAppTierWithCollector)process;
        DbInstance dbInstance = processAppTier.getDbInstance();

        SapInterPointInstance pointInstance = new SapInterPointInstance(dbInstance);
        
        boolean installSapInterPoint = process.getParameters().getParameterValueAsBoolean(addonParameterName, true);
        // Example: in install mode with the add-on parameter false, an existing SAP interpoint is
        // removed; if none exists, uninstall returns without change.
        if (process.getMode() instanceof SetupModeUninstall || !installSapInterPoint)
            pointInstance.uninstall();
        else
        {
            // The SAP instance name is read only on the install path, so uninstall does not need
            // that parameter.
            String sapInstanceName = process.getParameters().getParameterValue(sapInstanceNameParameter, true);
            // Installs with informing on, placing the installation on the process's collector
            // database server.
            pointInstance.install(true, processAppTier.getCollectorDbServer(), sapInstanceName);
        }
    }
}
