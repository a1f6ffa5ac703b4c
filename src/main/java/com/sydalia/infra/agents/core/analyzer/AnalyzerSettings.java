/*
 * Holds one analyzer's XML configuration and turns it into a working analyzer. produceAnalyzer
 * loads the class named by the name child from the package of AbstractIvpAnalyzer and passes this
 * object to it, while the typed getters read the other child elements as settings. toXml returns a
 * renamed copy, so the settings can be sent elsewhere without changing the stored element.
 */
package com.sydalia.infra.agents.core.analyzer;

import com.sydalia.infra.agents.core.agent.AgentWithStatus;
import com.sydalia.infra.agents.core.analyzer.workers.AbstractIvpAnalyzer;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.jre.EnhancedClass;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class AnalyzerSettings {
    public static final String ROOT = "analyzer-settings";

    /**
     * Configuration element whose children are the settings, keyed by element name; nothing in
     * this class modifies it.
     */
    private Element m_xml;

    public AnalyzerSettings(Element xml)throws PssInternalException {
        m_xml = xml;
    }

    public AbstractIvpAnalyzer produceAnalyzer(AgentWithStatus agent, boolean isFromRemote) throws PssInternalException {
        String name = XmlUtility.getChildTextMandatory(m_xml, "name");
        String analyzerClass = AbstractIvpAnalyzer.class.getPackage().getName();
        // The name is a simple class name resolved inside the workers package, e.g. a name of
        // DiskAnalyzer becomes com.sydalia.infra.agents.core.analyzer.workers.DiskAnalyzer.
        analyzerClass = analyzerClass + "." + name;

        EnhancedClass<AbstractIvpAnalyzer> analyzerProducer = new EnhancedClass<>(analyzerClass);
        AbstractIvpAnalyzer analyzer = analyzerProducer.newInstance();
        analyzer.initialize(agent, this, isFromRemote);

        return analyzer;
    }

    public Element toXml() {
        // Works on a clone, so renaming it to ROOT leaves m_xml's own name intact; detaching
        // leaves the copy without a parent, so callers can add it under another element.
        Element xml = (Element)m_xml.clone();
        xml.detach();
        xml.setName(ROOT);

        return xml;
    }

    public Element getSettingElement(String settingName, boolean mandatory) throws InfraException {
        Element element = m_xml.getChild(settingName);

        // A missing optional setting yields null, and each typed getter below returns null in that
        // case.
        if (element == null && mandatory) {
            throw new InfraException(null, "ivp analyzer setting " + settingName + " is missing");
        }

        return element;
    }

    public String getSetting(String settingName, boolean mandatory) throws InfraException {
        Element element = getSettingElement(settingName, mandatory);

        if (element == null) {
            return null;
        }

        return element.getText();
    }

    public Long getSettingLong(String settingName, boolean mandatory) throws InfraException {
        String value = getSetting(settingName, mandatory);

        if (value == null) {
            return null;
        }

        // Text that is not a valid number, including blank text, throws NumberFormatException
        // rather than InfraException.
        return new Long(value);
    }

    public Integer getSettingInteger(String settingName, boolean mandatory) throws InfraException {
        String value = getSetting(settingName, mandatory);

        if (value == null) {
            return null;
        }

        return new Integer(value);
    }

    public boolean getSettingBooleanWithDefault(String settingName, boolean defaultValue) throws InfraException {
        String value = getSetting(settingName, false);

        if (value == null) {
            return defaultValue;
        }

        // parseBoolean gives true only for the text true in any letter case; any other text that
        // is present, even empty text, gives false rather than the default.
        return Boolean.parseBoolean(value);
    }

    public Boolean getSettingBoolean(String settingName, boolean mandatory) throws InfraException {
        String value = getSetting(settingName, mandatory);

        if (value == null) {
            return null;
        }

        return new Boolean(value);
    }
}
