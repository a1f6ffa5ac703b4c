package com.sydalia.infra.sdk.core.i3fp;

/**
 * The infrastructure's plug-in update service: the infrastructure has no installation to update
 * for an SDK technology.
 */
public class PlugInUpdate extends PlugDummyResponse
{
    public PlugInUpdate()
    {
        super( false , true ) ;
    }
}
