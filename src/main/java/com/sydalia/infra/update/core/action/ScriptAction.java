/*
 * Runs a named update script on the current server for a product and installation.
 * actionInitialize reads the script name and both codes as mandatory values from the XML
 * parameters. doWork passes them to the utilities' setup-API script runner together with two empty
 * strings and a zero.
 */
package com.sydalia.infra.update.core.action;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;

public class ScriptAction extends AbstractAction
{
    public static final String ACTION = "script";
    public static final String SCRIPT_NAME = "name";

    private String m_productCode;
    private String m_installationCode;
    private String m_sequence;

    public ScriptAction()
    {

    }

    @Override
    public void doWork() throws PssInternalException
    {
        getUtilities().runUpdateScriptOnCurrentServerSetupApi(m_sequence, "", "", m_productCode, m_installationCode, 0);
    }

    @Override
    public String toString()
    {
        StringBuilder dispaly = new StringBuilder();
        dispaly.append("Script :").append(m_sequence).append(" for ").append(m_productCode).append(" ").append(m_installationCode);
        return dispaly.toString();
    }

    @Override
    protected void actionInitialize() throws PssInternalException
    {
        // Any missing mandatory child fails initialization here, before doWork can run.
        m_sequence = XMLUtility.getChildTextMandatory(getParameters(), SCRIPT_NAME);
        m_productCode = getProductCode();
        m_installationCode = getInstallationCode();
    }
}
