/*
 * Keeps one TopicHandler per topic name, each built from a "topic" entry under "topics". activate
 * sends a parameter to the handler registered for one key. subscribe and unsubscribe pass a
 * listener to every registered handler.
 */
package com.sydalia.api.dataloader.topic;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.time.I3Time;

import java.util.HashMap;
import java.util.Iterator;

public class TopicMgr implements Configurable
{
    private HashMap<String, TopicHandler> hashMap = new HashMap<String, TopicHandler>();

    public void init(final Conf src)
    {   
        Iterator<Conf> confs = src.getConf("topics").getConfs("topic");
        while(confs.hasNext())
        {
            Conf temp = confs.next();
            addHandler((TopicHandler)(InstanceFactory.newInstance(temp)));
        }
    }

    public void activate(final String key, final Object parameter) throws TopicException
    {
        TopicHandler th = hashMap.get(key);
        // An unknown topic key is ignored without error.
        if(th != null)
            th.activate(parameter);
    }
    public void activateTimestampTopic() throws TopicException
    {
    	// Passes the current time as a Long to the timestamp topic.
    	activate("TimestampTopicInterface", new Long(I3Time.getTime()));
    }

    public void subscribe(final TopicInterface ti)
    {
    	Iterator<TopicHandler> iter = hashMap.values().iterator();
        while(iter.hasNext())
        	iter.next().subscribe(ti);
    }

    public void unsubscribe(final TopicInterface ti)
    {
    	Iterator<TopicHandler> iter = hashMap.values().iterator();
        while(iter.hasNext())
        	iter.next().unsubscribe(ti);
    }

    public void addHandler(final TopicHandler th)
    {
        // Handlers are keyed by their own topic name, so a second handler for the same topic
        // replaces the first.
        hashMap.put(th.getTopic(), th);
    }
}
