/*
 * Checks that applying a license file that does not exist fails with a PssInternalException
 * carrying one specific error number, instead of returning normally.
 */
package com.sydalia.infra.license.core.actions.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseApplierTest
{
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	@Test
	public void missingLicenseFileIsRefused() throws Exception
	{
		// The temporary folder starts empty and nothing writes to it, so this path never names an
		// existing file.
		String path = new File(m_folder.getRoot(), "first.lic").getPath();
		try
		{
			new LicenseApplier().applyLicenseFile(path, false);
			fail("a missing license file was applied");
		}
		catch (PssInternalException e)
		{
			assertEquals(11256, e.getErrorNumber());
		}
	}
}
