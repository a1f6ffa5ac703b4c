/*
 * Correlation code fixed to the string NUL, with no other behavior.
 */
package com.sydalia.insight.smartlink.correlation;

import com.sydalia.shared.util.collection.Code;

public class CorrelationNone extends Code
{
	public CorrelationNone()
	{
		super("NUL");
	}
}
