/*
 * Handles a storage report from a proxy. It translates the proxy's instance id into the main id
 * and loads that DbInstance. It then collects the text of every emc-unit child and passes these
 * names to StorageInstances.reportUsage for that instance.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.setup.core.instance.StorageInstances;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.ArrayList;

import org.jdom.Element;

public class RequestStorage extends MainRedirectedRequest
{

	// constants
	// ---------
	public static final String REQUEST_TYPE = "storage-report";

	public static final String ELEMENT_INSTANCE_ID = "instance-id";
	public static final String ELEMENT_EMC_UNIT = "emc-unit";

	@Override
	protected String getRequestType()
	{
		return REQUEST_TYPE;
	}

	@Override
	protected String getServiceId()
	{
		return "in-setup-simple";
	}

	@Override
	protected void realDoWork(int sendingProxyId, Element request, Element response) throws PssInternalException
	{
		// find proxy
		// get db instance
		// get emc units
		// use StorageInstances
		DbProxy dbProxy = DbProxy.loadById(sendingProxyId, true);
		// The instance id must be present as an int and is the proxy's own id, not the main one.
		int proxyInstanceId = XMLUtility.getChildTextMandatoryAsInt(request, ELEMENT_INSTANCE_ID);
		DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndProxyId(dbProxy, proxyInstanceId, DbInstance.class.getSimpleName(), true);
		DbInstance dbInstance = DbInstance.loadById(dbProxyTranslatedId.getIdMain(), true);

		ArrayList<String> storageInstances = new ArrayList<String>();
		// With no emc-unit children an empty array is still reported; texts are taken as they are,
		// so a repeated unit appears twice.
		for (Object emc : request.getChildren(ELEMENT_EMC_UNIT))
		{
			Element xml = (Element) emc;
			storageInstances.add(xml.getText());
		}
		new StorageInstances(dbInstance).reportUsage(storageInstances.toArray(new String[0]));
	}

}
