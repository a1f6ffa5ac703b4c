package com.sydalia.infra.cli.drivers.externals;

import com.sydalia.infra.cli.CliLogger;
import com.sydalia.infra.cli.drivers.ScriptDriverFactory;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.HashSet;
import java.util.Hashtable;

import org.jdom.Element;

/**
 * Registry of the CLI actions provided by products, each run through {@link ProductGenericDriver}.
 */
public class ExternalDrivers
{
	/**
	 * <p>
	 * Constant <code>REGISTRY_PATH="/registry/products/infrastructure/cli/"</code>
	 * </p>
	 */
	public static final String REGISTRY_PATH = "/registry/products/infrastructure/cli/";
	private static final String ACTIONS = "actions";
	/**
	 * This table is static, so it is shared by all instances and filled by the loads until one
	 * succeeds; it holds the actions registered with the factory. add and getDriver use it
	 * directly, so load must have run first.
	 */
	private static Hashtable<String, ExternalDriver> m_externalDrivers = null;
	private static boolean m_loaded = false;
	private ScriptDriverFactory m_driverFactory;

	public static synchronized void add(ExternalDriver externalDriver) throws PssInternalException
	{
		m_externalDrivers.put(externalDriver.getName(), externalDriver);
	}

	public static ExternalDriver getDriver(String action) throws PssInternalException
	{
		return m_externalDrivers.get(action);
	}

	/**
	 * Loads the external drivers from the registry on first call.
	 * @return false if loading failed
	 * @throws PssInternalException
	 *             exception
	 */
	public boolean load() throws PssInternalException
	{
		try
		{
			m_driverFactory = new ScriptDriverFactory();
			// After a load that succeeded, later calls only create a new factory; the drivers are
			// not read from the registry again. A failed load is read again by the next call.
			if (!m_loaded)
			{
				if (m_externalDrivers == null)
				{
					m_externalDrivers = new Hashtable<String, ExternalDriver>();
				}
				addExternalDrivers(new HashSet<String>(m_externalDrivers.keySet()));
				m_loaded = true;
			}
			return true;
		}
		catch (Exception e)
		{
			// Any failure is logged at config level and reported as false rather than thrown.
			CliLogger.getLogger().config("1000196", e);
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	public void reloadExternalDriver(Element action) throws PssInternalException
	{
		// Uses addDriverForce rather than addDriver, because the action name may already be
		// registered. add replaces the table entry of the same name.
		m_driverFactory = new ScriptDriverFactory();
		Class<ProductGenericDriver> driverClass = ProductGenericDriver.class;
		ExternalDriver externalDriver = new ExternalDriver(action);
		add(externalDriver);
		m_driverFactory.addDriverForce(externalDriver.getName(), driverClass);
	}

	private void addExternalDrivers(HashSet<String> registered) throws PssInternalException
	{
		Element root = QuickRegistry.getTree(REGISTRY_PATH);
		// Without a "products" child, no external driver is registered.
		root = root.getChild("products");
		if (root == null)
		{
			CliLogger.getLogger().fine("no external drivers");
			return;
		}

		for (Object product : root.getChildren())
		{
			Element productXml = (Element) product;
			addProductDrivers(productXml, registered);
		}
	}

	@SuppressWarnings("unchecked")
	private void addProductDrivers(Element product, HashSet<String> registered) throws PssInternalException
	{
		// Products with no actions element are skipped.
		Element driverDetails = product.getChild("actions");
		if (driverDetails == null)
		{
			return;
		}

		for (Element driverDetail : XMLUtility.getChildren(driverDetails))
		{
			// Every action maps to the same ProductGenericDriver class; the action name selects
			// its ExternalDriver at run time.
			Class<ProductGenericDriver> driverClass = ProductGenericDriver.class;
			ExternalDriver externalDriver;
			try
			{
				externalDriver = new ExternalDriver(driverDetail);
				// An action that an earlier, failed load registered is in the factory already.
				if (!registered.contains(externalDriver.getName()))
				{
					m_driverFactory.addDriver(externalDriver.getName(), driverClass);
				}
				add(externalDriver);
			}
			catch (Exception ex)
			{
				// One invalid action fails the whole registry load, which load then reports as
				// false.
				throw new InfraException(ex, "fail to create external driver");
			}

		}
	}
}
