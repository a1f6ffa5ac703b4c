/*
 * Presents the Other protocol type as a table of codes with localized display texts built from
 * FactoryOtherProtocolType, and fills the display default to match a preset code.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.protocoltype.FactoryOtherProtocolType;
import com.sydalia.insight.setup.components.types.protocoltype.OtherProtocolType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryOtherProtocolType extends CollectionEntryDetectTable
{
	public EntryOtherProtocolType(SetupProcess process) throws PssInternalException
	{
		super(process);
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException
	{
		return true;
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "other-protocol-type";
	}

	@Override
	protected void buildTable() throws PssInternalException
	{
		// The first name holds the code and the second holds the display text; each addRow below
		// fills the two in that order.
		this.setNames("other-protocol-type","other-protocol-type-display");

		UiLanguage language = new UiLanguage(this.getParameters());

		for (OtherProtocolType protocolType : new FactoryOtherProtocolType().getAllTypes())
		{
			// Uses getResourceTextSafe when listing every type, while handleDefaults uses
			// getResourceText for the single preset code.
			this.addRow(protocolType.getCode(),protocolType.getResourceTextSafe(language));
		}
	}

	@Override
	protected void handleDefaults() throws PssInternalException
	{
		UiLanguage language = new UiLanguage(this.getParameters());
		
		String protocolType = this.getDefaults().getParameterValue("other-protocol-type");
		
		// With no preset protocol code, the display default is left as it is.
		if (protocolType != null)
		{
			// Looks the preset code up again through the factory so its display text is in the
			// current UI language.
			String displayResource = new FactoryOtherProtocolType().getByName(protocolType).getResourceText(language);

			this.getDefaults().setDefaultValue("other-protocol-type-display",displayResource);
		}
	}
}
