/*
 * Walks the registry directory tree depth-first and fails on the first XML file that XmlBuilder
 * cannot parse. The failing file's path is recorded as REGISTRY_PATH. init reads the root, with a
 * default; doTest starts the recursion there.
 */
package com.sydalia.shared.util.controller.verify.verifyimpl.i3fp;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.AbstractVerifier;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;

/**
 * Verifies integrity of registry XML files.
 */
public class RegistryIntegrityVerifier extends AbstractVerifier
{
	private String m_registryRoot;

	/**
	 * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#init(Conf)
	 */
	public void init(Conf configuration) throws Exception
	{
		super.init(configuration);

		// The default is a relative path, so java.io.File resolves it against the process's
		// working directory.
		m_registryRoot = configuration.getString("registry-root", "./products/i3fp/registry");
	}

	/**
	 * @see com.sydalia.shared.util.controller.verify.AbstractVerifier#doTest(RuleStatus, TaskParameters)
	 */
	protected boolean doTest(RuleStatus status, TaskParameters taskParameters)
	{
		return checkRegistry(m_registryRoot, status);
	}

	private boolean checkRegistry(String fileName, RuleStatus status)
	{
		File file = new File(fileName);
		if (file.isDirectory())
		{
			// File.list gives no guaranteed order, so when several files are broken, which one
			// gets reported depends on the listing.
			String[] files = file.list();
			for (int i = 0; i < files.length; i++)
			{
				String fullName = fileName + "/" + files[i];
				// A failure anywhere below stops the whole walk at once.
				if (!checkRegistry(fullName, status))
					return false;
			}
		}
		else
		{
			// Only files recognized as XML are parsed; all other files pass.
			if (new EnhancedFile(fileName).isXml())
			{
				try
				{
					// Only parsing is wanted and the built object is discarded; a
					// PssInternalException marks the file as broken.
					new XmlBuilder(fileName);
				}
				catch(PssInternalException e)
				{
					status.put("REGISTRY_PATH", fileName);
					return false;
				}
			}
		}

		return true;
	}
}
