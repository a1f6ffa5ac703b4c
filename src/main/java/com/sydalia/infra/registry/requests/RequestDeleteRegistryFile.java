/*
 * Deletes one registry file named by the request's id attribute. The path must resolve inside
 * ./products/i3fp, and the delete runs while holding both the monitor and the lock of the SafeFile
 * that LockingEngine returns for that path.
 */
package com.sydalia.infra.registry.requests;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.requests.InterfaceRequestXml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;

public class RequestDeleteRegistryFile implements InterfaceRequestXml
{
	public static final String TYPE = "sync-proxy-delete-registry-file";

	public void doWork(Element in, Element inOut) throws Throwable
	{
		deleteRegistryFile(in);	
	}
	
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}	

	private void deleteRegistryFile(Element infoTree) throws PssInternalException
	{
		String path = infoTree.getAttributeValue("id");
		checkInRegistryFolder(path);
				
		SafeFile fLocker = LockingEngine.get(path);
		synchronized (fLocker)
		{
			fLocker.lock();
			try
			{
				// A missing file passes silently. Only an existing file that cannot be deleted
				// raises error 11154, with the path as a parameter.
				if(fLocker.exists() && !fLocker.delete())
				{
					InfraException ia = new InfraException(null,"error deleting file" + path);
					ia.setErrorNumber(11154);
					ia.setParameter("path",path);
		            throw ia;
				}
			}
			finally
			{
				fLocker.unLock();
			}
				
		}
	}

	private static void checkInRegistryFolder(String path) throws PssInternalException
	{
		try
		{
			// Canonical paths resolve '..' segments. The trailing separator stops a sibling such
			// as ./products/i3fpX from passing the prefix test.
			String base = new File("./products/i3fp").getCanonicalPath() + File.separator;
			if (!new File(path).getCanonicalPath().startsWith(base))
				throw new InfraException(null, "invalid registry file path " + path);
		}
		catch (IOException e)
		{
			throw new InfraException(e, "invalid registry file path " + path);
		}
	}
}
