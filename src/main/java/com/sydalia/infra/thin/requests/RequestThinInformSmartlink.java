/*
 * Takes an informer notice as XML and resolves which instances of the source proxy it concerns. It
 * keeps those that RegisteredProductJ2ee.filterInstances allows and forwards their translated ids
 * to each SSL server of that proxy. The forward is an "informer-on-ssl" request through the
 * "in-thin-simple" service. Mode ENVIRONMENT_SETTINGS names one instance, ENVIRONMENT_UPDATE names
 * an application whose instances are all taken, and any other mode fails. Done is reported only
 * when no step threw.
 */
package com.sydalia.infra.thin.requests;

import com.sydalia.infra.db.DbEnvironment;
import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.db.DbServers;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.j2ee.setup.components.RegisteredProductJ2ee;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.Requestor;
import com.sydalia.shared.util.setup.ScriptOutputHandler;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class RequestThinInformSmartlink implements ServerClassInterface {
	public static final String SERVICE_ID = "in-thin-inform-smartlink";

	@Override
	public void serverClassFunction(ServerClassDataInterface data)
			throws Exception {
		Element xml = new XmlBuilder(data.getInputStream()).getRoot();
		updateSslListeners(xml);
		ScriptOutputHandler.reportDone(data.getOutputStream());
	}

	private void updateSslListeners(Element xml)
			throws PssInternalException {
		MainThread.setMainThread(true);
		int proxyId = XmlUtility.getChildTextMandatoryAsInt(xml,
				"source-proxy-id");
		DbProxy proxy = DbProxy.loadById(proxyId, true);
		DbInstances instances = getRelatedInstances(xml, proxy);
		instances = RegisteredProductJ2ee.filterInstances(instances, true);
		// When filtering leaves no instance, nothing is forwarded, yet the caller is still told
		// done.
		if (instances.size() == 0) {
			// irrelevant proxy
			return;
		}
		// Only the children of this root matter. For example, instances with translated ids 5 and
		// 9 give two proxy-instance-id children, "5" and "9".
		Element root = new Element("dummy");
		for (DbInstance instance : instances) {
			root.addContent(getInstanceElement(instance));
		}
		updateSslListeners(proxy, root);
	}

	private Element getInstanceElement(DbInstance instance)
			throws PssInternalException {
		// The element text is the instance's translated id, not a locally loaded id.
		int translatedId = instance.getTranslatedId();
		Element result = new Element("proxy-instance-id");
		result.setText(Integer.toString(translatedId));
		return result;
	}

	private DbInstances getRelatedInstances(Element xml,
			DbProxy proxy) throws PssInternalException {
		String mode = XmlUtility.getChildTextMandatory(xml, "mode");
		Element parameters = XmlUtility.getChildMandatory(xml,
				"free-parameters");
		if (mode.equals("ENVIRONMENT_SETTINGS")) {
			return getRelatedInstancesForOneInstance(proxy, parameters);
		} else if (mode.equals("ENVIRONMENT_UPDATE")) {
			return getRelatedInstancesForApplication(proxy, parameters);
		} else {
			// Thrown with no cause; the caller then receives no done report.
			throw new InfraException(null, "unsupported infomer mode " + mode);
		}
	}

	private DbInstances getRelatedInstancesForApplication(
			DbProxy proxy, Element parameters) throws PssInternalException {
		int applicationId = XmlUtility
				.getChildTextMandatoryAsInt(parameters, "id");
		DbEnvironment application = DbEnvironment.loadProxyAndTranslatedId(
				proxy, applicationId, true);
		return application.getInstances(false);
	}

	private DbInstances getRelatedInstancesForOneInstance(
			DbProxy proxy, Element parameters) throws PssInternalException {
		// In this mode the parameters must carry instance-id, resolved through the proxy's
		// translated ids.
		int instanceId = XmlUtility.getChildTextMandatoryAsInt(parameters,
				"instance-id");
		DbInstance instance = DbInstance.loadByProxyAndTranslatedId(proxy,
				instanceId, true);
		DbInstances instances = new DbInstances();
		instances.add(instance);
		return instances;
	}

	/**
	 * Can be called directly with a prepared request element. The element is sent as it stands to
	 * every SSL server of the proxy.
	 */
	public static void updateSslListeners(DbProxy dbProxy, Element request)
			throws PssInternalException {
		DbServers servers = DbServers.loadByProxy(dbProxy, true, false);
		servers = servers.filterBySsl(true);
		// Servers are contacted one after another; a failure on one stops the remaining sends and
		// propagates.
		for(DbServer server: servers){
			sendRequest(server,request);
		}
	}

	private static void sendRequest(DbServer server, Element request) throws PssInternalException {
		Requestor requestor = new Requestor("in-thin-simple",server);
		requestor.addRequest("informer-on-ssl", request);
		requestor.sendRequests();
	}
}
