/*
 * Pool task for one received package. It marks its thread as not the main thread, looks up the
 * calling thread's worker instance for the package type, and passes the package to it. Any failure
 * is wrapped in InfraException and logged by run.
 */
package com.sydalia.infra.thin.core.server.tasks;

import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.thin.ThinServerLogger;
import com.sydalia.infra.thin.core.client.ThinPackage;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.thin.InterfaceConsumerWorker;

public class ThinConsumerWorker implements Runnable {

	private ThinPackage m_data;
	
	public ThinConsumerWorker(ThinPackage data) throws PssInternalException {
		m_data = data;
	}
	
	@Override
	public void run() {
		try {
			// Set on each run because pool threads are reused across packages.
			MainThread.setMainThread(false);	
			handle();
		} catch (Throwable e) {
			ThinServerLogger.getLogger().warning("1000035", "consume init failed", null, e);
		}
	}

	private void handle() throws PssInternalException {
		String type = m_data.getType();
		ThinServerLogger.getLogger().fine("starting consumer " + type);
		try {
			InterfaceConsumerWorker worker = ThinConsumerWorkerThreadData.getWorker(type);
			worker.handle(m_data);
			ThinServerLogger.getLogger().fine("finish consumer " + type);
		} catch (Throwable e) {
			throw new InfraException(e, "error consuming data");
		} finally {
			// The key is recorded whether handling succeeded, failed, or the type was unknown.
			ThinActiveInstances.getInstance().handled(m_data.getKey());
		}
	}
}
