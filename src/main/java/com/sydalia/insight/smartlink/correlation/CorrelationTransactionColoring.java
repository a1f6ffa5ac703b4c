/*
 * Correlation code fixed to the string SMT, with no other behavior.
 */
package com.sydalia.insight.smartlink.correlation;

import com.sydalia.shared.util.collection.Code;

public class CorrelationTransactionColoring extends Code
{
    public CorrelationTransactionColoring()
    {
        super("SMT");
    }
}
