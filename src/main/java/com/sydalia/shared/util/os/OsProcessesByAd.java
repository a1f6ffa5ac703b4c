/*
 * A list of OsProcessByAd for one DbServer, filled at construction from a processes probe run
 * through ProbesManager. The probe is asked for working directories, parent process info and
 * parent working directories. Any failure in the probe is wrapped in an InfraException that names
 * the server. Callers can narrow the list in place with the retain methods, print it, map it by
 * PID, or kill every member.
 */
package com.sydalia.shared.util.os;

import com.sydalia.autodiscovery.probes.ProbesManager;
import com.sydalia.autodiscovery.probes.ProcessesProbeParams;
import com.sydalia.autodiscovery.probes.ProcessesProbeResult;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.FileInfo;
import com.sydalia.shared.util.files.FilesHandler;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class OsProcessesByAd extends LinkedList<OsProcessByAd> {
	
	private DbServer m_dbServer;
	
	/**
	 * Uses the local database server from SiteConfigParms.
	 */
	public OsProcessesByAd() throws PssInternalException{
		this(new SiteConfigParms().getLocalDbServer());
	}
	
	public OsProcessesByAd(DbServer dbServer) throws PssInternalException {
		// Uses "ad-processes-probe" as the probe message code.
		this(dbServer, "ad-processes-probe");
		
	}
	
	public OsProcessesByAd(DbServer dbServer, String probeMessageCode) throws PssInternalException {
		m_dbServer = dbServer;
		
		ProcessesProbeParams probeParams = new ProcessesProbeParams();
		probeParams.setProcessWorkingDirInd();
		probeParams.setParentProcessInfo();
		probeParams.setParentProcessPWD();
		ProcessesProbeResult processesProbeResult ;
		
		try {
			processesProbeResult = new ProbesManager(dbServer.getId(), dbServer.getName()).getProcessesProbeResult(probeParams, probeMessageCode);
		} catch (Exception exception) {
			throw new InfraException(exception, "failed getting server " + m_dbServer.getName() + " processes");
		}

		Iterator<com.sydalia.autodiscovery.detectors.Process> iterator = processesProbeResult.getProcesses().getProcesses().iterator();
		while(iterator.hasNext()){
			com.sydalia.autodiscovery.detectors.Process process = iterator.next(); 
			add(new OsProcessByAd(m_dbServer, process));
		}
	}
	
	public void list(PrintStream out) throws PssInternalException{
		Iterator<OsProcessByAd> iterator = iterator();
		while(iterator.hasNext()){
			OsProcessByAd process = iterator.next(); 
			out.println("pid: " + process.getPid() + "(" +process.getParentPid() + ")"); 
			out.println("exe: " + process.getExecutablePath());
			out.println("dir: " + process.getWorkingFolder());
			out.println("cmd: " + process.getCommandLine());
			out.println(); 
		}
	}
	
	public String toString(){
		String result = "";
		Iterator<OsProcessByAd> iterator = iterator();
		while(iterator.hasNext()){
			OsProcessByAd process = iterator.next(); 
			result += process + "\n";
		}
		return result;
	}
	
	
	/**
	 * Removes, in place, each process whose working folder does not start with the server's
	 * installation folder. Removal goes through the iterator so that the list can change while it
	 * is being walked.
	 */
	public void retainOnlyI3InstallationProcesses() throws PssInternalException {
		Iterator<OsProcessByAd> iterator = iterator();
		while(iterator.hasNext()){
			OsProcessByAd process = iterator.next();
			if (process.isI3InstallationProcess(m_dbServer.getInstallationFolder()) == false){
				iterator.remove(); 
			}
		}
		
	}
	
	/**
	 * Removes in place every process that isInfraProcess recognizes, keeping only the others.
	 */
	public void retainOnlyNonInfra() throws PssInternalException {
		Iterator<OsProcessByAd> iterator = iterator();
		while(iterator.hasNext()){
			OsProcessByAd process = iterator.next();
			if (process.isInfraProcess() == true){
				iterator.remove(); 
			}
		}
		
	}

	/**
	 * Sentry agent files are deleted before any process is killed. Processes are then killed in
	 * list order, and the first failed kill throws and leaves the remaining processes running.
	 */
	public void kill() throws PssInternalException {
		removeSentryIndications();
		for(OsProcessByAd process : this){
			process.kill();
		}
		
	}
	
	private void removeSentryIndications() throws PssInternalException {
		FilesHandler filesHandler = new FilesHandler(m_dbServer);
		
		// Files whose names start with "IN_" or contain ".." are skipped. Every other file in the
		// agents folder is deleted on the server.
		for (FileInfo fileInfo : filesHandler.listFiles("./infra/sentry/agents").getFiles().values()){
			if ( fileInfo.getName().startsWith("IN_") || fileInfo.getName().contains("..")){
				continue;
			}
			String sentryFilename = "./infra/sentry/agents/" + fileInfo.getName();
			filesHandler.deleteFile(sentryFilename);
		}
	}

	/**
	 * Keyed by PID. If two entries share a PID, the later one in list order replaces the earlier
	 * one.
	 */
	public Map<Long, OsProcessByAd> getProcesses() throws PssInternalException{
		HashMap<Long, OsProcessByAd> processesMap = new HashMap<Long, OsProcessByAd>();
		for(OsProcessByAd process : this){
			processesMap.put(process.getPid(), process);
		}
		return processesMap;
	}
	
}
