/*
 * Presents the Other app-tier type as a table of codes with localized display texts built from
 * FactoryOtherAppTierType, and fills the display default to match a preset code.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.insight.setup.components.types.apptiertype.FactoryOtherAppTierType;
import com.sydalia.insight.setup.components.types.apptiertype.OtherAppTierType;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

public class EntryOtherGetAppTierType extends CollectionEntryDetectTable
{
	public EntryOtherGetAppTierType(SetupProcess process) throws PssInternalException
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
		return "other-apptier-type";
	}

	@Override
	protected void buildTable() throws PssInternalException
	{
		// The first name holds the code and the second holds the display text; each addRow below
		// fills the two in that order.
		this.setNames("other-apptier-type","other-apptier-type-display");

		UiLanguage language = new UiLanguage(this.getParameters());

		for (OtherAppTierType apptierType : new FactoryOtherAppTierType().getAllTypes())
		{
			// Uses getResourceTextSafe when listing every type, while handleDefaults uses
			// getResourceText for the single preset code.
			this.addRow(apptierType.getCode(),apptierType.getResourceTextSafe(language));
		}
	}
	
	@Override
	protected void handleDefaults() throws PssInternalException
	{
		UiLanguage language = new UiLanguage(this.getParameters());
		
		String appTierType = this.getDefaults().getParameterValue("other-apptier-type");
		
		// With no preset code, the display default is left as it is.
		if (appTierType != null)
		{
			// Looks the preset code up again through the factory so its display text is in the
			// current UI language.
			String displayResource = new FactoryOtherAppTierType().getByName(appTierType).getResourceText(language);

			this.getDefaults().setDefaultValue("other-apptier-type-display",displayResource);
		}
	}
}
