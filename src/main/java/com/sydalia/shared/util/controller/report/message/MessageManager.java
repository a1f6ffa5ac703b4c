package com.sydalia.shared.util.controller.report.message;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.controller.report.RuleStatus;

public interface MessageManager extends Configurable
{
	/**
	 * The message for the status's message id and pass state, or null.
	 */
	public Message getMessage(RuleStatus ruleStatus);
}
