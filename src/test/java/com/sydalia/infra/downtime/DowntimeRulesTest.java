/*
 * Tests the downtime building blocks. DTWeekDay numbers days from Sunday as 0. DTWeekDaysMask
 * turns the request's per-day elements into a seven-character mark string and back. DTMonitor's
 * critical section is tested with a second thread. The two rule tests reach the rules' time
 * calculation through anonymous subclasses and trace one month-end case and one week-skipping
 * case.
 */
package com.sydalia.infra.downtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.downtime.rule.DTRuleReoccurringMonthlyByMonthDay;
import com.sydalia.infra.downtime.rule.DTRuleReoccurringWeekly;
import com.sydalia.shared.exception.PssInternalException;

import java.util.concurrent.atomic.AtomicBoolean;

import org.jdom.Element;
import org.junit.Test;

/**
 * Rules of the downtime rules: week days by name and number, the week mask in its database and
 * request forms, and the one critical section that requests and calendar updates share.
 */
public class DowntimeRulesTest
{
	@Test
	public void weekDaysAreNamedFromSundayAndStoredAsTheirNumber() throws Exception
	{
		// Monday is day 1 and Saturday day 6, so Sunday is 0.
		assertEquals("1", new DTWeekDay("Monday").toDBString());
		assertEquals("Saturday", new DTWeekDay("6").toString());
	}

	@Test
	public void weekMaskReadsTheRequestDaysAndStoresThemAsXMarks() throws Exception
	{
		Element days = new Element("week-days");
		days.addContent(new Element("Sunday").setText("true"));
		days.addContent(new Element("Wednesday").setText("true"));

		DTWeekDaysMask mask = new DTWeekDaysMask(days);

		// Only Sunday and Wednesday are true, so positions 0 and 3 hold X and the other five hold
		// 0. Days missing from the request count as false.
		assertEquals("X00X000", mask.toString());
		assertEquals("true", mask.toXML().getChildText("Sunday"));
		assertEquals("false", mask.toXML().getChildText("Monday"));
		// dayIsSet takes the same 0-based day number, so 3 is Wednesday.
		assertTrue(new DTWeekDaysMask("X00X000").dayIsSet(3));
	}

	@Test
	public void criticalSectionIsReentrantAndExcludesOtherThreads() throws Exception
	{
		// Entering twice from one thread without blocking shows the section is reentrant.
		DTMonitor.enterCritical();
		DTMonitor.enterCritical();
		final AtomicBoolean entered = new AtomicBoolean(false);
		Thread other = new Thread(new Runnable()
		{
			public void run()
			{
				DTMonitor.enterCritical();
				entered.set(true);
				DTMonitor.leaveCritical();
			}
		});
		other.start();
		// The other thread gets up to 300 ms to enter. It should stay blocked because this thread
		// still holds the section.
		other.join(300);
		assertFalse(entered.get());

		// Two leaves match the two enters. Only then can the other thread get in, so it is given
		// up to 5 seconds.
		DTMonitor.leaveCritical();
		DTMonitor.leaveCritical();
		other.join(5000);
		assertTrue(entered.get());
		DTMonitor.leaveCritical();
	}

	@Test
	public void monthlyRuleOnADayTheMonthLacksFallsOnItsLastDay() throws Exception
	{
		Element in = new Element("rule");
		in.addContent(new Element("instance-id").setText("1"));
		in.addContent(new Element("start-time").setText("2021-02-01 00:00:00"));
		in.addContent(new Element("reoccuring-start-hour").setText("01:00"));
		in.addContent(new Element("reoccuring-end-hour").setText("02:00"));
		in.addContent(new Element("monthly-skip-months").setText("1"));
		in.addContent(new Element("monthly-month-day").setText("31"));
		// The anonymous subclass exists only to call getFirstTime from the test. first() is
		// declared here, not in the rule.
		DTTime first = new DTRuleReoccurringMonthlyByMonthDay(in)
		{
			DTTime first() throws PssInternalException
			{
				return getFirstTime(new DTTime("2021-02-01 00:00:00"));
			}
		}.first();

		// Day 31 is asked for in a month that ends on the 28th, so the first time falls on that
		// last day instead of moving to a later month.
		assertEquals(new DTTime("2021-02-28 00:00:00").getTime(), first.getTime());
	}

	@Test
	public void weeklyRuleThatSkipsWeeksSkipsThemAfterASaturday() throws Exception
	{
		// Monday and Saturday every second week, from Monday 2021-01-04
		Element in = new Element("rule");
		in.addContent(new Element("instance-id").setText("1"));
		in.addContent(new Element("start-time").setText("2021-01-04 00:00:00"));
		in.addContent(new Element("reoccuring-start-hour").setText("01:00"));
		in.addContent(new Element("reoccuring-end-hour").setText("02:00"));
		in.addContent(new Element("weekly-skip-weeks").setText("2"));
		Element days = new Element("week-days");
		days.addContent(new Element("Monday").setText("true"));
		days.addContent(new Element("Saturday").setText("true"));
		in.addContent(days);
		// Trace: from the start Monday, the next time is that week's Saturday, five days on. From
		// that Saturday the next time is not the Monday two days later but the one after it, 14
		// days after the start, because skip-weeks 2 jumps a week once the week's last set day has
		// passed.
		DTTime[] next = new DTRuleReoccurringWeekly(in)
		{
			DTTime[] next() throws PssInternalException
			{
				return new DTTime[] {getNextTime(new DTTime("2021-01-04 00:00:00")), getNextTime(new DTTime("2021-01-09 00:00:00"))};
			}
		}.next();

		assertEquals(new DTTime("2021-01-09 00:00:00").getTime(), next[0].getTime());
		// after the week's last day, the next Monday falls two weeks on
		assertEquals(new DTTime("2021-01-18 00:00:00").getTime(), next[1].getTime());
	}
}
