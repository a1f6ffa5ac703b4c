package com.sydalia.infra.downtime.rule;

import com.sydalia.infra.downtime.DTHour;
import com.sydalia.infra.downtime.DTPeriod;
import com.sydalia.infra.downtime.DTTime;
import com.sydalia.infra.downtime.DTUtils;
import com.sydalia.infra.downtime.DtDbActions;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * Parent class for the rules that repeat themself
 */
public abstract class DTRuleReoccurring extends DTRule {

	protected DTHour m_startHour;
	protected DTHour m_endHour;
	protected boolean m_hasEndTime;
	protected DTTime m_endTime;
	
	public DTRuleReoccurring(Element in) throws PssInternalException {
		super(in);
		
		m_startHour = DTUtils.getSubElementDTHour(in, "reoccuring-start-hour");
		m_endHour = DTUtils.getSubElementDTHour(in, "reoccuring-end-hour");
		
		// A missing or empty end-time element leaves the rule with no end, so m_endTime stays
		// unset and is only read behind m_hasEndTime.
		m_hasEndTime = false;
		
		String endTimeStr = in.getChildText("end-time");
		if (endTimeStr != null && endTimeStr.length() >0) {
			m_hasEndTime = true;
			m_endTime = DTUtils.getSubElementDTTime(in, "end-time"); 	
		}
				
	}
	
	@Override
	public Element toXML() {
		Element main = super.toXML();
		main.addContent(new Element("reoccuring-start-hour").setText(m_startHour.toString()));
		main.addContent(new Element("reoccuring-end-hour").setText(m_endHour.toString()));
		if (m_hasEndTime) {
			main.addContent(new Element("end-time").setText(m_endTime.toDBTime()));
		}		
		return main;
	}

	
	/**
	 * Add reoccuring rule parameter to the parms
	 * @param parms
	 * @throws PssInternalException
	 */
	@Override
	protected void updateQueryParms(Parameters parms) throws PssInternalException {
		// The hours are stored as HH:MM, the five characters their columns hold.
		parms.setParameter(DTUtils.toDBName("reoccuring-start-hour"), m_startHour.toString().substring(0, 5));
		parms.setParameter(DTUtils.toDBName("reoccuring-end-hour"), m_endHour.toString().substring(0, 5));
        if (m_hasEndTime) {
            // The end time is wrapped in single quotes, while the no-end case below passes the
            // bare word NULL, so the two branches must keep their different formats.
            parms.setParameter(DTUtils.toDBName("end-time"), "'" + m_endTime.toDBTime() + "'");
        }
        else {
            parms.setParameter(DTUtils.toDBName("end-time"), "NULL");
        }
	}
	
	/**
	 * Takes the earlier of untilTime and the rule's own end time and works on a copy, so neither
	 * input is changed.
	 */
	private DTTime getCalcEndTime(DTTime untilTime) {
		DTTime calcEnd = untilTime.duplicate();
		if (m_hasEndTime) {
			if (calcEnd.after(m_endTime)) {
				calcEnd = m_endTime.duplicate();
			}
		}
		
		calcEnd.appendDays(1);  // making sure we end on an entire full day

		return calcEnd;
		
	}
	
	@Override
	public final void buildCalendar(DTTime fromTime, DTTime untilTime) throws PssInternalException {
		
		DTTime calcStart = fromTime.duplicate();
		
		// A calendar never starts before the rule's start time. The start hour is added after this
		// clamp, so it applies to whichever date wins.
		if (calcStart.before(m_startTime)) {
			calcStart = m_startTime.duplicate();
		}		
		calcStart.append(m_startHour);
		
		DTTime calcEnd = getCalcEndTime(untilTime);
		
		reoccuringLoop(true, calcStart, calcEnd);
		
	}
	
	/**
	 * With fresh set, fromTime itself may be the first occurrence. Otherwise fromTime is a period
	 * already stored, and the loop starts at the occurrence after it so that period is not added
	 * again. Periods are queued on one DtDbActions and invoked once after the loop. A period whose
	 * start is before untilTime is kept even if it ends after it.
	 */
	public void reoccuringLoop(boolean fresh, DTTime fromTime, DTTime untilTime) throws PssInternalException {
		
		DtDbActions db = new DtDbActions();
		
		DTTime currentTime;
		if (fresh) {
			currentTime = getFirstTime(fromTime);
		}
		else {
			currentTime = getNextTime(fromTime);
		}
		
		while (currentTime.before(untilTime)) {
			DTPeriod period = new DTPeriod(this, currentTime, getPeriodEnd(currentTime));
			period.addToDB(db);
			currentTime = getNextTime(currentTime);
		}
		
		db.invoke();
		
	}
	
	public DTTime getPeriodEnd(DTTime periodStartTime) throws PssInternalException {
		
		DTTime endPeriod = periodStartTime.duplicate();
		// The period length is the end hour minus the start hour. For example, 02:00 to 05:00
		// gives each period three hours from its start.
		DTTime diff = m_endHour.substract(m_startHour);
		
		endPeriod.append(diff);
		return endPeriod;
	}
	
	

	private DTTime getLastTimeFromCalendar() throws PssInternalException {
		Parameters parms = new Parameters();
		parms.setParameter(DTUtils.toDBName("rule-id"), m_ruleId);
		
		Element result = DTUtils.runQuery("GetLastTimeByRuleId", parms);
		
		String time = DTUtils.getRowColumn(result, "LAST_TIME");
		// No stored period for this rule gives null, which updateCalendar treats as a request to
		// build the whole calendar.
		if (DTUtils.isDBNull(time)) {
			return null;
		}
		
		return new DTTime(time);
	}
	
	/**
	 * Continues the calendar after the last stored period - if there are no periods, 
	 * builds the whole calendar of the rule 
	 */
	@Override
	public void updateCalendar(DTTime toTime) throws PssInternalException {		
		
		DTTime lastTime = getLastTimeFromCalendar();
				
		// building from the beginning of the rule until max time
		if (lastTime == null) {
			buildAllCalendar(toTime);
			return;
		}
				
		// lastTime already carries the start hour, because it is a stored period start, so the
		// loop is run with fresh set to false.
		DTTime calcEnd = getCalcEndTime(getBuildMaxTime(toTime));
		reoccuringLoop(false, lastTime, calcEnd);
		
	}

	protected abstract DTTime getFirstTime(DTTime fromTime) throws PssInternalException;
	
	
	protected abstract DTTime getNextTime(DTTime fromTime) throws PssInternalException;

	@Override
	public void updateOffest(DTTime offset) throws PssInternalException {
		// The start is the rule's date, to which buildCalendar adds the start hour, so only the
		// hours and the end time are shifted in place; the period length stays the same.
		if (m_hasEndTime) {
			m_endTime.append(offset);
		}
		m_startHour.append(offset);
		m_endHour.append(offset);
	}
	
	
}
