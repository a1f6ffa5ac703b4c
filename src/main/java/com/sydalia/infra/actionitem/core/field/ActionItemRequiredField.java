/*
 * Describes one input value that an action item needs from the user. It is built either in code or
 * from a required-field XML element, and written back out in two XML shapes: a registry form that
 * mirrors what the XML constructor reads, and a dialog form carrying the localized description and
 * a resolved default. The default is resolved in a fixed order: a value already in the supplied
 * parameters, then the static default, then (unless only static defaults are allowed) the detect
 * script run through the owning ActionItem. Two fields are equal when their names match, which
 * lets callers merge the same field requested by several items.
 */
package com.sydalia.infra.actionitem.core.field;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class ActionItemRequiredField {
	private static final String REQUIRED_FIELD = "required-field";
	private static final String NAME = "name";
	private static final String MANDATORY = "mandatory";
	private static final String DESCRIPTION = "description";
	private static final String RESOURCE = "resource";

	private static final String FIELD_TYPE = "type";
	public static final String DEFAULT_VALUE = "default-value";
	private static final String DEFAULT_STATIC = "default-static";
	private static final String DEFAULT_SCRIPT = "default-detect-script";

	private String m_name;
	private int m_resource;
	public enum TYPE {TEXT,PASSWORD}
	private TYPE m_type;

	/**
	 * The XML constructor and getXmlRegistry handle at most one of these two defaults; if both are
	 * set through the setters, the static one wins in getDefaultValue and in getXmlRegistry.
	 */
	private String m_defaultStatic = null;
	private String m_defaultScript = null;
	/**
	 * Starts as true, so an element without a mandatory child yields a mandatory field.
	 */
	private boolean m_mandatory = true;

	public ActionItemRequiredField(String	name,
			                       TYPE		type,
			                       int		resource) {
		m_name = name;
		m_type = type;
		m_resource = resource;
	}

	public ActionItemRequiredField(Element xml) throws PssInternalException {
		try {
			// name, resource and type must be present; resource must parse as an int, and type
			// must match a TYPE constant exactly, e.g. TEXT or PASSWORD.
			m_name = XMLUtility.getChildTextMandatory(xml, NAME);
			m_resource = XMLUtility.getChildTextMandatoryAsInt(xml, RESOURCE);
			m_type = ActionItemRequiredField.TYPE.valueOf(XMLUtility.getChildTextMandatory(xml, FIELD_TYPE));
			m_defaultStatic = xml.getChildText(DEFAULT_STATIC);
			// The script default is read only when no static default exists, so an element
			// carrying both keeps only the static one.
			if (m_defaultStatic == null)
				m_defaultScript = xml.getChildText(DEFAULT_SCRIPT);
			
			String mandatory = xml.getChildText(MANDATORY);
			if (mandatory != null)
				m_mandatory = Boolean.parseBoolean(mandatory);
		}
		catch (InfraException e) { 
			// Rewraps the failure with the printed element so the offending XML appears in the
			// error.
			throw new InfraException(e, "error for element "+new XmlPrinter(xml).toString());
		}
	}

	public String getName() {
		return m_name;
	}

	public void setDefaultStatic(String value) {
		m_defaultStatic  = value;
	}

	public void setMandatory(boolean mandatory) {
		m_mandatory = mandatory;
	}

	public void setDefaultByScript(String serviceId) {
		m_defaultScript = serviceId;
	}
	
	/**
	 * Returns the first non-null of: the existing parameter named like this field, the static
	 * default, and the script result (skipped when defaultStaticOnly is true); if none applies, it
	 * returns the empty string.
	 */
	public String getDefaultValue(String userId, ActionItem item, GuiApi guiApi, UiLanguage language, boolean defaultStaticOnly, Parameters existingParameters) throws PssInternalException {
		if (existingParameters != null) {
			String existingValue = existingParameters.getParameterValue(m_name, false);
			if (existingValue != null)
				return existingValue;
		}
		
		if (m_defaultStatic != null)
			return m_defaultStatic;
		
		if (!defaultStaticOnly) {
			if (m_defaultScript != null)
				return getDefaultByScript(userId, item, guiApi, language);
		}

		return "";
	}

	private String getDefaultByScript(String userId, ActionItem item, GuiApi guiApi, UiLanguage language) throws PssInternalException {
		Script script = item.runScript(false, userId, guiApi, language, m_defaultScript, null, ActionItemRequiredField.DEFAULT_VALUE, false, null, 0, 120000, null);
		// Results are scanned for a detect result named default, compared ignoring case so that
		// DEFAULT or Default also match; the first match wins.
		for (ScriptResult result : script.getScriptResults()) {
			if (result instanceof ScriptResultDetect) {
				ScriptResultDetect detect = (ScriptResultDetect)result;
				if (detect.getDetectedName().equalsIgnoreCase("default"))
					return detect.getDetectedValue();
			}
		}
		// No matching detect result was found, so the miss is logged with the script id and the
		// field falls back to an empty default.
		ActionItemLogger.getLogger().config("1002500", "using empty default value", new Object[] { m_defaultScript });
		return "";
	}

	/**
	 * Produces the layout the XML constructor reads back, so a field written here and parsed again
	 * keeps its name, mandatory flag, type, resource and default source.
	 */
	public Element getXmlRegistry() throws PssInternalException {
		Element main = new Element(REQUIRED_FIELD);
		main.addContent(new Element(NAME).setText(m_name));
		main.addContent(new Element(MANDATORY).setText(Boolean.toString(m_mandatory)));
		main.addContent(new Element(FIELD_TYPE).setText(m_type.toString()));
		main.addContent(new Element(RESOURCE).setText(Integer.toString(m_resource)));
		if (m_defaultStatic != null)
			main.addContent(new Element(DEFAULT_STATIC).setText(m_defaultStatic));
		else
			if (m_defaultScript != null)
				main.addContent(new Element(DEFAULT_SCRIPT).setText(m_defaultScript));
		return main;
	}

	/**
	 * Unlike the registry form, this carries the localized description instead of the resource id,
	 * and the resolved default value instead of its source; resolving it may run the detect
	 * script.
	 */
	public Element getXmlDialog(String userId, ActionItem item, GuiApi guiApi, UiLanguage language, boolean defaultStaticOnly, Parameters existingParameters) throws PssInternalException {
		Element main = new Element(REQUIRED_FIELD);
		main.addContent(new Element(NAME).setText(m_name));
		main.addContent(new Element(MANDATORY).setText(Boolean.toString(m_mandatory)));
		main.addContent(new Element(DESCRIPTION).setText(getDisplay(language)));
		main.addContent(new Element(FIELD_TYPE).setText(m_type.toString()));
		main.addContent(new Element(DEFAULT_VALUE).setText(getDefaultValue(userId, item, guiApi, language, defaultStaticOnly, existingParameters)));
		return main;
	}

	public String getDisplay(UiLanguage language) throws PssInternalException {
		return
			new UiMessage(
					m_resource
				).getText(
					language,
					true
				);
	}

	@Override
	public boolean equals(Object other) {
		return equals((ActionItemRequiredField)other);
	}

	/**
	 * Only the name is compared, so two fields with the same name but different types or defaults
	 * count as one; hashCode follows the same rule.
	 */
	public boolean equals(ActionItemRequiredField other) {
		return
			m_name.equals(
				other.m_name
			);
	}

	@Override
	public int hashCode() {
		return
			m_name.hashCode();
	}
}
