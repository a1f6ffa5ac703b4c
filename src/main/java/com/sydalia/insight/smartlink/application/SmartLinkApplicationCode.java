package com.sydalia.insight.smartlink.application;

import com.sydalia.shared.util.collection.Code;

/**
 * Code of an application setting of SmartLink correlation, compared with an environment's
 * application short name.
 */
public abstract class SmartLinkApplicationCode extends Code
{
    protected SmartLinkApplicationCode(String code)
    {
        super(code);
    }
}
