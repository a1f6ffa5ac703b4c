package com.sydalia.infra.cli.drivers.general;

import com.sydalia.infra.downtime.rule.DTRules;
import com.sydalia.shared.exception.PssInternalException;

public class DriverDowntimeUpdate extends DriverRunThroughMainLocally {
	@Override
	protected void addValidArguments() throws PssInternalException {
		// Inherited arguments are registered before offset.
		super.addValidArguments();
		getArguments().addValidArgument("offset");
	}

	@Override
	protected void doWorkOnMainJvm() throws PssInternalException {
		// The offset is in whole hours. The long cast keeps large offsets from overflowing int:
		// 600 hours is 2,160,000,000 ms, beyond the int maximum.
		int offset = getArguments().getArgumentAsInteger("offset", true);
		DTRules rules = new DTRules();
		// All rules are loaded before the shift is applied.
		rules.loadAll();
		//we need to convert from seconds to milliseconds (which is multiplying by 1000)
		//and from hours to seconds (which is multiplying by 3600)
		rules.updateOffest((long)offset * 1000 * 3600);
	}
}
