/*
 * Reads the clock offset, in milliseconds, from the cache file under the communication root
 * folder, and passes warnings on to the common time logger.
 */
package com.sydalia.shared.util.time;

import com.sydalia.infra.time.CommonTimeLogger;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import org.jdom.Element;

/**
 * Reads the node's offset from the i3 FocalPoint time, as I3Time.updateLocalOffsetFile writes it
 * (<clock><create-time/><offset>ms</offset></clock>), and logs the time component's warnings.
 */
class I3TimeXml
{
	static long getOffsetFromFile() throws PssInternalException
	{
		String fileName = CommunicationRootFolder.getFullPath(I3Time.CACHE_FILE);
		Element main = new XmlBuilder(fileName).getRoot();
		String offset = main.getChildText(I3Time.ELEMENT_OFFSET);
		// A missing offset child leaves offset null, so trim throws inside the try. That error,
		// like unparsable text, is rethrown as InfraException quoting the text and the file.
		try
		{
			return Long.parseLong(offset.trim());
		}
		catch (Exception e)
		{
			throw new InfraException(e, "invalid offset (" + offset + ") in " + fileName);
		}
	}

	static void logWarning(int resource, String message, Throwable e, Object[] parameters)
	{
		CommonTimeLogger.logWarning(resource, message, e, parameters);
	}
}
