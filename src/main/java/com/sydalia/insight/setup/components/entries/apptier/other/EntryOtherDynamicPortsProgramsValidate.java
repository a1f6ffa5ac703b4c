/*
 * Checks, without prompting the user, that no program is both included and excluded for dynamic
 * port monitoring; it runs with both program lists in scope and is not mandatory.
 */
package com.sydalia.insight.setup.components.entries.apptier.other;

import com.sydalia.infra.parameters.complex.ComplexParameter;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collection;

public class EntryOtherDynamicPortsProgramsValidate extends CollectionEntryNoResponse
{
	public EntryOtherDynamicPortsProgramsValidate(SetupProcess process) throws PssInternalException
	{
		super(process);
		
		this.addScope("other-dynamic-ports-exclude-programs");
		this.addScope("other-dynamic-ports-include-programs");
	}
	
	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return false;
	}
	
	@Override
	protected void execute() throws PssInternalException
	{
		ComplexParameter include = this.getParameters().getParameterVerifyComplex("other-dynamic-ports-include-programs",true);
		ComplexParameter exclude = this.getParameters().getParameterVerifyComplex("other-dynamic-ports-exclude-programs",true);
		
		// Collects the program attribute values across all rows of the exclude list, so each
		// included program can be checked against them.
		Collection<String> excludedPrograms = exclude.getCrossAttributeValues("program");
		
		for (String includedProgram : include.getCrossAttributeValues("program"))
		{
			// Collection.contains compares strings exactly. Example: include {a, b} and exclude
			// {b} pass a, then match b and throw error 17547 with program=b; the first clash ends
			// the check.
			if (excludedPrograms.contains(includedProgram))
			{
				InfraException e = new InfraException(null,"same program cannot be in both");

				e.setErrorNumber(17547);

				e.setParameter("program",includedProgram);

				throw e;
			}
		}
	}
}
