package com.sydalia.shared.logger;

/**
 * This class represents product name, instance name and server name holder
 */
public class ProductDataHolder
{
	/**
	 * Per-logger identifying values. Any of them may be null.
	 */
	private String localServerName;
	private String serverName;
	private String productCode;
	private String installationCode;
	private String instanceName;
	private String technologyCode;

	/**
	 * Constructor
	 *
	 * @param _serverName server name
	 * @param _localServerName local server name
	 * @param _productCode product code
	 * @param _installationCode product Installation
	 * @param _instanceName instance name
	 * @param _technologyCode technology code
	 */
	public ProductDataHolder(String _serverName, String _localServerName, String _productCode, String _installationCode,
								String _instanceName, String _technologyCode)
	{
		// The parameter order puts serverName before localServerName, which differs from the field
		// order. LoggerUpdate relies on this order.
		serverName = _serverName; productCode = _productCode;
		installationCode = _installationCode; instanceName = _instanceName;
		technologyCode = _technologyCode; localServerName = _localServerName;
	}

		/**
	 * Setter for server name field
	 *
	 * @param _serverName server name
	 */
	public void setServerName(String _serverName)
	{
		serverName = _serverName;
	}

		/**
	 * Set local server name
	 *
	 * @param _localServerName local server name
	 */
	public void setLocalServerName(String _localServerName)
	{
		localServerName = _localServerName;
	}

		/**
	 * Get server name
	 *
	 * @return server name
	 */
	public String getServerName()
	{
		return serverName;
	}

	/**
	 * Get local server name
	 *
	 * @return local server name
	 */
	public String getLocalServerName()
	{
		return localServerName;
	}

	/**
	 * Set product code
	 *
	 * @param _productCode product code
	 */
	public void setProductCode(String _productCode)
	{
		productCode = _productCode;
	}

	/**
	 * Get product code
	 *
	 * @return product code
	 */
	public String getProductCode()
	{
		return productCode;
	}

	/**
	 * Set product installation code
	 *
	 * @param _installationCode
	 *            installation code
	 */
	public void setInstallationCode(String _installationCode)
	{
		installationCode = _installationCode;
	}

	/**
	 * Get installation code
	 *
	 * @return installation code
	 */
	public String getInstallationCode()
	{
		return installationCode;
	}

	/**
	 * Set instance name
	 *
	 * @param _instanceName instance name
	 */
	public void setInstanceName(String _instanceName)
	{
		instanceName = _instanceName;
	}

	/**
	 * Get instance name
	 *
	 * @return Getter for instance name field
	 */
	public String getInstanceName()
	{
		return instanceName;
	}

	/**
	 * Get product name from product code
	 *
	 * @return Product name
	 */
	public String getProductName()
	{
		// Not stored: looked up on every call, so the result changes once constants load from
		// consts.xml or the registry. Null when the code is null or has no entry.
		String ProductName = null;
		if(productCode != null) // use product code for translation
		{
			ProductName = LogResourceTranslator.translationDictionary.get(productCode);
		}
		return ProductName;
	}

	/**
	 * Set technologyCode
	 *
	 * @param _technologyCode technology code
	 */
	public void setTechnologyCode(String _technologyCode)
	{
		technologyCode = _technologyCode;
	}

	/**
	 * Get technologyCode
	 *
	 * @return Getter for technologyCode field
	 */
	public String getTechnologyCode()
	{
		return technologyCode;
	}
}
