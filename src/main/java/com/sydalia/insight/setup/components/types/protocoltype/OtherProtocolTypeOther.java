package com.sydalia.insight.setup.components.types.protocoltype;

/**
 * "OTHER": any other TCP protocol.
 */
public class OtherProtocolTypeOther extends OtherProtocolType
{
    public OtherProtocolTypeOther()
    {
        super("OTHER", "Other");
    }
}
