/*
 * Registers the Sybase product with the setup framework. Static constants hold its product,
 * installation and technology codes, the three component installation types, and the registry
 * roots for the Sybase and Sybase replication products. The overrides hand these shared instances
 * out: a new types list and a new technologies list on each call, plus a new setup handler each
 * time.
 */
package com.sydalia.sybase.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sybase.setup.components.types.ComponentInstallationTypeSybaseCollector;
import com.sydalia.sybase.setup.components.types.ComponentInstallationTypeSybaseFocal;
import com.sydalia.sybase.setup.components.types.ComponentInstallationTypeSybaseReplicationServer;
import com.sydalia.sybase.setup.components.types.InstallationCodeSybaseCollector;
import com.sydalia.sybase.setup.components.types.ProductCodeSybase;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybase;
import com.sydalia.sybase.setup.components.types.TechnologyCodeSybaseReplicationServer;

public class RegisteredProductSybase extends RegisteredProduct
{

	/**
	 * These static instances are shared and handed out by getProductCode,
	 * getComponentsInstallationsTypes and getTechnologies.
	 */
	public static final ProductCodeSybase							PRODUCT_CODE					= new ProductCodeSybase();
	public static final InstallationCodeSybaseCollector				INSTALLATION_COLLECTOR			= new InstallationCodeSybaseCollector();
	
	/**
	 * Sybase covers two technologies, plain Sybase and replication server.
	 */
	public static final TechnologyCodeSybase						TECHNOLOGY_SYBASE				= new TechnologyCodeSybase();
	public static final TechnologyCodeSybaseReplicationServer		TECHNOLOGY_REPLICATION			= new TechnologyCodeSybaseReplicationServer();
	
	public static final ComponentInstallationTypeSybaseFocal						TYPE_FOCAL	= new ComponentInstallationTypeSybaseFocal();
	public static final ComponentInstallationTypeSybaseCollector					TYPE_COLLECTOR	= new ComponentInstallationTypeSybaseCollector();
	public static final ComponentInstallationTypeSybaseReplicationServer			TYPE_REPLICATION_SERVER	= new ComponentInstallationTypeSybaseReplicationServer();
	
	public static final String REGISTRY_PRODUCTS_SY											= "/registry/products/indepth-sybase/";
	/**
	 * Evaluates to "/registry/products/indepth-sybase/hosts/". The trailing slash lets callers
	 * append a host name directly.
	 */
	public static final String REGISTRY_PRODUCTS_SY_HOSTS									= REGISTRY_PRODUCTS_SY + "hosts/";
	/**
	 * Instance entries live in a separate tree from product and host entries.
	 */
	public static final String REGISTRY_SY_INSTANCES										= "/registry/instances/sybase/";
	
	public static final String REGISTRY_PRODUCTS_RS											= "/registry/products/indepth-sybase-replication/";
	/**
	 * Evaluates to "/registry/products/indepth-sybase-replication/hosts/", which mirrors the
	 * Sybase layout.
	 */
	public static final String REGISTRY_PRODUCTS_RS_HOSTS									= REGISTRY_PRODUCTS_RS + "hosts/";
	public static final String REGISTRY_RS_INSTANCES										= "/registry/instances/sybase-replication/";
	

	

	@Override
	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
	{
		// A new list is built on each call, but it holds the same three static type instances in
		// the order focal, collector, replication server.
		ComponentInstallationTypes componentsInstallationsTypes = new ComponentInstallationTypes();

		componentsInstallationsTypes.addType(TYPE_FOCAL);
		componentsInstallationsTypes.addType(TYPE_COLLECTOR);
		componentsInstallationsTypes.addType(TYPE_REPLICATION_SERVER);

		return componentsInstallationsTypes;
	}

	@Override
	public ProductSetupHandler getSetupHandler()
	{
		// Returns a new handler on each call; the handler holds no fields of its own.
		return new ProductSetupHandlerSybase();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException
	{
		// Lists both technologies, Sybase first and replication second.
		TechnologiesCodes technologiesCodes = new TechnologiesCodes();
		technologiesCodes.add(TECHNOLOGY_SYBASE);
		technologiesCodes.add(TECHNOLOGY_REPLICATION);
		
		return technologiesCodes;
	}

}
