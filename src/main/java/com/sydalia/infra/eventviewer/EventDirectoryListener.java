/*
 * Runs one DirectoryUpdater.update() pass when executed, logging a PssInternalException as a
 * warning instead of letting it escape the thread.
 */
package com.sydalia.infra.eventviewer;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;

/**
 * Runs an update of the events directory.
 */
public class EventDirectoryListener implements Runnable {
    
    @Override
    public void run() {
        try{
            new DirectoryUpdater().update();
        } catch (PssInternalException exp) {
            EventsLogger.getLogger().log(Level.WARNING, "1000603", "failed to update events.", null, exp);
        }
    }  

}
