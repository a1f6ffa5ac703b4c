package com.sydalia.infra.sdk.core.i3fp;

/**
 * The infrastructure's plug-in action items service: a plug-in leaves no action item on the
 * infrastructure.
 */
public class PlugInActionItems extends PlugDummyResponse
{
    public PlugInActionItems()
    {
        super( false , false ) ;
    }
}
