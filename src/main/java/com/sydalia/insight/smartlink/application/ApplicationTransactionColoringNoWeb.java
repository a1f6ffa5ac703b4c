/*
 * Smart-link application code fixed to the string JDN.
 */
package com.sydalia.insight.smartlink.application;

public class ApplicationTransactionColoringNoWeb extends SmartLinkApplicationCode
{
    public ApplicationTransactionColoringNoWeb()
    {
        super("JDN");
    }
}
