package com.sydalia.shared.util.controller.verify;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.configuration.ConfigurationException;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.controller.Controller;
import com.sydalia.shared.util.controller.report.Reporter;
import com.sydalia.shared.util.controller.report.RuleSetStatus;
import com.sydalia.shared.util.controller.report.RuleStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The rules that guard one task, and the reporters that are told their results. Configuration:
 * name, rules/rule (each a Rule class), optional reporters/reporter (each a Reporter class) and
 * optional run-period in ms, the period at which the controller's cycle runs the rules on its own.
 */
public class RuleSet implements Configurable
{
	private static final long NO_SCHEDULE = -1;

	private String m_name;
	private List<Rule> m_rules = new ArrayList<Rule>();
	private List<Reporter> m_reporters = new ArrayList<Reporter>();
	private long m_runPeriod = NO_SCHEDULE;
	private long m_lastRun = 0;
	private TaskParameters m_emptyParameters = new TaskParameters();

	@Override
	public void init(Conf configuration) throws Exception
	{
		m_name = configuration.getString("name").trim();
		m_runPeriod = configuration.getLong("run-period", NO_SCHEDULE);
		if (m_runPeriod <= 0 && m_runPeriod != NO_SCHEDULE)
		{
			throw new ConfigurationException("run-period of rule set " + m_name + " must be positive. To use no schedule omit this tag.");
		}

		Iterator<Conf> iter = configuration.getConf("rules").getConfs("rule");
		while (iter.hasNext())
		{
			m_rules.add((Rule)InstanceFactory.newInstance(iter.next()));
		}

		Conf reportersConf;
		try
		{
			reportersConf = configuration.getConf("reporters");
		}
		catch (ConfigurationException e)
		{
			reportersConf = null;
		}
		if (reportersConf != null)
		{
			iter = reportersConf.getConfs("reporter");
			while (iter.hasNext())
			{
				m_reporters.add((Reporter)InstanceFactory.newInstance(iter.next()));
			}
		}
	}

	/**
	 * Runs every rule, in configuration order, and reports the results. With reTest the verifiers
	 * test again instead of answering from their caches. Returns true when every rule passed.
	 */
	public synchronized boolean doRules(boolean reTest, TaskParameters taskParameters) throws PssInternalException
	{
		List<RuleStatus> results = new ArrayList<RuleStatus>(m_rules.size());
		boolean pass = true;
		for (Rule rule : m_rules)
		{
			RuleStatus status = rule.doRule(!reTest, taskParameters);
			results.add(status);
			pass = pass && status.isPass();
		}

		RuleSetStatus ruleSetStatus = new RuleSetStatus();
		ruleSetStatus.put(RuleSetStatus.RULE_SET_NAME, m_name);
		ruleSetStatus.put(RuleSetStatus.RULE_SET_STATUS, Boolean.valueOf(pass));
		ruleSetStatus.put(RuleSetStatus.OUTPUT_WRITER, taskParameters.getOutputWriter());
		for (Reporter reporter : m_reporters)
		{
			// A failing reporter does not keep the others from reporting or change the result.
			try
			{
				reporter.report(ruleSetStatus, results);
			}
			catch (RuntimeException e)
			{
				Logger.trace(Controller.CONTROLLER_CONTEXT, Level.WARNING, e, "reporter of rule set " + m_name + " failed");
			}
		}
		return pass;
	}

	/**
	 * Called on each controller cycle. The rules run when run-period has passed since their last
	 * scheduled run; without run-period they never run from here.
	 */
	public void run(long currentTime) throws PssInternalException
	{
		if (m_runPeriod == NO_SCHEDULE)
		{
			return;
		}
		if (currentTime - m_lastRun < m_runPeriod)
		{
			return;
		}
		m_lastRun = currentTime;
		doRules(false, m_emptyParameters);
	}
}
