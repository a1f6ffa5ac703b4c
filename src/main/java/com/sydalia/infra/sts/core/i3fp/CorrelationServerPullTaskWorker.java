/*
 * Pulls one correlation queue for a server, as one of the per-index workers that
 * CorrelationServerPullTask starts. The request carries a correlation-queue-index element, the
 * queue is sent through DataQueueCorrelation with that index, and the registration name and delete
 * subfolder get a queue suffix.
 */
package com.sydalia.infra.sts.core.i3fp;

import com.sydalia.infra.sts.core.collector.DataQueue;
import com.sydalia.infra.sts.core.collector.DataQueueCorrelation;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.DynamicBufferOutputStream;

import org.jdom.Element;

public class CorrelationServerPullTaskWorker extends ServerPullTask {
	private Integer m_queueIndex;

	public CorrelationServerPullTaskWorker(String serverName, Integer queueIndex) {
		super(serverName, false, true, "IN_ISFP");
		m_queueIndex = queueIndex;
	}

	@Override
	protected void sendQueue(DataQueue queue, DynamicBufferOutputStream out) throws PssInternalException {
		// Only a correlation queue can be split by index, so any other queue type fails with an
		// InfraException.
		if (!(queue instanceof DataQueueCorrelation)) {
			throw new InfraException(null, "received invalid DataQueue type");
		}

		((DataQueueCorrelation) queue).sendQueue(out, m_queueIndex);
	}

	@Override
	protected Element getRequestData(DeleteManager manager) throws PssInternalException {
		Element data = super.getRequestData(manager);

		data.addContent(new Element("correlation-queue-index").setText(m_queueIndex.toString()));

		return data;
	}

	@Override
	protected String getServerNameForRegistration() {
		// For server srv and index 2 this gives srv_queue_2, so parallel workers for one server
		// register under distinct names.
		return m_serverName + "_queue_" + m_queueIndex;
	}

	@Override
	protected String getSubFolderForDeleteManager() {
		return m_deleteManagerSubFolder + "/queue_" + m_queueIndex;
	}

}
