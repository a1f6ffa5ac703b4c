/*
 * Runs one message-code command on a transport session the caller already opened, and stores the
 * returned text as the task result. Any throwable is logged and wrapped in an ADException. The
 * session is neither opened nor closed here.
 */
package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.session.ADTransportSession;
import com.sydalia.autodiscovery.session.I3DetectorCommand;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.shared.logger.Level;

public class RunMsgCodeCommandTask extends ADTask {
	private ADTransportSession m_session;
	private String m_msgCode;
	private String m_inputStream;
	private long m_timeout;
	
	public RunMsgCodeCommandTask(ADTransportSession session,String msgCode,String inputStream,long timeout) {
		super();
		m_session = session;
		m_msgCode = msgCode;
		m_inputStream = inputStream;
		m_timeout = timeout;
	}



	public void run() {
		String rc = null;
		try {
			rc =runCommandByMsgCode();	
		} catch (Throwable e) {
			Object params[] = {m_session.getHostName(),m_msgCode,m_inputStream,m_timeout};
			ADLogger.focalLogger.log(Level.WARNING,"1006525", params,e);
			m_exception = new ADException("1006525", params, 1,e);
		}
		m_result = rc;
	}


	private String runCommandByMsgCode() throws ADException  {
		String origName = Thread.currentThread().getName();
		// The thread carries the host name for the length of the call, and the finally block
		// restores the original name even when the command throws.
		Thread.currentThread().setName(m_session.getHostName() + "_runCommandByMsgCode");
		String rc=null;
		
		try {
			I3DetectorCommand i3Command = new I3DetectorCommand(this.m_msgCode,this.m_inputStream);
			
			rc = m_session.runCommandByMsgCode(i3Command, this.m_timeout);
		} finally {
			Thread.currentThread().setName(origName);
		}
		return rc;
	}
	public String toString() {
		return "runCommandByMsgCode on server " + m_session.getHostName() + " with message code " + m_msgCode + ", input stream "  + m_inputStream + " and timeout " + m_timeout;
	}
}
