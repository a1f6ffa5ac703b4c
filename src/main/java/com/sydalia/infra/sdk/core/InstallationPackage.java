package com.sydalia.infra.sdk.core;

import com.sydalia.infra.db.DbInstallationType;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.InstallationCodeSdk;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.util.command.Command;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.files.I3Paths;
import com.sydalia.shared.util.files.LocalFilesUtility;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.File;

import org.jdom.Document;
import org.jdom.Element;

public class InstallationPackage {

    // session name of installation package type
    public static final String SESSION_NAME = "installation_package";
    
    // session name of the technology code of the installation package  
    public static final String TECHNOLOGY_CODE = "technology_code";
    
    // session name of the agent type of the technology 
    public static final String AGENT_TYPE = "agent_type";

    // path of the folder that the package will be extracted
    private static final String SDK_FOLDER = I3Paths.toOsFormat("./products/i3fp/sdk") + File.separatorChar;    

    // technology descriptor file of the package
    private static final String ETD_FILE = "etd.xml";

    // name of the package
    private String m_installationPackageName;
    
    // name of the i3 app tier 
    private String m_appTierName;
    
    // technology code of the package
    private TechnologyCode m_technologyCode;

    // agent type of the technology
    private String m_agentType;

    
    // -----------------------------------------------------------------------------------

    /**
     * Constructor
     *
     * @param installationPackageName
     */
    public InstallationPackage(String installationPackageName) {
    	m_installationPackageName = installationPackageName;
    }

    
    /**
     * Copy original package from source folder to destination folder
     * 
     * @throws PssInternalException
     */
    public void copyOriginalPackage() throws PssInternalException {
        // source 
		final String source = "distribution" + File.separatorChar + m_installationPackageName;
		// destination
		final String target = SDK_FOLDER + m_installationPackageName;
		
    	LocalFilesUtility localFilesUtility = new LocalFilesUtility();
    	localFilesUtility.copyFile(source, target);
    }
    
    /**
     * Set all the SDK package files into the registry
     * 
     * @param transientFolder - the name of the folder of the unzipped files
     * @throws PssInternalException
     */
    public void setPackageToRegistry(String transientFolder) throws PssInternalException {

        // listing unzipped files
        File folder = new File(SDK_FOLDER + transientFolder);
        if (!folder.isDirectory()) {
            throw new InfraException(null, "extracted sdk folder not found " + folder.getAbsolutePath());
        }
        File[] fileList = folder.listFiles();

        // scan files from given folder
        final String path = "/registry/external/" + m_technologyCode + "/";

        for (File file : fileList) {
            // if the file is xml, put the file into the registry
            if (new EnhancedFile(file).isXml()) {
                XmlBuilder xmlDocument = new XmlBuilder(file);
                Element sdkFileContent = xmlDocument.getRoot();
                // set all the files to registry
                QuickRegistry.createDir(path + sdkFileContent.getName());
                QuickRegistry.setTree(path, sdkFileContent);
            }
        }
    }
    
    /**
     * extract the SDK zip file and set its attributes to the package object  
     * 
     * @throws PssInternalException
     */
    public void extractPackage() throws PssInternalException {
        // package zip folder name
        String transientFolder = m_installationPackageName.substring(0, m_installationPackageName.indexOf(".zip"));

        // extracting file
        String commandLine = "." + File.separator + "infra" + File.separator + "utils" + File.separator + "unzip" +
                             (new LocalOsDetails().getBinaryExtension() + " -o " + SDK_FOLDER + m_installationPackageName + " -d " + SDK_FOLDER + transientFolder);
        SdkLogger.getLogger().fine("extract command is:\n" + commandLine);
        
        Command command = new Command(commandLine);
        command.run();
        final String result = command.getAllResult();
        SdkLogger.getLogger().fine("result from extract is:\n" + result);
        command.waitForCompletion();
        
        // initialize the SDK package object
        initPackageParameters(transientFolder);
        
        // set package files into registry
        setPackageToRegistry(transientFolder);
    }
    
    /**
     * Initiate the SDK package parameters - technology code and agent type
     * 
     * @throws PssInternalException
     */
    public void initPackageParameters(String transientFolder) throws PssInternalException {
    	// load etd xml
        Document etdDocument;
        try {
            etdDocument = new XmlBuilder(SDK_FOLDER + transientFolder + File.separatorChar + ETD_FILE).getDocument();
        } catch (Exception e) {
            throw new InfraException(e, "error in initialize the etd.xml file");
        }
        
        
        // parse the document - set the information into the package object
        Element application = etdDocument.getRootElement().getChild("application");
        String technologyCode = application.getAttributeValue("id");
        m_technologyCode = RegisteredProducts.getInstance().produceTechnologyDynamic(technologyCode, true);
        
        //check if SDK package already exists - don't allow duplication of technologies
        if (isApplicationIdExist()) {
        	InfraException e = new InfraException(null, "installation package with currrent GUID is already exists");
        	e.setErrorNumber(17501);
        	throw e;
        }

        // get agent type
        Element integration = application.getChild("integration"); 
        m_agentType = integration.getAttributeValue("agent-type");

        createDirForTechnology();
    }    
    
    /**
     * Create a directory for technology in "external" folder
     * which is used to store information in the registry SDK
     * 
     * @throws PssInternalException
     */
    private void createDirForTechnology() throws PssInternalException {
        String settingPath = "registry" + File.separatorChar + "external" + File.separatorChar + m_technologyCode + 
                             File.separatorChar + "settings";
        
        QuickRegistry.createDir(settingPath);
    }

    // -----------------------------------------------------------------------------------
    // getters and setters

    /**
     * Set the app tier name of the package
     * 
     * @param appTierName - the name of the app tier
     */
    public void setAppTierName(String appTierName) {
        m_appTierName = appTierName;
    }
    
    /**
     * Get the name of the app tier 
     * 
     * @return - the name of the i3 app tier
     */
    public String getAppTierName() {
        return m_appTierName;
    }
    
    /**
     * Set the technology code of the package
     * 
     * @param technologyCode
     */
    public void setTechnologyCode(TechnologyCode technologyCode) {
        m_technologyCode = technologyCode;
    }
    
    /**
     * Returns the technology code.
     *
     * @return The technology code object.
     */
    public TechnologyCode getTechnologyCode(){
        return m_technologyCode;
    }
    
    /**
     * Get the agent type of the package 
     * 
     * @return - the agent type of the installation package
     */
    public String getAgentType() {
        return m_agentType;        
    }
    
    /**
     * Set the agent type of the package
     * 
     * @param agentType - the agent type of the installation package
     */
    public void setAgentType(String agentType) {
        m_agentType = agentType;
    }
    
    /**
     * checks if the installation type exists
     * 
     * @return true if exists
     * @throws PssInternalException
     */
    private boolean isApplicationIdExist() throws PssInternalException {
        InstallationCode installationCode = new InstallationCodeSdk(SdkUtilities.getSdkInstallationCode(m_technologyCode));
        DbInstallationType installationType = DbInstallationType.loadByCode(installationCode, false);
        if (installationType == null) {
            return false;
        }
        return true;
    }
}
