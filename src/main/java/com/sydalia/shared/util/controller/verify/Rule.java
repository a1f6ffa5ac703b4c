/*
 * Produces one rule's status for a task. The rule set passes useCachedResults as the negation of
 * its reTest flag.
 */
package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.report.RuleStatus;

public interface Rule extends Configurable
{
	public RuleStatus doRule(boolean useCachedResults, TaskParameters taskParameters) throws PssInternalException;
}
