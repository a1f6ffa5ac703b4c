/*
 * Starts or stops agents on the current server, and each subclass chooses which through
 * isStopAction. doWork loads the current proxy, then the server by that proxy and the current
 * server name, then that server's agents. It narrows the agents by product code and then by
 * installation code when those optional parameters were given. Finally it runs the start or stop
 * call with control errors ignored.
 */
package com.sydalia.infra.update.core.action;

import com.sydalia.infra.agents.core.Agents;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;

public abstract class ControlAgentsAction extends AbstractAction
{
    private String m_productCode;
    private String m_installationCode;

    public ControlAgentsAction()
    {
    }

    @Override
    public void doWork() throws PssInternalException
    {
        DbProxy l_dbProxy = DbProxy.loadById(getUtilities().getCurrentServerProxyId(), true);
        String l_serverName = getUtilities().getCurrentServerName();

        DbServer l_dbServer = DbServer.loadByProxyAndName(l_dbProxy, l_serverName, false, true);

        Agents l_agents = Agents.loadByServer(l_dbServer);

        // A null code skips its filter, so with neither code every agent loaded for the server is
        // started or stopped.
        if (m_productCode != null)
        {
            ProductCode l_product = RegisteredProducts.getInstance().produceProduct(m_productCode);
            l_agents = l_agents.filterByProduct(l_product);
        }

        if (m_installationCode != null)
        {
            InstallationCode l_installation = RegisteredProducts.getInstance().produceInstallation(m_installationCode, true);
            l_agents = l_agents.filterByInstallation(l_installation);
        }

        l_agents.setIgnoreControlErrors(true);

        if (isStopAction())
        {
            l_agents.stopAndWaitForStatusGuiWrapper(null, 0);
        }
        else
        {
            l_agents.startAndWaitForStatusGuiWrapper(null, 0);
        }

    }

    /**
     * @return if it is a stop action return true, otherwise false
     */
    protected abstract boolean isStopAction();

    @Override
    protected void actionInitialize() throws PssInternalException
    {
        // Unlike the mandatory helpers in the base class, getChildText returns null for a missing
        // child, which leaves both codes optional here.
        m_productCode = getParameters().getChildText(PRODUCT_CODE);
        m_installationCode = getParameters().getChildText(INSTALLATION_CODE);
    }

    @Override
    public String toString()
    {
        StringBuilder l_display = new StringBuilder();
        if (isStopAction())
        {
            l_display.append("Stop");
        }
        else
        {
            l_display.append("Start");
        }
        l_display.append(" action ");

        if (m_productCode != null)
        {
            l_display.append(m_productCode).append(" ");
        }
        if (m_installationCode != null)
        {
            l_display.append(m_installationCode);
        }
        return l_display.toString();
    }

}
