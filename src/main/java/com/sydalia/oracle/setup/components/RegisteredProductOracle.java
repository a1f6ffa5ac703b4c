/*
 * Registers the Oracle product with the setup framework. It supplies the product code, two
 * technology codes, thirteen component installation types and a fresh ProductSetupHandlerOracle.
 * Its static constants are created once at class load and serve as shared identifiers; for
 * example, the handler passes TYPE_SIEBEL, TYPE_FOCAL and TECHNOLOGY_ORACLE to the framework. It
 * also builds registry path strings for an instance, under the instances tree and under the
 * product's hosts tree, from a server name and an instance name. The process overloads of these
 * path builders read both names from a SetupProcessAppTierWithCollector.
 */
package com.sydalia.oracle.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOa;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleCollector;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleCrossPoint;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleFocal;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleHitachi;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOraclePeopleSoft;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleSap;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleShark;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleSiebel;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleSmartune;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleSymmetricCollector;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleSymmetricMapping;
import com.sydalia.oracle.setup.components.types.ComponentInstallationTypeOracleVeritasStorage;
import com.sydalia.oracle.setup.components.types.InstallationCodeOa;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleCollector;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleCrossPoint;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleHitachi;
import com.sydalia.oracle.setup.components.types.InstallationCodeOraclePeopleSoft;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleSap;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleShark;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleSiebel;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleSmartune;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleSymmetricCollector;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleSymmetricMapping;
import com.sydalia.oracle.setup.components.types.InstallationCodeOracleVeritasStorage;
import com.sydalia.oracle.setup.components.types.ProductCodeOracle;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOa;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOracle;
import com.sydalia.shared.exception.PssInternalException;

public class RegisteredProductOracle extends RegisteredProduct {

	/**
	 * Single shared instances, so every caller that refers to the product or a technology gets the
	 * same object.
	 */
	public static final ProductCodeOracle PRODUCT_CODE = new ProductCodeOracle();
	public static final TechnologyCodeOracle TECHNOLOGY_ORACLE = new TechnologyCodeOracle();
	public static final TechnologyCodeOa TECHNOLOGY_OA = new TechnologyCodeOa();
	//installations codes
	public static final InstallationCodeOa INSTALLATION_OA = new InstallationCodeOa();
	/**
	 * Installation codes, one per kind of Oracle installation, each created once at class load.
	 */
	public static final InstallationCodeOracleCollector INSTALLATION_COLLECTOR = new InstallationCodeOracleCollector();
	public static final InstallationCodeOracleCrossPoint INSTALLATION_CROSS_POINT = new InstallationCodeOracleCrossPoint();
	public static final InstallationCodeOracleHitachi INSTALLATION_HITACHI = new InstallationCodeOracleHitachi();
	public static final InstallationCodeOraclePeopleSoft INSTALLATION_PEOPLESOFT = new InstallationCodeOraclePeopleSoft();
	public static final InstallationCodeOracleSap INSTALLATION_SAP = new InstallationCodeOracleSap();
	public static final InstallationCodeOracleShark INSTALLATION_SHARK = new InstallationCodeOracleShark();
	public static final InstallationCodeOracleSiebel INSTALLATION_SIEBEL = new InstallationCodeOracleSiebel();
	public static final InstallationCodeOracleSmartune INSTALLATION_SMARTUNE = new InstallationCodeOracleSmartune();
	public static final InstallationCodeOracleSymmetricCollector INSTALLATION_SYMMETRIC_COLLECTOR = new InstallationCodeOracleSymmetricCollector();
	public static final InstallationCodeOracleSymmetricMapping INSTALLATION_SYMMETRIC_MAPPING = new InstallationCodeOracleSymmetricMapping();
	public static final InstallationCodeOracleVeritasStorage INSTALLATION_VERITAS_STORAGE = new InstallationCodeOracleVeritasStorage();
	//types
	public static final ComponentInstallationTypeOa TYPE_OA = new ComponentInstallationTypeOa();
	/**
	 * Component installation types; all thirteen declared here are registered in
	 * getComponentsInstallationsTypes.
	 */
	public static final ComponentInstallationTypeOracleCrossPoint TYPE_CROSS_POINT = new ComponentInstallationTypeOracleCrossPoint();
	public static final ComponentInstallationTypeOracleHitachi TYPE_HITACHI = new ComponentInstallationTypeOracleHitachi();
	public static final ComponentInstallationTypeOracleShark TYPE_SHARK = new ComponentInstallationTypeOracleShark();
	public static final ComponentInstallationTypeOracleSmartune TYPE_SMARTUNE = new ComponentInstallationTypeOracleSmartune();
	public static final ComponentInstallationTypeOracleSymmetricCollector TYPE_SYMMETRIC_COLLECTOR = new ComponentInstallationTypeOracleSymmetricCollector();
	public static final ComponentInstallationTypeOracleVeritasStorage TYPE_VERITAS_STORAGE = new ComponentInstallationTypeOracleVeritasStorage();
	public static final ComponentInstallationTypeOracleSymmetricMapping TYPE_SYMMETRIC_MAPPING = new ComponentInstallationTypeOracleSymmetricMapping();
	public static final ComponentInstallationTypeOracleCollector TYPE_COLLECTOR = new ComponentInstallationTypeOracleCollector();	
	public static final ComponentInstallationTypeOracleFocal TYPE_FOCAL = new ComponentInstallationTypeOracleFocal();
	public static final ComponentInstallationTypeOracleSap TYPE_SAP = new ComponentInstallationTypeOracleSap();
	public static final ComponentInstallationTypeOracleSiebel TYPE_SIEBEL = new ComponentInstallationTypeOracleSiebel();
	public static final ComponentInstallationTypeOraclePeopleSoft TYPE_PEOPLESOFT = new ComponentInstallationTypeOraclePeopleSoft();

