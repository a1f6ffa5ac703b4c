/*
 * Describes the .NET product to the setup framework: its product code, the single technology it
 * belongs to, the two component installation types it can install, and the handler that drives its
 * setup. The codes and types are held in public static constants, which other classes such as the
 * app-tier entries refer to directly. The collection-returning methods build a fresh container on
 * each call, and getSetupHandler creates a new handler every time.
 */
package com.sydalia.dotnet.setup.components;

import com.sydalia.dotnet.setup.components.types.ComponentInstallationTypeDotNetCollector;
import com.sydalia.dotnet.setup.components.types.ComponentInstallationTypeDotNetFocal;
import com.sydalia.dotnet.setup.components.types.InstallationCodeDotNetCollector;
import com.sydalia.dotnet.setup.components.types.ProductCodeDotNet;
import com.sydalia.dotnet.setup.components.types.TechnologyCodeDotNet;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;

public class RegisteredProductDotNet extends RegisteredProduct {

    /**
     * These instances are created once per class load and shared, so every caller that compares
     * against them uses the same objects.
     */
    public static final ProductCodeDotNet PRODUCT_CODE = new ProductCodeDotNet();
    public static final TechnologyCodeDotNet TECHNOLOGY_DOTNET = new TechnologyCodeDotNet();
    public static final InstallationCodeDotNetCollector INSTALLATION_COLLECTOR = new InstallationCodeDotNetCollector();
    public static final ComponentInstallationTypeDotNetFocal TYPE_FOCAL = new ComponentInstallationTypeDotNetFocal();
    public static final ComponentInstallationTypeDotNetCollector TYPE_COLLECTOR = new ComponentInstallationTypeDotNetCollector();

    @Override
    public ProductCode getProductCode() {
        return PRODUCT_CODE;
    }

    @Override
    public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {
        ComponentInstallationTypes componentInstallationTypes = new ComponentInstallationTypes();

        // Focal is added before collector, and both are the same static instances the constants
        // above hold.
        componentInstallationTypes.addType(TYPE_FOCAL);
        componentInstallationTypes.addType(TYPE_COLLECTOR);

        return componentInstallationTypes;
    }

    @Override
    public ProductSetupHandler getSetupHandler() {
        // Each call returns a new handler, which declares no fields of its own.
        return new ProductSetupHandlerDotNet();
    }

    @Override
    public TechnologiesCodes getTechnologies() throws PssInternalException {
        TechnologiesCodes technologiesCodes = new TechnologiesCodes();
        technologiesCodes.add(TECHNOLOGY_DOTNET);
        return technologiesCodes;
    }

}
