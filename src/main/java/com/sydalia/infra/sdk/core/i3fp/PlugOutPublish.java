package com.sydalia.infra.sdk.core.i3fp;

/**
 * The infrastructure's plug-out publish service: nothing was published, so nothing is withdrawn.
 */
public class PlugOutPublish extends PlugDummyResponse
{
    public PlugOutPublish()
    {
        super( false , true ) ;
    }
}
