/*
 * Keeps one process-wide registry of product families and what they contribute. getInstance builds
 * it on first use by reading the products subtree of the setup registry and creating each product
 * from its setup-class by reflection. It then merges every product's technologies, installation
 * types and setup handler into shared collections, and the produce methods resolve codes against
 * those collections. initializeLocal instead fills the registry from a fixed list of product
 * classes without the merge step, and clearCache drops the current instance so the next
 * getInstance reloads.
 */
package com.sydalia.infra.setup.core.product;

import com.sydalia.alerts.setup.components.RegisteredProductAlertsFocal;
import com.sydalia.db2.setup.components.RegisteredProductDb2;
import com.sydalia.dotnet.setup.components.RegisteredProductDotNet;
import com.sydalia.foresight.setup.components.RegisteredProductForesight;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationTypes;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.InstallationCodeSdk;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologiesCodes;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.sap.setup.components.RegisteredProductSap;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.sqlserver.setup.components.RegisteredProductSqlServer;
import com.sydalia.sybase.setup.components.RegisteredProductSybase;
import com.sydalia.web.setup.components.RegisteredProductWeb;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * Registered products contains:
 * 1)product families registered to the system, according to settings under setup registry
 * 2)technologies of all registered products
 * 3)installation types: all component/installation types
 * 4)setup handlers of all registered products
 *
 */
