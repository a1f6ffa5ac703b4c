/*
 * Node scope: the prerequisite is checked on the first server from
 * update.getServersByFilter(false, true) that shares the given server's proxy, so each proxy gets
 * its own check.
 */
package com.sydalia.infra.update.core.prerequisite.type;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.exception.PssInternalException;

public class UpdatePrerequisiteTypeNode extends UpdatePrerequisiteType {

    public UpdatePrerequisiteTypeNode() {
        super("node");
    }

    @Override
    public DbServer getServer(DbServer server, Update update) throws PssInternalException {
        return update.getServersByFilter(false, true).filterByProxy(server.getProxy()).getFirst();
    }

}
