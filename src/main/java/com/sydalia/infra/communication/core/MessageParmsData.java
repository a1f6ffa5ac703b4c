/*
 * Holds the settings for one message code, taken from that code's entry in a per-product listener
 * XML file. The product code is the text before the first dash in the message code, upper-cased,
 * and the file is that code plus ".xml" under the entries path. `load` reads the entry and fills
 * the action, class name or command element, flush flag, lookup server, trace settings and
 * clear-text flag. `save` writes a class-type entry back to the same file. `updateTraceForStatic`
 * reapplies only the trace fields from an entries element the caller supplies.
 */
package com.sydalia.infra.communication.core;

import com.sydalia.shared.communication.CommunicationConsts;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

public class MessageParmsData {

	static final String PORT_TYPE_PRODUCT = "PRODUCT";
	static final String PORT_TYPE_MAIN = "MAIN";

	private static final String TRACE = "trace";
	private static final String FLUSH = "flush";
	private static final String MSG_LOOKUP = "server";
	private static final String CLEAR_TEXT_ALLOWED = "clear-text-allowed";
	private static final String TRACE_TYPE = "trace-type";

	/**
	 * The message code is used both as the XML element name of the entry and as the source of the
	 * product code.
	 */
	private String m_msgCode;

	private String m_msgAction = null;
	private String m_className = null;
	private Element cmdDoc = null;

	private boolean autoFlush = false;
	private boolean isLookup = false;

	private String msgLookupServer = null;
	private boolean traceOn;

	private boolean traceSet;
	private boolean m_clearTextAllowed = false;
	private boolean traceRequest = true; 
	private boolean traceResponse = true;

	public MessageParmsData(String msg) throws CommunicationException {
		this.m_msgCode = msg;
	}

	/**
	 * Fails with CommunicationException when the file cannot be parsed or has no entry for this
	 * code, before any field is set.
	 */
	public void load() throws CommunicationException {
		Element msgElement = getMsgFromFile();

		getAction(msgElement);
		getFlush(msgElement);
		getLookup(msgElement);
		getTrace(msgElement);
		getClearTextAllowed(msgElement);
		getTraceType(msgElement);
	}
	
	/**
	 * The new entry holds only the type attribute and the classname, so flush, trace or other
	 * children of the previous entry are dropped. `removeChild` removes only the first matching
	 * child before the new one is appended.
	 */
	public void save() throws PssInternalException {
		Element entry = new Element(this.m_msgCode);
		entry.setAttribute("type", "CLASS");
		entry.addContent((new Element("classname")).setText(m_className));
		
		Document listenerFile = loadListenerFile();
		
		listenerFile.getRootElement().removeChild(m_msgCode);
		listenerFile.getRootElement().addContent(entry);
		
		new XmlPrinter(listenerFile).print(getConfigFilePath());
	}
	
	
	public void setClassName(String name) {
		m_className = name;
	}
	
	private Element getMsgFromFile() throws CommunicationException {
		Element msgElement = getListenerEntry();

		if (msgElement == null) {
			throw new CommunicationException("message code (" + this.m_msgCode
					+ ") not found in " + getConfigFilePath());
		}
		return msgElement;
	}
	
	protected String getConfigFilePath() throws CommunicationException {
		// Example: "in-restart-ba" has its dash at index 2, giving product "in" and the file
		// IN.xml. A code shorter than four characters, or one with no dash, is rejected.
		int dashPosition = this.m_msgCode.indexOf("-");

		if (this.m_msgCode.length() < 4 || dashPosition == -1) {
			throw new CommunicationException("invalid service id("
					+ this.m_msgCode + "). must start with '<product-code>-'");
		}

		String productCode = this.m_msgCode.substring(0, dashPosition);

		String filePath = CommunicationConsts.PATH_ENTRIES + File.separator
				+ EnhancedString.upper(productCode) + ".xml";

		return filePath;
	}
	public Document loadListenerFile() throws CommunicationException {
		String filePath = getConfigFilePath();
		try {
			// The file is parsed again on every call; nothing is cached here.
			return new XmlBuilder(filePath).getDocument();
		} catch(Exception e) {
			throw new CommunicationException("error loading listener file(" + filePath + ")",e);
		}
		
	}
	