public class RegisteredProducts
	{
	/**
	 * Volatile, so an instance published by one thread is seen fully built by other threads; null
	 * means nothing is loaded yet.
	 */
	private static volatile RegisteredProducts m_instance = null;
	
	/**
	 * Keyed by each product's code string; a later product with the same code replaces the earlier
	 * one.
	 */
	private HashMap<String,RegisteredProduct> m_products;
	private ComponentInstallationTypes  m_types;
	private ProductsSetupHandlers m_setupHandlers;
	private TechnologiesCodes m_technologies;
	
	public static RegisteredProducts getInstance() throws PssInternalException
		{
		// Reading the field once into a local keeps the null check and the returned value on the
		// same instance, even if clearCache runs in between.
		RegisteredProducts ret = m_instance;
		if(ret == null)
			{
	        boolean ismain = MainThread.isMainThread();
	        try
	            {
	            // Loading runs with the main-thread flag forced on, and finally restores the
	            // caller's previous flag even when loading throws. m_instance is set only after a
	            // successful build, so a failed load leaves nothing cached.
	            MainThread.setMainThread(true);
	            ret = new RegisteredProducts(true);
	            m_instance = ret;
	            }
	        finally
	            {
	            MainThread.setMainThread(ismain);
	            }
			}
		return ret;
		}
	
	public static void clearCache()
		{
		m_instance = null;
		}
	
	private RegisteredProducts(boolean load) throws PssInternalException
		{
		m_products = new HashMap<>();
		m_types = new ComponentInstallationTypes();
		m_setupHandlers = new ProductsSetupHandlers();
		m_technologies = new TechnologiesCodes();
		// With load false all four collections stay empty, which initializeLocal relies on before
		// it adds its own products.
		if(load)
			{
			loadProducts();
			initialize();
			}
		}
	
	private void loadProducts() throws PssInternalException
		{
		SetupRegistrySettings settings = SetupRegistrySettings.getInstance();
		Element products = settings.getSubTree("products");
		
		for(Iterator<?> it = products.getChildren().iterator();it.hasNext();)
			{
			Element scannedProduct = (Element) it.next();
			loadProduct(scannedProduct);
			}
		}

	private void loadProduct(Element scannedProduct) throws PssInternalException
		{
		// If the setup-class element is missing, the name is null and Class.forName throws, which
		// the catch below wraps like any other failure.
		String setupClassName = scannedProduct.getChildText("setup-class");
		RegisteredProduct product;
		try
			{
			Class<?> setupClass = Class.forName(setupClassName);
			Object setupClassInstance = setupClass.newInstance();
			product = (RegisteredProduct) setupClassInstance;
			}
		catch(Throwable e)
			{
			throw new InfraException(e,"failed to create product instance");
			}
		m_products.put(product.getProductCode().getCode(), product);
		}
	
	private void initialize() throws PssInternalException
		{
		// HashMap order is unspecified, so the setup handlers and merged types may be registered
		// in any order across products.
		for(Iterator<?> it = m_products.values().iterator(); it.hasNext();)
			{
			RegisteredProduct product = (RegisteredProduct) it.next();
			initialize(product);
			}
		}
	private void initialize(RegisteredProduct product) throws PssInternalException
		{
		TechnologiesCodes productTechnologies = product.getTechnologies();
		if(productTechnologies != null)
			{
			m_technologies.add(productTechnologies);
			}
		ComponentInstallationTypes  types = product.getComponentsInstallationsTypes();
		if(types != null)
			{
			m_types.addTypes(types);
			}
		// A null handler is passed on here and ignored by ProductsSetupHandlers.addSetupHandler.
		m_setupHandlers.addSetupHandler(product.getSetupHandler());
		}
	
	public ComponentInstallationTypes getTypes()
		{
		return m_types;
		}
	
	public ProductsSetupHandlers getSetupHandlers()
		{
		return m_setupHandlers;
		}
	
	public  ProductCode produceProduct(String productCode) throws PssInternalException
		{
		// The given code is upper-cased before the lookup, so for example "abc" finds an entry
		// keyed "ABC" but never one keyed in lower case.
		RegisteredProduct product = m_products.get(EnhancedString.upper(productCode));
		if(product == null)
			{
			// The message lists every registered product code.
			String msg = "invalid product code (" + productCode + "). It should be one of " + 
				new EnhancedSet<>(m_products.keySet()).toNiceString();
			throw new InfraException(null, msg);
			}
		return product.getProductCode();
		}
	public  TechnologyCode produceTechnology(String code) throws PssInternalException
		{
		// Defaults to mandatory; what happens on an unknown code is decided by
		// TechnologiesCodes.getTechnology.
		return produceTechnology(code, true);
		}
	public  TechnologyCode produceTechnology(String code, boolean mandatory) throws PssInternalException
		{
		return m_technologies.getTechnology(code,mandatory);
		}
	public  TechnologyCode produceTechnologyDynamic(String code) throws PssInternalException
		{
		// delayLoad defaults to true.
		return produceTechnologyDynamic(code, true);
		}
	public  TechnologyCode produceTechnologyDynamic(String code,boolean delayLoad) throws PssInternalException
        {
        return m_technologies.getTechnologyDynamic(code,delayLoad);
        }
    public InstallationCode produceInstallationDynamic(String code) throws PssInternalException
        {
        // Looks the code up as not mandatory. When no known type matches and null comes back, a
        // new InstallationCodeSdk is built from the same code, so this method never returns null.
        InstallationCode ret = produceInstallation(code, false);
        if(ret == null)
            {
            ret = new InstallationCodeSdk(code);
            }
        return ret;
        }
    
	public  InstallationCode produceInstallation(String code) throws PssInternalException
		{
		return produceInstallation(code, true);
		}
	public  InstallationCode produceInstallation(String code, boolean mandatory) throws PssInternalException
		{
		return m_types.produceInstallation(code, mandatory);
		}
	
	public Collection<ProductCode> getProducts()
		{
		// Builds a new list of codes in HashMap order, so adding to or removing from it leaves the
		// registry unchanged.
		LinkedList<ProductCode> ret = new LinkedList<>();
		for(Iterator<?> it = m_products.values().iterator();it.hasNext();)
			{
			RegisteredProduct registeredProduct = (RegisteredProduct)it.next();
			ret.add(registeredProduct.getProductCode());
			}
		return ret;
		}
	
	public TechnologiesCodes getProductTechnologies(ProductCode product,DbProxy connection) throws PssInternalException
	    {
	    TechnologiesCodes ret = new TechnologiesCodes();
	    // Technologies whose focal product is null, or not equal to product, are left out; the
	    // connection is passed to each technology for that lookup.
	    for(Iterator<?> it = m_technologies.getAll().iterator();it.hasNext();)
	        {
	        TechnologyCode technology = (TechnologyCode)it.next();
	        ProductCode technologyProduct = technology.getFocalProductCode(connection);
	        if(technologyProduct == null)
	            {
	            continue;
	            }
	        if(!technologyProduct.equals(product))
                {
                continue;
                }
	        ret.add(technology);
	        }
	    return ret;
	    }
	
	public static void initializeLocal() throws PssInternalException
	    {
	    // Replaces any cached instance with an empty one and fills only m_products, so
	    // technologies, types and setup handlers stay empty for these products.
	    m_instance = new RegisteredProducts(false);
	    addLocal(new RegisteredProductInfrastructure());
	    addLocal(new RegisteredProductPw());
	    addLocal(new RegisteredProductForesight());
	    addLocal(new RegisteredProductAlertsFocal());
	    addLocal(new RegisteredProductInsight());
	    
	    addLocal(new RegisteredProductDotNet());
	    addLocal(new RegisteredProductJ2ee());
	    addLocal(new RegisteredProductSqlServer());
	    addLocal(new RegisteredProductOracle());
	    addLocal(new RegisteredProductSybase());
	    addLocal(new RegisteredProductDb2());
	    
	    addLocal(new RegisteredProductSap());
	    addLocal(new RegisteredProductWeb());
	    }
	private static void addLocal(RegisteredProduct product)
	    {
	    // Uses the same code key as loadProduct, so a later product with the same code replaces
	    // the earlier one.
	    m_instance.m_products.put(product.getProductCode().getCode(), product);
	    }
	}
