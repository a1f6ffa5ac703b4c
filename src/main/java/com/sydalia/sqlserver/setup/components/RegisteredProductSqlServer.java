/*
 * Describes the SQL Server product to the setup framework by overriding four lookups from
 * RegisteredProduct: its product code, its component installation types, a setup handler and its
 * technologies. The product, technology, installation-code and component-type objects are created
 * once when the class loads and are handed out by reference, so every caller sees the same
 * instances. The component types and technologies are put into new collections on each call, and
 * each call also builds a new setup handler. Registry path roots are published as string
 * constants.
 */
package com.sydalia.sqlserver.setup.components;

import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.product.ProductSetupHandler;
import com.sydalia.infra.setup.core.product.RegisteredProduct;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerCollector;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerFocal;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerHitachi;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerHp;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerPeopleSoft;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerSap;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerSiebel;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerSymmetricCollector;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerSymmetricMapping;
import com.sydalia.sqlserver.setup.components.types.ComponentInstallationTypeSqlServerWindows;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerCollector;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerHitachi;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerHp;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerPeopleSoft;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerSap;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerSiebel;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerSymmetricCollector;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerSymmetricMapping;
import com.sydalia.sqlserver.setup.components.types.InstallationCodeSqlServerWindows;
import com.sydalia.sqlserver.setup.components.types.ProductCodeSqlServer;
import com.sydalia.sqlserver.setup.components.types.TechnologyCodeSqlServer;

/**
 * Registers the SQL Server product. The product code, technology, installation codes and component
 * types are shared static instances, so other classes compare against these objects.
 */
public class RegisteredProductSqlServer extends RegisteredProduct
{
    /**
     * Single product code instance, handed back by getProductCode each time, so a comparison
     * against PRODUCT_CODE matches what this product reports.
     */
    public static final ProductCodeSqlServer PRODUCT_CODE = new ProductCodeSqlServer();

    /**
     * Single technology instance; getTechnologies puts this same object into every collection it
     * builds.
     */
    public static final TechnologyCodeSqlServer TECHNOLOGY_SQL = new TechnologyCodeSqlServer();

    /**
     * There is one installation code for each collector variant. The focal has a component type
     * but no installation code.
     */
    public static final InstallationCodeSqlServerCollector INSTALLATION_COLLECTOR = new
            InstallationCodeSqlServerCollector();
    /**
     * Each variant here has a component type of the same name below, for example
     * INSTALLATION_HITACHI and TYPE_HITACHI.
     */
    public static final InstallationCodeSqlServerHitachi INSTALLATION_HITACHI = new
            InstallationCodeSqlServerHitachi();
    public static final InstallationCodeSqlServerHp INSTALLATION_HP = new InstallationCodeSqlServerHp();
    public static final InstallationCodeSqlServerPeopleSoft INSTALLATION_PEOPLESOFT = new
            InstallationCodeSqlServerPeopleSoft();
    public static final InstallationCodeSqlServerSap INSTALLATION_SAP = new InstallationCodeSqlServerSap();
    public static final InstallationCodeSqlServerSiebel INSTALLATION_SIEBEL = new InstallationCodeSqlServerSiebel();
    /**
     * The symmetric collector and symmetric mapping codes match TYPE_SYMMETRIC_COLLECTOR and
     * TYPE_SYMMETRIC_MAPPING.
     */
    public static final InstallationCodeSqlServerSymmetricCollector INSTALLATION_SYMMETRIC_COLLECTOR = new
            InstallationCodeSqlServerSymmetricCollector();
    public static final InstallationCodeSqlServerSymmetricMapping INSTALLATION_SYMMETRIC_MAPPING = new
            InstallationCodeSqlServerSymmetricMapping();
    public static final InstallationCodeSqlServerWindows INSTALLATION_WINDOWS = new
            InstallationCodeSqlServerWindows();

