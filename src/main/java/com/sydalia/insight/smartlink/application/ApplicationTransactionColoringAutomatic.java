package com.sydalia.insight.smartlink.application;

public class ApplicationTransactionColoringAutomatic extends SmartLinkApplicationCode
{
    public ApplicationTransactionColoringAutomatic()
    {
        // This fixed code identifies this application setting: web, J2EE and .NET.
        super("WJD");
    }
}
