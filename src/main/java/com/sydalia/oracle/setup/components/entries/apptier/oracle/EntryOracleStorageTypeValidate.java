/*
 * Applies a syntax-priority check to install-storage-type. The value must be empty or one of the
 * four storage codes that EntryOracleStorageType offers. When the value does not match the
 * symmetric mapping constant, the symmetric-api-path default is removed.
 */
package com.sydalia.oracle.setup.components.entries.apptier.oracle;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.oracle.setup.components.RegisteredProductOracle;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;

public class EntryOracleStorageTypeValidate extends CollectionEntryNoResponse {

	public EntryOracleStorageTypeValidate(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		
		addScope("install-storage-type");
	}

	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		// SYNTAX priority places this check in the same group as the other validate entries.
		return CollectionEntryPriority.SYNTAX;
	}

	@Override
	protected void execute() throws PssInternalException {
		LinkedList<String> storageTypeOptions = new LinkedList<String>();
		// The empty string is listed first so that the empty default set by EntryOracleStorageType
		// passes.
		storageTypeOptions.add("");
		storageTypeOptions.add(RegisteredProductOracle.INSTALLATION_CROSS_POINT.getCode());
		storageTypeOptions.add(RegisteredProductOracle.INSTALLATION_HITACHI.getCode());
		storageTypeOptions.add(RegisteredProductOracle.INSTALLATION_SHARK.getCode());
		storageTypeOptions.add(RegisteredProductOracle.INSTALLATION_SYMMETRIC_MAPPING.getCode());
		
		// The option list must stay in step with the rows that EntryOracleStorageType adds, or an
		// offered code would fail validation.
		getParameters().validateCollection("install-storage-type", true, storageTypeOptions, true);
		
		String storageType = getParameters().getParameterValue("install-storage-type", true);
		// The test calls equals on the symmetric mapping constant with the string value, and the
		// default is removed whenever that call returns false.
		if (!RegisteredProductOracle.INSTALLATION_SYMMETRIC_MAPPING.equals(storageType)) {
			getDefaults().removeDefaultValue("symmetric-api-path");
		}
	}
}
