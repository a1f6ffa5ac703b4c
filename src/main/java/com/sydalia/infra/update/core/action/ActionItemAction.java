/*
 * Creates an action item on the current server. actionInitialize reads the mandatory integer
 * resource and the product and installation codes from the XML parameters. doWork wraps the
 * resource number in a UiMessage and hands it, with both codes, to the utilities.
 */
package com.sydalia.infra.update.core.action;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.xml.XMLUtility;

public class ActionItemAction extends AbstractAction
{
    public static final String ACTION = "action-item";
    public static final String RESOURCE = "resource";

    private int m_resourceId;
    private String m_productCode;
    private String m_installationCode;

    public ActionItemAction()
    {

    }

    @Override
    public void doWork() throws PssInternalException
    {
        UiMessage message = new UiMessage(m_resourceId);
        // The codes are read again from the element here; the cached code fields are used only by
        // toString.
        getUtilities().actionItemCreateForCurrentServer(getProductCode(), getInstallationCode(), message);
    }

    @Override
    public String toString()
    {
        StringBuilder dispaly = new StringBuilder();
        dispaly.append("Action Item :").append(m_resourceId).append(" for ").append(m_productCode).append(" ").append(m_installationCode);
        return dispaly.toString();
    }

    @Override
    protected void actionInitialize() throws PssInternalException
    {
        m_resourceId = XMLUtility.getChildTextMandatoryAsInt(getParameters(), RESOURCE);
        m_productCode = getProductCode();
        m_installationCode = getInstallationCode();
    }
}
