/*
 * Inspects a proxy request queue stored in a backup file: it logs the queue's information and,
 * when remove is true, removes the head message and logs that it did. It does not override the
 * permission method, so the base class's requirement applies.
 */
package com.sydalia.infra.cli.drivers.mi3;

import com.sydalia.infra.cli.drivers.general.DriverRunThroughMainLocally;
import com.sydalia.infra.main.core.dispatch.MainDispatchLogger;
import com.sydalia.infra.main.core.dispatch.ProxyRequestQueueFactory;
import com.sydalia.shared.exception.PssInternalException;

import java.io.File;

public class DriverDispatchRequestQueue extends DriverRunThroughMainLocally {

	private static final String REMOVE = "remove";
	private static final String QUEUE_BACKUP_FILE = "queue-backup-file";

	protected void addValidArguments() throws PssInternalException {
		super.addValidArguments();
		getArguments().addValidArgument(QUEUE_BACKUP_FILE);
		getArguments().addValidArgument(REMOVE);
	}
	
	protected void doWorkOnMainJvm() throws PssInternalException {
		String fileName = getArguments().getArgument(QUEUE_BACKUP_FILE, true);
		Boolean remove = getArguments().getArgumentAsBoolean(REMOVE, true);
		File file = new File(fileName);
		// A missing file is rejected before any queue instance is created from it.
		if (!file.exists()) {
			throw new PssInternalException("Queue file does not exist - " + fileName);
		}
		MainDispatchLogger.getLogger().info("-1", ProxyRequestQueueFactory.getRequestQueueInstance(file).getQueueInfo(), new Object[0]);
		// The queue info is logged before the removal, so the log shows the queue as it was before
		// this command changed it.
		if (remove) {
			ProxyRequestQueueFactory.getRequestQueueInstance(file).removeHeadMessage();
			MainDispatchLogger.getLogger().info("-1", "Message was sucessfuly removed from the queue", new Object[0]);
		}
	}
}
