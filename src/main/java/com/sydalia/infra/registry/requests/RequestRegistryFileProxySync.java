/*
 * Writes one registry file pushed during a sync. The request's id attribute is the target path,
 * and its first child element is the file's content. After checking that the path lies inside
 * ./products/i3fp, it holds the SafeFile's monitor and lock from LockingEngine. It then creates
 * missing parent folders and prints the XML into the file.
 */
package com.sydalia.infra.registry.requests;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;

public class RequestRegistryFileProxySync implements InterfaceRequestXml
{
	public static final String TYPE = "sync-proxy-registry-file";

	public void doWork(Element in, Element inOut) throws Throwable
	{
		syncFile(in);	
	}
	
	public InputStream getReturnedStream() throws Throwable
	{
		return null;
	}	

	private void syncFile(Element infoTree) throws PssInternalException
	{
		String path = infoTree.getAttributeValue("id");
		checkInRegistryFolder(path);
		
		// This must come after reading id, because infoTree is replaced by its first child. A
		// request with no children makes get(0) throw.
		infoTree = ((Element) infoTree.getChildren().get(0));
		
		SafeFile fLocker = LockingEngine.get(path);
		synchronized (fLocker)
		{
			fLocker.lock();
			try
			{
				EnhancedFile fSync = new EnhancedFile(path);
				fSync.createFoldersForFile();
				
				XmlPrinter printer = new XmlPrinter(infoTree);
				printer.print(fLocker);
			}
			finally
			{
				// Released in finally, so a failed write does not leave the path locked.
				fLocker.unLock();
			}
				
		}
	}

	private static void checkInRegistryFolder(String path) throws PssInternalException
	{
		try
		{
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
