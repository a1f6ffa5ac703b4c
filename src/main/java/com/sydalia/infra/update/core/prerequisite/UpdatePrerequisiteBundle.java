/*
 * Prerequisite stating that another update is bundled with this one. It writes bundled=true to XML
 * and reports itself as a direct bundle. For a server, it looks for the newest applied update that
 * includes the required one and builds a node from that including update, using the status that
 * update already records for the server.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.applied.AppliedUpdate;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.infra.update.core.server.ServerUpdatePair;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class UpdatePrerequisiteBundle extends UpdatePrerequisiteAnotherUpdate
{
    public UpdatePrerequisiteBundle(UpdateId updateId, boolean isSubUpdate) throws PssInternalException
    {
        super(updateId, isSubUpdate);
    }

    @Override
    public Element toXml()
    {
        Element root = super.toXml();
        root.setAttribute(FactoryUpdatePrerequisite.ELEMENT_BUNDLED, Boolean.TRUE.toString());
        return root;
    }

    @Override
    public ServerAndUpdateNode getPrerequisitesAndUpdateToCumulative(AppliedUpdates appliedUpdates, DbServer dbServer, UpdateCheckedMode checkedMode) throws PssInternalException
    {
        // The required update is loaded by id only to find what includes it. The node is built
        // from the including update, not from this one.
        Update directUpdate = UpdateLoader.loadUpdate(getUpdateId());

        // find the newest instance for this update
        AppliedUpdate appliedUpdate = appliedUpdates.getNewestIncludedUpdate(directUpdate, true, false);

        // No applied update includes the required one, so this server gets no node.
        if (appliedUpdate == null)
        {
            return null;
        }

        Update bundle = appliedUpdate.getUpdate();
        // the server must be one of the bundle's servers
        if (!bundle.getServersByFilter(false, true).contains(dbServer))
        {
            return null;
        }

        // The node keeps the caller's checkedMode and the bundle's recorded status for this
        // server, with level 0.
        ServerUpdatePair pair = bundle.getServersPerUpdate(null).getFirstByServer(dbServer);
        ServerAndUpdateNode node = new ServerAndUpdateNode(dbServer, pair.getStatus(), bundle, checkedMode, this, 0);

        return node;
    }

    @Override
    public boolean isDirectBundle() throws PssInternalException
    {
        return true;
    }

    @Override
    public String toString()
    {
        return "bundle " + getUpdateId();
    }
}
