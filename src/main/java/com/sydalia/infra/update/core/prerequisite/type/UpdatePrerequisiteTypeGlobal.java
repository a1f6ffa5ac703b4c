/*
 * Global scope: whatever server is asked about, the prerequisite is checked on the first server in
 * the list that update.getServersByFilter(false, true) returns.
 */
package com.sydalia.infra.update.core.prerequisite.type;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.update.core.Update;
import com.sydalia.shared.exception.PssInternalException;

public class UpdatePrerequisiteTypeGlobal extends UpdatePrerequisiteType {

    public UpdatePrerequisiteTypeGlobal() {
        super("global");
    }

    @Override
    public DbServer getServer(DbServer server, Update update) throws PssInternalException {
        return update.getServersByFilter(false, true).getFirst();
    }

}
