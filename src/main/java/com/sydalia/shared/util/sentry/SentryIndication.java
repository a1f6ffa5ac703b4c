/*
 * Writes and deletes an XML indication file that describes how one product process should be
 * watched. The file path is fixed at construction from the product code, the installation code and
 * an optional instance name. The setters only change fields, and create writes out the current
 * values, so they must be called before create to take effect. remove deletes the same file.
 */
package com.sydalia.shared.util.sentry;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SentryIndication
	{
		private File m_indicationFile;
		private String m_productFolder;
		private String m_processName = null;
		private boolean m_stopOnFault = true;
		private boolean m_sendSentryIndication = false;
		private int m_restartTime = 0;
		/**
		 * Shared by all instances and used only to log failures in create.
		 */
		private static Logger logger = LogService.loadLogger("com.sydalia.shared.util.sentry", null, "IN", "INBA", null, null, false);

		public SentryIndication(String productFolder, String productCode, String installationCode, String instanceName)
			{
				init(productFolder, productCode, installationCode, instanceName);
			}

		public SentryIndication(String productFolder, String productCode, String installationCode)
			{
				init(productFolder, productCode, installationCode, null);
			}

		private void init(String productFolder, String productCode, String installationCode, String instanceName)
			{
				m_productFolder = productFolder;
				
				// E.g. product "P", installation "I" and instance "a" give
				// infra/sentry/agents/P_I_a.xml under the communication root; with no instance the
				// name is P_I.xml.
				String fileName = "./infra/sentry/agents/" + productCode + "_" + installationCode;
				if ( instanceName != null )
					{
						fileName += "_" + instanceName;
					}
				fileName += ".xml";
				m_indicationFile = new File(CommunicationRootFolder.getFullPath(fileName));
			}

		public void create()
			{
				// The creation time is written in whole seconds since the epoch.
				String data = "<indication-file><create-time>" + (System.currentTimeMillis() / 1000) + "</create-time>";
				data += "<product-folder>" + m_productFolder + "</product-folder>";
				boolean stuckRecovery = false;
				if ( m_processName != null )
					{
						// Stuck recovery is true exactly when a process name has been set through
						// useStuckRecovery.
						stuckRecovery = true;
						data += "<process-name>" + m_processName + "</process-name>";
					}
				data += "<stuck-recovery>" + new Boolean(stuckRecovery) + "</stuck-recovery>";
				data += "<stop-on-fault>" + new Boolean(m_stopOnFault) + "</stop-on-fault>";
				data += "<restart-time>" + m_restartTime + "</restart-time>";
				data += "<send-sentry-indication>" + new Boolean(m_sendSentryIndication) + "</send-sentry-indication>";
				data += "</indication-file>";

				try
					{
						// Replaces any existing indication file at this path.
						FileOutputStream out = new FileOutputStream(m_indicationFile);
						try
							{
								out.write(data.getBytes("UTF-8"));
							}
						finally
							{
								// Closed in finally so the stream is released even when the write
								// fails.
								out.close();
							}
					}
				catch (IOException e)
					{
						// Failures are only logged; callers get no exception and cannot tell
						// whether the file exists.
						logger.log(Level.CONFIG, "-1", "error creating indication file(" + m_indicationFile.getPath() + ")", null, e);
					}
			}

		public void remove()
			{
				// The result of delete is ignored, so removing a missing file is not an error.
				m_indicationFile.delete();
			}

		public void useStuckRecovery(String processName)
			{
				m_processName = processName;
			}

		public void sendSentryIndication(boolean send)
			{
				m_sendSentryIndication = send;
			}

		public void stopOnFault(boolean stop)
			{
				m_stopOnFault = stop;
			}

		public void setRestartTime(long time)
			{
				// Milliseconds are truncated to whole seconds, so 90500 gives 90.
				m_restartTime = (int) (time / 1000);
			}
	}
