/*
 * Registers the J2EE product with the setup framework. It holds singleton codes and component
 * types that other setup classes compare against. It offers three installation types and one
 * technology, and builds a new setup handler on each request. The static helpers split database
 * instances into local and remote J2EE ones. An instance counts as remote when its technology code
 * is J2EE and its vendor equals the thin install's vendor.
 */
package com.sydalia.j2ee.setup.components;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.j2ee.setup.components.types.ComponentInstallationTypeJ2eeCollector;
import com.sydalia.infra.thin.core.server.ThinInstance;
import com.sydalia.j2ee.setup.components.types.ComponentInstallationTypeJ2eeFocal;
import com.sydalia.j2ee.setup.components.types.ComponentInstallationTypeJ2eeRemoteCollector;
import com.sydalia.j2ee.setup.components.types.InstallationCodeJ2eeCollector;
import com.sydalia.j2ee.setup.components.types.InstallationCodeJ2eeRemoteCollector;
import com.sydalia.j2ee.setup.components.types.ProductCodeJ2ee;
import com.sydalia.j2ee.setup.components.types.TechnologyCodeJ2ee;
import com.sydalia.shared.exception.PssInternalException;

/**
 * <p> Title: RegisteredProductJ2ee</p>
 */
public class RegisteredProductJ2ee extends RegisteredProduct
{
    /**
     * Shared singletons: other classes test against these exact instances. For example, the
     * support-matrix and server-listing entries both use TYPE_COLLECTOR.
     */
    public static final ProductCodeJ2ee PRODUCT_CODE = new ProductCodeJ2ee();
    
    public static final TechnologyCodeJ2ee TECHNOLOGY_J2EE = new TechnologyCodeJ2ee();
    
    public static final InstallationCodeJ2eeCollector INSTALLATION_COLLECTOR = new InstallationCodeJ2eeCollector();
    
    public static final ComponentInstallationTypeJ2eeFocal TYPE_FOCAL = new ComponentInstallationTypeJ2eeFocal();
    
    public static final ComponentInstallationTypeJ2eeCollector TYPE_COLLECTOR = new ComponentInstallationTypeJ2eeCollector();
    
    public static final InstallationCodeJ2eeRemoteCollector INSTALLATION_REMOTE_COLLECTOR = new InstallationCodeJ2eeRemoteCollector();
    
    public static final ComponentInstallationTypeJ2eeRemoteCollector TYPE_REMOTE_COLLECTOR = new ComponentInstallationTypeJ2eeRemoteCollector();
    
    public RegisteredProductJ2ee()
    {

    }

    @Override
    public ProductCode getProductCode()
    {
        return PRODUCT_CODE;
    }

    @Override
    public ComponentInstallationTypes getComponentsInstallationsTypes()
        throws PssInternalException
    {
        // Built anew on each call, in the order focal, collector, remote collector.
        ComponentInstallationTypes retVal = new ComponentInstallationTypes();
        retVal.addType(TYPE_FOCAL);
        retVal.addType(TYPE_COLLECTOR);
        retVal.addType(TYPE_REMOTE_COLLECTOR);
        return retVal;
    }

    @Override
    public ProductSetupHandler getSetupHandler()
    {
        // Each call creates a new handler, so no handler state carries over between calls.
        return new ProductSetupHandlerJ2ee();
    }

    @Override
    public TechnologiesCodes getTechnologies()
        throws PssInternalException
    {
        TechnologiesCodes retVal = new TechnologiesCodes();
        retVal.add(TECHNOLOGY_J2EE);
        return retVal;
    }

    /**
     * A remote J2EE instance is one added through the thin (remote) install, which marks it with
     * its own vendor; it is served by the remote collector instead of a collector of its own.
     */
    public static boolean isJ2eeRemote(DbInstance dbInstance) throws PssInternalException
    {
        // A non-J2EE instance is never remote, whatever its vendor.
        if (!TECHNOLOGY_J2EE.equals(dbInstance.getTechnology().getTechnologyCode()))
        {
            return false;
        }
        return ThinInstance.VENDOR.equals(dbInstance.getVendor());
    }

    /**
     * Keeps the J2EE instances whose remote state equals the one asked for; instances of other
     * technologies are dropped.
     */
    public static DbInstances filterInstances(DbInstances instances, boolean remote) throws PssInternalException
    {
        DbInstances result = new DbInstances();
        for (DbInstance dbInstance : instances)
        {
            // This check is needed on its own. isJ2eeRemote returns false for a non-J2EE instance,
            // so without it a call with remote set to false would keep instances of other
            // technologies.
            if (!TECHNOLOGY_J2EE.equals(dbInstance.getTechnology().getTechnologyCode()))
            {
                continue;
            }
            // Example: a J2EE instance whose vendor is ThinInstance.VENDOR is kept only when
            // remote is true. Any other J2EE instance is kept only when remote is false.
            if (isJ2eeRemote(dbInstance) == remote)
            {
                result.add(dbInstance);
            }
        }
        return result;
    }
}
