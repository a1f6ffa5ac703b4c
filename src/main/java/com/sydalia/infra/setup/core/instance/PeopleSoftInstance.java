/*
 * Attaches a PeopleSoft interpoint to an Oracle or SQL Server database instance. The database
 * instance's technology selects the matching product and PeopleSoft installation code. Any other
 * technology throws InfraException, so install and uninstall fail before they create or delete any
 * record.
 */
package com.sydalia.infra.setup.core.instance;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;

public class PeopleSoftInstance extends InterPointInstance
{
    public PeopleSoftInstance(DbInstance majorInstance)
    {
        super(majorInstance);
    }
    
    private InstallationCode getPeoplesoftInstallationCode() throws PssInternalException
    {
        // Oracle and SQL Server each map to their own PeopleSoft installation code; this check
        // must match the one in getInterPointProduct.
        if (RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(m_databaseInstance.getTechnology().getCode()))
            return RegisteredProductOracle.INSTALLATION_PEOPLESOFT;
        
        if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(m_databaseInstance.getTechnology().getCode()))
            return RegisteredProductSqlServer.INSTALLATION_PEOPLESOFT;
        
        // Reached for any database technology other than Oracle or SQL Server; the message
        // includes the instance's description.
        throw new InfraException(null, "instance is not supported for peoplesoft " + m_databaseInstance.getNiceDescription());
    }
    
    @Override
    protected InstallationCode getInterPointInstallation() throws PssInternalException
    {
        return getPeoplesoftInstallationCode();
    }

    @Override
    protected ProductCode getInterPointProduct() throws PssInternalException
    {
        // The product is that of the database technology itself, found by the same two checks as
        // the installation code.
        if (RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(m_databaseInstance.getTechnology().getCode()))
            return RegisteredProductOracle.PRODUCT_CODE;
        
        if (RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(m_databaseInstance.getTechnology().getCode()))
            return RegisteredProductSqlServer.PRODUCT_CODE;
        
        throw new InfraException(null, "instance is not supported for peoplesoft " + m_databaseInstance.getNiceDescription());
    }

    @Override
    protected TechnologyCode getTechnologyCode() throws PssInternalException
    {
        // Fixed for every database technology; isInstalled and uninstall match dependencies on
        // this code.
        return RegisteredProductInfrastructure.TECHNOLOGY_PEOPLESOFT;
    }
}
