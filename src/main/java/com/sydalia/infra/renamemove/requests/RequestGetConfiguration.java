/*
 * Pulls a configuration folder prepared by the main server and applies it here. The request names
 * a subfolder of products/i3fp/local_configuration and an override flag. Each listed file is
 * fetched to the same relative path. The whole folder is then copied over the current directory
 * and deleted, and an empty root element is the answer.
 */
package com.sydalia.infra.renamemove.requests;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.util.Map;

import org.jdom.Element;

/**
 * The receiving side of RemoteFolder.pushToServer on another server: the folder the main server
 * prepared under its products/i3fp/local_configuration is fetched into the same path here, copied
 * over this root (existing files only with override) and removed.
 */
public class RequestGetConfiguration implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-get-configuration";

	public void serverClassFunction(ServerClassDataInterface data) throws Exception
	{
		Element request = new XmlBuilder(data.getInputStream()).getRoot();
		String folder = "./products/i3fp/local_configuration/" + XmlUtility.getChildTextMandatory(request, "folder");
		String base = new File("./products/i3fp/local_configuration").getCanonicalPath();
		String target = new File(folder).getCanonicalPath();
		// Canonical paths resolve "..". A folder of "../x" ends outside base and is refused, while
		// base itself or any path below it passes.
		if (!target.equals(base) && !target.startsWith(base + File.separator))
			throw new IllegalArgumentException("Invalid folder: " + folder);
		boolean override = XmlUtility.getChildTextMandatoryAsBoolean(request, "override");

		FilesHandler main = new FilesHandler();
		for (Map.Entry<String, FileInfo> file : main.listFilesRecursive(folder).getFiles().entrySet())
		{
			if (file.getValue().isDirectory())
				continue;
			String path = folder + "/" + file.getKey();
			// Parent folders are created first so getFile has somewhere to write. Directory
			// entries are skipped because they come into being this way.
			new EnhancedFile(path).createFoldersForFile();
			main.getFile(path, path);
		}
		LocalFilesUtility local = new LocalFilesUtility();
		local.copyFileRecursive(folder, ".", override, false);
		// Runs only after the copy, so the fetched files stay until applied.
		local.deleteFileRecursive(folder);
		data.getOutputStream().write(new XmlPrinter(new Element("root")).toString().getBytes("UTF-8"));
	}
}
