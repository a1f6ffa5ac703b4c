/*
 * Loads each update's class from the update.jar shipped with that update, after copying the jar
 * into the temporary folder. Loading is static and synchronized, caching one class per update id.
 * The cache is discarded whenever a different temp folder is passed, so a run with a new folder
 * copies and loads the jars again.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.jre.EnhancedJar;

import java.util.HashMap;

import org.jdom.Element;

public class UpdateInstallerAttached extends UpdateInstaller
{
	public static final String UPDATE_JAR = "update.jar";
	// classes loader cache
	private static volatile String m_lastFolder = null;
	private static volatile HashMap<UpdateId, Class<?>> m_updatesClasses; // class per update Id

	@Override
	protected Class<?> loadClass(String className, UpdateId updateId, String tmpDir) throws Throwable
	{
		return loadClassLocal(className, updateId, tmpDir);
	}

	private static synchronized Class<?> loadClassLocal(String className, UpdateId updateId, String tmpDir) throws Throwable
	{
		if(m_lastFolder == null || !m_lastFolder.equals(tmpDir))
		{
			m_updatesClasses = new HashMap<UpdateId, Class<?>>();
			m_lastFolder = tmpDir;
		}

		Class<?> cachedClass = m_updatesClasses.get(updateId);
		if(cachedClass != null)
		{
			return cachedClass;
		}

		// The update folder is used as a direct prefix; the copy lands at
		// tmpDir/updateId/update.jar.
		String sourceJar = DistributionSource.getInstance().getFolderUpdate(updateId) + UPDATE_JAR;
		String targetJar = tmpDir + "/" + updateId + "/" + UPDATE_JAR;

		// Parent folders must exist before the copy below.
		new EnhancedFile(targetJar).createFoldersForFile();

		new LocalFilesUtility().copyFile(sourceJar, targetJar);
		EnhancedJar jar = new EnhancedJar(targetJar);

		cachedClass = jar.loadClass(className);
		m_updatesClasses.put(updateId, cachedClass);

		return cachedClass;
	}

	@Override
	public Element toXml() throws PssInternalException
	{
		Element xml = super.toXml();

		xml.setAttribute("type", "attached");

		return xml;
	}
}
