/*
 * Validates the Other instance name at SYNTAX priority. The inherited check runs first. The name
 * is then compared, ignoring case, with each blocked name under apptiers/OT/blocked-names in the
 * product's registry tree. A blocked name raises error 17662 carrying the name, and an allowed
 * name is copied as the apptier-name default. Validation failures are shown through UiMessage
 * 17538.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.apptier.EntryInstanceNameValidate;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;

import org.jdom.Element;

/***************************************************
 * validate other instance name is not a reserved name
 * and copy to "apptier-name"
 */
public class EntryOtherInstanceNameValidate extends EntryInstanceNameValidate
{
	public EntryOtherInstanceNameValidate(SetupProcess process) throws PssInternalException
	{
		super(process);
		addScope("instance-name");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException
	{
		return CollectionEntryPriority.SYNTAX;
	}

	/**
	 * Static, so other code can test a name without an entry instance.
	 */
	public static boolean isNameAllowed(String instanceName) throws PssInternalException
	{
		boolean result = true;
		// The loop does not stop at the first match; all blocked names are scanned. Example: a
		// blocked entry "ALL" rejects "all".
		for (Object o : SetupRegistrySettings.getInstance().getProductTree(RegisteredProductInsight.PRODUCT_CODE,"apptiers/OT/blocked-names").getChildren())
		{
			if(instanceName.equalsIgnoreCase(((Element)o).getText()))
			{
				result = false;
			}
		}
		return result;
	}

	@Override
	protected void execute() throws PssInternalException
	{
		// The inherited validation runs before the blocked-name check, so its errors come first.
		super.execute();
		String instanceName = getParameters().getParameterValue("instance-name",true);
		if(!isNameAllowed(instanceName))
		{
			InfraException e = new InfraException(null,"name disallowed");

			e.setErrorNumber(17662);

			e.setParameter("name",instanceName);

			throw e;
		}
		// The apptier-name default is set only after the name passes both checks.
		this.getDefaults().setDefaultValue("apptier-name",instanceName);
	}

	@Override
	protected UiMessage getUiValidationErrorMessage()
	{
		return new UiMessage(17538);
	}
}
