/*
 * Maps a product row, keyed by its product code string, onto the DatabaseObjectKeyString
 * persistence base. The row holds a folder, a description and an optional technology.
 * fillObjectProperties writes the three columns and loadObject reads them back, turning the
 * technology code into a DbTechnology in non-add mode, or null. Every getter and setter calls
 * load() first.
 */
package com.sydalia.infra.db;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.dbms.DbField;

import java.util.HashMap;

public class DbProduct extends DatabaseObjectKeyString
{
	private static final String QUERIES_FILE = "in_db_product.xml";

	private static final String FOLDER = "PRODUCT_FOLDER";
	private static final String DESCRIPTION = "PRODUCT_DESCRIPTION";
	private static final String TECHNOLOGY = "PRODUCT_TECHNOLOGY_CODE";

	private String m_folder;
	private String m_description;
	private DbTechnology m_technology;

	public DbProduct(ProductCode productCode, boolean addMode)
	{
		super(productCode.getCode(), addMode);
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
	protected void fillObjectProperties(Parameters properties, boolean isForDb) throws PssInternalException
	{
		properties.setParameter(FOLDER, m_folder);
		properties.setParameter(DESCRIPTION, m_description);
		// wrapNullable lets a missing technology reach the column as a database null, and
		// loadObject maps such a value back to null.
		properties.setParameter(TECHNOLOGY, DbField.wrapNullable(m_technology));
	}

	@Override
	protected boolean loadObject(HashMap<String, String> dbResult, UpdateVersion fromVersion) throws PssInternalException
	{
		m_folder = dbResult.get(FOLDER);
		m_description = dbResult.get(DESCRIPTION);
		
		String technology = dbResult.get(TECHNOLOGY);
		// The column value is tested with DbField.isDbNull. Otherwise the code is resolved through
		// RegisteredProducts and wrapped in a DbTechnology in non-add mode.
		if (new DbField(technology).isDbNull())
		{
			m_technology = null;
		}
		else
		{
			TechnologyCode technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic(technology);
			m_technology = new DbTechnology(technologyCode , false);
		}

		return true;
	}
	
	public ProductCode getProductCode() throws PssInternalException
	{
		// Uses the key code directly, without calling load() first.
		return RegisteredProducts.getInstance().produceProduct(this.getCode());
	}

	public void setFolder(String folder) throws PssInternalException
	{
		// The stored row is read before assigning, so the new folder is what stays in the field;
		// the other setters follow the same order.
		load();
		m_folder = folder;
	}

	public String getFolder() throws PssInternalException
	{
		load();
		return m_folder;
	}

	public void setDescription(String description) throws PssInternalException
	{
		load();
		m_description = description;
	}

	public String getDescription() throws PssInternalException
	{
		load();
		return m_description;
	}

	public void setTechnology(DbTechnology technology) throws PssInternalException
	{
		load();
		m_technology = technology;
	}

	public DbTechnology getTechnology() throws PssInternalException
	{
		load();
		return m_technology;
	}

	public static DbProduct loadByCode(ProductCode code, boolean mandatory) throws PssInternalException
	{
		DbProduct product = new DbProduct(code, false);
		// The mandatory flag goes to loadObjectFromDb, whose result is cast back to DbProduct.
		return (DbProduct) product.loadObjectFromDb(mandatory);
	}	
}
