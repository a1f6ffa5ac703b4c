/*
 * Runs a system detection script against the server chosen by the base class and turns its output
 * into defaults for later entries. Six connection parameters become script input lines, with the
 * password on its own password line. Host and db-server values in the output are then resolved to
 * known server names. Next, the output is split into an app-servers parameter, a clients parameter
 * and six general defaults, which the rowset detector entries read back through the getters. The
 * general defaults come from the script output only when the script actually ran; otherwise fixed
 * literal values are set.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.UiResponseFormatter;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.server.ServerLocator;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlFlat;

import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

@SuppressWarnings("serial")
public class EntrySapDetectSystem extends EntrySapRunOnSapServer{
	/**
	 * These stay null until executeOnServer builds them from the script results.
	 */
	private ComplexParameter m_appServers;
	private ComplexParameter m_clients;
	/**
	 * This holds the flag taken from isRunScriptRequired on the last run, and it decides whether
	 * extricateResults uses script output or fixed values.
	 */
	private boolean m_scriptInvoked;
	
	public EntrySapDetectSystem(SetupProcess setupProcess) throws PssInternalException{
		super(setupProcess);
		m_appServers = null;
		m_clients = null;
		// sap-system is in scope here but is not among the script inputs built below.
		addScope("sap-system");
		addScope("detected-application-server-host-name");
		addScope("app-rout-string");
		addScope("db-system-number");
		addScope("sap-user");
		addScope("sap-encrypted-password");
		addScope("client-id");
	}
	
	@Override
	protected void executeOnServer(DbServer server) throws PssInternalException{
		ScriptInput scInput;//Script Input
		ScriptCollection scResult;
		LinkedList<ScriptResult> rawValues;
		
		scInput = new ScriptInput();
		scInput.setAutoInput(false);
		scInput.addLine("default-app-server", getParameters().getParameterValue("detected-application-server-host-name", true));
		scInput.addLine("routing-string",  getParameters().getParameterValue("app-rout-string", true));
		scInput.addLine("system-number", getParameters().getParameterValue("db-system-number", true));
		scInput.addLine("username", getParameters().getParameterValue("sap-user", true));
		// The encrypted password goes through addPasswordLine rather than addLine, so it is
		// handled apart from the plain input lines.
		scInput.addPasswordLine("password", getParameters().getParameterValue("sap-encrypted-password", true));
		scInput.addLine("client-id", getParameters().getParameterValue("client-id", true));
		
		scResult = new ScriptCollection(getSetupProcess(), "sp-system-detector", scInput, server);
		scResult.setOldStdoutFormat(true, true);
		scResult.invoke();
		rawValues = scResult.getScriptResults();
		// Server names are resolved before results are extracted. As a result, the host column of
		// app-servers and the db-server default carry the located server name rather than the raw
		// detected value.
		locateServers(rawValues);
		// This must be set before extricateResults, which branches on it.
		m_scriptInvoked = scResult.isRunScriptRequired();
 		extricateResults(rawValues);
	}
	
	private void locateServers(LinkedList<ScriptResult> rawValues) throws PssInternalException{
		Iterator<ScriptResult> rawValuesIterator;
		ScriptResult currentResult;
		ScriptResultDetect scriptResultDetect;
		String path;
		ServerLocator serverLocator;
		DbServer server;
		String value;
		
		rawValuesIterator = rawValues.iterator();
		while(rawValuesIterator.hasNext()){
			currentResult = rawValuesIterator.next();
			if(currentResult instanceof ScriptResultDetect){
				scriptResultDetect = (ScriptResultDetect) currentResult;
				path = scriptResultDetect.getDetectedName();
				value = scriptResultDetect.getDetectedValue();
				// Only detected names ending in /host or /db-server are resolved. For example, a
				// name ending in app-servers/…/host is resolved, while a routing-str value is left
				// untouched.
				if(path.endsWith("/host") || path.endsWith("/db-server")){
					serverLocator = new ServerLocator(value, value, 0, true, false, true, true, getSetupProcess().getProxy());
					server = serverLocator.locate();
					// When no server is located, the raw detected value is kept.
					if(server != null){
						scriptResultDetect.setDetectedValue(server.getName());
					}
				}
			}
		}
	}
	
	private void extricateResults(LinkedList<ScriptResult> rawValues) throws PssInternalException{
		Defaults defaultsObj;
		Element result;
		
		// The complex parameters are built from the full result list before the general section is
		// read.
		handleAppServers(rawValues);
		handleClients(rawValues);
		defaultsObj = getDefaults();
		result = UiResponseFormatter.createXmlResult(rawValues);
		// Only the general section is read below. Children missing from it give null from
		// getChildText, and those nulls are passed straight into the defaults.
		result = new XmlFlat(result).getElement("products/i3fp/install/properties/general");
		if(m_scriptInvoked){
			// Some default names differ from the script's child names. For example,
			// detected-db-type comes from db-type, and detected-is-sa comes from is-sa.
			defaultsObj.setDefaultValue("db-server", result.getChildText("db-server"));
			defaultsObj.setDefaultValue("detected-db-type", result.getChildText("db-type"));
			defaultsObj.setDefaultValue("detected-db-server", result.getChildText("detected-db-server"));
			defaultsObj.setDefaultValue("detected-is-sa", result.getChildText("is-sa"));
			defaultsObj.setDefaultValue("detected-sap-ver", result.getChildText("sap-ver"));
			defaultsObj.setDefaultValue("detected-rfc-destination", result.getChildText("rfc-destination"));
		}else{
			// When the script did not run, fixed literal values are used for the same six
			// defaults.
			defaultsObj.setDefaultValue("db-server", "DBSERVER");
			defaultsObj.setDefaultValue("detected-db-type", "MSSQL");
			defaultsObj.setDefaultValue("detected-db-server", "DBSERVER");
			defaultsObj.setDefaultValue("detected-is-sa", false);
			defaultsObj.setDefaultValue("detected-sap-ver", "620");
			defaultsObj.setDefaultValue("detected-rfc-destination", "samplehost_H47_00");
		}
	}
	
	/**
	 * The parameter is built from results under the app-servers prefix with four columns.
	 * EntrySapDetectApplicationServers declares the same column names, and the two lists must be
	 * kept in step.
	 */
	private void handleAppServers(LinkedList<ScriptResult> rawValues) throws PssInternalException{
		DetectorParametersConnections detectorConnections;
		detectorConnections = new DetectorParametersConnections();
		detectorConnections.addImmediateConnection("name"); 
		detectorConnections.addImmediateConnection("host"); 
		detectorConnections.addImmediateConnection("routing-str");
		detectorConnections.addImmediateConnection("port");
		m_appServers = new ComplexParameter("app-servers", rawValues, "/products/i3fp/install/properties/app-servers/", null, detectorConnections);
	}
	
	/**
	 * The parameter is built from results under the clients prefix with the number and lang
	 * columns, the same columns that EntrySapDetectClients declares.
	 */
	private void handleClients(LinkedList<ScriptResult> rawValues) throws PssInternalException{
		DetectorParametersConnections detectorConnections;
		detectorConnections = new DetectorParametersConnections();
		detectorConnections.addImmediateConnection("number"); 
		detectorConnections.addImmediateConnection("lang");
		m_clients = new ComplexParameter("clients", rawValues, "/products/i3fp/install/properties/clients/", null, detectorConnections);
	}
	
	/**
	 * This returns null until executeOnServer has completed.
	 */
	public ComplexParameter getDetectedApplicationServers(){
		return m_appServers;
	}
	
	public ComplexParameter getDetectedClients(){
		return m_clients;
	}

	public boolean getIsScriptInvoked(){
		return m_scriptInvoked;
	}
	
	@Override
	public void setDone(boolean done, boolean simulate) {
		if(simulate)
			return;
		else super.setDone(done, simulate);
	}

}
