/*
 * Registers the Insight product with the setup framework by giving it a product code, a set of
 * technology codes, a set of component installation types and a setup handler. The fixed codes and
 * types are static singletons that every call reuses. When the static flag loadSdkTechnologies is
 * true, getTechnologies and getComponentsInstallationsTypes also query the database and add one
 * SDK technology, plus one matching SDK installation type, for each technology row marked "SD".
 * The flag is static and mutable, so its value at call time decides whether the SDK entries
 * appear, for all instances alike.
 */
package com.sydalia.insight.setup.components;

import com.sydalia.infra.db.DbTechnologies;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightFocal;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightMq;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightNetwork;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightOa;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightOs;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightSdk;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeInsightTuxedo;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeVmCollector;
import com.sydalia.insight.setup.components.types.ComponentInstallationTypeVmwareCollector;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightMq;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightNetwork;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightOa;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightOs;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightSdk;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightTuxedo;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightVm;
import com.sydalia.insight.setup.components.types.InstallationCodeInsightVmwareCollector;
import com.sydalia.insight.setup.components.types.ProductCodeInsight;
import com.sydalia.insight.setup.components.types.TechnologyCodeMq;
import com.sydalia.insight.setup.components.types.TechnologyCodeOs;
import com.sydalia.insight.setup.components.types.TechnologyCodeOther;
import com.sydalia.insight.setup.components.types.TechnologyCodeTuxedo;
import com.sydalia.insight.setup.components.types.TechnologyCodeVc;
import com.sydalia.insight.setup.components.types.TechnologyCodeVm;
import com.sydalia.insight.setup.components.types.TechnologyCodeVmwareCenter;
import com.sydalia.oracle.setup.components.types.TechnologyCodeOa;
import com.sydalia.shared.exception.PssInternalException;

public class RegisteredProductInsight extends RegisteredProduct
{

	// Whether SDK (i3-based) technologies and components are loaded.
	public static boolean		loadSdkTechnologies					= true;

	/**
	 * Returned by getProductCode and used as the product key when getSdkComponentInstallationType
	 * looks up registered types.
	 */
	public final static ProductCode		 PRODUCT_CODE 				= new ProductCodeInsight();

	public final static TechnologyCodeMq	     TECHNOLOGY_MQ 		    = new TechnologyCodeMq();
	public final static TechnologyCodeOs	     TECHNOLOGY_OS 	 	    = new TechnologyCodeOs();
	public final static TechnologyCodeOther	     TECHNOLOGY_OTHER 	    = new TechnologyCodeOther();
	public final static TechnologyCodeTuxedo	 TECHNOLOGY_TUXEDO      = new TechnologyCodeTuxedo();
	public final static TechnologyCodeOa	     TECHNOLOGY_OA 		    = new TechnologyCodeOa();
	public final static TechnologyCodeVc TECHNOLOGY_VC = new TechnologyCodeVc();
	/**
	 * This is the same object as TECHNOLOGY_VC, not a second code. Adding it in getTechnologies
	 * therefore registers the VC technology code, and code that uses either name gets the
	 * identical instance.
	 */
	public final static TechnologyCodeVmwareCenter TECHNOLOGY_VMWARE_CENTER = TECHNOLOGY_VC;
	public final static TechnologyCodeVm TECHNOLOGY_VM = new TechnologyCodeVm();
	
	public final static InstallationCodeInsightNetwork INSTALLATION_NETWORK 	 = new InstallationCodeInsightNetwork();

	public final static InstallationCodeInsightOa INSTALLATION_OA 	 = new InstallationCodeInsightOa();

	public final static InstallationCodeInsightOs INSTALLATION_OS	 		 = new InstallationCodeInsightOs();
	public final static InstallationCodeInsightTuxedo INSTALLATION_TUXEDO	 	 = new InstallationCodeInsightTuxedo();
	public final static InstallationCodeInsightMq INSTALLATION_MQ = new InstallationCodeInsightMq();
	public final static InstallationCodeInsightVmwareCollector INSTALLATION_VMWARE_CENTER = new InstallationCodeInsightVmwareCollector();
	public final static InstallationCodeInsightVm INSTALLATION_VM = new InstallationCodeInsightVm();
	
	
	/**
	 * Fixed installation types. getComponentsInstallationsTypes adds each one, so every call
	 * shares these instances.
	 */
	public final static ComponentInstallationTypeInsightFocal	   TYPE_FOCAL  	      = new ComponentInstallationTypeInsightFocal();
	public final static ComponentInstallationTypeInsightNetwork   TYPE_NETWORK  	  = new ComponentInstallationTypeInsightNetwork();
	public final static ComponentInstallationTypeInsightTuxedo    TYPE_TUXEDO  	  = new ComponentInstallationTypeInsightTuxedo();
	public final static ComponentInstallationTypeInsightOs    	   TYPE_OS      	  = new ComponentInstallationTypeInsightOs();

