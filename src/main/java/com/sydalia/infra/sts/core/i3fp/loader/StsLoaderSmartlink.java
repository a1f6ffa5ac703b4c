/*
 * Buffers the first column of each row and, on commit, hands the batch to a processor class named
 * in the registry. In direct mode the processor receives the values as an array. In files mode the
 * values are appended to a file in the processor folder, and the processor receives the entry's
 * file name. The constructor loads the class, reads both settings and, in files mode, creates the
 * folder, so a bad class name fails at construction.
 */
package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.infra.sts.core.StsRegistrySettings;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.sts.StsDataProcessorInterface;
import com.sydalia.shared.util.sts.StsEntryProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class StsLoaderSmartlink extends StsLoaderInternal{
    
    private StsEntryProperties m_properties;

    private StsDataProcessorInterface m_smartLinkstsProcessor;
    
    private boolean m_filesMode;
    private String m_processorFolder;
    private List<String> m_smartLinkData;
    
    
    public StsLoaderSmartlink(StsEntryProperties properties) throws PssInternalException{

        super(false);
        
        m_properties = properties;
        m_smartLinkData = new ArrayList<String>(1024);
        
        // Loads the processor before reading the mode settings, so a class that cannot be loaded
        // stops construction first.
        loadSmartLinkClass();
            
        m_filesMode = StsRegistrySettings.getInstance().getSettingBoolean("smartlink-sts-processor-files-mode");
        m_processorFolder = StsRegistrySettings.getInstance().getSetting("smartlink-sts-processor-folder");
        
        createProcessorFolder();
    }
    
    private void createProcessorFolder(){
        if (!m_filesMode)
            return;
        
        File file = new File(m_processorFolder);
        if (!file.exists()){
            file.mkdirs();
        }
    }

    private void loadSmartLinkClass() throws PssInternalException{
        
        String className = StsRegistrySettings.getInstance().getSetting("smartlink-sts-processor-class");
        try{
            // newInstance needs an accessible no-argument constructor; any failure, including a
            // class not implementing the interface, is wrapped in an InfraException.
            m_smartLinkstsProcessor = (StsDataProcessorInterface)Class.forName(className).newInstance();
            
        } catch(Exception e){
            throw new InfraException(e, "failed loading smartlink class");
        }
    }

    public void addRow(String[] data) throws PssInternalException {
        // Only the first column is kept; an empty row array throws ArrayIndexOutOfBoundsException.
        m_smartLinkData.add(data[0]);
    }
    
    public void commitRows() throws PssInternalException {
        try{
            if (!m_filesMode){
                String[] data = m_smartLinkData.toArray(new String[m_smartLinkData.size()]);
                m_smartLinkstsProcessor.processData(data, m_properties);
                
            } else {
                writeToFile();
                // The processor is given the bare file name from the properties, not the
                // folder-prefixed path written by writeToFile.
                m_smartLinkstsProcessor.processData(m_properties.getSmartLinkFileName(), m_properties);
            }
            
        } catch(Exception e){
            // Any exception from writing or processing is rethrown as an InfraException.
            throw new InfraException(e, "failed commiting smartlink data");
        }
    }

    private void writeToFile() throws Exception {
        // Folder "/tmp/sl" and file name "a.txt" give "/tmp/sl/a.txt".
        String filePath = m_processorFolder + "/" + m_properties.getSmartLinkFileName();
        
        new EnhancedFile(filePath).createFoldersForFile();
        
        // Opened in append mode, so earlier content in the file is kept; each value is written as
        // UTF-8 followed by a newline.
        FileOutputStream out = new FileOutputStream(filePath, true);
        try{
            for (String data : m_smartLinkData){
                out.write((data+"\n").getBytes("UTF-8"));
            }
        } finally{
            out.close();
        }
    }
}
