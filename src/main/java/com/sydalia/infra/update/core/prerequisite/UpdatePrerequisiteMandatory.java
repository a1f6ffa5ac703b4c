/*
 * Prerequisite kind that names no other update. It yields no node for any server, is not a direct
 * bundle, ignores renames, and writes only the bare prerequisite element.
 */
package com.sydalia.infra.update.core.prerequisite;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.applied.AppliedUpdates;
import com.sydalia.infra.update.core.applied.UpdateCheckedMode;
import com.sydalia.infra.update.core.server.ServerAndUpdateNode;
import com.sydalia.shared.exception.PssInternalException;

public class UpdatePrerequisiteMandatory extends UpdatePrerequisite
{
    @Override
    public ServerAndUpdateNode getPrerequisitesAndUpdateToCumulative(AppliedUpdates appliedUpdates, DbServer dbServer, UpdateCheckedMode checkedMode) throws PssInternalException
    {
        //There are no prerequisites for mandatory updates
        return null;
    }

    @Override
    public boolean isDirectBundle() throws PssInternalException
    {
        return false;
    }

    /**
     * It holds no update id, so nothing can match fromId.
     */
    @Override
    public void renameAll(UpdateId fromId, UpdateId toId)
    {
        // nothing to do
    }
}
