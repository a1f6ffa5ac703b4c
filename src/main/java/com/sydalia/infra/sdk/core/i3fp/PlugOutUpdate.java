package com.sydalia.infra.sdk.core.i3fp;

/**
 * The infrastructure's plug-out update service: the infrastructure has no installation to update.
 */
public class PlugOutUpdate extends PlugDummyResponse
{
    public PlugOutUpdate()
    {
        super( false , true ) ;
    }
}
