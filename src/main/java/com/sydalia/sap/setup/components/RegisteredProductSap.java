/*
 * Registers SAP as a product with the setup framework. It exposes one shared instance of each
 * product, technology, installation and component-type code for other classes to compare against
 * or pass along. It lists the focal and collector component types and the single SAP technology,
 * and creates the SAP setup handler. It also reads a per-instance agent switch from the registry
 * and caches it for the life of the class.
 */
package com.sydalia.sap.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.sap.setup.components.types.ComponentInstallationTypeSapCollector;
import com.sydalia.sap.setup.components.types.ComponentInstallationTypeSapFocal;
import com.sydalia.sap.setup.components.types.InstallationCodeSapCollector;
import com.sydalia.sap.setup.components.types.ProductCodeSap;
import com.sydalia.sap.setup.components.types.TechnologyCodeSap;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

public class RegisteredProductSap extends RegisteredProduct{
	/**
	 * These constants are shared static instances. EntrySapGetServers passes TYPE_COLLECTOR to its
	 * base, EntrySapRunOnSapServer reads TYPE_FOCAL, and EntrySapInstanceNameValidate looks up
	 * instances by TECHNOLOGY_SAP.
	 */
	public static final ProductCodeSap PRODUCT_CODE = new ProductCodeSap();
	public static final TechnologyCodeSap TECHNOLOGY_SAP = new TechnologyCodeSap();

	public static final InstallationCodeSapCollector INSTALLATION_COLLECTOR = new InstallationCodeSapCollector();

	public static final ComponentInstallationTypeSapFocal TYPE_FOCAL = new ComponentInstallationTypeSapFocal();
	public static final ComponentInstallationTypeSapCollector TYPE_COLLECTOR = new ComponentInstallationTypeSapCollector();
	
	/**
	 * A null value means the registry has not been read yet. Once set, the value is kept for every
	 * later call.
	 */
	private static Boolean m_perInstance;

	@Override
	public ProductCode getProductCode(){
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException{
		ComponentInstallationTypes componentInstallationTypes;
		
		componentInstallationTypes = new ComponentInstallationTypes();
		// The types are added focal first, then collector.
		componentInstallationTypes.addType(TYPE_FOCAL);
		componentInstallationTypes.addType(TYPE_COLLECTOR);
		return componentInstallationTypes; 
	}

	@Override
	public ProductSetupHandler getSetupHandler(){
		// Each call returns a new handler instead of a shared one.
		return new ProductSetupHandlerSap();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException{
		TechnologiesCodes technologiesCodes;
		
		technologiesCodes = new TechnologiesCodes();
		technologiesCodes.add(TECHNOLOGY_SAP);
		return technologiesCodes;
	}
	
	public static boolean isAgentPerInstance() throws PssInternalException{
		// The registry is read only on the first call, with false as the default when the key is
		// absent. Later calls return the cached value, even if the registry changes afterwards.
		if(m_perInstance == null){
			m_perInstance = QuickRegistry.getValueBooleanWithDefault("/registry/products/infrastructure/agents/settings/sap-per-agent", false);
		}
		return m_perInstance;
	}

}
