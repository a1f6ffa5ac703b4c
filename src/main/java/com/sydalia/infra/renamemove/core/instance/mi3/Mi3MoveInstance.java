/*
 * Runs the source side of a move: it collects the instance and its related instances, uninstalls
 * them one by one, and leaves their saved settings in an output file for the receiving side.
 * invoke first checks that the output file can be written, then builds the id list through
 * Mi3MovedInstances. For each id it saves parameters, configuration files and registry settings
 * into a working XML file before running the uninstall. The working file and the id file are named
 * from technology code, server name and instance name, so a rerun of the same move reuses both.
 * Only after every id is handled is the working file copied to the output and both files removed.
 */
package com.sydalia.infra.renamemove.core.instance.mi3;

import com.sydalia.infra.db.DbInstance;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.renamemove.core.files.InstallationsConfigrationFilesSettings;
import com.sydalia.infra.renamemove.core.instance.RenameMoveInstance;
import com.sydalia.infra.renamemove.core.registry.RegistrySettings;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.process.SetupProcessAppTier;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.mode.FactorySetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.RegistryElement;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;

import org.jdom.Element;

/**
 * 
 * the mi3 move instance object in source server - it operates the uninstall for all related instances
 * and stores the data in a file to be used as input for the new instance
 */
public class Mi3MoveInstance
{
    private TechnologyCode m_instanceTechnologyCode;
    private DbServer m_instanceServer;
    private String m_instanceName;

    private String m_outputFile;
    /**
     * Raw dependencies argument, handed to Mi3MovedInstances, where listed ids confirm instances
     * and the word duplicate requests copy-only majors.
     */
    private String m_dependencies;
    private boolean m_local;
    
    private String m_userId;

    public Mi3MoveInstance(TechnologyCode instanceTechnologyCode, DbServer instanceServer, String instanceName, String outputFile, String dependencies, boolean local, String userId)
    {
        m_instanceName = instanceName;
        m_instanceServer = instanceServer;
        m_instanceTechnologyCode = instanceTechnologyCode;
        m_outputFile = outputFile;
        m_dependencies = dependencies;
        m_local = local;
        
        m_userId = userId;
    }

    public void invoke() throws PssInternalException
    {
        // Writing a placeholder first makes an unwritable output path fail before any instance is
        // uninstalled.
        new EnhancedFile(m_outputFile).createWithData("test_writable");
    
        RenameMoveInstance.verifyAllowed(m_instanceTechnologyCode);

        Mi3MovedInstances instances = new Mi3MovedInstances(m_instanceName, m_instanceServer, m_instanceTechnologyCode, m_dependencies, m_local);

        for(int instanceId : instances.getIds())
        {
            handleInstance(instances, instanceId);
        }

        new EnhancedFile(getFileName()).copyToFile(m_outputFile);
        new File(getFileName()).delete();
        instances.clear();
    }

    private String getFileName() throws PssInternalException
    {
        return "./infra/rename_move/mi3_instance_settings_" + m_instanceTechnologyCode.getCode() + "_" + m_instanceServer.getName() + "_" + m_instanceName + ".xml";
    }

    private void handleInstance(Mi3MovedInstances instances, int instanceId) throws PssInternalException
    {
        DbInstance dbInstance = DbInstance.loadById(instanceId, false);
        // An id whose instance no longer loads is skipped, and any entry saved for it on an
        // earlier run stays in the working file.
        if (dbInstance == null) { return; }
        
        SetupParameters parameters = getParameters(dbInstance);
        Element configuration = new InstallationsConfigrationFilesSettings().pullToXml(dbInstance);
        Element registry = new RegistrySettings(dbInstance).toXml();

        RegistryElement instanceData = new RegistryElement(instanceId);
        instanceData.addContent(parameters.toXml());
        instanceData.addContent(configuration);
        instanceData.addContent(registry);

        // The entry is written before the uninstall runs, so the saved settings are those of the
        // instance still in place.
        saveInstanceData(instanceData);

        // Duplicate-only ids are recorded for the target but not uninstalled from the source.
        if (instances.isDuplicateOnly(instanceId)) { return; }

        SetupProcess.produceAndRun(parameters, null, m_userId, false);
    }

    private void saveInstanceData(RegistryElement instanceData) throws PssInternalException
    {
        Element all;
        
        if (new File(getFileName()).exists())
        {
            all = new XmlBuilder(getFileName()).getRoot();
        }
        else
        {
            all = new Element("all");
        }
        
        // Removing an existing child with the same element name first keeps one entry per name
        // when an instance is saved again on a rerun.
        all.removeChild(instanceData.getName());
        all.addContent(instanceData);
        
        new XmlPrinter(all).print(getFileName());
    }

    private SetupParameters getParameters(DbInstance dbInstance) throws PssInternalException
    {
        SetupProcess process = SetupProcessAppTier.produce(dbInstance, m_userId);
        process.loadParameters(LoadPasswords.FULL, true);

        SetupParameters parameters = process.getParameters();
        // Parameters are saved with the uninstall mode set; Mi3ReceiveInstance switches it to
        // INSTALL for a non-local move.
        parameters.setParameter("setup-mode", FactorySetupMode.UNINSTALL);

        return parameters;
    }
}
