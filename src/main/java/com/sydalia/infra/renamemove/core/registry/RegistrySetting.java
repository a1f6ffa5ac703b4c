package com.sydalia.infra.renamemove.core.registry;

import com.sydalia.infra.renamemove.RenameMoveLogger;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import org.jdom.Element;

/**
 * One registry branch an installation keeps across a rename or move. The template path may hold
 * %server%, %instance% and %cluster%; bound to a location it names one branch, whose content is
 * read when the setting is made and written back under the new location's names.
 */
public class RegistrySetting
{
	private static final String SETTING = "setting";
	private static final String PATH = "path";
	private static final String VALUE = "value";

	public static final String PATTERN_SERVER = "%server%";
	public static final String PATTERN_INSTANCE = "%instance%";
	public static final String PATTERN_CLUSTER = "%cluster%";

	private String m_path;
	private Element m_value;

	/**
	 * Reads the branch the template names for this location; a missing branch keeps no value.
	 */
	public RegistrySetting(String path, String server, String instance, String cluster, ProductCode productCode, InstallationCode installationCode, String extractionServer) throws PssInternalException
	{
		m_path = path.trim();
		String resolved = resolve(m_path, server, instance, cluster);
		try
		{
			Element value = QuickRegistry.getTree(resolved, false);
			if (value != null)
				m_value = (Element) value.clone();
		}
		catch (Exception e)
		{
			RenameMoveLogger.getLogger().fine("ignoring not found " + resolved, e);
		}
	}

	/**
	 * A setting saved by toXml.
	 */
	public RegistrySetting(Element xml) throws PssInternalException
	{
		m_path = xml.getChildTextTrim(PATH);
		Element value = xml.getChild(VALUE);
		if (value != null && value.getChildren().size() > 0)
			m_value = (Element) ((Element) value.getChildren().get(0)).clone();
	}

	public static String resolve(String path, String server, String instance, String cluster)
	{
		String resolved = path;
		if (server != null)
			resolved = resolved.replace(PATTERN_SERVER, server);
		if (instance != null)
			resolved = resolved.replace(PATTERN_INSTANCE, instance);
		if (cluster != null)
			resolved = resolved.replace(PATTERN_CLUSTER, cluster);
		return resolved;
	}

	public Element toXml() throws PssInternalException
	{
		Element xml = new Element(SETTING);
		xml.addContent(new Element(PATH).setText(m_path));
		Element value = new Element(VALUE);
		if (m_value != null)
			value.addContent((Element) m_value.clone());
		xml.addContent(value);
		return xml;
	}

	/**
	 * Writes the kept branch where the template names it for the given location; nothing is written
	 * when no branch was kept.
	 */
	public void saveToRegistry(String server, String instance, String cluster, ProductCode productCode, InstallationCode installationCode, String extractionServer) throws PssInternalException
	{
		if (m_value == null)
			return;
		String resolved = resolve(m_path, server, instance, cluster);
		int last = resolved.lastIndexOf('/');
		String parent = resolved.substring(0, last);
		Element value = (Element) m_value.clone();
		value.setName(resolved.substring(last + 1));
		QuickRegistry.createDir(parent);
		QuickRegistry.setTree(parent, value);
	}
}
