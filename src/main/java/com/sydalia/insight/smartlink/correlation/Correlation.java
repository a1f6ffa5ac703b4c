package com.sydalia.insight.smartlink.correlation;

import com.sydalia.shared.util.collection.Code;

/**
 * The correlation choices of an environment, compared with its correlation code: none,
 * PeopleSoft or Tuxedo (PPS) and transaction coloring (SMT).
 */
public class Correlation
{
    public static final Code NONE = new CorrelationNone();
    public static final Code PPS = new CorrelationPeopleSoftOrTuxedo();
    public static final Code SMT = new CorrelationTransactionColoring();

    private Correlation()
    {
    }
}
