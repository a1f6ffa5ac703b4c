/*
 * Runs the client's one-time "install" request on a background thread, with backoff between
 * retries. The starting state comes from instance_id.txt in the var folder: "0", or a missing
 * file, which is then created with "0", means not installed. handleInstallation returns false once
 * installed. Otherwise it returns true while an install is running or waiting out the backoff,
 * starting at most one thread at a time. A failed install records the time and doubles the wait,
 * which starts at 30 seconds.
 */
package com.sydalia.infra.thin.core.client;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.thin.ThinConsts;
import com.sydalia.infra.thin.core.client.log.ThinClientLoggerInfra;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

public class ThinInstallerThread implements Runnable {

	private volatile boolean m_installed;
	
	private volatile boolean m_installing;
	
	private ThinProducer m_producer;
	
	private volatile long m_lastError;
	
	private volatile long m_waitTime;

	private static final String DATA_NOT_INSTALLED = "0";
	
	public void setInstalled(){
		m_installed = true;
	}
	
	
	public ThinInstallerThread (ThinProducer producer) throws PssInternalException {
		m_producer = producer;
		m_lastError = 0;
		m_waitTime = 30000L; 
		m_installed = false;
		m_installing = false;
		String installedPath = m_producer.getFolder()+"/"+ThinConsts.getVarFolder(m_producer.getInstance())+ "instance_id.txt";
		EnhancedFile file = new EnhancedFile(installedPath);
		if (file.exists()){
			String data = file.getAllData();
			// Any content other than "0" counts as installed.
			if (!data.equals(DATA_NOT_INSTALLED)){
				m_installed = true;
			}
		} else {
			file.createWithData(DATA_NOT_INSTALLED);
		}
	}
	
	/**
	 * Synchronized so that two callers cannot both see m_installing as false and each start a
	 * thread.
	 */
	public synchronized boolean handleInstallation() throws PssInternalException {
		
		if (m_installed){
			return false;
		}
		
		if (m_installing){
			return true;
		}
		
		// m_lastError starts at 0, so the first call passes this check. After a failure at time T,
		// the wait becomes 60000 ms, so the next start is allowed from T+60 s; a second failure
		// makes it 120 s.
		if (System.currentTimeMillis() < m_lastError + m_waitTime){
			return true;
		}
		
		m_installing = true;
		
		try{
			Thread t = new Thread(this);
			t.start();
		} catch (Throwable e) {
			m_installing = false;
			throw new InfraException(e, "start install thread failed");
		}
		
		return true;
	}


	public boolean isInstalling() {
		return m_installing;
	}


	@Override
	public void run() {
		try{
			install();
		} catch (Throwable e) {
			ThinClientLoggerInfra.getLogger().severe(e, "install failed");
			m_lastError = System.currentTimeMillis();
			// The wait doubles on every failure with no upper bound.
			m_waitTime*=2;
		} finally {
			// The flag is cleared in finally so that a later handleInstallation can start a retry.
			m_installing = false;
		}
	}


	private void install() throws Exception {
		
		ThinClientLoggerInfra.getLogger().info("install starting");
		
		// The install request carries an empty payload and the fixed version text "9.5.0".
		ThinPackage data = m_producer.getThinPackage(new byte[]{}, 0, "install", "9.5.0");
		
		Parameters parameters = m_producer.getClient().sendAndReceiveParameters(
				m_producer, ThinConsts.TIMEOUT_INSTALL, data);
		
		m_producer.updateFromResponse(parameters);
		
		ThinClientLoggerInfra.getLogger().fine("install done");
		
		m_installed = true;
		
	}
}
