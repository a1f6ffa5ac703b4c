/*
 * Registers the Web product with setup by exposing its product code, its single web technology,
 * six component installation types and a handler for setup queries. The code, technology,
 * installation-code and installation-type objects are static singletons created once and shared by
 * all callers. WebClientCollectorSettings, for example, checks through the shared client collector
 * type whether that component is installed on a proxy. Every query except getProductCode builds a
 * fresh container or handler per call.
 */
package com.sydalia.web.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.web.setup.components.types.ComponentInstallationTypeWebClientCollector;
import com.sydalia.web.setup.components.types.ComponentInstallationTypeWebDynamicInstrumentation;
import com.sydalia.web.setup.components.types.ComponentInstallationTypeWebFilter;
import com.sydalia.web.setup.components.types.ComponentInstallationTypeWebFocal;
import com.sydalia.web.setup.components.types.ComponentInstallationTypeWebInstrumentation;
import com.sydalia.web.setup.components.types.ComponentInstallationTypeWebNewCollector;
import com.sydalia.web.setup.components.types.InstallationCodeWebClientCollector;
import com.sydalia.web.setup.components.types.InstallationCodeWebDynamicInstrumentation;
import com.sydalia.web.setup.components.types.InstallationCodeWebFilters;
import com.sydalia.web.setup.components.types.InstallationCodeWebInstrumentation;
import com.sydalia.web.setup.components.types.InstallationCodeWebNewCollector;
import com.sydalia.web.setup.components.types.ProductCodeWeb;
import com.sydalia.web.setup.components.types.TechnologyCodeWeb;

/**
 * Registered product Web information used by setup to execute recipes relevant 
 * to the product (Web)
 * 
 *
 */
public class RegisteredProductWeb extends RegisteredProduct
{
	/**
	 * product code of the current product (web)
	 */
	public static final ProductCodeWeb  	   			 PRODUCT_CODE = new ProductCodeWeb();
	
	/**
	 * Technology that this product relates to (web technology)
	 */
	public static final TechnologyCodeWeb			 	 TECHNOLOGY_WEB = new TechnologyCodeWeb();
	
	/**
	 * Installation codes of the web components
	 */
	public static final InstallationCodeWebClientCollector           	 INSTALLATION_CLIENT_COLLECTOR         = new InstallationCodeWebClientCollector();
	/**
	 * These installation codes are created once at class load and shared; none of this class's
	 * methods place them in a returned collection.
	 */
	public static final InstallationCodeWebInstrumentation               INSTALLATION_INSTRUMENTATION          = new InstallationCodeWebInstrumentation();
	public static final InstallationCodeWebDynamicInstrumentation        INSTALLATION_DYNAMIC_INSTRUMENTATION  = new InstallationCodeWebDynamicInstrumentation();
	public static final InstallationCodeWebFilters                       INSTALLATION_FILTERS                  = new InstallationCodeWebFilters();
	public static final InstallationCodeWebNewCollector                  INSTALLATION_NEW_COLLECTOR            = new InstallationCodeWebNewCollector();
		
	/**
	 * Web component installation types
	 */
	public static final ComponentInstallationTypeWebClientCollector            TYPE_CLIENT_COLLECTOR         = new ComponentInstallationTypeWebClientCollector();
	/**
	 * This is the Web product's own focal type. ProductSetupHandlerWeb matches installation types
	 * against the infrastructure and Pw focal types instead.
	 */
	public static final ComponentInstallationTypeWebFocal                      TYPE_FOCAL                    = new ComponentInstallationTypeWebFocal();
	public static final ComponentInstallationTypeWebInstrumentation            TYPE_INSTRUMENTATION          = new ComponentInstallationTypeWebInstrumentation();
	public static final ComponentInstallationTypeWebDynamicInstrumentation     TYPE_DYNAMIC_INSTRUMENTATION  = new ComponentInstallationTypeWebDynamicInstrumentation();
	public static final ComponentInstallationTypeWebFilter                     TYPE_FILTERS                  = new ComponentInstallationTypeWebFilter();
	/**
	 * There are six types in total, and getComponentsInstallationsTypes registers each one.
	 */
	public static final ComponentInstallationTypeWebNewCollector               TYPE_NEW_COLLECTOR            = new ComponentInstallationTypeWebNewCollector();
	
	@Override
	public ProductCode getProductCode() {
		// Returns the shared constant, so repeated calls give the same instance.
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {
		// Builds a fresh collection holding all six Web types. Filters is added last, after the
		// new collector, which differs from the declaration order.
		ComponentInstallationTypes installationTypes = new ComponentInstallationTypes();
		installationTypes.addType(TYPE_CLIENT_COLLECTOR);
		installationTypes.addType(TYPE_FOCAL);
		installationTypes.addType(TYPE_INSTRUMENTATION);
		installationTypes.addType(TYPE_DYNAMIC_INSTRUMENTATION);
		installationTypes.addType(TYPE_NEW_COLLECTOR);
		installationTypes.addType(TYPE_FILTERS);
		return installationTypes;
	}
	
	/**
	 * Get a handler used by setup to retrieve information about the product
	 * @return a handler used by setup to retrieve information about the product
	 */
	@Override
	public ProductSetupHandler getSetupHandler() {
		// A new handler is created for every call; the handler class declares no fields.
		return new ProductSetupHandlerWeb();
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException {
		// The web technology is the only one reported.
		TechnologiesCodes retVal = new TechnologiesCodes();
		retVal.add(TECHNOLOGY_WEB);
		return retVal;
	}
}
