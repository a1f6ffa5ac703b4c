/*
 * Combines child conditions with a logical OR and stops at the first one that is true. init builds
 * each "condition" entry under the "or" element through InstanceFactory, keeping configuration
 * order. evaluate asks each child in that order and passes the cache flag, the status and the task
 * parameters on unchanged.
 */
package com.sydalia.shared.util.controller.verify.conditions;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Class OrCondition implements the OR operation.</br>
 * It evaluates to TRUE if ANY of the given conditions evaluate to TRUE.</br>
 * 
 */
public class OrCondition implements Condition {
	
	/**
	 * Filled only by init. Children are evaluated in the order of this list.
	 */
	private List<Condition> m_conditions = new ArrayList<Condition>();

	public void init(Conf configuration) throws Exception {


		Iterator<Conf> confIterator = configuration.getConf("or").getConfs("condition");
		Conf conditionConf = null;
		Condition conditionObj = null;

		while (confIterator.hasNext()) {
			conditionConf = confIterator.next();
			conditionObj = (Condition) InstanceFactory.newInstance(conditionConf);
			m_conditions.add(conditionObj);
		}
	}

	/**
	 * With no children configured, the loop never runs and the result is false. Children after the
	 * first true one are never evaluated.
	 */
	public boolean evaluate(boolean useCachedResults, RuleStatus status, TaskParameters taskParameters)	throws PssInternalException {

		Iterator<Condition> iter = m_conditions.iterator();
		while (iter.hasNext()) {
			Condition cond = iter.next();
			if (cond.evaluate(useCachedResults, status, taskParameters)) {
				return true;
			}
		}

		return false;

	}
}
