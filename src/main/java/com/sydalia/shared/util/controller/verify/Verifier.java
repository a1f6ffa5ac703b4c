package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.report.RuleStatus;

/**
 * Tests one aspect of the system. Failures and their details are recorded on the status.
 */
public interface Verifier extends Configurable
{
	/**
	 * May answer from a cached result.
	 */
	public boolean getStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException;

	/**
	 * Always tests again.
	 */
	public boolean forceGetStatus(RuleStatus status, TaskParameters taskParameters) throws PssInternalException;
}
