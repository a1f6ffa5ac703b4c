package com.sydalia.infra.sdk.core.i3fp;

/**
 * The infrastructure's plug-in publish service: the infrastructure publishes nothing of an SDK
 * technology, so the list is empty.
 */
public class PlugInPublish extends PlugDummyResponse
{
    public PlugInPublish()
    {
        super( true , false ) ;
    }
}
