/*
 * Base class for update actions. A caller first calls initialize with the action's XML element and
 * a utilities object. initialize stores both and then calls the subclass hook actionInitialize so
 * the subclass can parse its parameters. doWork later performs the action through getUtilities.
 * The product-code and installation-code helpers read mandatory child texts of the stored element,
 * so initialize must run before any of them.
 */
package com.sydalia.infra.update.core.action;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.update.InterfaceUpdateClassUtilities;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public abstract class AbstractAction
{
    private Element m_actionParameter;
    private InterfaceUpdateClassUtilities m_utilities;

    public static final String PRODUCT_CODE = "product-code";
    public static final String INSTALLATION_CODE = "installation-code";

    public AbstractAction()
    {

    }

    /**
     * Iniitialize the action
     * 
     * @param p_actionParameter The parameter of the action
     * @param p_utilities the utilities
     * @throws PssInternalException
     */
    public void initialize(Element p_actionParameter, InterfaceUpdateClassUtilities p_utilities) throws PssInternalException
    {
        m_actionParameter = p_actionParameter;
        m_utilities = p_utilities;
        // The hook runs only after both fields are set, so subclass parsing can already use
        // getParameters, getUtilities and the code helpers.
        actionInitialize();
    }

    /**
     * Do Work
     * 
     * @throws PssInternalException
     */
    public abstract void doWork() throws PssInternalException;

    public Element getParameters()
    {
        return m_actionParameter;
    }

    protected InterfaceUpdateClassUtilities getUtilities()
    {
        return m_utilities;
    }

    protected String getProductCode() throws PssInternalException
    {
        // The read is mandatory: how a missing child is reported is up to XMLUtility, and any
        // exception passes straight to the caller.
        return XMLUtility.getChildTextMandatory(getParameters(), PRODUCT_CODE);
    }

    protected String getInstallationCode() throws PssInternalException
    {
        return XMLUtility.getChildTextMandatory(getParameters(), INSTALLATION_CODE);
    }

    protected abstract void actionInitialize() throws PssInternalException;
}
