/*
 * Registers DB2 as a product with the setup framework: it exposes the product code, its single
 * technology, the five component installation types and a factory for the DB2 setup handler. The
 * code, installation-code and type objects are static instances created once when the class loads,
 * so every caller compares against the same objects. Two static helpers build registry paths for
 * an app tier process from its collector server name and instance name, and both expect a
 * SetupProcessAppTierDb2.
 */
package com.sydalia.db2.setup.components;

import com.sydalia.db2.setup.components.processes.SetupProcessAppTierDb2;
import com.sydalia.db2.setup.components.types.ComponentInstallationTypeDb2Collector;
import com.sydalia.db2.setup.components.types.ComponentInstallationTypeDb2Focal;
import com.sydalia.db2.setup.components.types.ComponentInstallationTypeDb2SapInterPoint;
import com.sydalia.db2.setup.components.types.ComponentInstallationTypeDb2SymmetricCollector;
import com.sydalia.db2.setup.components.types.ComponentInstallationTypeDb2SymmetricMapping;
import com.sydalia.db2.setup.components.types.InstallationCodeDb2Collector;
import com.sydalia.db2.setup.components.types.InstallationCodeDb2SapInterPoint;
import com.sydalia.db2.setup.components.types.InstallationCodeDb2SymmetricCollector;
import com.sydalia.db2.setup.components.types.InstallationCodeDb2SymmetricMapping;
import com.sydalia.db2.setup.components.types.ProductCodeDb2;
import com.sydalia.db2.setup.components.types.TechnologyCodeDb2;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;

public class RegisteredProductDb2 extends RegisteredProduct
{
	/**
	 * getProductCode returns this one shared object on every call.
	 */
	public static final ProductCodeDb2 PRODUCT_CODE = new ProductCodeDb2();
	
	public static final TechnologyCodeDb2 TECHNOLOGY_DB2 = new TechnologyCodeDb2();
	
	/**
	 * Installation codes for the collector, SAP inter point, symmetric mapping and symmetric
	 * collector components, each created once when the class loads.
	 */
	public static final InstallationCodeDb2Collector INSTALLATION_COLLECTOR = new InstallationCodeDb2Collector();
	public static final InstallationCodeDb2SapInterPoint INSTALLATION_SAP_INTER_POINT = new InstallationCodeDb2SapInterPoint();
	public static final InstallationCodeDb2SymmetricMapping INSTALLATION_SYMMETRIC_MAPPING = new InstallationCodeDb2SymmetricMapping();
	public static final InstallationCodeDb2SymmetricCollector INSTALLATION_SYMMETRIC_COLLECTOR = new InstallationCodeDb2SymmetricCollector();
	
	/**
	 * getComponentsInstallationsTypes registers all five types below, in this order. The add-on
	 * entries also hand TYPE_SAP_INTER_POINT and TYPE_SYMMETRIC_MAPPING to the framework.
	 */
	public static final ComponentInstallationTypeDb2Focal TYPE_FOCAL = new ComponentInstallationTypeDb2Focal();
	public static final ComponentInstallationTypeDb2Collector TYPE_COLLECTOR = new ComponentInstallationTypeDb2Collector();
	public static final ComponentInstallationTypeDb2SapInterPoint TYPE_SAP_INTER_POINT = new ComponentInstallationTypeDb2SapInterPoint();
	public static final ComponentInstallationTypeDb2SymmetricCollector TYPE_SYMMETRIC_COLLECTOR = new ComponentInstallationTypeDb2SymmetricCollector();
	public static final ComponentInstallationTypeDb2SymmetricMapping TYPE_SYMMETRIC_MAPPING = new ComponentInstallationTypeDb2SymmetricMapping();
	
	/**
	 * Folder segments for registry paths: the instance folder goes into instance paths and the
	 * product folder into product paths.
	 */
	public static final String DB2_INSTANCE_FOLDER = "db2";
	public static final String DB2_PRODUCT_FOLDER = "indepth-db2";
	public static final String DB2_DEFAULTS_FOLDER = "db2";
	
	@Override
	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException
	{
		// Each call returns a fresh collection holding only the DB2 technology, so changing it
		// does not affect later calls.
		TechnologiesCodes technologiesCodes = new TechnologiesCodes();
		technologiesCodes.add( TECHNOLOGY_DB2 );
		return technologiesCodes;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
	{
		// Built fresh on each call with the focal, collector, SAP inter point, symmetric collector
		// and symmetric mapping types, in that order.
		ComponentInstallationTypes componentInstallationTypes = new ComponentInstallationTypes();
		componentInstallationTypes.addType( TYPE_FOCAL );
		componentInstallationTypes.addType( TYPE_COLLECTOR );
		componentInstallationTypes.addType( TYPE_SAP_INTER_POINT );
		componentInstallationTypes.addType( TYPE_SYMMETRIC_COLLECTOR );
		componentInstallationTypes.addType( TYPE_SYMMETRIC_MAPPING );
		return componentInstallationTypes;
	}

	@Override
	public ProductSetupHandler getSetupHandler()
	{
		// Each call returns a new handler instance rather than a shared one.
		return new ProductSetupHandlerDb2();
	}
	
	public static String getInstanceRegistryPath( SetupProcess p_process ) throws PssInternalException
	{
		// The cast throws ClassCastException for any other process type, so only the DB2 app tier
		// process may be passed. Example: server srv1 and instance inst1 give
		// /registry/instances/db2/srv1/inst1. A null name is joined in as the text null.
		SetupProcessAppTierDb2 processAppTier = (SetupProcessAppTierDb2)p_process;
		String server = processAppTier.getCollectorServerName();
		String instance = processAppTier.getInstanceName();
		return "/registry/instances/" + DB2_INSTANCE_FOLDER + "/" + server + "/" + instance;
	}
	
	public static String getProductRegistryPath( SetupProcess p_process ) throws PssInternalException
	{
		SetupProcessAppTierDb2 processAppTier = (SetupProcessAppTierDb2)p_process;
		String server = processAppTier.getCollectorServerName();
		String instance = processAppTier.getInstanceName();
		// Takes the same inputs as the instance path but places them under the product folder with
		// a hosts level: server srv1 and instance inst1 give
		// /registry/products/indepth-db2/hosts/srv1/inst1.
		return "/registry/products/" + RegisteredProductDb2.DB2_PRODUCT_FOLDER + "/hosts/" + server + "/" + instance;
	}
}
