/*
 * Persists the link between one product and one installation type, together with IVP and JRE flags
 * and a deleted mark, through the shared database-object base class and its queries file. The
 * record is identified by the pair of product and installation codes: addFieldsForComplexId
 * supplies both as query parameters, and fillObjectProperties adds the three flags to them. Each
 * getter and setter calls load() first, so the base class can fill the fields through loadObject
 * before they are read or overwritten. The static loaders build a key-only instance and ask the
 * base class to fetch it.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

public class DbProductInstallationType extends DatabaseObjectKeyString
{
	private static final String QUERIES_FILE = "in_db_product_installation_type.xml";
	private static final String PRODUCT= "TYPE_PRODUCT";
	private static final String INSTALLATION= "TYPE_INSTALLATION";
	private static final String USE_IVP= "TYPE_IVP";
	private static final String USE_JRE= "TYPE_JRE";
	private static final String DELETED= "TYPE_DELETED";

	private DbProduct m_product;
	private DbInstallationType m_type;
	private boolean m_useIvp;
	private boolean m_useJre;
	private boolean m_deleted;

	public DbProductInstallationType(DbProduct dbProduct, DbInstallationType dbInstallationType, boolean addMode){
		// The string key joins the two codes with a hyphen, so product code "AB" and installation
		// type code "X1" give "AB-X1".
		super(dbProduct.getCode() + "-" + dbInstallationType.getCode(), addMode);
		m_product = dbProduct;
		m_type = dbInstallationType;
	}

	/**
	 * Here m_product and m_type stay unset, and addFieldsForComplexId dereferences both, so they
	 * must be filled before that method runs.
	 */
	public DbProductInstallationType(String code, boolean addMode){
		super(code, addMode);
	}

	public DbProductInstallationType(HashMap<String, String> row) throws PssInternalException{
		super(row, "");
	}

	@Override
	protected void addFieldsForComplexId(Parameters queryParameters) throws PssInternalException {
		queryParameters.setParameter(PRODUCT, m_product.getProductCode().getCode());
		queryParameters.setParameter(INSTALLATION, m_type.getInstallationCode().getCode());
	}

	@Override
	protected boolean isUpdatable()
	{
		return true;
	}

	@Override
	protected String getQueriesFile()
	{
		return QUERIES_FILE;
	}

	@Override
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
		// The key fields are written first, so every parameter set carries the product and
		// installation codes alongside the flags; isForDb is not consulted.
		addFieldsForComplexId(properties);
		properties.setParameter(USE_IVP, DbField.toIndication(m_useIvp)) ;
		properties.setParameter(USE_JRE, DbField.toIndication(m_useJre)) ;
		properties.setParameter(DELETED, DbField.toIndication(m_deleted)) ;
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion)
			throws PssInternalException {

		RegisteredProducts products = RegisteredProducts.getInstance();

		String product = dbResult.get(PRODUCT);

		// rows of the VC product are skipped when upgrading from versions before 9.0.0
		if (!isAtLeastVersion(fromVersion, "9.0.0"))
		{
			if (product.equals("VC"))
				return false;
		}

		// Product and installation type are rebuilt from the codes in the row through the
		// RegisteredProducts singleton, each wrapped with addMode false.
		m_product = new DbProduct(products.produceProduct(product), false);
		String installation = dbResult.get(INSTALLATION);
		m_type = new DbInstallationType(products.produceInstallationDynamic(installation), false );
		m_useIvp = new DbField(dbResult.get(USE_IVP)).getIndication();
		m_useJre = new DbField(dbResult.get(USE_JRE)).getIndication();
		String deleted = dbResult.get(DELETED);
		m_deleted = new DbField(deleted).getIndication();
		// Apart from the VC skip above, which returns false, every row is accepted.
		return true;
	}

	/**
	 * Like each accessor here, it calls load() before reading the field, so the base class can
	 * populate the fields first.
	 */
	public boolean getIsDeleted() throws PssInternalException {
		load();
		return m_deleted;
	}

	public DbInstallationType getInstallationType() throws PssInternalException {
		load();
		return m_type;
	}

	public DbProduct getProduct() throws PssInternalException {
		load();
		return m_product;
	}

	public boolean getUseIvp() throws PssInternalException {
		load();
		return m_useIvp;
 	}

	public void setUseIvp(boolean useIvp) throws PssInternalException {
		load();
		m_useIvp = useIvp;
	}

	public boolean getUseJre() throws PssInternalException {
		load();
		return m_useJre;
	}

	public void setUseJre(boolean useJre) throws PssInternalException {
		load();
		m_useJre = useJre;
	}

	public static DbProductInstallationType loadByProductAndType(DbProduct dbProduct,
																 DbInstallationType dbInstallationType,
																 boolean mandatory) throws PssInternalException {

		// A key-only instance built with addMode false is handed to loadObjectFromDb, whose result
		// is cast back from the base type; mandatory is passed through unchanged.
		DbProductInstallationType dbProductInstallationType = new DbProductInstallationType(dbProduct, dbInstallationType,false);
		return (DbProductInstallationType) dbProductInstallationType.loadObjectFromDb(mandatory);
	}

	public static DbProductInstallationType loadByProductAndType(ProductCode     productCode,
																 InstallationCode installationCode,
																 boolean mandatory) throws PssInternalException {

		// Both codes are resolved as mandatory lookups whatever the caller passes; the caller's
		// mandatory flag applies only to the final lookup of the pair.
		return loadByProductAndType(DbProduct.loadByCode(productCode, true), DbInstallationType.loadByCode(installationCode, true), mandatory);
	}

	public static void cleanDeleted() throws PssInternalException {
		DatabaseObject.cleanDeleted(QUERIES_FILE);
	}
}
