/*
 * Reports true from isLoadToMemory and ignores every row and commit, so it writes data nowhere
 * itself.
 */
package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.shared.exception.PssInternalException;

public class StsLoaderMemory extends StsLoaderInternal{

    public StsLoaderMemory(){
        
        super(true);
    }
    
    public void addRow(String[] data){
        // nothing
    }
    
    public void commitRows() throws PssInternalException {
        // nothing
    }
}
