/*
 * Runnable delivery of one event: calls handleEvent on each subscriber in the given set, in the
 * set's iteration order. EventsManager passes a snapshot set.
 */
package com.sydalia.autodiscovery.manage;

import com.sydalia.autodiscovery.engine.tasks.ADTask;

import java.util.Iterator;
import java.util.Set;

public class PublishEventTask extends ADTask
{
    private ADTEvent m_event;
    private Set<Subscriber> m_subscribers;
    
    
    public PublishEventTask(ADTEvent event, Set<Subscriber> subscribers)
    {
        m_event = event;
        m_subscribers = subscribers;
    }
    
    
    @Override
    public void run()
    {
        Iterator<Subscriber> iterator = m_subscribers.iterator();
        while (iterator.hasNext())
        {
            Subscriber subscriber = iterator.next();
            // Handlers run one after another on this thread. An exception from one ends run and
            // skips the rest.
            subscriber.handleEvent(m_event);
        }

    }
}
