package com.sydalia.infra.downtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.infra.downtime.rule.DTRuleReoccurringMonthlyByMonthDay;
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

		assertEquals("X00X000", mask.toString());
		assertEquals("true", mask.toXML().getChildText("Sunday"));
		assertEquals("false", mask.toXML().getChildText("Monday"));
		assertTrue(new DTWeekDaysMask("X00X000").dayIsSet(3));
	}

	@Test
	public void criticalSectionIsReentrantAndExcludesOtherThreads() throws Exception
	{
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
		other.join(300);
		assertFalse(entered.get());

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
		DTTime first = new DTRuleReoccurringMonthlyByMonthDay(in)
		{
			DTTime first() throws PssInternalException
			{
				return getFirstTime(new DTTime("2021-02-01 00:00:00"));
			}
		}.first();

		assertEquals(new DTTime("2021-02-28 00:00:00").getTime(), first.getTime());
	}
}
