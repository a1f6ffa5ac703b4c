/*
 * Prerequisite on another update that may or may not be bundled with this one. It carries a type
 * that maps this update's server to the server the required update is checked on.
 * getPrerequisitesAndUpdateToCumulative and isServerBlocked apply the same two checks to that
 * mapped server: membership among the update's servers, and whether an install is needed there.
 * They differ in which update they check: the newest applied one that includes the required
 * update, or the required update loaded by id. When both checks pass, the bundling flag decides
 * the outcome: an apply-required node or a blocked one, and not blocked or blocked.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.applied.AppliedUpdate;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.load.UpdateLoader;
import com.sydalia.infra.update.core.prerequisite.type.UpdatePrerequisiteType;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.infra.update.core.server.ServerStatus;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public class UpdatePrerequisiteDynamic extends UpdatePrerequisiteAnotherUpdate
{
    /**
     * Whether the required update may be applied together with this one. False turns a needed
     * prerequisite into a block.
     */
    private boolean m_isBundlingAllowed;
    /**
     * Maps a server of this update to the server on which the prerequisite update is checked.
     */
    private UpdatePrerequisiteType m_type;

    public UpdatePrerequisiteDynamic(UpdateId updateId, boolean isSubUpdate, boolean isBundlingAllowed, UpdatePrerequisiteType type)
            throws PssInternalException
    {
        super(updateId, isSubUpdate);
        m_isBundlingAllowed = isBundlingAllowed;
        m_type = type;
    }

    public boolean isBundleAllowed()
    {
        return m_isBundlingAllowed;
    }

    public UpdatePrerequisiteType getPrerequisiteType()
    {
        return m_type;
    }

    @Override
    public String getKey()
    {
        // Adds the flag and the type to the base key, so dynamic prerequisites on the same id with
        // different settings get distinct keys.
        return super.getKey() + " " + m_isBundlingAllowed + " " + m_type;
    }

    @Override
    public Element toXml()
    {
        Element root = super.toXml();
        // Writes the attributes that FactoryUpdatePrerequisite requires for a non-bundled element.
        // The id text and is-sub-update come from the base class.
        root.setAttribute(FactoryUpdatePrerequisite.ELEMENT_BUNDLED, Boolean.FALSE.toString());

        root.setAttribute(FactoryUpdatePrerequisite.ELEMENT_DEPENDENCY, m_type.getCode());
        root.setAttribute(FactoryUpdatePrerequisite.ELEMENT_BUNDLING_ALLOWED, Boolean.toString(m_isBundlingAllowed));
        return root;
    }

    /**
     * Returns null when nothing applied includes the update, or when the server that m_type maps
     * dbServer to is not one of its servers or needs no install there. The node is built for
     * that mapped server.
     */
    @Override
    public ServerAndUpdateNode getPrerequisitesAndUpdateToCumulative(AppliedUpdates appliedUpdates, DbServer dbServer, UpdateCheckedMode checkedMode)
            throws PssInternalException
    {
        Update directUpdate = UpdateLoader.loadUpdate(getUpdateId());

        // find the newest instance for this update
        AppliedUpdate appliedPrerequisite = appliedUpdates.getNewestIncludedUpdate(directUpdate, true, false);

        if (appliedPrerequisite == null)
        {
            return null;
        }

        Update prerequisite = appliedPrerequisite.getUpdate();

        // The mapped server may differ from dbServer, and both checks and the node use the mapped
        // server.
        DbServer prerequisiteServer = m_type.getServer(dbServer, prerequisite);

        // the server must be one of the prerequisite update's servers
        if (!prerequisite.getServersByFilter(false, true).contains(prerequisiteServer))
        {
            return null;
        }

        // nothing to do if the server does not require installation
        if (prerequisite.isServerRequireInstall(prerequisiteServer, true) == false)
        {
            return null;
        }

        ServerStatus status;

        // Bundling allowed gives APPLY_REQUIRED. Bundling not allowed gives
        // BLOCKED_DUE_TO_PREREQUIREMENTS.
        if (m_isBundlingAllowed)
        {
            status = ServerStatus.APPLY_REQUIRED;
        }
        else
        {
            status = ServerStatus.BLOCKED_DUE_TO_PREREQUIREMENTS;
        }

        // The node is always IMPLICIT, whatever checkedMode the caller passed.
        ServerAndUpdateNode node = new ServerAndUpdateNode(prerequisiteServer, status, prerequisite, UpdateCheckedMode.IMPLICIT, this, 0);

        return node;
    }

    /**
     * Returns true only when the mapped server is one of the prerequisite update's servers, needs
     * the install there, and bundling is not allowed. It checks the update loaded by id, not the
     * newest applied update that includes it.
     */
    public boolean isServerBlocked(DbServer masterServer) throws PssInternalException
    {
        Update prerequisiteUpdate = UpdateLoader.loadUpdate(getUpdateId());

        DbServer prerequisiteServer = m_type.getServer(masterServer, prerequisiteUpdate);

        // the prerequisite server must be one of the prerequisite update's servers
        if (!prerequisiteUpdate.getServersByFilter(false, true).contains(prerequisiteServer))
        {
            return false;
        }

        // nothing blocks if the prerequisite server does not require installation
        if (prerequisiteUpdate.isServerRequireInstall(prerequisiteServer, true) == false)
        {
            return false;
        }

        if (m_isBundlingAllowed)
        {
            return false;
        }

        return true;
    }

    @Override
    public boolean isDirectBundle() throws PssInternalException
    {
        return false;
    }

    @Override
    public String toString()
    {
        return "dynamic bundling-allowed " + isBundleAllowed() + " type " + m_type + " " + getUpdateId();
    }
}