    /**
     * Ten component-type instances follow, one per installation code plus TYPE_FOCAL;
     * getComponentsInstallationsTypes adds each of them by reference.
     */
    public static final ComponentInstallationTypeSqlServerCollector TYPE_COLLECTOR = new
            ComponentInstallationTypeSqlServerCollector();
    /**
     * TYPE_FOCAL is the only component type with no matching INSTALLATION_ constant.
     */
    public static final ComponentInstallationTypeSqlServerFocal TYPE_FOCAL = new
            ComponentInstallationTypeSqlServerFocal();
    public static final ComponentInstallationTypeSqlServerHitachi TYPE_HITACHI = new
            ComponentInstallationTypeSqlServerHitachi();
    public static final ComponentInstallationTypeSqlServerHp TYPE_HP = new ComponentInstallationTypeSqlServerHp();
    public static final ComponentInstallationTypeSqlServerPeopleSoft TYPE_PEOPLESOFT = new
            ComponentInstallationTypeSqlServerPeopleSoft();
    public static final ComponentInstallationTypeSqlServerSap TYPE_SAP = new ComponentInstallationTypeSqlServerSap();
    public static final ComponentInstallationTypeSqlServerWindows TYPE_WINDOWS = new
            ComponentInstallationTypeSqlServerWindows();
    public static final ComponentInstallationTypeSqlServerSymmetricCollector TYPE_SYMMETRIC_COLLECTOR = new
            ComponentInstallationTypeSqlServerSymmetricCollector();
    public static final ComponentInstallationTypeSqlServerSymmetricMapping TYPE_SYMMETRIC_MAPPING = new
            ComponentInstallationTypeSqlServerSymmetricMapping();
    public static final ComponentInstallationTypeSqlServerSiebel TYPE_SIEBEL = new
            ComponentInstallationTypeSqlServerSiebel();

    /**
     * These roots end with a slash so that a name can be appended directly. For example,
     * REGISTRY_INSTANCES + "srv1" gives "/registry/instances/sql-server/srv1". The hosts root sits
     * under the products root.
     */
    public static final String REGISTRY_PRODUCTS = "/registry/products/indepth-sql-server/";
    /**
     * Equal to REGISTRY_PRODUCTS + "hosts/", so a host name is appended directly:
     * "/registry/products/indepth-sql-server/hosts/" + "h1" gives
     * "/registry/products/indepth-sql-server/hosts/h1".
     */
    public static final String REGISTRY_PRODUCTS_HOSTS = "/registry/products/indepth-sql-server/hosts/";
    /**
     * Instances sit under a separate "/registry/instances/" tree rather than under the product
     * root.
     */
    public static final String REGISTRY_INSTANCES = "/registry/instances/sql-server/";

    @Override
    public ProductCode getProductCode()
    {
        // Returns the shared static object rather than a new one, so callers get the same instance
        // on every call.
        return PRODUCT_CODE;
    }

    @Override
    public ComponentInstallationTypes getComponentsInstallationsTypes() throws PssInternalException
    {
        // All ten TYPE_ constants are registered, with the focal first. A new TYPE_ constant must
        // also be added here.
        ComponentInstallationTypes componentInstallationTypes = new ComponentInstallationTypes();

        // The focal comes before the nine collector-side types.
        componentInstallationTypes.addType(TYPE_FOCAL);

        // These seven types each pair with an INSTALLATION_ constant of the same variant.
        componentInstallationTypes.addType(TYPE_COLLECTOR);
        componentInstallationTypes.addType(TYPE_HITACHI);
        componentInstallationTypes.addType(TYPE_HP);
        componentInstallationTypes.addType(TYPE_WINDOWS);
        componentInstallationTypes.addType(TYPE_SAP);
        componentInstallationTypes.addType(TYPE_SIEBEL);
        componentInstallationTypes.addType(TYPE_PEOPLESOFT);

        // The two symmetric types are added last, after the other collector variants.
        componentInstallationTypes.addType(TYPE_SYMMETRIC_COLLECTOR);
        componentInstallationTypes.addType(TYPE_SYMMETRIC_MAPPING);

        // A new collection is built on each call, so changes a caller makes to it do not reach
        // later callers; the type objects inside are still the shared statics.
        return componentInstallationTypes;
    }

    @Override
    public ProductSetupHandler getSetupHandler()
    {
        // A new handler is created on every call.
        return new ProductSetupHandlerSqlServer();
    }

    @Override
    public TechnologiesCodes getTechnologies() throws PssInternalException
    {
        // Built new on each call, so the returned collection belongs to the caller; only
        // TECHNOLOGY_SQL inside it is shared.
        TechnologiesCodes technologies = new TechnologiesCodes();

        // SQL Server is the only technology, and each call returns a fresh collection.
        technologies.add(TECHNOLOGY_SQL);

        // Holds exactly one entry, the TECHNOLOGY_SQL instance.
        return technologies;
    }
}
