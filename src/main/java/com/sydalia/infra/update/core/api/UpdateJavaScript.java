/*
 * Builds a launcher XML for a given Java main class from the template
 * ./infra/bin/psin_cli_init.xml. It writes the result as UpdateJavaWrapper_init.xml under the
 * local copy of ./infra/patch-scripts, pushes that folder to the database server, and then deletes
 * the local copy. create drives the whole sequence: createScriptXml writes the file, and
 * getScriptXmlContent fills in the template.
 */
package com.sydalia.infra.update.core.api;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.files.RemoteFolder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class UpdateJavaScript
{
	public static final String VIRTUAL_UPDATE = "UpdateJavaWrapper";
	public static final String VIRTUAL_SEQUENCE = "01";

	public void create(DbServer dbServer, String mainClass, String addClassPath, String[] javaArguments, String[] javaOptions) throws PssInternalException
	{
		String remoteFolderName = "./infra/patch-scripts";
		RemoteFolder remoteFolder = new RemoteFolder(dbServer, remoteFolderName);
		String localFolder = remoteFolder.getLocalFolder();

		createScriptXml(mainClass, addClassPath, javaArguments, javaOptions, localFolder, remoteFolderName);

		// The local folder is deleted only after the push returns; if the push throws, the local
		// copy is left in place.
		remoteFolder.pushToServer(dbServer, true);

		//remove local files
		new LocalFilesUtility().deleteFileRecursive(localFolder);
	}
	
	private void createScriptXml(String mainClass, String addClassPath, String[] javaArguments, String[] javaOptions, String localFolder, String remoteFolder) throws PssInternalException
	{
		String baseScriptName = VIRTUAL_UPDATE;
		// The remote name is nested under the local folder, e.g. local "/tmp/x" gives
		// "/tmp/x/./infra/patch-scripts/UpdateJavaWrapper_init.xml".
		String xmlInit = localFolder + "/" + remoteFolder + "/" + baseScriptName + "_init.xml";

		String text = getScriptXmlContent(mainClass, addClassPath, javaArguments, javaOptions);
		new EnhancedFile(xmlInit).createWithData(text);
	}

	private String getScriptXmlContent(String mainClass, String addClassPath, String[] javaArguments, String[] javaOptions) throws PssInternalException
	{
		XmlBuilder xmlBuilder = new XmlBuilder("./infra/bin/psin_cli_init.xml");
		Element xmlRoot = xmlBuilder.getRoot();
		xmlRoot.getChild("main-class").setText(mainClass);
		
		if (addClassPath != null)
		{
			Element classPath = xmlRoot.getChild("class-path");
			String fullClassPath = classPath.getText();
			// The extra entries are placed before the template's class path, e.g. "a.jar" with
			// template "b.jar;c.jar" gives "a.jar;b.jar;c.jar".
			fullClassPath = addClassPath + ";" + fullClassPath;
			classPath.setText(fullClassPath);
		}
		
		// Template arguments are always dropped, and a new arguments element is appended at the
		// end of the root only when javaArguments is non-null.
		xmlRoot.removeChild("arguments");
		if (javaArguments != null)
		{
			Element arguments = new  Element("arguments");
			xmlRoot.addContent(arguments);
			for (String argument : javaArguments)
			{
				Element argumentElement = new  Element("argument").setText(argument);
				arguments.addContent(argumentElement);
			}
		}
		
		if (javaOptions != null)
		{
			Element jvmOptions = xmlRoot.getChild("jvm-options");
			// JVM options are replaced only when javaOptions is given; a null leaves the
			// template's options as they are.
			jvmOptions.removeContent();
			for (String javaOption : javaOptions)
			{
				Element optionElement = new  Element("option").setText(javaOption);
				jvmOptions.addContent(optionElement);
			}
		}
		
		return new XmlPrinter(xmlRoot).toString();
	}
}
