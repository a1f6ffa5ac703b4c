/*
 * Factory base that picks an STS loader for an entry's properties and columns.
 */
package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsEntryProperties;

public abstract class StsLoaderType {
    
    public abstract StsLoaderInternal produce(StsEntryProperties properties, String[] columns) throws PssInternalException;

}
