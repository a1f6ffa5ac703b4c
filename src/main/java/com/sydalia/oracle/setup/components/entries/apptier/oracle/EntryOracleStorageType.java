/*
 * Presents install-storage-type as a table of four storage codes, each paired with a display text
 * taken from the UI message constants in the configured language. The default is an empty string.
 * EntryOracleStorageTypeValidate accepts exactly these four codes plus the empty value.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectTable;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessageConstants;

public class EntryOracleStorageType extends CollectionEntryDetectTable {

	public EntryOracleStorageType(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
	}

	@Override
	protected String getRequiredField() throws PssInternalException {
		return "install-storage-type";
	}

	@Override
	protected boolean isAllowEditChange() throws PssInternalException {
		return true;
	}

	@Override
	protected void handleDefaults() throws PssInternalException {
		// The empty default means no storage type is chosen yet, and the validator's option list
		// accepts it.
		getDefaults().setDefaultValue("install-storage-type", "");
	}

	@Override
	protected void buildTable() throws PssInternalException {
		// The value column is install-storage-type and the display column is
		// install-storage-type-display.
		setNames(getRequiredField(), getRequiredField()+"-display");
		
		// The language comes from the current parameters, so the display texts follow whatever
		// language the setup is configured with.
		UiLanguage language = new UiLanguage(getParameters());
		UiMessageConstants constants = new UiMessageConstants(language);
		
		String value = RegisteredProductOracle.INSTALLATION_CROSS_POINT.getCode();
		// Each display key is the code with -display appended; for a code X, the text is looked up
		// under X-display through getConstantSafe.
		addRow(value, constants.getConstantSafe(value+"-display"));

		value = RegisteredProductOracle.INSTALLATION_HITACHI.getCode();
		addRow(value, constants.getConstantSafe(value+"-display"));

		value = RegisteredProductOracle.INSTALLATION_SHARK.getCode();
		addRow(value, constants.getConstantSafe(value+"-display"));

		value = RegisteredProductOracle.INSTALLATION_SYMMETRIC_MAPPING.getCode();
		addRow(value, constants.getConstantSafe(value+"-display"));
	}
}
