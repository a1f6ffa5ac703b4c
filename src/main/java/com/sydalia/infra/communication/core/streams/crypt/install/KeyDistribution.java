/*
 * Rewrites the local crypt configuration file so that a new crypt of the given type is installed
 * while the crypt in use is kept with an expiry time. The XML is built as text: a reload
 * attribute, an install-crypt entry of the simple type, and the new crypt element. For AES, that
 * element holds a key file made by an external command. A copy of the current crypt element,
 * stamped with the expiry, comes next, and the whole text then replaces the file.
 */
package com.sydalia.infra.communication.core.streams.crypt.install;

import com.sydalia.infra.communication.core.streams.crypt.CryptStreamFactory;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.PsDateFormat;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

public class KeyDistribution
{
	public static void updateLocalCryptFolder(String cryptType, boolean i3fpStartup) throws PssInternalException
	{
		int delayExpirationTime = 24*60*60*1000; // delay of 24 hours for keys update
		long twentyYears = 365L * 24 * 60 * 60L * 1000 * 20;
		// At startup the expiry falls twenty years before reload time plus now, so the old crypt
		// is already expired. Otherwise it stays valid for 24 hours past that point.
		long oldExpires = CryptStreamFactory.getInstance().getReloadTime()
				+ System.currentTimeMillis() - twentyYears;
		if (!i3fpStartup) {
			// outside startup the current crypt stays valid for the delay period
			oldExpires = CryptStreamFactory.getInstance().getReloadTime()
				+ System.currentTimeMillis() + delayExpirationTime;
		}
		String newValid = new Long(oldExpires).toString();
		String data = "<crypts reload=\""+CryptStreamFactory.getInstance().getReloadTime()+"\" >\n" +
		"<!-- WARNING: do not change this file manually -->\n";
		data += "<install-crypt type=\""+CryptStreamFactory.CRYPT_TYPE_SIMPLE+"\" />\n";
		data += "<crypt type=\""+cryptType+"\">\n";
		if (cryptType.equalsIgnoreCase(CryptStreamFactory.CRYPT_TYPE_AES)) 
		{
			// The expiry string doubles as the key file's base name, giving "<expiry>.aes".
			data += createAESKey(newValid);
		}
		data += " </crypt>\n";
		Element currentCrypt =	XmlBuilder.loadString("<crypt type=\"" + CryptStreamFactory.getInstance().getType() + "\" />").getRoot();
		Element currentCryptData = CryptStreamFactory.getInstance().getCryptConfiguration();
		if (currentCryptData != null) {
			// JDOM refuses to add an element that still has a parent, so the element is detached
			// first.
			currentCryptData.detach();
			currentCrypt.addContent(currentCryptData);
		}
		currentCrypt.setAttribute("expires", new Long(newValid).toString());
		currentCrypt.setAttribute("expires-nice-gmt", PsDateFormat.formatGMT(oldExpires)); 
		// the current crypt is kept in the file with its expiration time
		data += new XmlPrinter(currentCrypt).toString() + "\n";
		data += "</crypts>\n";
		new EnhancedFile(CryptStreamFactory.CONFIG_FILE).createWithData(data);
	}	

	private static String createAESKey(String name) throws PssInternalException
	{
		String keyName=name+".aes";
		String cmd="."+File.separator+"infra"+File.separator+"bin"+File.separator+"psin_tomcrypt_test "+
		"-action makekey -crypt aes -keyfile "+"infra"+File.separator+"listener"+File.separator+"etc"+File.separator+"crypt"+File.separator+keyName;
		try
		{
			Command command=new Command(cmd);
			command.run();
			command.getAllResult();
		}
		catch(PssInternalException e)
		{
			throw new SecurityException("error running cmd to create key",e);
		}
		String result="<aes>\n";
		result += "\t<key-file>infra/listener/etc/crypt/"+keyName+"</key-file>\n";
		result += "</aes>\n";
		return result;
	}
}
