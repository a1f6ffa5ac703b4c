/*
 * Sends the predefined ReorgEventDB query to the events store, but only when
 * EventsRefresh.isPWInstalled() returns false. Unlike the DbManageTask jobs, it never touches the
 * MainThread flag.
 */
package com.sydalia.infra.db.manage;

import com.sydalia.infra.eventviewer.EventsRefresh;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;
import com.sydalia.shared.retriever.QueriesBuilder;

public class ReorgEventDB implements Runnable {

    private Logger logger = LogService.loadLoggerUniqueComponent("com.sydalia.i3fp","IN","FP",null);

    @Override
    public void run() {
        try {
            if (!EventsRefresh.isPWInstalled()) {
                QueriesBuilder qb = new QueriesBuilder("events", false);
                qb.addPreDefinedRequest("in", "ReorgEventDB", null, null, "in_in_predefined_queries.xml", null, null, null);
                qb.sendRequestToFocal();
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "1000105", "failed to reorg database", null, ex);
        }
    }
}
