/*
 * Server scope: the prerequisite is checked on the very server passed in, with the update ignored,
 * so each server is judged on its own state.
 */
package com.sydalia.infra.update.core.prerequisite.type;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.exception.PssInternalException;

public class UpdatePrerequisiteTypeServer extends UpdatePrerequisiteType {

    public UpdatePrerequisiteTypeServer() {
        super("server");
    }

    @Override
    public DbServer getServer(DbServer server, Update update) throws PssInternalException {
        return server;
    }

}
