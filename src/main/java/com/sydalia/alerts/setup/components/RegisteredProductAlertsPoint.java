/*
 * Registers the alerts point product with the setup framework by reporting a fixed product code,
 * one supported component installation type, no technologies and a setup handler. The three
 * constants are static and shared, so other code compares against the same objects; the support
 * matrix entries, for example, return TYPE_POINT as their installation type.
 */
package com.sydalia.alerts.setup.components;

import com.sydalia.alerts.setup.components.types.ComponentInstallationTypeAlertsPoint;
import com.sydalia.alerts.setup.components.types.InstallationCodeAlertsPoint;
import com.sydalia.alerts.setup.components.types.ProductCodeAlertsPoint;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;

public class RegisteredProductAlertsPoint extends RegisteredProduct {

    public static final ProductCodeAlertsPoint PRODUCT_CODE = new ProductCodeAlertsPoint();
    public static final InstallationCodeAlertsPoint INSTALLATION_POINT = new InstallationCodeAlertsPoint();
    public static final ComponentInstallationTypeAlertsPoint TYPE_POINT = new ComponentInstallationTypeAlertsPoint();

    public RegisteredProductAlertsPoint() {
    }

    @Override
    public ProductCode getProductCode() {
        return PRODUCT_CODE;
    }

    @Override
    public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException {
        // A new collection is built on every call, so each caller gets its own set, and that set
        // holds only TYPE_POINT.
        ComponentInstallationTypes supportedInstallations = new ComponentInstallationTypes();
        supportedInstallations.addType(TYPE_POINT);
        return supportedInstallations;
    }

    @Override
    public TechnologiesCodes getTechnologies() {
        // No technologies are reported, and the result is null rather than an empty collection.
        return null;
    }

    @Override
    public ProductSetupHandler getSetupHandler() {
        // A new handler is created on each call and is not cached.
        return new ProductSetupHandlerAlertsPoint();
    }
}
