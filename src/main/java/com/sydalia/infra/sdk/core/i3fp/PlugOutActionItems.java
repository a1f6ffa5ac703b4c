package com.sydalia.infra.sdk.core.i3fp;

/**
 * The infrastructure's plug-out action items service: a plug-out leaves no action item on the
 * infrastructure.
 */
public class PlugOutActionItems extends PlugDummyResponse
{
    public PlugOutActionItems()
    {
        super( false , false ) ;
    }
}
