/*
 * Fixed set of agent status codes, each carrying a sort order from 1 to 6 that getOrder returns.
 * produce maps a status string to one of these constants after passing it through
 * EnhancedString.upper, and any unmatched text gives UNKNOWN.
 */
package com.sydalia.shared.util.agents;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.string.EnhancedString;

public class AgentStatus extends Code
{
	/**
	 * Ordering value given at construction; the shared constants use 1 to 6, from START to
	 * UNKNOWN.
	 */
	private int m_sortOrder;
	
	public static final AgentStatus START = new AgentStatus("START", 1);
	public static final AgentStatus STARTING = new AgentStatus("STARTING", 2);
	public static final AgentStatus STOP = new AgentStatus("STOP", 3);
	public static final AgentStatus FAULT = new AgentStatus("FAULT", 4);
	public static final AgentStatus BROKEN = new AgentStatus("BROKEN", 5);
	public static final AgentStatus UNKNOWN = new AgentStatus("UNKNOWN", 6);
	
	/**
	 * Public, so other instances can be built, but produce only ever returns the six constants
	 * below.
	 */
	public AgentStatus (final String name, final int sortOrder)
	{
		super(name);
		m_sortOrder = sortOrder;
	}

	public int getOrder ()
	{
		return m_sortOrder;
	}

	/**
	 * Compares the upper-cased text against each code in turn. Any unmatched text, such as
	 * "RUNNING", falls through to UNKNOWN instead of throwing.
	 */
	public static AgentStatus produce (String str) throws PssInternalException
	{
		str = EnhancedString.upper(str);
		if (START.getCode().equals(str))
			return START;
		if (STARTING.getCode().equals(str))
			return STARTING;
		if (STOP.getCode().equals(str))
			return STOP;
		if (FAULT.getCode().equals(str))
			return FAULT;
		if (BROKEN.getCode().equals(str))
			return BROKEN;
		
		return UNKNOWN;
	}

}
