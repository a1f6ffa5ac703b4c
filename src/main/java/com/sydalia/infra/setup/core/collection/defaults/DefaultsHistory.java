package com.sydalia.infra.setup.core.collection.defaults;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import java.util.Hashtable;
import java.util.Stack;

import org.jdom.Element;

/**
 * Per-process stack of Defaults. The bottom entry belongs to the main screen, and each open popup
 * adds a copy above it.
 */
public class DefaultsHistory {
	// this structure has the parameters available for this interview. for the main screen it's one object, for popups
	// each popup has a new entry which will accept the values or drop them depending on if you hit OK or Cancel
	private Stack<Defaults> m_defaults = new Stack<Defaults>();

	// this will point to the current default for the current screen
	private Defaults m_default;

	// this is used to load up the correct object from the correct screen
	public static DefaultsHistory load(GuiApiProgress guiApi, SetupProcess process) throws PssInternalException {
		Hashtable<String, DefaultsHistory> all = getAllProcesses(guiApi, false);

		DefaultsHistory history = all.get(process.getName());
		if ( history == null ) {
			history = new DefaultsHistory();
			all.put(process.getName(), history);
		}

		return history;
	}

	private static Hashtable<String, DefaultsHistory> getAllProcesses(GuiApiProgress guiApi, boolean resetSession) throws PssInternalException {
		// per-session map of defaults history, keyed by process name
		@SuppressWarnings("unchecked")
		Hashtable<String, DefaultsHistory> all = (Hashtable<String, DefaultsHistory>) guiApi.getSessionObject(DefaultsHistory.class, false);
		// resetSession discards every process history in the session.
		if ( all == null || resetSession ) {
			all = new Hashtable<String, DefaultsHistory>();
			guiApi.setSessionObject(DefaultsHistory.class.getName(), all);
		}
		return all;
	}

	private void handlePopup(Element request, boolean beforeCollection) throws PssInternalException {
		String popup = request.getChildText("popup");
		if ( popup == null ) {
			return;
		}

		SetupLogger.getLogger().fine("before collection (" + beforeCollection + ") defaults before popup (" + popup + "): " + m_default);

		// open, after collection: later edits go to a clone pushed on top.
		if ( popup.equalsIgnoreCase("open") ) {
			if ( !beforeCollection ) {
				m_default = m_default.deepClone();
				m_defaults.push(m_default);
			}
		} else if ( popup.equalsIgnoreCase("ok") ) {
			// ok, after collection: drops the popup copy and its parent, then pushes the popup
			// copy so its values replace the parent's. This needs at least two entries on the
			// stack.
			if ( !beforeCollection ) {
				m_defaults.pop();
				m_defaults.pop();
				m_defaults.push(m_default);
			}
		} else if ( popup.equalsIgnoreCase("cancel") ) {
			// cancel, before collection: the popup copy is discarded and the parent becomes
			// current again.
			if ( beforeCollection ) {
				m_defaults.pop();
				m_default = m_defaults.peek();
			}
		} else {
			throw new InfraException(null, "invalid value (" + popup + ") for popup element");
		}


		SetupLogger.getLogger().fine("before collection (" + beforeCollection + ")defaults after popup (" + popup + "): " + m_default);
	}

	public static void updateDefaults(GuiApiProgress guiApi, Element request, boolean beforeCollection, boolean resetSession) throws PssInternalException {
		Hashtable<String, DefaultsHistory> all = getAllProcesses(guiApi, resetSession);

		// Each popup request is applied to every process history in the session.
		for ( DefaultsHistory history : all.values() ) {
			history.handlePopup(request, beforeCollection);
		}
	}

	public Defaults getDefault() {
		// Creates the main-screen entry on first use.
		if ( m_defaults.isEmpty() ) {
			m_default = new Defaults();
			m_defaults.push(m_default);
		} else {
			m_default = m_defaults.peek();
		}

		return m_default;
	}
}
