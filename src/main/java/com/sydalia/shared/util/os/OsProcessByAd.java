/*
 * Wraps one process record from autodiscovery together with the DbServer on which it was found.
 * Getters read straight from that record. Equality and hash code use only the PID, so wrappers of
 * the same PID collapse into one entry in hash-based collections. isI3InstallationProcess and
 * isInfraProcess classify the process by its working folder and command line. kill sends a kill
 * request for the PID to the owning server and throws if the XML answer reports an error at any
 * level.
 */
package com.sydalia.shared.util.os;

import com.sydalia.infra.ba.ListenerJavaMain;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.i3focalpoint.I3FocalPointMain;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilderTraced;

import org.jdom.Document;
import org.jdom.Element;

public class OsProcessByAd implements InterfaceOsProcess{
	
	private com.sydalia.autodiscovery.detectors.Process m_process;
	private DbServer m_dbServer;
	
	public OsProcessByAd (DbServer dbServer, com.sydalia.autodiscovery.detectors.Process process){
		m_process = process;
		m_dbServer = dbServer;
	}
	
	public String getCommandLine() {
		return m_process.getCommandLine();
	}

	public String getWorkingFolder() {
		return m_process.getWorkingDir();
	}

	public long getParentPid() {
		return m_process.getParentPID();	
	}

	public long getPid() {
		return m_process.getPID();
	}

	public String getExecutablePath(){
		return m_process.getExecutablePath();
	}

	/**
	 * Delegates to the typed overload, which compares only PIDs.
	 */
	public boolean equals(Object obj) {
		return equals((OsProcessByAd)obj);
	}

	public boolean equals(OsProcessByAd obj) {
		if (m_process.getPID() == obj.m_process.getPID()){
			return true;
		}	
		return false;
	}

	/**
	 * Matches equals: the hash comes from the PID alone, boxed as a Long.
	 */
	public int hashCode() {
		return new Long(m_process.getPID()).hashCode();
	}
	
	public String toString(){
		String result = "";
		result += "pid: " + getPid() + "\ncmdline: " + getCommandLine() + "\nworking folder: " + getWorkingFolder()  + 
				"\nppid: " + getParentPid() + "\n";
		return result;		
	}
	
	public boolean isI3InstallationProcess(String installationFolder) throws PssInternalException{
		// Both paths go through makeStandard before the prefix test, so differences in letter case
		// do not matter. With both lower-cased, "C:\I3\bin" starts with "c:\i3" and returns true.
		// A null working folder always returns false.
		if (getWorkingFolder() != null && makeStandard(getWorkingFolder()).startsWith(makeStandard(installationFolder))){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Lower-cases the path and then normalizes it through EnhancedFile.getStandardName, so that
	 * two spellings of the same folder compare as equal strings.
	 */
	private  String makeStandard(String installationFolder) throws PssInternalException{
		String result = installationFolder;
		result = EnhancedString.lower(installationFolder);
		result = new EnhancedFile(result).getStandardName(false, false);
		return result;
	}
	
	/**
	 * Returns true when the command line contains any of these markers as a case-sensitive
	 * substring. The markers are the infrastructure group name, the sentry, listener, I3FP and GUI
	 * script names, the two main class names, the GUI Tomcat main class, or a -DBuildFolder system
	 * property.
	 */
	public boolean isInfraProcess(){
		if ( getCommandLine().indexOf("Infrastructure_Group") != -1){
			return true;
		}
		if ( getCommandLine().indexOf("psin_sentry") != -1){
			return true;
		}
		if ( getCommandLine().indexOf("psin_listener") != -1){
			return true;
		}
		if ( getCommandLine().indexOf("psin_i3fp") != -1){
			return true;
		}
		if ( getCommandLine().indexOf(I3FocalPointMain.class.getName()) != -1){
			return true;
		}
		if ( getCommandLine().indexOf(ListenerJavaMain.class.getName()) != -1){
			return true;
		}
		if ( getCommandLine().indexOf("com.veritas.gui.GUITomcat.TomcatMain") != -1){
			return true;
		}
		if ( getCommandLine().indexOf("psin_gui") != -1){
			return true;
		}
		if ( getCommandLine().indexOf("-DBuildFolder") != -1){
			return true;
		}
		return false;
	}

	/**
	 * Sends a root element with a pid child to the "in-kill-process" service, addressed to
	 * "/server_id/" followed by this server's id. The reply is parsed and checked for errors at
	 * every level.
	 */
	public void kill() throws PssInternalException {
		Element root = new Element("root");
		root.addContent(new Element("pid").setText(Long.toString(getPid())));
		ClientData clientData = new ClientData(new Document(root));
		
		ClientRequestor clientRequestor = new ClientRequestor("in-kill-process", "/server_id/" + m_dbServer.getId());
		clientData  = clientRequestor.sendAndReceive(clientData);
		Element result = new XmlBuilderTraced(clientData.getReturnedInputStream()).getRoot();
		XmlAnswer.checkNoErrorAllLevels(result);
	}
	
}
