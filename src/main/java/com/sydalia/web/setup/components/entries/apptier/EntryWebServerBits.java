/*
 * Offers the web server bitness as a table of codes with localized display texts, and asks for it
 * only for APACHE and IPLANET web types. buildTable lists every type known to
 * FactoryWebServerBits. handleDefaults fills the matching display default when a bitness code
 * default already exists.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.web.setup.components.types.WebServerTypeCode;
import com.sydalia.web.setup.components.types.bits.FactoryWebServerBits;
import com.sydalia.web.setup.components.types.bits.WebServerBits;

public class EntryWebServerBits extends CollectionEntryDetectTable {

	public EntryWebServerBits(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("web-type");
	}
	
	@Override
	protected String getRequiredField() throws PssInternalException {
		return "web-server-bits";
	}
	
	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException {
        UiLanguage lang = new UiLanguage(getParameters());
  		// No display default is set when the code default is null or empty. Otherwise the code is
  		// looked up by name and its text is rendered in the current UI language.
  		String code = getDefaults().getParameterValue("web-server-bits");
  		if (code != null && code.length() != 0) {
  			getDefaults().setDefaultValue(getRequiredField() + "-display", new FactoryWebServerBits().getByName(code).getResourceText(lang));
		}
	}

	@Override
	protected void buildTable() throws PssInternalException {
        UiLanguage uiParams = new UiLanguage(getParameters());
		
		// The table has two columns: the stored code under web-server-bits and the shown text
		// under web-server-bits-display, the same name that handleDefaults fills.
		setNames(getRequiredField(), getRequiredField() + "-display");
	
		//get all types and display their display names
		for (WebServerBits webServerBits: new FactoryWebServerBits().getAllTypes()) {
			addRow(webServerBits.getCode(), webServerBits.getResourceText(uiParams));
		}
	}

	@Override
	public boolean isMandatory() throws PssInternalException {
		// Mandatory only when the base rule requires it and the type is APACHE or IPLANET; any
		// other type, such as IIS, returns false.
		if  (super.isMandatory()) {
			//if type is apache or iplanet - only then it is must
			return (WebServerTypeCode.APACHE.equals(getParameters().getParameterValue("web-type", true))
					|| WebServerTypeCode.IPLANET.equals(getParameters().getParameterValue("web-type", true)));
		}
		return false;
	}
	
	@Override
	protected boolean isEnabled() throws PssInternalException {
		// Same type rule as isMandatory, applied after the base enable check.
		if (!super.isEnabled()) {
			return false;
		}
		//can be enabled only if type is apache or iplanet
		String webServerType = getParameters().getParameterValue("web-type", true);
		return (WebServerTypeCode.APACHE.equals(webServerType) || WebServerTypeCode.IPLANET.equals(webServerType)); 
	}

}
