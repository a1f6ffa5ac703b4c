/*
 * Holds one setup process within a parallel session and decides whether a new request clashes with
 * it. checkCollision runs the focal, instance, update and server checks in that order, and the
 * first one that finds a clash throws an InfraException. Each exception carries an error number,
 * the held process's nice name and the existing session's client machine. Server names come from
 * parameters that depend on the process type, and the instance and server checks let a request
 * pass whenever either side has no server name.
 */
package com.sydalia.infra.setup.core.parallel;

import com.sydalia.infra.setup.components.processes.SetupProcessServer;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.process.SetupProcessAppTierWithCollector;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.infra.setup.core.types.mode.SetupModeInstall;
import com.sydalia.infra.update.core.install.SetupProcessUpdate;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

public class ParallelInformation {
	/**
	 * Error number set on update collisions.
	 */
	public static final int ERROR_UPDATE = 23038;
	/**
	 * Error number shared by the instance and focal collisions; server collisions use their own
	 * literal number.
	 */
	public static final int ERROR_SETUP = 17651;
	private SetupProcess m_process;
	public ParallelInformation(ParallelRequest request) throws PssInternalException {
		m_process = request.getSetupProcess();
	}
	/**
	 * A request without a process leaves the held parameters as they are; otherwise its parameters
	 * are copied into the held process's parameters.
	 */
	public void updateFromRequest(ParallelRequest request) throws PssInternalException {
		if (request.getSetupProcess() == null) {
			return;
		}
		m_process.getParameters().setParameters(request.getSetupProcess().getParameters());
	}
	/**
	 * Matching relies on SetupProcess.equals, so the held process and the request's process are
	 * compared by that type's own equality.
	 */
	public boolean match(ParallelRequest request) {
		if (request.getSetupProcess() != null && request.getSetupProcess().equals(m_process)) {
			return true;
		}
		return false;
	}
	public void checkCollision(ParallelRequest newRequest, ParallelSession existingSession) throws PssInternalException {
		SetupProcess requestProcess = newRequest.getSetupProcess();
		// Requests without a process never collide, which also keeps the later checks from using a
		// null process.
		if (requestProcess == null) {
			return;
		}
		checkCollisionFocal(newRequest, existingSession);
		checkCollisionInstance(newRequest, existingSession);
		checkCollisionUpdate(newRequest, existingSession);
		checkCollisionServer(newRequest, existingSession);
	}
	private void checkCollisionUpdate(ParallelRequest newRequest, ParallelSession existingSession) throws PssInternalException {
		// An update process on either side collides with anything, whatever the server. The GUI is
		// told to close only when the new request is not in install mode.
		if (newRequest.getSetupProcess() instanceof SetupProcessUpdate || m_process instanceof SetupProcessUpdate) {
			InfraException e = new InfraException(null, "update collision");
			e.setErrorNumber(ParallelInformation.ERROR_UPDATE);
			if (newRequest.getSetupProcess().getMode() instanceof SetupModeInstall == false) {
				e.setCloseGui(true);
			}
			e.setParameter("setup-process", m_process.getNiceName());
			e.setParameter("client", existingSession.getClientMachine());
			throw e;
		}
	}
	/**
	 * Collides only when both processes are app tiers and both resolve to the same non-null server
	 * name. An app tier without a collector resolves to null in getServer, so it never collides
	 * here.
	 */
	private void checkCollisionInstance(ParallelRequest newRequest, ParallelSession existingSession) throws PssInternalException {
		if (newRequest.getSetupProcess() instanceof SetupProcessAppTier == false) {
			return;
		}
		if (m_process instanceof SetupProcessAppTier == false) {
			return;
		}
		String existingServer = getServer(m_process);
		String newServer = getServer(newRequest.getSetupProcess());
		if (existingServer == null) {
			return;
		}
		if (newServer == null) {
			return;
		}
		if (existingServer.equals(newServer) == false) {
			return;
		}
		InfraException e = new InfraException(null, "setup collision");
		e.setErrorNumber(ERROR_SETUP);
		if (newRequest.getSetupProcess().getMode() instanceof SetupModeInstall == false) {
			e.setCloseGui(true);
		}
		e.setParameter("setup-process", m_process.getNiceName());
		e.setParameter("client", existingSession.getClientMachine());
		throw e;
	}
	private void checkCollisionServer(ParallelRequest newRequest, ParallelSession existingSession) throws PssInternalException {
		if (newRequest.getSetupProcess() instanceof SetupProcessServer == false) {
			return;
		}
		if (m_process instanceof SetupProcessServer == false) {
			return;
		}
		// Both names are compared with equals, which is symmetric, so it makes no difference which
		// side fills which variable.
		String newServerName = getServer(m_process);
		String existingServerName = getServer(newRequest.getSetupProcess());
		if (newServerName == null || existingServerName == null) {
			return;
		}
		if (newServerName.equals(existingServerName) == false) {
			return;
		}
		InfraException e = new InfraException(null, "setup collision");
		e.setErrorNumber(17709);
		if (newRequest.getSetupProcess().getMode() instanceof SetupModeInstall == false) {
			e.setCloseGui(true);
		}
		e.setParameter("setup-process", m_process.getNiceName());
		e.setParameter("client", existingSession.getClientMachine());
		throw e;
	}
	/**
	 * The parameter key depends on the process type: server processes use
	 * handle-server-machine-name, app tiers with a collector use collector-server-machine-name,
	 * and in-depth focals use focal-server-machine-name. Every other type, or a missing process or
	 * parameters, yields null.
	 */
	private String getServer(SetupProcess process) throws PssInternalException {
		if (process == null) {
			return null;
		}
		SetupParameters parameters = process.getParameters();
		if (parameters == null) {
			return null;
		}
		if (process instanceof SetupProcessServer) {
			return parameters.getParameterValue("handle-server-machine-name", false);
		}
		if (process instanceof SetupProcessAppTierWithCollector) {
			return parameters.getParameterValue("collector-server-machine-name", false);
		}
		if (process instanceof SetupProcessIndepthFocal) {
			return parameters.getParameterValue("focal-server-machine-name", false);
		}
		return null;
	}
	/**
	 * Throws only when both processes are in-depth focals and both modes change the database;
	 * servers are not compared, and the GUI is always told to close. Every other case returns
	 * false.
	 */
	private boolean checkCollisionFocal(ParallelRequest newRequest, ParallelSession existingSession) throws PssInternalException {
		if (newRequest.getSetupProcess() instanceof SetupProcessIndepthFocal == false) {
			return false;
		}
		if (m_process instanceof SetupProcessIndepthFocal == false) {
			return false;
		}
		if (newRequest.getSetupProcess().getMode().isDbChanging() == false) {
			return false;
		}
		if (m_process.getMode().isDbChanging() == false) {
			return false;
		}
		InfraException e = new InfraException(null, "setup collision");
		e.setErrorNumber(ERROR_SETUP);
		e.setCloseGui(true);
		e.setParameter("setup-process", m_process.getNiceName());
		e.setParameter("client", existingSession.getClientMachine());
		throw e;
	}
	public String toString() {
		return m_process.getParameters().toString();
	}
}
