/*
 * Evaluates a configured condition, where the condition holding means the rule fails, optionally
 * running corrective operations and then testing again. doRule builds a RuleStatus, runs each
 * operation when the condition holds, re-evaluates without cached results, and records pass,
 * whether the outcome changed since the last call with equal TaskParameters, and the message id
 * used to pick a report message.
 */
package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.conditions.Condition;
import com.sydalia.shared.exception.PssInternalException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DefaultRule implements Rule
{
    private String m_messageId;

    private List<Operation> m_operations;

    private Condition m_condition;
    /**
     * Keyed by TaskParameters, whose equals and hashCode come from its toString, so equal task
     * lists share one entry.
     */
    private HashMap<TaskParameters, Boolean> m_lastStatus = new HashMap<TaskParameters, Boolean>();

    @Override
    public void init(Conf configuration) throws Exception
    {
        m_condition = (Condition)InstanceFactory.newInstance(configuration.getConf("condition"));

        m_messageId = configuration.getString("message-id", null);

        Iterator<Conf> confIterator;
        Conf operationConf;
        Operation operationObj;
        Conf operationsConf = null;

        // A missing "operations" section raises ConfigurationException and leaves m_operations
        // null, meaning no operations run.
        try
        {
            operationsConf = configuration.getConf("operations");

        }
        catch (ConfigurationException e)
        {
        	operationsConf = null;
        }

        if (operationsConf != null)
        {

            m_operations = new ArrayList<Operation>();
            confIterator = operationsConf.getConfs("operation");
            operationConf= null;
            operationObj= null;
            while (confIterator.hasNext())
            {
                operationConf = confIterator.next();
                operationObj = (Operation)InstanceFactory.newInstance(operationConf);
                m_operations.add(operationObj);
            }
        }
    }

    @Override
    public RuleStatus doRule(boolean useCachedResults, TaskParameters taskParameters) throws PssInternalException
    {
        RuleStatus status = new RuleStatus();

        boolean isCondApply = m_condition.evaluate(useCachedResults, status, taskParameters);

        // Operations run only when the condition holds and at least one is configured;
        // re-evaluating with caching off makes the result reflect their effect.
        if (isCondApply && m_operations != null && m_operations.size() > 0)
        {
            Iterator<Operation> iter = m_operations.iterator();
            while (iter.hasNext())
            {
                Operation operation = iter.next();
                operation.operate(status, taskParameters);
            }

            // retest condition
            isCondApply = m_condition.evaluate(false, status, taskParameters);
        }

        boolean result = !isCondApply;
        Boolean previousResult = m_lastStatus.get(taskParameters);
        // With no earlier result, pass is assumed, so a failing first run is reported as changed
        // and a passing one is not.
        if (previousResult == null)
        {
            previousResult = true;
        }
        status.setPass(result);
        // E.g. previous true and now false gives changed true; true and true gives false.
        status.setChanged(result ^ previousResult);
        m_lastStatus.put(taskParameters, result);

        status.setMessageId(m_messageId);

        return status;
    }
}
