package com.sydalia.shared.util.controller.verify.conditions;

import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;

/**
 * 
 * The Interface Condition.
 */
public interface Condition extends Configurable{


	/**
	 * Evaluate the condition.
	 *
	 * @param useCachedResults if set to TRUE evaluate only by using the Verifiers cache<br/>
	 * if set to FALSE evaluate the Verifier by forcing its execution<br/>
	 * @param status            the status
	 * @param taskParameters    the task parameters
	 * @return the boolean
	 * @throws PssInternalException the pss internal exception
	 */
	public boolean evaluate(boolean useCachedResults, RuleStatus status, TaskParameters taskParameters) throws PssInternalException;

}