	@Override
	public ProductCode getProductCode() {
		// Returns the shared constant instead of a new code object.
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {
		// A new collection is built on each call, so changes a caller makes to it do not carry
		// over to later calls.
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		// Focal comes first, followed by the collector variants and then the application-specific
		// types.
		types.addType(TYPE_FOCAL);
		types.addType(TYPE_COLLECTOR);
		types.addType(TYPE_SYMMETRIC_MAPPING);
		types.addType(TYPE_SYMMETRIC_COLLECTOR);
		types.addType(TYPE_CROSS_POINT);
		types.addType(TYPE_HITACHI);
		types.addType(TYPE_SHARK);
		types.addType(TYPE_VERITAS_STORAGE);
		types.addType(TYPE_SMARTUNE);
		types.addType(TYPE_SAP);
		types.addType(TYPE_OA);
		types.addType(TYPE_SIEBEL);
		types.addType(TYPE_PEOPLESOFT);
		return types;
	}

	@Override
	public ProductSetupHandler getSetupHandler() {
		// A new handler is returned on each call; the handler declares no fields, so separate
		// instances behave the same.
		return new ProductSetupHandlerOracle();
	}

	/**
	 * Returns the sub tree path in which the instance is registered at.
	 */
	public static String getRegistryInstance(String server, String instance)
	{
		// Plain string concatenation: server "srv1" and instance "ORCL" give
		// "/registry/instances/oracle/srv1/ORCL/"; a null argument appears as the text "null", and
		// a slash inside either name adds a path level.
		return "/registry/instances/oracle/" + server + "/" + instance + "/";
	}

	/**
	 * Returns the sub tree path in which the instance is registered at.
	 * @param p Must be {@link SetupProcessAppTierWithCollector} 
	 */
	public static String getRegistryInstance(SetupProcess p) throws PssInternalException
	{
		// A process of another class fails here with ClassCastException, and a null process passes
		// the cast but fails on the next line.
		SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector)p;
		// Reads the collector server and instance names from the process and builds the path from
		// them.
		return getRegistryInstance(process.getCollectorServerName(), process.getInstanceName());
	}
	
	/**
	 * Returns the sub tree path in which the instance is defined as a product
	 */
	private static String getRegistryProduct(String server, String instance)
	{
		// For server "srv1" and instance "ORCL" this gives
		// "/registry/products/indepth-oracle/hosts/srv1/oracle/ORCL/"; it is private and is
		// reached only through the process overload.
		return "/registry/products/indepth-oracle/hosts/" + server + "/oracle/" + instance + "/";
	}
	
	/**
	 * Returns the sub tree path in which the instance is defined as a product
	 * @param p Must be {@link SetupProcessAppTierWithCollector} 
	 */
	public static String getRegistryProduct(SetupProcess p) throws PssInternalException
	{
		// Same cast requirement as the instances path: only a SetupProcessAppTierWithCollector
		// works.
		SetupProcessAppTierWithCollector process = (SetupProcessAppTierWithCollector)p;
		return getRegistryProduct(process.getCollectorServerName(), process.getInstanceName());
	}

	
	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException 
	{
		// A new set is built on each call, holding OA and Oracle, added in that order.
		TechnologiesCodes codes = new TechnologiesCodes();
		codes.add(TECHNOLOGY_OA);
		codes.add(TECHNOLOGY_ORACLE);
		return codes;
	}
}
