package com.sydalia.storage.setup.components;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.components.types.TechnologyCodeStorage;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.storage.setup.components.types.ComponentInstallationTypeStorageMapping;
import com.sydalia.storage.setup.components.types.InstallationCodeStorageCollector;
import com.sydalia.storage.setup.components.types.InstallationCodeStorageMapping;
import com.sydalia.storage.setup.components.types.ProductCodeStorage;
import com.sydalia.storage.setup.components.types.TechnologyCodeStorageMapping;

/**
 * The storage product ("ST", folder "storage"): the storage collector of the infrastructure
 * ("STCOL", technology "ST") and the storage mapping agent ("STMAP", technology "SM") that maps
 * database files to the arrays' devices. Only the mapping has a component type and a setup
 * process; the storage tier of an application is made of mapping instances.
 */
public class RegisteredProductStorage extends RegisteredProduct
{
	public static final ProductCodeStorage PRODUCT_CODE = new ProductCodeStorage();

	public static final TechnologyCodeStorage TECHNOLOGY_STORAGE = RegisteredProductInfrastructure.TECHNOLOGY_STORAGE;
	public static final TechnologyCodeStorageMapping TECHNOLOGY_STORAGE_MAPPING = new TechnologyCodeStorageMapping();

	public static final InstallationCodeStorageCollector INSTALLATION_COLLECTOR = new InstallationCodeStorageCollector();
	public static final InstallationCodeStorageMapping INSTALLATION_MAPPING = new InstallationCodeStorageMapping();

	public static final ComponentInstallationTypeStorageMapping TYPE_MAPPING = new ComponentInstallationTypeStorageMapping();

	@Override
	public ProductCode getProductCode()
	{
		return PRODUCT_CODE;
	}

	@Override
	public TechnologiesCodes getTechnologies() throws PssInternalException
	{
		TechnologiesCodes codes = new TechnologiesCodes();
		codes.add(TECHNOLOGY_STORAGE_MAPPING);
		return codes;
	}

	@Override
	public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
	{
		ComponentInstallationTypes types = new ComponentInstallationTypes();
		types.addType(TYPE_MAPPING);
		return types;
	}

	@Override
	public ProductSetupHandler getSetupHandler()
	{
		return new ProductSetupHandlerStorage();
	}
}
