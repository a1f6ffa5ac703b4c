/*
 * Builds a database recommendation from the parameters of an SAP setup process. The detected
 * database type picks the technology, and the proxy configuration can veto it. The server comes
 * from db-server. The instance name comes from the server name for SQL Server and from
 * detected-sid otherwise. The parameter set combines instance data with SAP interpoint values
 * copied under the target tier's own parameter names. Server lookup is switched on for add(); any
 * early return in the constructor leaves no data, so add() does nothing.
 */
package com.sydalia.infra.setup.core.recommend;

import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.db2.setup.components.processes.SetupProcessAppTierDb2;
import com.sydalia.infra.applications.core.saperp.InterfaceSetupProcessWithSapInterpoint;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.oracle.setup.components.processes.SetupProcessTierOracle;
import com.sydalia.pw.setup.components.DbmsParameters;
import com.sydalia.shared.util.configuration.ProxyConfiguration;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sqlserver.setup.components.processes.SetupProcessTierSqlServer;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;

public class RecommendBySap extends RecommendAbstract
{
    /**
     * These constants are compared case-insensitively against detected-db-type and are also what
     * simulateRecommendDb returns, so a simulated value maps back to a technology.
     */
    private final static String DB_ORACLE           = "ORACLE";
    private final static String DB_SQL_SERVER       = "MSSQL";
    
    public RecommendBySap(DbInstance sourceInstance, SetupProcess sapProcess) throws PssInternalException
    {
        // This is set before any early return, but it only matters once setRecommendData has run.
        setLocateServer(true);
        if (!isRecommendStartAllowed(sapProcess))
        {
            return;
        }
        
        Parameters sapParameters = sapProcess.getParameters();
        
        // Returns null for an unrecognized database type; the trace is already logged inside
        // getDbTechnologyCode.
        TechnologyCode recommendedTechnology = getDbTechnologyCode(sapParameters);
        if (recommendedTechnology==null)
        {
            return;
        }
        
        ProxyConfiguration configuration = new ProxyConfiguration(sapProcess.getProxy());
        String logMessage = "skip recommendation - configuration not match the technology: "; 
        // The two configuration checks are independent. An Oracle-configured proxy rejects a
        // technology without Oracle support, and a SQL Server-configured proxy rejects one without
        // SQL Server support; each rejection logs the technology code and stops.
        if (configuration.isOracleEnvironment() && (!recommendedTechnology.isSupportForPwOracle()))
        {
            SetupLogger.trace(logMessage + recommendedTechnology.getCode());
            return;
        }
        if (configuration.isSqlServerEnvironment() && (!recommendedTechnology.isSupportForPwSqlServer()))
        {
            SetupLogger.trace(logMessage + recommendedTechnology.getCode());
            return;
        }
        
        String recommendedServerName = sapParameters.getParameterValue("db-server", true);
        // The instance name is derived from the raw db-server value, before setRecommendData
        // lowercases the server name.
        String recommendedInstanceName = getRecommendedInstance(recommendedTechnology, recommendedServerName, sapParameters);

        Parameters recommendedParameters = getRecommendedParameters(sapParameters, recommendedTechnology, recommendedServerName, recommendedInstanceName);
        
        setRecommendData(sourceInstance, recommendedTechnology, recommendedServerName, recommendedInstanceName, recommendedParameters);
    }
    
    /**
     * Builds a new Parameters object: first the instance name and machine-name entry, then the
     * interpoint values when the technology has an interpoint-capable tier process.
     */
    private Parameters getRecommendedParameters(Parameters sapParameters, TechnologyCode recommendedTechnologyCode, String recommendedServerName, String recommendedInstanceName) throws PssInternalException
    {
        Parameters recommendedParameters = new Parameters();
        
        // setup instance data
        setInstanceParameter(recommendedParameters, recommendedTechnologyCode, recommendedServerName, recommendedInstanceName);
        
        // setup sap interpoint parameters
        setInterpointParameters(recommendedParameters, recommendedTechnologyCode, sapParameters);
        
        return recommendedParameters;
    }
    
    private void setInstanceParameter(Parameters recommendedParameters, TechnologyCode recommendedTechnology, 
            String recommendedServerName, String recommendedInstanceName) throws PssInternalException
    {
        recommendedParameters.setParameter("instance-name", recommendedInstanceName);
        
        // SQL Server and Sybase take the server under instance-server-machine-name. Oracle and DB2
        // take it under collector-server-machine-name.
        if (recommendedTechnology.equals(RegisteredProductSqlServer.TECHNOLOGY_SQL)  || 
            recommendedTechnology.equals(RegisteredProductSybase.TECHNOLOGY_SYBASE))
        {
            recommendedParameters.setParameter("instance-server-machine-name", recommendedServerName);
        }
        else
        {
            recommendedParameters.setParameter("collector-server-machine-name", recommendedServerName);
        }
    }
    
