/*
 * Base class for IVP analyzer workers. A subclass implements analyzeOnMain and reports each
 * problem it finds by adding a UiMessage to the list this class holds. Callers run the check
 * through analyze and then read the collected messages with getMessages. initialize must come
 * first, because it creates that list and stores the agent and settings. An exception thrown by
 * the check does not leave analyze; it is logged as a warning and recorded as a generic failure
 * message.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.AnalyzerSettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessages;

public abstract class AbstractIvpAnalyzer {
  public static final String MAX_SIZE_MEGA = "max-size-mega";

  private AgentWithStatus m_agent;
  private AnalyzerSettings m_settings;
  private UiMessages m_messages;

  protected abstract void analyzeOnMain() throws PssInternalException;

  /**
   * analyze, getMessages and addMessage all use the message list created here, so calling them
   * before initialize fails on a null field. Calling initialize again replaces the list and drops
   * any earlier messages.
   */
  public void initialize(AgentWithStatus agent, AnalyzerSettings settings, boolean isFromRemote) {
    m_messages = new UiMessages();
    m_agent = agent;
    m_settings = settings;
  }


  /**
   * Catches any Exception, runtime ones included, so one failing check produces a message instead
   * of stopping the caller.
   */
  public final void analyze() throws PssInternalException {
    try {
      analyzeOnMain();
    } catch (Exception e) {
      logAgentIvpError(e, m_agent, m_messages);
    }
  }

  /**
   * Public and static, so it can report a failure for any agent and message list. The agent must
   * be non-null, because its description goes into the exception text.
   */
  public static void logAgentIvpError(Throwable e, AgentWithStatus agent, UiMessages messages) throws PssInternalException {
    InfraException infraException = new InfraException(e, "ivp analyze failed for " + agent.getAgentDescription());
    AgentsLogger.getLogger().warning("1001608", "ivp analyze failed", new Object[0], infraException);
    UiMessage message = new UiMessage(11584, "part of ivp failed");
    messages.addIfNotExist(message);
  }

  public UiMessages getMessages() throws PssInternalException {
    return m_messages;
  }

  public AnalyzerSettings getSettings() {
    return m_settings;
  }

  protected void addMessage(UiMessage message) throws PssInternalException {
    m_messages.add(message);
  }
}
