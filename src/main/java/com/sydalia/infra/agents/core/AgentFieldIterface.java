/*
 * Adapter that lets an enhanced list read named fields from AgentBase elements. It passes the
 * special-alerts flag fixed at construction on each lookup.
 */
package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedListFieldInterface;

public class AgentFieldIterface implements EnhancedListFieldInterface
{
  private boolean m_specialHandleAlerts = false;
	
  
  public AgentFieldIterface(boolean specialHandleAlerts)
  {
    m_specialHandleAlerts = specialHandleAlerts;
  }
  
  /**
   * get the requested data field inside the given bean
   */
  public String getFieldValue(Object listElement, String fieldKey) throws PssInternalException
  {
    // Assumes every list element is an AgentBase; any other type throws ClassCastException.
    AgentBase agent = (AgentBase)listElement;
    return agent.getFieldValue(fieldKey, m_specialHandleAlerts);
  }
}
