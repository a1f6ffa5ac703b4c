/*
 * Lower-cases "instance-server-machine-name" and writes it back under the same name at
 * VALUES_BYPASS_SERVER priority, so entries that read it afterwards see the lowered value.
 */
package com.sydalia.infra.setup.components.entries.apptier;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.collection.entries.CollectionEntryPriority;
import com.sydalia.infra.setup.core.collection.entries.predefined.CollectionEntryNoResponse;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

public class EntryTierInstanceServerNameLowerCase extends CollectionEntryNoResponse {
	public EntryTierInstanceServerNameLowerCase(SetupProcess setupProcess) throws PssInternalException {
		super(setupProcess);
		addScope("instance-server-machine-name");
	}

	@Override
	protected void execute() throws PssInternalException {
		Parameters parameters = getParameters();
		// verifyExists is true, so the name must already be set when this runs.
		String name = parameters.getParameterValue("instance-server-machine-name", /*verifyExists*/true);
		name = EnhancedString.lower(name);
		// Example: Host01 is written back as host01 through setParameterAndForceDefaults.
		setParameterAndForceDefaults(new Parameter("instance-server-machine-name", name));
	}

    @Override
    protected CollectionEntryPriority getPriority() throws PssInternalException {
        return CollectionEntryPriority.VALUES_BYPASS_SERVER;
    }
}
