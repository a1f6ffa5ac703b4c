package com.sydalia.api.dataloader.infra.datarepository;

import java.util.TimerTask;

/**
 * One periodic run of DataRefreshMgr: reloads every registered repository.
 */
class RefreshTimerTask extends TimerTask {
    public void run() {
        DataRefreshMgr.reload();
    }
}