	private void getAction(Element msgElement) throws CommunicationException {
		this.m_msgAction = msgElement.getAttributeValue("type");

		if (this.m_msgAction == null) {
			throw new CommunicationException(
					"missing type attribute for message " + this.m_msgCode);
		}

		// A CMD entry is detached from its document so it can be kept as a standalone element; any
		// other type reads the classname child, which is null if absent.
		if (this.m_msgAction.equals("CMD")) {
			msgElement.detach();
			this.cmdDoc = msgElement;
		} else {
			this.m_className = msgElement.getChildText("classname");
		}
	}
	
	public void setAction(String type) {
		this.m_msgAction = type;
	}

	/**
	 * Only the presence of the child matters; its text is ignored.
	 */
	private void getFlush(Element msgElement) throws CommunicationException {
		Element flush = msgElement.getChild(FLUSH);
		if (flush != null) {
			this.autoFlush = true;
		} else {
			this.autoFlush = false;
		}
	}
	private void getClearTextAllowed(Element msgElement) throws CommunicationException {
		Element allowed = msgElement.getChild(CLEAR_TEXT_ALLOWED);
		if (allowed != null) {
			this.m_clearTextAllowed = true;
		} else {
			this.m_clearTextAllowed = false;
		}
	}

	private void getTraceType(Element msgElement) throws CommunicationException {
		Element traceType =msgElement.getChild(TRACE_TYPE);
		// Both flags are reset to true first, so a missing trace-type or any text other than
		// "request" or "response" traces both directions. For example, "request" traces only
		// requests.
		this.traceRequest = true; 
		this.traceResponse = true;
		
		if (traceType != null) {
			String type = traceType.getText();
			
			if (type.equals("request")) {
				this.traceRequest = true; 
				this.traceResponse = false;
			} else if (type.equals("response")) {
				this.traceResponse = true; 
				this.traceRequest = false;
			}
		}
	}

	private void getLookup(Element msgElement) throws CommunicationException {
		if (msgElement.getChild(MSG_LOOKUP) == null) {
			this.isLookup = false;
			return;
		}
		this.isLookup = true;
		this.msgLookupServer = msgElement.getChild(MSG_LOOKUP).getText();
	}

	private void getTrace(Element msgElement) throws CommunicationException {
		Element trace = msgElement.getChild(TRACE);

		if (trace == null) {
			this.traceSet = false;
			return;
		}
		this.traceSet = true;
		// Text other than a case-insensitive "true" yields false. `traceSet` separates an absent
		// trace element from one that is explicitly false.
		this.traceOn = (new Boolean(trace.getText())).booleanValue();
	}

	public String getAction() {
		return m_msgAction;
	}

	public String getClassName() {
		return m_className;
	}

	/**
	 * Non-null only after `load` has read a CMD entry.
	 */
	public Element getCmdParms() {
		return cmdDoc;
	}

	public boolean isAutoFlush() {
		return autoFlush;
	}

	public boolean isClearTextAllowed() {
		return m_clearTextAllowed;
	}

	public boolean isLookup() {
		return isLookup;
	}

	/**
	 * Null unless the entry has a server child.
	 */
	public String getLookupServer() {
		return msgLookupServer;
	}

	public boolean isTraceSet() {
		return traceSet;
	}

	public boolean isTraceOn() {
		return traceOn;
	}
	
	public boolean isTraceRequest() {
		return traceRequest;
	}
	
	public boolean isTraceResponse() {
		return traceResponse;
	}

	public void setAllowClearText(boolean allowed) {
		m_clearTextAllowed = allowed; 
	}

	/**
	 * Returns the first root child named after the message code, or null if there is none.
	 */
	private Element getListenerEntry() throws CommunicationException {
		Document listenerFile = this.loadListenerFile();
		
		return listenerFile.getRootElement().getChild(this.m_msgCode);
	}
	
	/**
	 * Uses the `msgCode` argument rather than this object's code; if that entry is absent, the
	 * trace fields keep their current values.
	 */
	public void updateTraceForStatic(String msgCode, Element entries) throws CommunicationException {
		Element entry = entries.getChild(msgCode);
		
		if (entry == null) {
			return;
		}
		
		getTrace(entry);
		getTraceType(entry);
	}
	
	@Override
	public String toString() {
		return this.m_msgCode;   
	}
}
