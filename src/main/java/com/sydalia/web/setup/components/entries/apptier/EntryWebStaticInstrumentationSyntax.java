/*
 * Syntax check for the static instrumentation settings. The three instrumentation fields are
 * required and validated only when install-instrumentation and install-static-instrumentation are
 * both true. Otherwise only those two flags are in scope and execute checks nothing.
 */
package com.sydalia.web.setup.components.entries.apptier;

import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;

public class EntryWebStaticInstrumentationSyntax extends CollectionEntryNoResponse {

	public EntryWebStaticInstrumentationSyntax(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("install-instrumentation");
		addScope("install-static-instrumentation");
	}
	
	@Override
	protected boolean isScopeExist(final boolean isFailIfNotExist) throws PssInternalException {
		
		// The conditional scopes are dropped first so they are not still required after static
		// instrumentation is turned off. The two flags must exist before isStatic can read them.
		removeScope("web-instrumentation-directories");
		removeScope("web-manual-instrumentation");
		removeScope("web-modify-instrumentation");
		
		if (!super.isScopeExist(isFailIfNotExist)) {
			return false;
		}
		
		if (isStatic()) {
			addScope("web-instrumentation-directories");
			addScope("web-manual-instrumentation");
			addScope("web-modify-instrumentation");
		}
		return super.isScopeExist(isFailIfNotExist);
	}

	private boolean isStatic() throws PssInternalException {
		boolean isInstInstall = getParameters().getParameterValueAsBoolean("install-instrumentation", true);
		boolean isStaticInst = getParameters().getParameterValueAsBoolean("install-static-instrumentation", true);
		
		if (isInstInstall && isStaticInst) {
			return true;
		}
		return false;
	}
	
	@Override
	protected void execute() throws PssInternalException {
		SetupParameters params = getParameters();
		
		// The directories must not be empty, and the manual and modify flags must be valid
		// booleans.
		if (isStatic()) {
			params.validateNotEmpty("web-instrumentation-directories");
			params.validateBoolean("web-manual-instrumentation", true);
			params.validateBoolean("web-modify-instrumentation", true);
		}
	}
	
	@Override
	protected CollectionEntryPriority getPriority() throws PssInternalException {
		return CollectionEntryPriority.SYNTAX;
	}

}
