package com.sydalia.infra.tree.core.technology;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.web.setup.components.RegisteredProductWeb;

/**
 * Factory for the instance tree parameters that are common to all technologies.
 */
public class FactoryGeneralAdditionalParameters
{

	/**
	 * Create a new instance of the general additional parameters, the
	 * type of the instance depends on the given technology code.
	 * Each technology has it's own implementation for the produced instance.
	 * 
	 * @param technologyCode	The technology code represents the technology type for this instance
	 * @return                  The instance parameters object, based on the given technology code   
	 * @throws PssInternalException
	 */
	public GeneralAdditionalParameters produce(String technologyCode) throws PssInternalException
	{
		// Each check calls equals on the constant, so a null code matches nothing and falls to the
		// default.
		GeneralAdditionalParameters generalAdditionalParameters;
		
		//Check if we have a matching technology class implementation
		//for the given technology code, otherwise pick default class.
		if(RegisteredProductSqlServer.TECHNOLOGY_SQL.equals(technologyCode))
			generalAdditionalParameters = new SqlServerAdditionalParameters();
		else if(RegisteredProductSybase.TECHNOLOGY_SYBASE.equals(technologyCode))
			generalAdditionalParameters = new SybaseAdditionalParameters();
		else if(RegisteredProductWeb.TECHNOLOGY_WEB.equals(technologyCode))
			generalAdditionalParameters = new WebAdditionalParameters();
		else if(RegisteredProductOracle.TECHNOLOGY_ORACLE.equals(technologyCode))
			generalAdditionalParameters = new OracleAdditionalParameters();
		else if(RegisteredProductOracle.TECHNOLOGY_OA.equals(technologyCode))
			generalAdditionalParameters = new OaAdditionalParameters();
		else if(RegisteredProductInfrastructure.TECHNOLOGY_SIEBEL.equals(technologyCode))
			generalAdditionalParameters = new SiebelAdditionalParameters();
		else if(RegisteredProductInsight.TECHNOLOGY_TUXEDO.equals(technologyCode))
			generalAdditionalParameters = new TuxedoAdditionalParameters();
		else if(RegisteredProductJ2ee.TECHNOLOGY_J2EE.equals(technologyCode))
			generalAdditionalParameters = new J2eeAdditionalParameters();
		else
			generalAdditionalParameters = new GeneralAdditionalParameters();
		
		// Unknown codes get the base class, which records only the INSTALLATIONS list.
		return generalAdditionalParameters;
	}
}
