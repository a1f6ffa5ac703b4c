package com.sydalia.insight.setup.components.types.protocoltype;

/**
 * "CITRIX": Citrix ICA traffic, whose sessions the network agent follows per published application.
 */
public class OtherProtocolTypeCitrix extends OtherProtocolType
{
    public OtherProtocolTypeCitrix()
    {
        super("CITRIX", "Citrix");
    }
}
