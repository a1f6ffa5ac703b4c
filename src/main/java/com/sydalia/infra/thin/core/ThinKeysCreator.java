/*
 * Runs ThinKeysCommand as a child process through the psin_java script and treats output
 * containing "keytool error" as failure. createServerIfRequired uses a marker file so the server
 * keys are built only once. Building them wipes ./infra/thin first. For trial installations,
 * registry settings still holding the placeholder value are filled in afterwards. createClient
 * sends the client password encrypted on the command line instead of in clear.
 */
package com.sydalia.infra.thin.core;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.communication.IpUtil;
import com.sydalia.shared.util.encryption.I3Encrypt;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.os.LocalOsDetails;

import java.io.File;

public class ThinKeysCreator {
	
	private static final String CHANGE = "changeme";
	
	
	
	private String getCommand(){
		String className = ThinKeysCommand.class.getName();
		
		LocalOsDetails os = new LocalOsDetails();
		
		// The script path is relative to the working directory, and the class name is passed to
		// the script as its argument.
		String command = "infra"+os.getPathSeparator()+"bin"
				+os.getPathSeparator()+"psin_java."+os.getScriptExtension()+" "+className;  
		
		return command;
	}
	
	public void createServerIfRequired() throws PssInternalException {
		String keysCreated = "./infra/thin/server_created.ind";
		
		// When the marker exists, nothing is done. Deleting the marker forces the keys to be
		// regenerated.
		if (new File(keysCreated).exists()){
			return;
		}
		
		createServerKeys();
		
		if (ThinRegistrySettings.isTrial()){
			updateRegistry();
		}
		
		// The marker is written last, so a failure above leaves no marker and the next call
		// retries.
		new EnhancedFile(keysCreated).createWithTimestampData();
	}
	
	public void createServerKeys() throws PssInternalException {
		// Deleting the folder also removes the clients store, which drops every client certificate
		// imported earlier.
		new LocalFilesUtility().deleteFileRecursive("./infra/thin", true);
		
		String cmdline = getCommand()+" "+ThinKeysCommand.ARG_SERVER;
		
	    CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(cmdline);
	    command.run();
	    
	    String result = command.getAllResult();
	    
	    // Only the output text is checked here; the child's exit code is not.
	    if (result.contains("keytool error")){
	    	throw new InfraException(null, "Failed to create keys. Result from command ("+cmdline+"): "+result);
	    }
	    
	}
	
	public static void updateRegistry() throws PssInternalException {
		ThinRegistrySettings settings = ThinRegistrySettings.getInstance();
		
    	String host = settings.getSetting("trial-ssl-host", true);
		// Only settings that still hold the placeholder are replaced, so values the user set are
		// kept.
		if (host.equals(CHANGE)){
			settings.setSetting("trial-ssl-host", IpUtil.getLocalHostName());
		}
    	
    	String url = settings.getSetting("trial-url");
    	if (url.contains(CHANGE)){
        	// The trial URL is the first DbProxy entry's URL followed by "/ux/j2ee".
        	url = DbProxy.loadFirst().getUrl()+"/ux/j2ee";
        	settings.setSetting("trial-url",url);
    	}
    	
    	settings.saveSettingsToRegistry();
		
	}
	
	public void createClient(String folder, String clearPassword) throws PssInternalException {
		String encryptedPassword = new I3Encrypt().encrypt(clearPassword);
		// The folder is quoted so a path with spaces stays a single argument.
		String cmdline = getCommand()+" "+ThinKeysCommand.ARG_CLIENT+
				" "+"\""+folder+"\" "+encryptedPassword;

	    CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(cmdline);
	    command.run();
	    
	    String result = command.getAllResult();
	    
	    if (result.contains("keytool error")){
	    	throw new PssInternalException("Failed to create keys. Error: "+result);
	    }
	}
	

}
