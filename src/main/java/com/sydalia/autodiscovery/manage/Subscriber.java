/*
 * Callback that PublishEventTask invokes once for each delivered event.
 */
package com.sydalia.autodiscovery.manage;

public interface Subscriber
{
    public void handleEvent(ADTEvent event);
}
