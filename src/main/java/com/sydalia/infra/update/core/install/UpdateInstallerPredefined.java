/*
 * Loads the update class by name through Class.forName, ignoring the update id and temp folder,
 * and marks its XML as predefined.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class UpdateInstallerPredefined extends UpdateInstaller
{
	@Override
	protected Class<?> loadClass(String className, UpdateId updateId, String tmpDir) throws Throwable
	{
		// Whitespace around the configured name is removed before lookup.
		className = className.trim();

		return Class.forName(className);
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		Element xml = super.toXml();
		xml.setAttribute("type", "predefined");
		return xml;
	}
}
