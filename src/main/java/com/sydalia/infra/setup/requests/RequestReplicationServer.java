/*
 * Records which database instances a replication server, reported by a proxy, is connected to.
 * realDoWork keeps only the request's parameter elements and reads the replication server's
 * instance id and the optional list of sybase instance ids. getMainId translates each proxy-side
 * id into a main-side id. The translated ids go to ReplicationServerConnections.updateConnections,
 * and the cache is then cleared.
 */
package com.sydalia.infra.setup.requests;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbProxyTranslatedId;
import com.sydalia.infra.main.core.threads.MainRedirectedRequest;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.roles.core.CacheManager;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.sitemap.core.ReplicationServerConnections;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public class RequestReplicationServer extends MainRedirectedRequest
{

	// constants
	// ---------
	public static final String REQUEST_TYPE = "replication-server-report";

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
		// get replication & sybase id
		// save in db
		DbProxy proxy = DbProxy.loadById(sendingProxyId, true);

		// Non-parameter children are dropped before SetupParameters parses the request, so it
		// reads only parameter elements.
		cleanRequest(request);

		SetupParameters parameters = new SetupParameters(request);

		// replication server
		Integer proxyReplicationServerId = parameters.getParameterValueAsInteger("instance-id", true);
		Integer translatedReplicationServerId = getMainId(proxy, proxyReplicationServerId);

		ComplexParameter sybaseInstancesIds = (ComplexParameter) parameters.getParameter("sybase-instances", false);
		// With no sybase-instances parameter the method returns here, so no connections are
		// updated and the cache is not cleared.
		if (sybaseInstancesIds == null)
		{
			return;
		}
		LinkedList<Integer> translatedIdsSybaseInstances = new LinkedList<Integer>();

		// Ids are translated one at a time and keep their reported order; two proxy ids that map
		// to one main id leave a duplicate entry.
		for (Integer proxySybaseInstanceId : sybaseInstancesIds.getCrossAttributeValuesAsInteger("instance-id"))
		{
			translatedIdsSybaseInstances.add(getMainId(proxy, proxySybaseInstanceId));
		}

		ReplicationServerConnections.updateConnections(proxy, translatedReplicationServerId, translatedIdsSybaseInstances);
		// clear cache
		CacheManager.clearCache(false, true, null);
	}

	private void cleanRequest(Element request)
	{
		Iterator<?> iterator = request.getChildren().iterator();
		while (iterator.hasNext())
		{
			Element element = (Element) iterator.next();
			// Matching ignores case, so a "Parameter" child is kept too.
			if (!element.getName().equalsIgnoreCase("parameter"))
			{
				// Removing through the iterator lets children be dropped while walking the
				// element's live child list.
				iterator.remove();
			}
		}
	}

	private Integer getMainId(DbProxy proxy, Integer proxyInstanceId) throws PssInternalException
	{
		// The lookup is keyed on proxy, proxy id and the DbInstance type name, so only
		// translations recorded for instances match.
		DbProxyTranslatedId dbProxyTranslatedId = DbProxyTranslatedId.loadByProxyAndProxyId(proxy, proxyInstanceId, DbInstance.class.getSimpleName(), true);
		return dbProxyTranslatedId.getIdMain();
	}

}
