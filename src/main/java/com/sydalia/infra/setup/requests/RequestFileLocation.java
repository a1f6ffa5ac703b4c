/*
 * Answers a file-location XML request. It reads a mandatory file name and a numeric proxy id from
 * the request, loads that proxy record, asks the distribution source for the matching file and
 * returns the file's path inside a path element of the response.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.core.files.distribution.DistributionSource;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.xml.XmlUtility;

import java.io.File;
import java.io.InputStream;

import org.jdom.Element;

public class RequestFileLocation implements InterfaceRequestXml
{
	public static final String REQUEST_TYPE = "file-location";
	public static final String FILE = "file";
	public static final String PROXY = "proxy";
	
	public static final String PATH = "path";
	
	@Override
	public InputStream getReturnedStream() throws Throwable
	{
		// No stream goes with this response; the whole result is the XML path element.
		return null;
	}

	@Override
	public void doWork(Element request, Element response) throws Throwable
	{
		String fileName = XmlUtility.getChildTextMandatory(request, FILE);
		int proxy = XmlUtility.getChildTextMandatoryAsInt(request, PROXY);
		
		DbProxy p = DbProxy.loadById(proxy, true);
		
		File file = DistributionSource.getInstance().getFile(p, fileName, null, true);
		
		response.addContent(new Element(PATH).setText(file.getPath()));
	}

}
