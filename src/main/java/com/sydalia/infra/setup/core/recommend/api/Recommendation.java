/*
 * Holds one recommendation for a proxy instance and converts it to and from a JDOM element, so
 * RecommendCache can save it as a file and load it again. A recommendation built from values takes
 * its unique key from toString. One read from XML takes the key from the id attribute, and toXml
 * writes that same attribute, so a key stays the same through a save and reload.
 */
package com.sydalia.infra.setup.core.recommend.api;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.ParametersXml;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlUtility;

import org.jdom.Element;

public class Recommendation
{
    private String m_recommendName;
    private String m_recommendServerName;
    private String m_recommendTechnologyCode;
    private int m_recommendReason;
    private int m_proxyInstanceId;
    private Parameters m_parameters;
    private String m_uniqueKey;

    public Recommendation(int proxyInstanceId, String recommendName, String recommendServerName, String recommendTechnologyCode, int recommendReason, Parameters parameters) throws PssInternalException
    {
        m_proxyInstanceId = proxyInstanceId;
        m_recommendName = recommendName;
        m_recommendServerName = recommendServerName;
        m_recommendTechnologyCode = recommendTechnologyCode;
        m_recommendReason = recommendReason;
        m_parameters = parameters;
        // Example: instance 7, name cache, server srv1 and tech J give the key 7-cache-srv1-J. The
        // reason and parameters are not part of the key, so two recommendations that differ only
        // in those share a key.
        m_uniqueKey = this.toString();
    }

    public Recommendation(Element root) throws PssInternalException
    {
        m_proxyInstanceId = XmlUtility.getChildTextMandatoryAsInt(root, "proxy-instance-id");
        m_recommendName = XmlUtility.getChildTextMandatory(root, "recommend-name");
        m_recommendServerName = XmlUtility.getChildTextMandatory(root, "recommend-server");
        m_recommendTechnologyCode = XmlUtility.getChildTextMandatory(root, "recommend-tech");
        // Integer.valueOf throws NumberFormatException if the text is not a whole number.
        m_recommendReason = Integer.valueOf(XmlUtility.getChildTextMandatory(root, "recommend-reason"));

        // The key is read as stored, not rebuilt from the fields above.
        m_uniqueKey = XmlUtility.getAttributeMandatory(root, "id");

        Element parameters = root.getChild("parameters");
        m_parameters = ParametersXml.produce(parameters);
    }

    public Element toXml() throws PssInternalException
    {
        // These child element names must match the ones the Element constructor reads, or a saved
        // file cannot be loaded.
        Element recommend = new Element("recommend");
        recommend.addContent(new Element("proxy-instance-id").setText(String.valueOf(m_proxyInstanceId)));
        recommend.addContent(new Element("recommend-name").setText(m_recommendName));
        recommend.addContent(new Element("recommend-server").setText(m_recommendServerName));
        recommend.addContent(new Element("recommend-tech").setText(m_recommendTechnologyCode));
        recommend.addContent(new Element("recommend-reason").setText(String.valueOf(m_recommendReason)));
        recommend.addContent(ParametersXml.toXml(m_parameters));

        recommend.setAttribute("id", m_uniqueKey);

        return recommend;
    }

    @Override
    public String toString()
    {
        // Changing this format affects only keys of newly built recommendations; keys already
        // written to files keep their old form.
        return m_proxyInstanceId + "-" + m_recommendName + "-" + m_recommendServerName + "-" + m_recommendTechnologyCode;
    } 

    public int getProxyInstanceId()
    {
        return m_proxyInstanceId;
    }

    public String getRecommendName()
    {
        return m_recommendName;
    }

    public String getRecommendServerName()
    {
        return m_recommendServerName;
    }

    public String getRecommendTechnologyCode()
    {
        return m_recommendTechnologyCode;
    }

    public Parameters getParameters()
    {
        return m_parameters;
    }

    public String getUniqueKey()
    {
        return m_uniqueKey;
    }

}
