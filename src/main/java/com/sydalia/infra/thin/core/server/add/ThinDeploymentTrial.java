/*
 * Trial variant of the client package. It passes a null application and tier, so those settings
 * files are skipped. It uses a different archive name, unpacks that archive only for a full
 * package, marks trial.txt true and reads the host from the "trial-ssl-host" setting. After the
 * base files it adds the encrypted authentication value, the user name and an internet shortcut
 * pointing at the "trial-url" setting.
 */
package com.sydalia.infra.thin.core.server.add;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.thin.core.ThinEncrypt;
import com.sydalia.infra.thin.core.server.ThinRegistrySettings;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;

public class ThinDeploymentTrial extends ThinDeployment
{
	private boolean m_full;
	private String m_userName;
	private String m_authentication;

	public ThinDeploymentTrial(DbProxy dbProxy, boolean full, String userName, String authentication)
	{
		super(dbProxy, null, null);
		
		m_full = full;		
		m_userName = userName;
		m_authentication = authentication;
	}

     protected String getJ2eeDeployment()
     {
    	 return "psje_deployment_package_ALL.zip";
     }

     protected void extractJ2eeFile(String tempFolder) throws PssInternalException
     {
 		// When not full, the package holds only the generated files, with no unpacked archive.
 		if (!m_full)
 		{
 			return;
 		}
 		
 		super.extractJ2eeFile(tempFolder);
     }
     
     protected boolean isTrial()
     {
    	 return true;
     }

     protected void createFiles(String root) throws PssInternalException
 	{
     	super.createFiles(root);
     	
		// Relies on super.createFiles having already generated this key, so the authentication
		// value is encrypted with the same key the package ships.
		String aesKeyFile = root + "/" + "etc/key.aes";
		ThinEncrypt encrypt = new ThinEncrypt(aesKeyFile);
		String encryptedAuthentication = encrypt.encrypt(m_authentication);
		new EnhancedFile(root + "/" + "etc/authenticate.aes").createWithData(encryptedAuthentication);
 		
 		new EnhancedFile(root + "/" + "etc/user.txt").createWithData(m_userName);
 		
 		// WWW Link
 		String url = ThinRegistrySettings.getInstance().getSetting("trial-url");
 		// Body of an internet shortcut file, whose URL line comes from the "trial-url" setting.
 		String shortcut = "[InternetShortcut]" + "\n" + "URL=" + url + "\n";
		new EnhancedFile(root + "/" + "Go to Vendor.example.URL").createWithData(shortcut);

 	}
    
     /**
      * Overrides the base lookup of the local database server and reads the host from a registry
      * setting.
      */
     protected String getHostName() throws PssInternalException
     {
    	 ThinRegistrySettings settings = ThinRegistrySettings.getInstance();
		return settings.getSetting("trial-ssl-host");
     }
}
