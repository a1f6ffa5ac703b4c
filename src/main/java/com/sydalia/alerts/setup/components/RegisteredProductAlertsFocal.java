/*
 * Registers the alerts focal product with the setup framework: its product code, the two component
 * installation types it offers (focal and SNMP), and the handler that drives its setup. The static
 * constants are shared instances that other handlers compare with equals and query with
 * isInstalled.
 */
package com.sydalia.alerts.setup.components;

import com.sydalia.alerts.setup.components.types.ComponentInstallationTypeAlertsFocal;
import com.sydalia.alerts.setup.components.types.ComponentInstallationTypeAlertsSnmp;
import com.sydalia.alerts.setup.components.types.InstallationCodeAlertsSnmp;
import com.sydalia.alerts.setup.components.types.ProductCodeAlertsFocal;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;

public class RegisteredProductAlertsFocal extends RegisteredProduct
{
	public static final ProductCode PRODUCT_CODE = new ProductCodeAlertsFocal();

	public static final InstallationCodeAlertsSnmp INSTALLATION_SNMP = new InstallationCodeAlertsSnmp();
    public static final ComponentInstallationTypeAlertsFocal TYPE_FOCAL = new ComponentInstallationTypeAlertsFocal();
	public static final ComponentInstallationTypeAlertsSnmp TYPE_SNMP = new ComponentInstallationTypeAlertsSnmp();

	@Override
	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
	{
		// A fresh collection is built on every call, holding the same two shared type instances.
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		types.addType(TYPE_FOCAL);
		types.addType(TYPE_SNMP);
		return types;
	}

	@Override
	public TechnologiesCodes getTechnologies()
	{
		// No technologies are declared for this product; the method returns null.
		return null;
	}
	
	@Override
	public ProductSetupHandler getSetupHandler()
	{
		// A new handler is returned on each call; the handler keeps no fields, so separate
		// instances behave the same.
		return new ProductSetupHandlerAlertsFocal();
	}
}
