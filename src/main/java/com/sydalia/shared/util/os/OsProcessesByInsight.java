/*
 * Holds an XML description of processes, gathered in one of two ways. Locally, it runs an i3_ps
 * binary with "-e -x" and parses what it prints. Remotely, it asks a server's "in-process-cpu"
 * service about the process named in a pid file. The query methods all read from m_details:
 * whether a target process exists, its total CPU time, the logical CPU count, a map of processes,
 * regex filtering and child lookup by parent PID. A remote answer with error number -6 leaves
 * m_details null. isAnyProcessFound reports that case as false, while the other readers pass
 * m_details on without a null check.
 */
package com.sydalia.shared.util.os;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;

public class OsProcessesByInsight {

	public static final String I3_PS_WIN = "products\\auto-discovery\\toolkit\\i3_ps.exe";
	
	private Element m_details = null;
	
	/**
	 * Backslash-separated path given to XMLUtility.getDescendant to reach the target process
	 * element.
	 */
	private static final String PROCESS_PATH = "process\\i3-ps\\process";
	
	public OsProcessesByInsight(DbServer dbServer, String pidFile) throws PssInternalException {
		m_details = getDetails(dbServer, pidFile); 
	}
	
	public OsProcessesByInsight() throws PssInternalException {
		LocalOsDetails os = new LocalOsDetails();
		// Builds a path relative to the working directory, "." then products, insight and shared,
		// ending in i3_ps plus the flavor's binary extension, all joined with the flavor's path
		// separator.
		String commandLine = "." + os.getPathSeparator() +
				"products" + os.getPathSeparator() +
				"insight" + os.getPathSeparator() +
				"shared" + os.getPathSeparator() +
				"i3_ps" + os.getBinaryExtension();
		m_details = getDetailsLocal(commandLine); 
	}
	
	public OsProcessesByInsight(String i3psPath) throws PssInternalException {
		m_details = getDetailsLocal(i3psPath); 
	}

	private  Element getDetailsLocal(String commandLine) throws PssInternalException{
		// The command line is run with "-e -x" added, and its whole output is parsed as an XML
		// document.
		commandLine += " -e -x";
		Command command = new CommandDynamicBufferStdHandles(commandLine);
		command.run();
		return XmlBuilderTraced.loadString(command.getAllResult()).getRoot();
	}
	
	private  Element getDetails(DbServer dbServer, String pidFile) throws PssInternalException {
		Element main = new Element("main");
		main.addContent(new Element("pid-file").setText(pidFile));
		ClientData clientData = new ClientData(new Document(main));
		
		// Sends a main element with a pid-file child to "in-process-cpu", addressed to
		// "/server_id/" followed by the server's id.
		ClientRequestor clientRequestor = new ClientRequestor("in-process-cpu", "/server_id/" + dbServer.getId());
		clientData  = clientRequestor.sendAndReceive(clientData);
		Element result = new XmlBuilderTraced(clientData.getReturnedInputStream()).getRoot();
		try {
			XmlAnswer.checkNoErrorAllLevels(result);
		} catch (PssInternalException e) {
			// Only error number -6 is turned into a null result; every other error is thrown
			// again.
			if ( e.getErrorNumber() == -6 ){
				return null;
			}
			throw e;
		}
		return result;
	}
	
	public boolean isAnyProcessFound(){
		if (m_details == null){
			return false;
		}
		Element targetProcess = XMLUtility.getDescendant(m_details, PROCESS_PATH);
		if (targetProcess == null){
			return false;
		}
		return true;
	}
	public Element getAllDetails(){
		return m_details;
	}
	
	/**
	 * Reads each process child of the mandatory processes element and keys it by PID. A later
	 * element with the same PID replaces an earlier one.
	 */
	public Map<Long, OsProcessByInsight> getProcesses() throws PssInternalException {
		HashMap<Long, OsProcessByInsight> processesMap = new HashMap<Long, OsProcessByInsight>();
		Element processesEls = XMLUtility.getChildMandatory(m_details, "processes");
		Iterator<Element> iterator = XMLUtility.getChildren(processesEls, "process").iterator();
		while (iterator.hasNext()){
			OsProcessByInsight processObj = new OsProcessByInsight(iterator.next());
			processesMap.put(processObj.getPid(), processObj);
		}
		return processesMap;
	}
	
	/**
	 * Adds the four mandatory CPU counters of the target process in the units the tool reports.
	 * For example, user 100, system 20, iowait 5 and other 0 give 125.
	 */
	public long getCpuTime() throws PssInternalException{
		Element targetProcess = XMLUtility.getDescendant(m_details, PROCESS_PATH);
		long cpuUser = XMLUtility.getChildTextMandatoryAsLong(targetProcess, "cpu-user");
		long cpuSystem = XMLUtility.getChildTextMandatoryAsLong(targetProcess, "cpu-system");
		long cpuIo = XMLUtility.getChildTextMandatoryAsLong(targetProcess, "cpu-iowait");
		long cpuOther = XMLUtility.getChildTextMandatoryAsLong(targetProcess, "cpu-other");
		return (cpuUser + cpuSystem + cpuIo + cpuOther);
	}
	  
	public int getCpusAmount() throws PssInternalException{
		Element serverStats =  XMLUtility.getDescendant(m_details, "server\\i3-ps\\server-stats");
		return XMLUtility.getChildTextMandatoryAsInt(serverStats, "logical-cpus");
	}
	
	/**
	 * Pattern.matches must match the whole command line, not just part of it. ".*java.*" matches
	 * any command line that contains java, while "java" alone matches only a command line that is
	 * exactly "java".
	 */
	public Collection<OsProcessByInsight> getProcesses(String regularExp) throws PssInternalException{
		LinkedList<OsProcessByInsight> foundProcesses = new LinkedList<OsProcessByInsight>();
		Iterator<OsProcessByInsight> iterator = getProcesses().values().iterator();
		while (iterator.hasNext()){
			OsProcessByInsight process = iterator.next();
			if (Pattern.matches(regularExp, process.getCommandLine())){
				foundProcesses.add(process);
			}
		}
		return foundProcesses;
	}
	
	/**
	 * Direct children are the processes whose parent PID equals this process's PID. With
	 * allGenerations, each child is followed at once by all of its own descendants, collected
	 * depth-first. Each level rebuilds the process map from the XML.
	 */
	public Collection<OsProcessByInsight> getChildren(OsProcessByInsight process, boolean allGenerations) throws PssInternalException {
		LinkedList<OsProcessByInsight> foundChildren = new LinkedList<OsProcessByInsight>();
		Iterator<OsProcessByInsight> iterator = getProcesses().values().iterator();
		while (iterator.hasNext()){
			OsProcessByInsight current = iterator.next();
			if (current.getParentPid() == process.getPid()){
				foundChildren.add(current);
			}
		}
		if (allGenerations == false){
			return foundChildren;
		}
		
		LinkedList<OsProcessByInsight> allChildren = new LinkedList<OsProcessByInsight>();
		iterator = foundChildren.iterator();
		while(iterator.hasNext()){
			OsProcessByInsight current = iterator.next();
			allChildren.add(current);
			allChildren.addAll(getChildren(current, true));
		}
		return allChildren;
	}
	
	
}
