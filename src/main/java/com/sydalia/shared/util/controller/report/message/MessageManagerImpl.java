/*
 * Builds a lookup of Message objects from configuration and hands back the one matching a rule's
 * outcome. init reads each "message" entry under "messages", creating a required failure message
 * and an optional success message, and stores both under the message id joined with the pass flag;
 * getMessage rebuilds that key from a RuleStatus.
 */
package com.sydalia.shared.util.controller.report.message;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;
import com.sydalia.shared.util.controller.report.RuleStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessageManagerImpl implements MessageManager
{

	/**
	 * Keys are the message id with "false" or "true" appended, e.g. id "disk" gives "diskfalse"
	 * and "disktrue".
	 */
	private Map<String, Message> m_messages = new HashMap<String, Message>();

	@Override
	public void init( Conf configuration ) throws Exception
	{
		Iterator<Conf> confIterator = configuration.getConf( "messages" ).getConfs( "message" );
		while( confIterator.hasNext() )
		{
			Conf messageConf = confIterator.next();
			String messageId = messageConf.getString( "message-id" );
			Conf messageObjConf = messageConf.getConf( "failure-message" );
			Message message = (Message)InstanceFactory.newInstance( messageObjConf );
			m_messages.put( messageId + false, message );
			
			// Any exception while reading or creating the success message is swallowed, so that
			// key is absent and getMessage returns null for passing statuses.
			try
			{
				messageObjConf = messageConf.getConf( "success-message" );
				if(messageObjConf != null)
				{
					message = (Message)InstanceFactory.newInstance( messageObjConf );
					m_messages.put( messageId + true, message );
				}
			}
			catch(Exception e){}
		}

	}

	@Override
	public Message getMessage( RuleStatus ruleStatus )
	{
		return m_messages.get( ruleStatus.getMessageId() + ruleStatus.isPass() );
	}

}
