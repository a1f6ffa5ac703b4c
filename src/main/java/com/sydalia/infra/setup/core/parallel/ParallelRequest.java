/*
 * Describes one client's report: session id, action, client machine, and a setup process rebuilt
 * from parameters. It is built from the GUI or parameters on the client side, and from XML on the
 * receiving side. toXml and the Element constructor use the same child names, so a request
 * survives the round trip. A command-line run without a session id gets a generated one written
 * back into its parameters, so later requests from that run reuse it.
 */
package com.sydalia.infra.setup.core.parallel;

import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.FactorySetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.time.EnhancedTime;

import java.util.Random;

import org.jdom.Element;

public class ParallelRequest {
	public final static String CLI_PREFIX = "CLI";
	private static final String PROCESS_INFORMATION = "process-information";
	private static final String SESSION_ID = "session-id";
	private static final String ACTION = "action";
	private String m_sessionId;
	private String m_clientMachine;
	private ParallelAction m_action;
	private SetupProcess m_process;
	public ParallelRequest(String sessionId, ParallelAction action) throws PssInternalException {
		m_sessionId = sessionId;
		m_action = action;
	}
	/**
	 * In GUI mode the GUI's session id is used; otherwise it is the session-id parameter, which
	 * may be null.
	 */
	public static String getSessionId(GuiApi guiApi, SetupParameters parameters) throws PssInternalException {
		if (GuiApi.isGuiMode(guiApi)) {
			return guiApi.getSessionId();
		}
		else {
			return parameters.getParameterValue(SESSION_ID, false);
		}
	}
	public ParallelRequest(GuiApi guiApi, SetupParameters parameters, ParallelAction action) throws PssInternalException {
		m_action = action;
		m_sessionId = getSessionId(guiApi, parameters);
		if (GuiApi.isGuiMode(guiApi) == false && m_sessionId == null) {
			// The result is "CLI", then the time text, an underscore and a random long;
			// ParallelSession.isExpired checks this prefix to choose the command-line expiry
			// rules.
			m_sessionId = CLI_PREFIX + new EnhancedTime().getTimeForTextMessage() + "_" + new Random().nextLong();
			parameters.setParameter(SESSION_ID, m_sessionId);
		}
		init(parameters);
	}

	/**
	 * Expects a process-information child holding the session id, the action name and the
	 * parameters. Enum.valueOf throws when the action text is absent, and because parameters are
	 * always built here, a process is always produced.
	 */
	public ParallelRequest(Element request) throws PssInternalException {
		Element data = request.getChild(PROCESS_INFORMATION);
		m_sessionId = data.getChildText(SESSION_ID);
		m_action = ParallelAction.valueOf(data.getChildText(ACTION));
		SetupParameters parameters = new SetupParameters(data, true);
		init(parameters);
	}
	/**
	 * The client machine comes from the setup-client-machine parameter and falls back to the local
	 * site name; no process is produced without parameters.
	 */
	private void init(SetupParameters parameters) throws PssInternalException {
		if (m_clientMachine == null && parameters != null) {
			m_clientMachine = parameters.getParameterValue("setup-client-machine", false);
		}
		if (m_clientMachine == null) {
			m_clientMachine = new SiteConfigParms().getLocalName();
		}
		if (parameters != null) {
			m_process = new FactorySetupProcess().produce(parameters, null);
		}
	}
	/**
	 * Null session id or action is left out rather than written as text; the process must be set,
	 * because its parameters are always serialized.
	 */
	public Element toXml() {
		Element main = new Element(PROCESS_INFORMATION);
		addContent(main, SESSION_ID, m_sessionId);
		addContent(main, ACTION, m_action);
		main.addContent(m_process.getParameters().toXml());
		return main;
	}
	private void addContent(Element main, String name, Object value) {
		if (value != null) {
			main.addContent(new Element(name).setText(value.toString()));
		}
	}
	public String getSessionId() {
		return m_sessionId;
	}
	public String getClientMachine() {
		return m_clientMachine;
	}
	public ParallelAction getAction() {
		return m_action;
	}
	public SetupProcess getSetupProcess() {
		return m_process;
	}
	public String toString() {
		String result = "Request: session(" + m_sessionId + ") action (" + m_action + ") process(" + m_process + ") ";
		if (m_process != null) {
			result += "parameters\n" + m_process.getParameters();
		}
		return result;
	}
}
