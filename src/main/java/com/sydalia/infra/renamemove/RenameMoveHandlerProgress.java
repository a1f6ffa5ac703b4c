/*
 * Binds the rename-and-move wizard's request names to their request classes. It does this by
 * overriding the request-table hook of ProgressHandler.
 */
package com.sydalia.infra.renamemove;

import com.sydalia.infra.renamemove.requests.gui.RequestDetectDatabases;
import com.sydalia.infra.renamemove.requests.gui.RequestGetAuthentication;
import com.sydalia.infra.renamemove.requests.gui.RequestGetInstances;
import com.sydalia.infra.renamemove.requests.gui.RequestInitializeMoveWizard;
import com.sydalia.infra.renamemove.requests.gui.RequestMoveAndUpgrade;
import com.sydalia.infra.renamemove.requests.gui.RequestSetNewPmdb;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.ProgressHandler;

public class RenameMoveHandlerProgress extends ProgressHandler {
    public static final String SERVICE_ID = "in-rename-move-progress";

    /**
     * Adds no setup of its own beyond the superclass constructor and passes on any
     * PssInternalException it throws.
     */
    public RenameMoveHandlerProgress() throws PssInternalException {
        super();
    }

    /**
     * Six names are registered, each bound through addRequestType to one request class. They cover
     * starting the pmdb move, new pmdb details, database detection, wizard setup, instances and
     * authentication.
     */
    @Override
    protected void fillRequestsTable() throws PssInternalException {
        addRequestType("start-move-pmdb", RequestMoveAndUpgrade.class);
        addRequestType("set-new-pmdb-details", RequestSetNewPmdb.class);
        addRequestType("detect-databases", RequestDetectDatabases.class);
        addRequestType("initialize-move-wizard", RequestInitializeMoveWizard.class);
        addRequestType("get-instances", RequestGetInstances.class);
        addRequestType("get-authentication", RequestGetAuthentication.class);
    }
}