    private void setInterpointParameters(Parameters recommendedParameters, TechnologyCode recommendedTechnologyCode, Parameters sapParameters) throws PssInternalException
    {
        // getSetupProcess returns null for Sybase, so a Sybase recommendation carries only the
        // instance parameters.
        InterfaceSetupProcessWithSapInterpoint sapInterpoint = getSetupProcess(recommendedTechnologyCode);
        if (sapInterpoint==null)
        {
            return;
        }
        // Copies six SAP values, each read from its SAP key and stored under the name that the
        // target tier's setup process defines. The add-on-installed flag is then set to true.
        setParameter(recommendedParameters, sapInterpoint.getParameterNameClientId(), "client-id", sapParameters);
        setParameter(recommendedParameters, sapInterpoint.getParameterNameApplicationServer(), "default-app-server", sapParameters);
        setParameter(recommendedParameters, sapInterpoint.getParameterNameSystemNumber(), "db-system-number", sapParameters);
        setParameter(recommendedParameters, sapInterpoint.getParameterNameSystemName(), "sap-system", sapParameters);
        setParameter(recommendedParameters, sapInterpoint.getParameterNameSapUser(), "sap-user", sapParameters);
        setParameter(recommendedParameters, sapInterpoint.getParameterNameSapEncryptedPassword(), "sap-encrypted-password", sapParameters);
        recommendedParameters.setParameter(sapInterpoint.getParameterNameAddonInstalled(), true);
    }
    
    /**
     * Reads getParameterName from the SAP parameters and stores the value in the recommendation
     * under setParameterName.
     */
    private void setParameter(Parameters recommendedParameters, String setParameterName, String getParameterName, Parameters sapParameters) throws PssInternalException
    {
        recommendedParameters.setParameter(setParameterName, sapParameters.getParameterValue(getParameterName, true));    
    }
    
    /**
     * Creates a tier setup process only so its interpoint parameter names can be queried; SQL
     * Server, Oracle and DB2 each map to their own tier process.
     */
    private InterfaceSetupProcessWithSapInterpoint getSetupProcess(TechnologyCode recommendedTechnologyCode)
    {
        if (recommendedTechnologyCode.equals(RegisteredProductSqlServer.TECHNOLOGY_SQL))
        {
            return new SetupProcessTierSqlServer();
        }
        if (recommendedTechnologyCode.equals(RegisteredProductOracle.TECHNOLOGY_ORACLE))
        {
            return new SetupProcessTierOracle();
        }
        if (recommendedTechnologyCode.equals(RegisteredProductDb2.TECHNOLOGY_DB2))
        {
            return new SetupProcessAppTierDb2();
        }
        return null;
    }

    /**
     * For SQL Server the instance name is the server name passed through EnhancedString.upper;
     * every other technology uses the SAP detected-sid value.
     */
    private String getRecommendedInstance(TechnologyCode recommendedTechnologyCode, String recommendedServerName, Parameters parameters) throws PssInternalException
    {
        if (recommendedTechnologyCode.equals(RegisteredProductSqlServer.TECHNOLOGY_SQL))
        {
            return EnhancedString.upper(recommendedServerName);
        }
        return parameters.getParameterValue("detected-sid", true);
    }
    
    /**
     * Used for simulation: an Oracle environment on the proxy yields "ORACLE", and anything else
     * yields "MSSQL". Both match inputs that getDbTechnologyCode accepts.
     */
    public static String simulateRecommendDb(DbProxy dbProxy) throws PssInternalException
    {
        // support Simulation. In environment Oracle, the recommendation will be oracle site. in other cases - SQL Site.
        if (DbmsParameters.isOracleEnvironment(dbProxy))        
        {
            return DB_ORACLE;
        }
        
        return DB_SQL_SERVER;
    }
    
    private TechnologyCode getDbTechnologyCode(Parameters parameters) throws PssInternalException
    {
        // Matching ignores case, so "oracle" and "ORACLE" both give Oracle. Any value outside the
        // four known types is logged and yields null.
        String dbType = parameters.getParameterValue("detected-db-type", true);
        if (dbType.equalsIgnoreCase(DB_ORACLE))
        {
            return RegisteredProductOracle.TECHNOLOGY_ORACLE;
        }
        if (dbType.equalsIgnoreCase("DB2"))
        {
            return RegisteredProductDb2.TECHNOLOGY_DB2;
        }
        if (dbType.equalsIgnoreCase(DB_SQL_SERVER))
        {
            return RegisteredProductSqlServer.TECHNOLOGY_SQL;
        }
        if (dbType.equalsIgnoreCase("SYBASE"))
        {
            return RegisteredProductSybase.TECHNOLOGY_SYBASE;
        }
        
        SetupLogger.trace("skip recommendation - unknown db type " + dbType);
        return null;
    }
    
    /**
     * Reason resource stored with each SAP-based recommendation record.
     */
    @Override
    protected int getReasonResource() throws PssInternalException
    {
        return 11246;
    }
}
