/*
 * Shows the application servers that EntrySapDetectSystem found as an editable rowset. The
 * constructor registers as scope the connection parameters that feed system detection, plus the
 * proxy id. getRowset takes the stored app-servers parameter from the detect-system entry and
 * wraps its UI XML children in a rowset element. getConnections names the columns, which must
 * match those the detect-system entry used to build the parameter.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectRowset;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

@SuppressWarnings("serial")
public class EntrySapDetectApplicationServers extends CollectionEntryDetectRowset{

	public EntrySapDetectApplicationServers(SetupProcess setupProcess) throws PssInternalException{
		super(setupProcess);
		// These are the six inputs EntrySapDetectSystem passes to its detection script, plus
		// detected-proxy-id. The rowset therefore follows the same inputs as the detection that
		// produced it.
		addScope("detected-application-server-host-name");
		addScope("app-rout-string");
		addScope("db-system-number");
		addScope("sap-user");
		addScope("sap-encrypted-password");
		addScope("client-id");
		addScope("detected-proxy-id");
	}

	protected Element getRowset() throws PssInternalException{
		Element rowset;
		EntrySapDetectSystem entrySapDetectSystem;
		ComplexParameter complexRowset;
		Element element;
		
		// This requires an EntrySapDetectSystem among the entries. Its app-servers parameter stays
		// null until that entry has run on a server, and in that case this method returns null.
		entrySapDetectSystem = getEntries().getFirstEntryByClass(EntrySapDetectSystem.class);		
		complexRowset = entrySapDetectSystem.getDetectedApplicationServers();
		if(complexRowset != null){
			// The detected parameter is recorded as a default before it is turned into UI XML.
			getDefaults().setDefaultValue(complexRowset);
			rowset = new Element("rowset");
			element = complexRowset.toUiXmlFormat();
			// JDOM's removeContent detaches all children from the UI element so they can be
			// attached under the new rowset element. A child can have only one parent.
			rowset.addContent(element.removeContent());
			return rowset;
		}else{
			return null;
		}
	}

	protected String getRequiredField() throws PssInternalException{
		return "app-servers";
	}

	@Override
	protected DetectorParametersConnections getConnections() throws PssInternalException{
		DetectorParametersConnections detectorConnections;

		detectorConnections = new DetectorParametersConnections();
		// The immediate columns are name, host, routing-str and port, the same four that
		// EntrySapDetectSystem.handleAppServers uses. The complex connection name, app-servers,
		// matches both that parameter's name and getRequiredField.
		detectorConnections.addImmediateConnection("name"); 
		detectorConnections.addImmediateConnection("host"); 
		detectorConnections.addImmediateConnection("routing-str");
		detectorConnections.addImmediateConnection("port");
		detectorConnections.addComplexConnection("app-servers");
		return detectorConnections;
	}

	@Override
	protected boolean isCleanDetectedByDefaultsRequired() throws PssInternalException{
		return true;
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException{
		return true;
	}

}
