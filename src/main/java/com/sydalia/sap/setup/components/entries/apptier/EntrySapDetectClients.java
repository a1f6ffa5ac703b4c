/*
 * Shows the SAP clients that EntrySapDetectSystem found as an editable rowset. Like the
 * application-server detector, it depends on the same detection inputs. It reads the stored
 * clients parameter from the first detect-system entry and records it as a default. It then moves
 * that parameter's UI XML children under a rowset element, and its connections declare the number
 * and lang columns.
 */
package com.sydalia.sap.setup.components.entries.apptier;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectRowset;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.DetectorParametersConnections;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

@SuppressWarnings("serial")
public class EntrySapDetectClients extends CollectionEntryDetectRowset{

	public EntrySapDetectClients(SetupProcess setupProcess) throws PssInternalException{
		super(setupProcess);
		// The scope matches the inputs of the system detection script plus the proxy id, so a
		// change to any of them affects this rowset as well.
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
		
		entrySapDetectSystem = getEntries().getFirstEntryByClass(EntrySapDetectSystem.class);		
		// This is null until EntrySapDetectSystem has run, in which case no rowset is returned. A
		// missing EntrySapDetectSystem entry is not checked for here.
		complexRowset = entrySapDetectSystem.getDetectedClients();
		if(complexRowset != null){
			getDefaults().setDefaultValue(complexRowset);
			rowset = new Element("rowset");
			element = complexRowset.toUiXmlFormat();
			// The children are detached from the UI element and attached under rowset, so the
			// returned element carries the rows directly.
			rowset.addContent(element.removeContent());
			return rowset;
		}else{
			return null;
		}
	}

	@Override
	protected DetectorParametersConnections getConnections() throws PssInternalException{
		DetectorParametersConnections detectorConnections;

		detectorConnections = new DetectorParametersConnections();
		// These columns match the two that EntrySapDetectSystem.handleClients uses. The complex
		// name clients is shared with that parameter and with getRequiredField.
		detectorConnections.addImmediateConnection("number"); 
		detectorConnections.addImmediateConnection("lang");
		detectorConnections.addComplexConnection("clients");
		return detectorConnections;
	}

	protected String getRequiredField() throws PssInternalException{
		return "clients";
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
