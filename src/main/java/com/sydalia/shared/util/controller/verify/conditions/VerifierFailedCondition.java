package com.sydalia.shared.util.controller.verify.conditions;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;
import com.sydalia.shared.util.controller.verify.Verifier;

/**
 * The Class VerifierFailedCondition evaluates to TRUE if a Verifier's status is FALSE. </br>
 *
 * It accepts the following arguments: 
 * verifier-name verifier name to be evaluated.</br>
 * not - set to TRUE if the condition should evaluate to TRUE when the Verifier's status is TRUE.</br>
 */
public class VerifierFailedCondition implements Condition {

	protected Verifier m_verifier;
	protected boolean m_not;

	public void init(Conf configuration) throws Exception
	{
		String verifierName = configuration.getString("verifier-name");
		// The verifier is resolved by name once, at init, and the same instance is reused on every
		// evaluation.
		this.m_verifier = Controller.getInstance().getVerifier(verifierName);
		m_not = configuration.getBoolean("not", false);
	}

	public boolean evaluate(boolean useCachedResults, RuleStatus status, TaskParameters taskParameters) throws PssInternalException {
		
		boolean testResult;
		if (useCachedResults) {
			testResult = m_verifier.getStatus(status, taskParameters);
		}
		else {
			testResult = m_verifier.forceGetStatus(status, taskParameters);
		}
		// Equality test. With not=false, a failed verifier gives !(false^false) = true. With
		// not=true, a passing verifier gives !(true^true) = true.
		return !(testResult ^ m_not);
	}

}
