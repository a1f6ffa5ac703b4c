/*
 * Base for STS loaders: addRow receives each row, commitRows finishes the batch, and cleanup is a
 * no-op hook. The load-to-memory flag is fixed by each subclass's constructor.
 */
package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.shared.exception.PssInternalException;

public abstract class StsLoaderInternal {
    
    private boolean m_loadToMemory;
    
    public abstract void addRow(String[] data) throws PssInternalException;
    
    public abstract void commitRows() throws PssInternalException;
    
    public StsLoaderInternal(boolean loadToMemory){
        m_loadToMemory = loadToMemory;
    }
    
    public boolean isLoadToMemory(){
        return m_loadToMemory;
    }
    
    public void cleanup() throws PssInternalException{
        // nothing
    }
}
