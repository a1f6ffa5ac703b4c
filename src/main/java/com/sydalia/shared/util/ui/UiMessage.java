package com.sydalia.shared.util.ui;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.PrintStream;
import java.util.Iterator;

import org.jdom.Element;

public class UiMessage {

	public static final int CODE_GENERAL_ERROR	= -1;
	public static final int CODE_OK				=	0;
	
	public static final String HTML_NEWLINE 	= "<BR>";
	public static final String ELEMENT_NAME		= "resource";
	
	private int m_code;
	private String m_defaultText;
	private Parameters m_parameters;
	
	public UiMessage() {
		init(CODE_GENERAL_ERROR, null, null);
	}

	public UiMessage(int code) {
		init(code, null, null);
	}

	public UiMessage(String defaultText) {
		init(CODE_GENERAL_ERROR, defaultText, null);
	}


	public UiMessage(int code, Parameters params) {
		init(code, null, params);
	}

	public UiMessage(int code, String defaultText) {
		init(code, defaultText, null);
	}

	public UiMessage(Throwable thr) {
		if (thr instanceof PssInternalException) {
			PssInternalException exp = (PssInternalException)thr;
			
			init(exp.getErrorNumber(), exp.getUiMessage().getTextSafe(),
					exp.getUiMessage().getParameters());
			
		} else {
			init(CODE_GENERAL_ERROR, thr.getMessage(), null);
		}
	}

	
	/***************************************************************************
	 * 
	 * @param xml
	 * @param isContainer if true, then xml includes &lt;resource&gt; tag (or
	 * 					  elementName if non-null -- see next)
	 * @param elementName			  
	 * @throws PssInternalException
	 **************************************************************************/
	public UiMessage(Element xml, boolean isContainer, String elementName) throws PssInternalException {
		Element res;
		if (isContainer) {
			if (elementName != null) {
				res = xml.getChild(elementName);
			} else {
				res = xml.getChild(ELEMENT_NAME);
			}
		} else {
			res = xml;
		}
		
		if (res == null) {
			init(CODE_OK, null, null);
			return;
		}
		
		String codeStr			= res.getChildText("code");
		if (codeStr == null) {
			codeStr = Integer.toString(CODE_OK);
		}
		String defaultText		= res.getChildText("description");
		Parameters parameters	= new Parameters(res.getChild("parameters"));
		
		init(Integer.parseInt(codeStr.trim()), defaultText, parameters);
	}
	
	
	private void init(int code, String defaultText, Parameters params) {
		m_code = code;
		m_defaultText = defaultText;
		if (params != null) {
			m_parameters = params;
		} else {
			m_parameters = new Parameters();
		}
	}
	
	
	public void setParameter(String name, String value) throws PssInternalException {
		Parameter parameter = new Parameter(name, value);
		m_parameters.setParameter(parameter);
	}
	
	
	public void setParameterSafe(String name, int value) {
		setParameterSafe(name, Integer.toString(value));
	}
	
	
	public void setParameterSafe(String name, long value) {
		setParameterSafe(name, Long.toString(value));
	}
	
	
	public void setParameter(String name, boolean value) throws PssInternalException {
		setParameter(name, Boolean.toString(value));
	}
	
	
	public void setParameterSafe(String name, Code code) {
		setParameterSafe(name, code.getCode());
	}
	
	
	public void setParameterSafe(String name, String value) {
		try {
			Parameter parameter = new Parameter(name, value);
			m_parameters.setParameter(parameter);
		} catch (Exception e) {}
	}
	

	public void setParameter(String name, int value) throws PssInternalException {
		Parameter parameter = new Parameter(name, value);
		m_parameters.setParameter(parameter);
	}
	
	
	public void setParameter(String name, long value) throws PssInternalException {
		Parameter parameter = new Parameter(name, value);
		m_parameters.setParameter(parameter);
	}

	public void setParameter(String name, Code code) throws PssInternalException {
		Parameter parameter = new Parameter(name, code);
		m_parameters.setParameter(parameter);
	}

	public void setParameter(Parameter parameter) throws PssInternalException {
		m_parameters.setParameter(parameter);
	}
	

	/***************************************************************************
	 * make this object xml to be added to a request / response.
	 * 
	 * @return
	 **************************************************************************/
	public Element toXml() {
		return toXml(null);
	}
	
	
	/***************************************************************************
	 * make this object xml to be added to a request / response.
	 * 
	 * @param rootTitle
	 * @return
	 **************************************************************************/
	public Element toXml(String rootTitle) {
		if (rootTitle == null) {
			rootTitle = ELEMENT_NAME;
		}
		
		Element root = new Element(rootTitle);
		
		Element code = new Element("code");
		root.addContent(code);
		code.setText((new Integer(m_code)).toString());
		
		if (m_defaultText != null) {
			Element desc = new Element("description");
			root.addContent(desc);
			desc.setText(m_defaultText);
		}
		if (m_parameters.getParameters().size() > 0) {
			root.addContent(m_parameters.toXml());
		}
		
		return root;
	}
	
	/***************************************************************************
	 * 
	 * @return the message code (the language specific ID)
	 **************************************************************************/
	public int getCode() {
		return m_code;
	}
	
