/*
 * Receives XML notifications about listener installs, removals, renames and proxy changes, and
 * forwards each one to the ADManagerService singleton. The product code, installation code and
 * mode elements select the action, and the reporting server's id is resolved by getServerId. Only
 * a request that completes without an exception gets the "+PROGRESS\n+100 100" reply. Any
 * exception is logged with the request text, or with "Not Parsed Yet" if parsing never finished,
 * and is then rethrown.
 */
package com.sydalia.autodiscovery.engine;

import com.sydalia.autodiscovery.ADConfig;
import com.sydalia.autodiscovery.client.ADManagerService;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.xml.XMLUtility;

import java.io.InputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/***
 * InformerServ - This class is the Server side for informer which informs AD server of the I3 installation/uninstallation 
 */
public class InformerServ implements ServerClassInterface
{
	@Override
	public void serverClassFunction(ServerClassDataInterface clientData) throws Exception
	{
		String xmlRequest = "Not Parsed Yet";
		try {

			InputStream inputstream = clientData.getInputStream();
			SAXBuilder builder = new SAXBuilder();
			// These settings, with entity expansion off, make the parser read only the incoming
			// stream and never load external entities or DTDs.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder.setExpandEntities(false);
			Document doc = builder.build(inputstream);
			// Serialized right after parsing so that any later failure logs the actual request.
			xmlRequest = (new XMLOutputter()).outputString(doc);
			ADManagerService adManager = ADManager.getInstance();

			ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Informer has received new request: "+xmlRequest, null);
			
			Element from = doc.getRootElement();

			// getChild returns null for a missing element, so an absent product code, installation
			// code or mode ends in a NullPointerException, which is logged and rethrown.
			Element sourceProductCodeElem = from.getChild("source-product-code");
			String productCode = sourceProductCodeElem.getText();

			Element sourceInstallationCodeElem = from.getChild("source-installation-code");
			String installationCode = sourceInstallationCodeElem.getText();

			Element modeElem = from.getChild("mode");
			String mode = modeElem.getText();
			
			// get the mandatory source data for the different notifications modes
			Integer sourceProxyID = XMLUtility.getChildTextMandatoryAsIntWithDefault(from,"source-proxy-id",-1);  
			String sourceServerName = XMLUtility.getChildTextMandatory(from,"source-server-name");
			Element freeParameters = from.getChild("free-parameters");
			
			
            // Null when source-proxy-id defaults to -1 or the server name is empty, and that null
            // is passed on to the manager calls below.
            Integer serverId = getServerId(sourceProxyID, sourceServerName, freeParameters);
			
			// start the different i3 modes
			if (productCode.equalsIgnoreCase("IN") && installationCode.equalsIgnoreCase("INBA")) 
			{
				// Reached only for product IN with installation INBA, compared case-insensitively.
				// INSTALL and REINSTALL take the same path.
				if ((mode.equalsIgnoreCase("INSTALL")) || (mode.equalsIgnoreCase("REINSTALL"))) 
				{
					ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "mode install and reinstall:" + mode, null);
					int port = -1;
					String platformFlavor = null;
					String os = null;
					String version = null;
					String bits = null;
					Element baExistElem = freeParameters.getChild("ba-exists");
					String val = baExistElem.getText();
					// Boolean.valueOf is true only for "true" in any case, so "yes" or a blank
					// value skips registration silently.
					boolean baExist = Boolean.valueOf(val).booleanValue();
						
					if (baExist) 
					{
						ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "ba exists argument recieved after parsing", null);
						Element portElem = freeParameters.getChild("port");
						String val2 = portElem.getText();
						// A non-numeric port throws NumberFormatException, so nothing is
						// registered.
						port = Integer.parseInt(val2);
							 
						// parsing flavor 
						Element platformElem = freeParameters.getChild("flavor");
						platformFlavor = platformElem.getText();
						
						// parsing os 
						Element osElem = freeParameters.getChild("os");
						// os is the only optional field; a missing flavor, bits or version element
						// causes a NullPointerException.
						if (osElem != null)
							os = osElem.getText();
						
						// parsing the bits 
						Element bitsElem = freeParameters.getChild("bits");
						bits = bitsElem.getText();
							
						// parsing version
						Element versionElem = freeParameters.getChild("version");
						version = versionElem.getText();

						ADLogger.focalLogger.log(Level.FINER, ADLogger.NO_RESOURCE, "Finished parsing informer request. Add the i3 to AD server list:" + sourceServerName, null);
						
						adManager.i3ListenerInstalled(serverId, sourceServerName, port, platformFlavor, os, version, bits);
					}
				}
				else if (mode.equalsIgnoreCase("UNINSTALL")) 
				{
					adManager.i3ListenerRemoved(serverId, sourceServerName);
				}
				else if (mode.equalsIgnoreCase("RENAME-SERVER")) 
				{
					// getChildText returns null for a missing child, so the old and new names may
					// reach the manager as null.
					String oldServerName = freeParameters.getChildText("old-server");
					String updatedServerName = freeParameters.getChildText("updated-server");

					adManager.renameI3Listener(serverId, oldServerName,updatedServerName);
				}
				else if (mode.equalsIgnoreCase("RENAME-SERVER-START")) 
				{
					String oldServerName1 = freeParameters.getChildText("old-server");
					String updatedServerName1 = freeParameters.getChildText("updated-server");
					adManager.startRenamingI3Listener(serverId, oldServerName1,updatedServerName1);
				}
			}
			else
			{
				// Any other product and installation pair is handled by mode alone, and an unknown
				// mode does nothing yet still gets the progress reply.
				if (mode.equalsIgnoreCase("ATTACH-ON-MAIN")) 
				{
					adManager.i3ProxyAttached();
				}
				else if (mode.equalsIgnoreCase("DETACH")) 
				{
					adManager.i3ProxyDetached();
				}
				else if (mode.equalsIgnoreCase("MOVE-FOCALPOINT")) 
				{
					adManager.i3FocalPointMoved();
				}
			}
		}
		catch(Exception e)
		{
			ADLogger.focalLogger.log(Level.SEVERE, "1005105", new Object[] { xmlRequest }, e);
			throw e;
		}
		
		String encoding = ADConfig.getADConfig().getI3ListenerSessionI3Encoding();
		// Written only after the try block completes, because the catch always rethrows.
		String progress = "+PROGRESS\n+100 100";
		byte[] progressBytes = progress.getBytes(encoding);
		clientData.getOutputStream().write(progressBytes);
	}

	private Integer getServerId(Integer sourceProxyID, String sourceServerName, Element freeParameters) throws PssInternalException
	{
		// Example: proxy 7, name "srv1" and free-parameters holding server-id "42" return 42 with
		// no database access; proxy -1 returns null.
		if (sourceProxyID != -1 && !"".equals(sourceServerName)) 
		{
			if(freeParameters != null){
				String sid = freeParameters.getChildText("server-id");
				if(sid != null) return Integer.valueOf(sid);
			}
				
			// if server id is not passed in the informer request, get the server id from the AD db.
			return DbServer.loadByProxyAndName(DbProxy.loadById(sourceProxyID, true), sourceServerName, false, true).getId();
		}
		return null;		
	}

	/**
	 * Just for debugging
	 */
	public static void main(String[] args)
	{
		try{
			new InformerServ().serverClassFunction(null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
}
