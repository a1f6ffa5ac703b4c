/*
 * Fixed SmartLink application code "PPS", matched against an environment's application short name.
 */
package com.sydalia.insight.smartlink.application;

public class ApplicationPeopleSoft extends SmartLinkApplicationCode
{
    public ApplicationPeopleSoft()
    {
        super("PPS");
    }
}