	/***************************************************************************
	 * set the message code
	 * 
	 * @param code
	 **************************************************************************/
	public void setCode(int code) {
		m_code = code;
	}

	/***************************************************************************
	 * Set the code for this message if there was no code set (code was initilized 
	 * to failed).
	 * 
	 * @return true of code was set.
	 **************************************************************************/
	public boolean setCodeIfNotSet(int code) {
		if (m_code == CODE_GENERAL_ERROR) {
			m_code = code;
			return true;
		}
		return false;
	}
	
	/***************************************************************************
	 * 
	 * @return the text given in the constructor. this text is used if the id is
	 *         -1 or if it is not found in the constants resource
	 **************************************************************************/
	public String getDefaultText() {
		return m_defaultText;
	}
	
	/***************************************************************************
	 * 
	 * @return the paramters used to expand the text
	 **************************************************************************/
	public Parameters getParameters() {
		return m_parameters;
	}
	
	public void setParameters(Parameters parameters) {
		m_parameters = parameters;
	}

	
	/***************************************************************************
	 * the get text function will search the constants table for the current id.
	 * if it doesn't find it, it will print the default text, if it has one.
	 * if it has no code (code is -1) and no default text, it will return an
	 * error description.
	 *
	 * @return
	 * @throws PssInternalException
	 **************************************************************************/
	public String getText() throws PssInternalException {
		return getText(UiLanguage.DEFAULT, false);
	}
	
	/***************************************************************************
	 * get the text. don't throw an exception. if an exception is thrown, then
	 * return the default text prefixed with _
	 * @return
	 **************************************************************************/
	public String getTextSafe() {
		return getTextSafe(UiLanguage.DEFAULT);
	}

	public String getTextSafe(UiLanguage lang) {
		return getTextSafe(lang, false);
	}
	
	/***************************************************************************
	 *  
	 * @param lang
	 * @param isHtml if true, use html NEWLINE constant for new lines
	 * @return
	 **************************************************************************/
	public String getTextSafe(UiLanguage lang, boolean isHtml) {
		try {
			return getText(lang, isHtml);
		} catch (Exception e) {
			String params = "";
			if (m_parameters.size() > 0) {
				params = "\nparameters:\n" + m_parameters.toString();
			}
			return "_" + m_defaultText + params;
		}
	}
	
	
	/***************************************************************************
	 *  
	 * @param lang
	 * @param isHtml if true, use html NEWLINE constant for new lines
	 * @return
	 * @throws PssInternalException
	 **************************************************************************/
	public String getText(UiLanguage lang, boolean isHtml) throws PssInternalException {
		String text = null;
		
		UiMessageConstants uiConsts = new UiMessageConstants(lang);
		
		if (m_code != CODE_GENERAL_ERROR) {
			text = uiConsts.getConstant(Integer.toString(m_code));
			if (text == null) {
				text = "Message " + m_code + " not found in GUI resource messages.";
				if (m_parameters.size() > 0) {
					text += " Parameters:\n" + m_parameters;
				}
				if (m_defaultText != null) {
					text += "\nDefault text is: " + m_defaultText;
				}
			}
		} else if (m_defaultText != null) {
			text = m_defaultText;
		} else {
			return "Unable to resolve message: no code or default text was given";
		}
		
		text = fillParameters(text);
		text = uiConsts.expandConsts(text);
		text = (new EnhancedString(text)).replaceAll("~", getSeparator(isHtml));
			
		return text;
	}

	public static String getSeparator(boolean isHtml) {
		if (isHtml) {
			return HTML_NEWLINE;
		}
		return "\n";
	}
	
	private String fillParameters(String text) {
		if (m_parameters == null) {
			return text;
		}
		
		Iterator<Parameter> iter =  m_parameters.getParameters().values().iterator();
		Parameter parameter;
		while (iter.hasNext()) {
			parameter = iter.next();
			text = fillParameter(text, parameter.getName(), parameter.getValue());
		}
		
		return text;
	}
	
	/***************************************************************************
	 * search and replace the parameters
	 * 
	 * @param name
	 * @return
	 **************************************************************************/
	private String fillParameter(String text, String name, String value) {
		String search = "%" + name + "%";
		String val = value;
		if (value == null) {
			val = "null";
		}
		
		String res = (new EnhancedString(text)).replaceAll(search, val);
		
		return res;
	}

	
	/***************************************************************************
	 * 
	 * @return a deep copy of this object.
	 * @throws PssInternalException
	 **************************************************************************/
	public Object deepClone() throws PssInternalException {
		UiMessage uiMessage = new UiMessage(m_code, m_defaultText);
		
		uiMessage.setParameters(m_parameters.deepClone());
		
		return uiMessage;
	}
	
	
	public void print(PrintStream out) {
		out.println("+ " + m_code + " : " + getTextSafe());
		m_parameters.print(out);
	}
	
	
	public String toString() {
		return m_code + " " + m_defaultText;
	}

	
	public boolean equals(Object obj) {
		if (!(obj instanceof UiMessage)) {
			return false;
		}
		return equals((UiMessage)obj);
	}
	
	public boolean equals(UiMessage other) {
		return getTextSafe().equals(other.getTextSafe());
	}
	
	
	public int hashCode() {
		return getTextSafe().hashCode();
	}
	
}
