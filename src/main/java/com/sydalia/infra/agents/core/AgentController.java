package com.sydalia.infra.agents.core;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentBase;
import com.sydalia.infra.agents.core.request.AgentRequest;
import com.sydalia.infra.agents.core.response.AgentResponse;
import com.sydalia.shared.exception.ExceptionHandler;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * this class is responsible for handling a single agent request over multiple threads. an obect of this class will be called inside a new thread.
 * when the object is created, it receives as parameters an agent, an agent request and a notifier. when the object is ran, it sends the request
 * to the agent, receives the agent response, and then notifies it. see NonInfraAgentsServersDown for details on how this is used
 */
public class AgentController implements Runnable
{
  private AgentBase m_agent;
  private AgentRequest m_request;
  private Object m_notification;
  private Element m_requestElement;
  private NonInfraAgentsServersDown m_serversDown;
   
  private AgentResponse m_agentResponse;
  private boolean m_done = false;
  private Throwable m_error = null;
	
  /**
   * constructor.
   */
  public AgentController(AgentBase agent, AgentRequest request, Object notification, Element requestElement, NonInfraAgentsServersDown serversDown)
  {
    m_agent = agent;
    m_request = request;
    m_notification = notification;
    m_requestElement = requestElement;
    m_serversDown = serversDown;
  }

   
  /**
   * run method gets an agent and an agent request from the creator (constructor), performs the agent request and notifies the creator
   */ 
  public void run()
  {
    try
    {
      doWork();
    }
    catch (Throwable e)
    {
      // error is saved, and will be reported by addResponse
      m_error = e;
    }
    finally
    {
      // Set before the notify, on success and on failure alike, so a waiter woken here sees the
      // thread as finished.
      m_done = true;
      // Waiters must synchronize on the same notification object given to the constructor.
      synchronized (m_notification)
      {
        m_notification.notifyAll();
      }  
    }
  }
  
  
  /**
   * gets an agent and an agent request. sends the request to the agent and receives a response
   */
  private void doWork() throws PssInternalException
  { 
    // The alternate response for this agent comes from the shared NonInfraAgentsServersDown and is
    // passed in with the request.
    m_agentResponse = m_agent.handleRequest(m_request, m_requestElement, m_serversDown.getAlternateResponse(m_agent));
  }
  
  
  /*
   * this method will be called by the creator (notifier)
   */
  public boolean isFinished()
  {
    return (m_done);
  }
  
  
  /**
   * this method will be called by the creator (notifier)
   */
  public void addResponse(Element response) throws PssInternalException
  {
    // Call only after isFinished is true; before that, neither a response nor an error may be
    // recorded. If the run failed, the logged error replaces the agent response.
    if (m_error != null)
    {
      Element error = ExceptionHandler.logAndReturnXmlError(m_error, AgentsLogger.getLogger());
      response.addContent(error);
    }
    else
    {
      response.addContent(m_agentResponse.toXml(true));
    }
  }
}
