package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.report.RuleStatus;

/**
 * An action a rule takes to clear its condition.
 */
public interface Operation extends Configurable
{
	public void operate(RuleStatus status, TaskParameters taskParameters) throws PssInternalException;
}
