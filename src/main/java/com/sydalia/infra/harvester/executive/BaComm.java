package com.sydalia.infra.harvester.executive;

import com.sydalia.infra.harvester.core.HarvesterLogger;
import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Talks to remote servers through ClientRequestor. m_isCommunicating holds the last known
 * connectivity, so loss and recovery are each logged at their default level only on a change.
 */
public class BaComm implements CommInterface {
	
	private int m_commTimeOut;
	private final static String NO_ERROR = "0";
	private boolean m_isCommunicating;
	

	public BaComm (int commTimeOut) {
		m_commTimeOut = commTimeOut;
		m_isCommunicating = true;
	}
	/**
	 * Requests from the pertinent server to list all of the files that are
	 * included in the sourceFoldersList
	 * @param machineName The name of the machine we are currently working on, at the time of the executing.
	 * @param sourceFoldersList
	 * @return A xml document containing the information of the files.
	 */
	@Override
	public Document getFilesList(String machineName, List<String> sourceFoldersList, ArrayList<Attribute> rootAttributes) throws PssInternalException {
        Element responseElm = null;
		try {
            Element fileListElm = new Element("file-list");
            for (int i = 0; i < rootAttributes.size(); i++) {
                Attribute attribute = rootAttributes.get(i);
                // Each attribute is detached before setAttribute, because JDOM refuses an
                // attribute that still has a parent. This removes it from the element it came
                // from.
                attribute.detach();
                fileListElm.setAttribute(attribute);
            }
			for(int i = 0; i < sourceFoldersList.size(); i++){
				fileListElm.addContent(new Element("file-name").setText(sourceFoldersList.get(i)));
			}
			Document xmlInput = new Document(fileListElm);
			ClientData  data	= new ClientData(xmlInput);

			ClientRequestor cr = new ClientRequestor("in-restrict-file-list", "/server_n_code/" + machineName + "/IN") ;
            
			cr.setTimeout(m_commTimeOut);
			
			data	= cr.sendAndReceive (data) ;
			
			// Logs recovery once, on the first successful exchange after a communication failure.
			if (m_isCommunicating == false)
			{
			    HarvesterLogger.logConfig ("1000930",
		                                   new String[] { machineName });
			    m_isCommunicating = true;
			}
			
			XmlBuilder xmlBuilder = new XmlBuilder(data.getReturnedInputStream());
            responseElm = xmlBuilder.getRoot();
			// Expects the response layout root/file-list/error/code. A missing element causes a
			// NullPointerException, which the generic handler logs as 1000928. A non-zero code
			// only warns, and the response is still returned.
			Element errorElm = responseElm.getChild("file-list").getChild("error");
			if (!errorElm.getChild("code").getText().equals(NO_ERROR))
			{
			    HarvesterLogger.logWarning(
			                               "1000928",
			                               new String[] { machineName, errorElm.getChild("description").getText() }, null
                 );
			}
			
		} catch (CommunicationException e) {
			
			// Only the first failure after a success is logged as a warning. Repeated failures go
			// to the fine level only.
			if (m_isCommunicating == true)
			{
			    // no communication to target host ===> log a warning message
			    
			    HarvesterLogger.logWarning ("1000929",
			                          new String[] { machineName },
			                          e) ;
			}
			
			HarvesterLogger.logFine ("1000929",
		                             new String[] { machineName },
		                             e) ;
			
			m_isCommunicating = false;
			
			throw new InfraException(null, "");
		} catch (Exception e) {
			HarvesterLogger.logWarning("1000928",
                                       new String[] { machineName }, e);
			throw new InfraException(null, "");
		}
		HarvesterLogger.logFine("File list from server " + machineName + ": " , responseElm);
		// Detached so the element can become the root of a new Document, since JDOM rejects an
		// element that already has a parent.
		responseElm.detach();
		return new Document(responseElm);
	}

	
	/**
	 * Requests from the pertinent server to delete all of the files that are
	 * included in the fileNames array
	 * @param fileNames An array containing the names of the files that we wants to delete
	 * @param filesPath The directory that the files should be deleted from
	 * @param machineName The name of the machine we are currently working on, at the time of the executing.
	 * @param isLocalHost True if we work on the local host, false otherwise.
	 */
	@Override
	public void deleteFile(String[] fileNames, String filesPath, 
			               String machineName, boolean isLocalHost) throws PssInternalException {
		try{
			
			/** If we work on the local machine then delete the files by ourselves */
			if(isLocalHost){
				// Stops at the first file that cannot be deleted. Files deleted before it stay
				// deleted.
				File fileToDelete;
				for(int i = 0; i < fileNames.length; i++){
					fileToDelete = new File(filesPath + "/" + fileNames[i]);
					if(!fileToDelete.delete()){
						// throw exception since we couldn't delete the file.
						throw new InfraException(null, "");
					}
				}
				/** All the files have been deleted successfully, no exception thrown  */
			}
			else{
				Element deleteRequestElm = new Element("request");
				// All names go in a single request, each as filesPath + "/" + name.
				for(int i = 0; i < fileNames.length; i++){
					deleteRequestElm.addContent(new Element("file-name").setText(filesPath + "/" + fileNames[i]));
				}
				Document xmlInput = new Document(deleteRequestElm);
				ClientData  data	= new ClientData(xmlInput);
				
				ClientRequestor cr = new ClientRequestor("in-delete-files", "/server_n_code/" + machineName + "/IN") ;
	            cr.setTimeout(m_commTimeOut);
				data	= cr.sendAndReceive (data) ;
				XmlBuilder xmlBuilder = new XmlBuilder(data.getReturnedInputStream());
				Element responseElm = xmlBuilder.getRoot();
				Element errorElm = responseElm.getChild("error");
				if (!errorElm.getChild("code").getText().equals(NO_ERROR))
				{
	                
				    throw new InfraException(null, errorElm.getChild("description").getText());
				    
				}
			}
		}catch(Exception e){
			// Every failure, including the InfraExceptions thrown above, is rewrapped with this
			// harvest message.
			throw new InfraException(e, "The file transfer process has been unable to harvest files from the server: " + machineName);
		}
	     
	}

}