	public final static ComponentInstallationTypeInsightMq TYPE_MQ = new ComponentInstallationTypeInsightMq();

	public final static ComponentInstallationTypeInsightOa	   TYPE_OA 	  = new ComponentInstallationTypeInsightOa();
	
	public final static ComponentInstallationTypeVmwareCollector TYPE_VMWARE = new ComponentInstallationTypeVmwareCollector();
	public final static ComponentInstallationTypeVmCollector TYPE_VM = new ComponentInstallationTypeVmCollector();

	@Override
	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException
	{
		// Each call builds a new collection, so changes a caller makes to it do not reach later
		// calls. The shared code objects inside it are not copied.
		TechnologiesCodes technologiesCodes = new TechnologiesCodes();
		technologiesCodes.add(TECHNOLOGY_MQ);
		technologiesCodes.add(TECHNOLOGY_OS);
		technologiesCodes.add(TECHNOLOGY_OTHER);
		technologiesCodes.add(TECHNOLOGY_TUXEDO);
		technologiesCodes.add(TECHNOLOGY_OA);
		technologiesCodes.add(TECHNOLOGY_VMWARE_CENTER);
		technologiesCodes.add(TECHNOLOGY_VM);
		// SDK technologies are appended after the seven fixed codes. When the flag is false, the
		// database is not queried at all.
		if (loadSdkTechnologies)
			technologiesCodes.add(getSdkTechnologies());
		return technologiesCodes;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
	{
		// Eight fixed types are added first, and the SDK types follow only when
		// loadSdkTechnologies is true.
		ComponentInstallationTypes types = new ComponentInstallationTypes();

		types.addType(TYPE_FOCAL);
		types.addType(TYPE_TUXEDO);
		types.addType(TYPE_NETWORK);
		types.addType(TYPE_OS);
		types.addType(TYPE_MQ);
		types.addType(TYPE_OA);
		types.addType(TYPE_VMWARE);
		types.addType(TYPE_VM);
		
		// Load SDK (i3-based) components
		if (loadSdkTechnologies)
			types.addTypes(getSdkComponentInstallationTypes());
				
		return types;
	}
	
	/**
	 * Builds an SDK installation code from the technology's code and fetches the type already
	 * registered under this product in the global RegisteredProducts registry. It creates no new
	 * type. The cast assumes the entry registered for that code is an SDK type.
	 */
	public static ComponentInstallationTypeInsightSdk getSdkComponentInstallationType(TechnologyCode sdkTechnology) throws PssInternalException 
	{
		InstallationCode installationCode = new InstallationCodeInsightSdk(sdkTechnology.getCode());
		return (ComponentInstallationTypeInsightSdk)RegisteredProducts.getInstance().getTypes().getType(PRODUCT_CODE, installationCode, true);
	}

	/**
	 * Runs getSdkTechnologies again and creates one new SDK type per technology, each keyed by an
	 * installation code built from the same technology code. This keeps the type list aligned with
	 * the technology list, at the cost of a second database load.
	 */
	private static ComponentInstallationTypes getSdkComponentInstallationTypes() throws PssInternalException
	{
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		TechnologiesCodes technologies = getSdkTechnologies();
		for (TechnologyCode technology : technologies.getAll())
		{
			ComponentInstallationTypeInsightSdk type = new ComponentInstallationTypeInsightSdk(new InstallationCodeInsightSdk(technology.getCode()));
			types.addType(type);
		}
		return types;
	}

	public static TechnologiesCodes getSdkTechnologies() throws PssInternalException
	{
		TechnologiesCodes technologiesCodes = new TechnologiesCodes();
		// Loads every technology row on each call, with no caching here, so results reflect the
		// database at call time.
		DbTechnologies technologies = DbTechnologies.loadAll();
		for (DbTechnology technology : technologies.getList())
		{
			// Keeps only rows whose i3-based value equals "SD" exactly. The comparison is
			// case-sensitive, so "sd" is skipped. A null value would throw NullPointerException
			// from the equals call.
			if (!technology.getI3Based().equals("SD"))
				continue;
			// Each kept row becomes a TechnologyCodeSdk carrying the row's own code. For example,
			// a row with code X and i3-based "SD" yields new TechnologyCodeSdk(X).
			technologiesCodes.add(new TechnologyCodeSdk(technology.getCode()));
		}
		return technologiesCodes;
	}		

	@Override
	public ProductSetupHandler getSetupHandler()
	{
		// Creates a new handler on each call rather than reusing one.
		return new ProductSetupHandlerInsight();
	}
}
