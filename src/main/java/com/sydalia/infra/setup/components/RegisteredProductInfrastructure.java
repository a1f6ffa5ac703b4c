/*
 * Describes the infrastructure product to the setup framework: its product code, the technologies
 * and component installation types it offers, and the setup handler that runs its jobs. Static
 * helpers scan a server's installations and compare each product code with this product's code.
 * They report whether the server holds the infrastructure listener, whether it holds some other
 * product installation, or which installation is the infrastructure one. The codes and types are
 * shared static singletons, so the equality checks compare against these same instances.
 */
package com.sydalia.infra.setup.components;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.components.types.ComponentInstallationTypeBa;
import com.sydalia.infra.setup.components.types.ComponentInstallationTypeI3fp;
import com.sydalia.infra.setup.components.types.ComponentInstallationTypeMain;
import com.sydalia.infra.setup.components.types.InstallationCodeBa;
import com.sydalia.infra.setup.components.types.InstallationCodeMain;
import com.sydalia.infra.setup.components.types.ProductCodeInfrastructure;
import com.sydalia.infra.setup.components.types.TechnologyCodePeopleSoft;
import com.sydalia.infra.setup.components.types.TechnologyCodeSapInterPoint;
import com.sydalia.infra.setup.components.types.TechnologyCodeStorage;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.siebel.setup.components.types.TechnologyCodeSiebel;

/**
 * Infrastructure product installation.
 */
public class RegisteredProductInfrastructure extends RegisteredProduct
{
	/**
	 * Infrastructure installations are recognised by an equals comparison against this code.
	 */
	public final static ProductCodeInfrastructure PRODUCT_CODE= new ProductCodeInfrastructure();
	
	//technologies.
	public final static TechnologyCodeSiebel TECHNOLOGY_SIEBEL= new TechnologyCodeSiebel();
	public final static TechnologyCodeStorage TECHNOLOGY_STORAGE= new TechnologyCodeStorage();
	public final static TechnologyCodePeopleSoft TECHNOLOGY_PEOPLESOFT= new TechnologyCodePeopleSoft();
	public final static TechnologyCodeSapInterPoint TECHNOLOGY_SAP_INTERPOINT= new TechnologyCodeSapInterPoint();
	
	//components installations types.
	public final static InstallationCodeBa INSTALLATION_BA= new InstallationCodeBa();
	public final static InstallationCodeMain INSTALLATION_MAIN= new InstallationCodeMain();
	
	//types.
	public final static ComponentInstallationTypeMain TYPE_MAIN= new ComponentInstallationTypeMain();
	/**
	 * TYPE_FOCAL is built from the I3fp installation type.
	 */
	public final static ComponentInstallationTypeI3fp TYPE_FOCAL= new ComponentInstallationTypeI3fp();
	public final static ComponentInstallationTypeBa TYPE_BA= new ComponentInstallationTypeBa();
	
	//############################# Methods ####################################
	
	public RegisteredProductInfrastructure()
	{
	}

	//################################## Implementation of RegisteredProduct ##################################
	
	@Override
	public ProductCode getProductCode()
	{
		// The same shared instance is returned on every call.
		return PRODUCT_CODE;
	}
	
  //################################## Support methods ##################################

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException 
	{
		// Three types are registered, in the order BA, focal, main.
		ComponentInstallationTypes componentInstallationTypes= new ComponentInstallationTypes();
		componentInstallationTypes.addType(TYPE_BA);
		componentInstallationTypes.addType(TYPE_FOCAL);
		componentInstallationTypes.addType(TYPE_MAIN);
		
		return componentInstallationTypes;
	}

	@Override
	public ProductSetupHandler getSetupHandler()
	{
		// Each call returns a new, stateless handler.
		return new ProductSetupHandlerInfrastructure();
	}
	
  //################################## Static support methods ##################################
	
	public static boolean containsProductInstallation(DbServer dbServer, boolean includeUnmonitored) throws PssInternalException
	{
		// False means "look for installations of other products", not for the infrastructure one.
		boolean listener= false;
		
		return containsInstallation(dbServer, listener, includeUnmonitored);
	}
	
	public static boolean containsListener(DbProxy dbProxy, String serverRef, boolean includeUnmonitored) throws PssInternalException
	{
		// The server is looked up by proxy and name. If no server matches, the result is false
		// rather than an exception.
		DbServer dbServer= DbServer.loadByProxyAndName(dbProxy, serverRef, false, false);
		if(dbServer == null) return false;
		return containsListener(dbServer, includeUnmonitored);
	}
	
	public static boolean containsListener(DbServer dbServer, boolean includeUnmonitored) throws PssInternalException
	{
		boolean listener= true;
		// True means "look for the infrastructure installation itself".
		return containsInstallation(dbServer, listener, includeUnmonitored);
	}
	
	/**
	 * Returns true on the first installation that matches the requested kind. With listener true,
	 * that is an installation with the infrastructure code. With listener false, it is an
	 * installation with any other code. For a server holding [infra, siebel], both modes return
	 * true. For [infra] alone, listener false skips the infra entry and returns false.
	 */
	private static boolean containsInstallation(DbServer dbServer, boolean listener, boolean includeUnmonitored) throws PssInternalException
	{
		for(DbInstallation dbInstallation : dbServer.getInstallations(includeUnmonitored))
		{
			ProductCode productCode= dbInstallation.getProduct().getProductCode();
			
			if(productCode.equals(PRODUCT_CODE))
			{
				if(listener)
					return true;
				// An infrastructure installation never counts as another product's installation.
				continue;
			}
			
			// Reaching this line means the installation is not infrastructure, which is a match
			// only when searching for other products.
			if(listener == false)
				return true;
		}
		
		//nothing found.
		return false;
	}
	
	/**
	 * Returns the first installation with the infrastructure code. With none found, it returns
	 * null when not mandatory and throws an InfraException naming the server when mandatory.
	 */
	public static DbInstallation getInfraInstallation(DbServer dbServer, boolean includeUnmonitored, boolean mandatory) throws PssInternalException
	{
		for(DbInstallation dbInstallation : dbServer.getInstallations(includeUnmonitored))
		{
			ProductCode productCode= dbInstallation.getProduct().getProductCode();
			
			if(productCode.equals(PRODUCT_CODE))
			{
				return dbInstallation;
			}
		}
		
		//nothing found.
		if(mandatory == false)
			return null;
		throw new InfraException(null, "missing infra installation on server "+dbServer.getName());
	}
	
  //################################## Technologies ##################################
	
	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException 
	{
		// Four technologies are offered: PeopleSoft, SAP InterPoint, Siebel and storage.
		TechnologiesCodes technologiesCodes= new TechnologiesCodes();
		technologiesCodes.add(TECHNOLOGY_PEOPLESOFT);
		technologiesCodes.add(TECHNOLOGY_SAP_INTERPOINT);
		technologiesCodes.add(TECHNOLOGY_SIEBEL);
		technologiesCodes.add(TECHNOLOGY_STORAGE);
		
		return technologiesCodes;
	}
}
