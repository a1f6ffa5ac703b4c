/*
 * Base of the prerequisite kinds an update can declare. Each subclass decides which node, if any,
 * a server yields, whether the prerequisite is a direct bundle, and how update ids are renamed.
 * getKey identifies a prerequisite by its class's simple name, subclasses append their fields, and
 * toString reuses it.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public abstract class UpdatePrerequisite
{
    private static final String ELEMENT_PREREQUISITE = "prerequisite";

    public UpdatePrerequisite()
    {
    }

    public abstract void renameAll(UpdateId fromId, UpdateId toId);

    public abstract ServerAndUpdateNode getPrerequisitesAndUpdateToCumulative(AppliedUpdates appliedUpdates, DbServer dbServer, UpdateCheckedMode checkedMode) throws PssInternalException;

    public abstract boolean isDirectBundle() throws PssInternalException;

    public String getKey()
    {
        return getClass().getSimpleName();
    }

    @Override
    public String toString()
    {
        return getKey();
    }

    /**
     * Subclasses add their text and attributes to this bare prerequisite element.
     */
    public Element toXml()
    {
        return new Element(ELEMENT_PREREQUISITE);
    }
}
