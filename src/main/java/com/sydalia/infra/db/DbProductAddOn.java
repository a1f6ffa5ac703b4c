/*
 * Maps a product add-on row that links a product to a framework product, an installation type and
 * a proxy, on the DatabaseObjectKeyString persistence base. The string key is those four values
 * joined with '-', and every constructor and loadObject recompute it. Database lookups get the
 * four columns as separate parameters through addFieldsForComplexId. Related objects are held in
 * non-add mode, and each getter calls load() first.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;

public class DbProductAddOn extends DatabaseObjectKeyString
{
	private static final String QUERIES_FILE = "in_db_product_add_on.xml";

	/**
	 * Column mapping: PRODUCT_CODE holds m_product, ADD_ON_PRODUCT_CODE holds m_frameworkProduct,
	 * ADD_ON_INSTALLATION_CODE holds m_frameworkInstallationType, and PROXY holds the proxy id.
	 */
	public static final String PRODUCT_CODE = "PRODUCT_ADD_ON_PRODUCT_CODE";
	public static final String ADD_ON_PRODUCT_CODE = "PRODUCT_ADD_ON_THE_ADD_ON_PRODUCT_CODE";
	public static final String ADD_ON_INSTALLATION_CODE = "PRODUCT_ADD_ON_THE_ADD_ON_INSTALLATION_CODE";
	public static final String PROXY = "PRODUCT_ADD_ON_PROXY";

	private DbProxy m_proxy;
	private DbProduct m_product;
	private DbProduct m_frameworkProduct;
	private DbInstallationType m_frameworkInstallationType;

	/**
	 * Attention! This constructor is for loading objects from keys, and should not be used to add
	 * a new DbProductAddOn. Use the other constructor instead.
	 */
	public DbProductAddOn(String id, boolean addMode)
	{
		super(id, addMode);
	}

	public DbProductAddOn(HashMap<String, String> row, String prefix) throws PssInternalException
	{
		super(row, prefix);
		// The fields are dereferenced here, so super(row, prefix) must already have filled them
		// from the row. The key then matches the one loadObject builds.
		setKey(m_product.getCode() + "-" + m_frameworkProduct.getCode() + "-" + m_frameworkInstallationType.getInstallationCode().getCode() + "-" + m_proxy.getId());
	}

	public DbProductAddOn(DbProxy dbProxy, DbProduct product, DbProduct frameworkProduct, DbInstallationType addOnInstallationType, boolean addMode) throws PssInternalException
	{
		// Example: product 'A', framework product 'B', installation code 'C' and proxy 7 give the
		// key 'A-B-C-7'.
		super(product.getCode() + "-" + frameworkProduct.getCode() + "-" + addOnInstallationType.getInstallationCode().getCode() + "-" + dbProxy.getId(), addMode);

		m_product = product;
		m_frameworkProduct = frameworkProduct;
		m_frameworkInstallationType = addOnInstallationType;
		m_proxy = dbProxy;
	}

	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException
	{
		// Reuses fillObjectProperties, so the lookup parameters are exactly the four stored
		// columns.
		fillObjectProperties(queryParameters, true);
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
		properties.setParameter(PRODUCT_CODE, m_product.getCode());
		properties.setParameter(ADD_ON_PRODUCT_CODE, m_frameworkProduct.getCode());
		properties.setParameter(ADD_ON_INSTALLATION_CODE, m_frameworkInstallationType.getInstallationCode().getCode());
		properties.setParameter(PROXY, m_proxy.getId());
	}

	@Override
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	@Override
	protected boolean isUpdatable()
	{
		return true;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		RegisteredProducts products = RegisteredProducts.getInstance();

		String productCode = dbResult.get(PRODUCT_CODE);
		m_product = new DbProduct(products.produceProduct(productCode), false);

		String frameworkProduct = dbResult.get(ADD_ON_PRODUCT_CODE);
		m_frameworkProduct = new DbProduct(products.produceProduct(frameworkProduct), false);

		String addOnInstallationType = dbResult.get(ADD_ON_INSTALLATION_CODE);
		// Codes are resolved through RegisteredProducts, and the installation code goes through
		// produceInstallationDynamic. The proxy id is parsed with Integer.parseInt, which throws
		// NumberFormatException if it is not numeric.
		m_frameworkInstallationType = new DbInstallationType(products.produceInstallationDynamic(addOnInstallationType), false);

		String proxy = dbResult.get(PROXY);
		m_proxy = new DbProxy(Integer.parseInt(proxy), false);

		// Rebuilt from the loaded values, so the key matches the four columns just read.
		setKey(m_product.getCode() + "-" + m_frameworkProduct.getCode() + "-" + m_frameworkInstallationType.getInstallationCode().getCode() + "-" + m_proxy.getId());

		return true;
	}

	public DbProduct getProduct() throws PssInternalException
	{
		load();
		return m_product;
	}

	public DbProxy getProxy() throws PssInternalException
	{
		load();
		return m_proxy;
	}

	public DbProduct getFrameworkProduct() throws PssInternalException
	{
		load();
		return m_frameworkProduct;
	}

	public DbInstallationType getFrameworkInstallation() throws PssInternalException
	{
		load();
		return m_frameworkInstallationType;
	}

	public static DbProductAddOn load(DbProxy dbProxy, ProductCode product, ProductCode frameworkProduct, InstallationCode frameworkInstallationType, boolean mandatory) throws PssInternalException
	{
		// Wraps each code in an object in non-add mode and delegates to the overload below.
		DbProduct dbProduct = new DbProduct(product, false);
		DbProduct dbframeworkProduct = new DbProduct(frameworkProduct, false);
		DbInstallationType dbAddOnInstallationType = new DbInstallationType(frameworkInstallationType, false);
		return load(dbProxy, dbProduct, dbframeworkProduct, dbAddOnInstallationType, mandatory);
	}

	public static DbProductAddOn load(DbProxy dbProxy, DbProduct product, DbProduct frameworkProduct, DbInstallationType frameworkInstallationType, boolean mandatory) throws PssInternalException
	{
		// Built with addMode false, then filled by loadObjectFromDb with the given mandatory flag;
		// the result is cast back to DbProductAddOn.
		DbProductAddOn dbProductAddOn = new DbProductAddOn(dbProxy, product, frameworkProduct, frameworkInstallationType, false);
		return (DbProductAddOn) dbProductAddOn.loadObjectFromDb(mandatory);
	}
	
	public static void cleanDeleted() throws PssInternalException
	{
		cleanDeleted(QUERIES_FILE);
	}
}
