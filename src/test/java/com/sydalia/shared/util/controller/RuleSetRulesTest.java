/*
 * Checks how a RuleSet built from XML runs its rules and reporter, using two stub classes that
 * record each call in the shared list s_calls. Each rule set holds a failing and then a passing
 * FixedRule and one RecordingReporter, so the recorded order shows that every rule runs even after
 * a failure, which cache flag each rule got, and what the reporter received. Tests clear s_calls
 * just before the calls they examine.
 */
package com.sydalia.shared.util.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.controller.report.Reporter;
import com.sydalia.shared.util.controller.report.RuleSetStatus;
import com.sydalia.shared.util.controller.report.RuleStatus;
import com.sydalia.shared.util.controller.verify.Rule;
import com.sydalia.shared.util.controller.verify.RuleSet;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class RuleSetRulesTest
{
	/**
	 * Static because the rule and reporter instances are created from class names by
	 * InstanceFactory, out of the test's reach.
	 */
	static List<String> s_calls = new ArrayList<String>();

	/**
	 * extra goes after the name and before the rules, so a test can add settings such as
	 * run-period.
	 */
	private RuleSet ruleSet(String extra) throws Exception
	{
		String xml = "<rule-set class=\"" + RuleSet.class.getName() + "\"><name>task</name>" + extra
				+ "<rules><rule class=\"" + FixedRule.class.getName() + "\"><pass>false</pass></rule>"
				+ "<rule class=\"" + FixedRule.class.getName() + "\"><pass>true</pass></rule></rules>"
				+ "<reporters><reporter class=\"" + RecordingReporter.class.getName() + "\"/></reporters></rule-set>";
		// The root element, wrapped as a Conf, carries the RuleSet class name that
		// InstanceFactory.newInstance is given.
		Element root = new SAXBuilder().build(new java.io.StringReader(xml)).getRootElement();
		return (RuleSet)InstanceFactory.newInstance(ConfFactory.createXMLConf(root));
	}

	@Test
	public void everyRuleRunsAndOnlyAReTestBypassesTheCaches() throws Exception
	{
		RuleSet set = ruleSet("");
		s_calls.clear();
		// Without a re-test the rules get useCachedResults true; the first rule fails, yet the
		// second still runs and the reporter sees status false with both results.
		assertFalse(set.doRules(false, new TaskParameters()));
		assertEquals("[cached false, cached true, report task false 2]", s_calls.toString());
		s_calls.clear();
		// doRules(true) hands useCachedResults false to each rule.
		set.doRules(true, new TaskParameters());
		assertEquals("[forced false, forced true, report task false 2]", s_calls.toString());
	}

	@Test
	public void theCycleRunsTheRulesOnlyOncePerRunPeriod() throws Exception
	{
		RuleSet scheduled = ruleSet("<run-period>1000</run-period>");
		s_calls.clear();
		// With run-period 1000, the call at 5500 comes too soon after 5000 and only the one at
		// 6000 runs again; each pass records two rules and one report, giving 6 entries.
		scheduled.run(5000);
		scheduled.run(5500);
		scheduled.run(6000);
		assertEquals(6, s_calls.size());
		RuleSet unscheduled = ruleSet("");
		s_calls.clear();
		unscheduled.run(5000);
		// Without a run-period, run never runs the rules.
		assertTrue(s_calls.isEmpty());
	}

	/**
	 * A rule whose result is fixed by its pass setting and which records the cache mode it was
	 * called with.
	 */
	public static class FixedRule implements Rule
	{
		private boolean m_pass;

		public void init(Conf configuration)
		{
			m_pass = configuration.getBoolean("pass");
		}

		public RuleStatus doRule(boolean useCachedResults, TaskParameters taskParameters)
		{
			s_calls.add((useCachedResults ? "cached " : "forced ") + m_pass);
			RuleStatus status = new RuleStatus();
			status.setPass(m_pass);
			return status;
		}
	}

	/**
	 * Records the rule set's name, status and result count as they reach a reporter.
	 */
	public static class RecordingReporter implements Reporter
	{
		public void init(Conf configuration)
		{
		}

		public void report(RuleSetStatus ruleSetStatus, List<RuleStatus> rulesResults)
		{
			s_calls.add("report " + ruleSetStatus.get("ruleSetName") + " " + ruleSetStatus.get("ruleSetStatus") + " " + rulesResults.size());
		}
	}
}
