/*
 * Gathers registry settings for database installations and instances, and can write them back.
 * Settings come either from the local registry subtree of each product and installation type, or
 * from a previously exported XML element. They are kept in one ordered list, which toXml and the
 * saveToRegistry overloads replay. The server-wide variants first handle each installation with
 * null server, instance and cluster, then each instance through its instance-installation links.
 */
package com.sydalia.infra.renamemove.core.registry;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstanceInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.RenameMoveLogger;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.util.LinkedList;

import org.jdom.Element;

public class RegistrySettings
{
private static final String REGISTRY = "registry";

	/**
	 * Filled only by the constructors and kept in insertion order. Duplicates are kept, because
	 * each installation or link appends its own entries.
	 */
	private LinkedList<RegistrySetting> m_settings = new LinkedList<RegistrySetting>();
	
	public RegistrySettings(String serverName, String instanceName, String clusterName, ProductCode productCode, InstallationCode installationCode, String extractionServer) throws PssInternalException
	{
		addSettings(serverName, instanceName, clusterName, productCode, installationCode, extractionServer);
	}
	
	public RegistrySettings(DbInstance instance) throws PssInternalException
	{
		addSettings(instance);
	}
	
	public RegistrySettings(DbServer server) throws PssInternalException
	{
		// Installation-level entries have no server, instance or cluster. The installation's own
		// server name is passed as the extraction server.
		for (DbInstallation installation: server.getInstallations(true))
			addSettings(null, null, null, installation.getProduct().getProductCode(), installation.getType().getInstallationCode(), installation.getServer().getName());
		for (DbInstance instance: server.getInstances(true))
			addSettings(instance);
	}
	
	private void addSettings(DbInstance instance) throws PssInternalException
	{
		// One registry lookup per instance-installation link. An instance linked to two
		// installations therefore contributes entries from two subtrees.
		for (DbInstanceInstallation link: instance.getInstanceInstallations(true))
		{
			DbInstallation installation = link.getInstallation();
			addSettings(instance.getServer().getName(), instance.getName(), getClusterName(instance), 
					installation.getProduct().getProductCode(), installation.getType().getInstallationCode(), installation.getServer().getName());
		}
	}
	
	private String getClusterName(DbInstance instance) throws PssInternalException
	{
		// A standalone instance with no cluster yields a null cluster name instead of failing.
		if (instance.getCluster() == null)
			return null;
		return instance.getCluster().getName();
	}
	
	private void addSettings(String server, String instance, String cluster, ProductCode productCode, InstallationCode installationCode, String extractionServer) throws PssInternalException
	{
		Element result;
		try
		{
			result = QuickRegistry.getTree("/registry/products/infrastructure/local_configuration/products/" + productCode.getCode() + "/" + REGISTRY + "/" + installationCode.getCode());
		}
		catch (Exception e)
		{
			// Any failure here, such as a missing subtree, is logged at fine level and skipped.
			// That installation then adds no settings, while the other installations are still
			// processed.
			RenameMoveLogger.getLogger().fine("ignoring not found", e);
			return;
		}
		getSettings(result, server, instance, cluster, productCode, installationCode, extractionServer);
	}
	
	public RegistrySettings(Element element) throws PssInternalException
	{
		// Accepts either the registry element itself or a parent that holds it as a child, so the
		// output of toXml can be passed in directly or wrapped.
		if (element.getName().equals(REGISTRY) == false)
			element = element.getChild(REGISTRY);
		for (Object object: element.getChildren())
		{
			Element child = (Element)object;
			RegistrySetting setting = new RegistrySetting(child);
			m_settings.add(setting);
		}
	}
	
	private void getSettings(Element element, String server, String instance, String cluster, ProductCode productCode, InstallationCode installationCode, String extractionServer) throws PssInternalException
	{
		for (Object object: element.getChildren())
		{
			Element child = (Element)object;
			// Each child's text becomes one setting, tagged with the context passed in. Child
			// element names are not used.
			RegistrySetting setting = new RegistrySetting(child.getText(), server, instance, cluster, productCode, installationCode, extractionServer);
			m_settings.add(setting);
		}
	}
	
	public Element toXml() throws PssInternalException
	{
		// Uses the same root name that the Element constructor checks for, so the exported XML can
		// be parsed back into an equal list.
		Element element = new Element(REGISTRY);
		for (RegistrySetting setting: m_settings)
			element.addContent(setting.toXml());
		return element;
	}

	public void saveToRegistry(String extractionServer, String sourceInstance, String cluster, ProductCode productCode, InstallationCode installationCode, String destinationServer) throws PssInternalException
	{
		// Every stored setting is written for the given context. The overloads below replay the
		// whole list once for each installation or link they visit.
		for (RegistrySetting setting: m_settings)
			setting.saveToRegistry(extractionServer, sourceInstance, cluster, productCode, installationCode, destinationServer);
	}
	
	public void saveToRegistry(DbInstance instance) throws PssInternalException
	{
		for (DbInstanceInstallation link: instance.getInstanceInstallations(true))
		{
			DbInstallation installation = link.getInstallation();
			saveToRegistry(instance.getServer().getName(), instance.getName(), getClusterName(instance), 
					installation.getProduct().getProductCode(), installation.getType().getInstallationCode(), installation.getServer().getName());
		}
	}
	
	public void saveToRegistry(DbServer server) throws PssInternalException
	{
		// Follows the same order as the DbServer constructor: installations first, then instances.
		for (DbInstallation installation: server.getInstallations(true))
			saveToRegistry(null, null, null, installation.getProduct().getProductCode(), installation.getType().getInstallationCode(), installation.getServer().getName());
		for (DbInstance instance: server.getInstances(true))
			saveToRegistry(instance);
	}
}
