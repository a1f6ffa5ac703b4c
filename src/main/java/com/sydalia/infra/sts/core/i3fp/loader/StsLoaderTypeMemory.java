package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsEntryProperties;

/**
 * Reads a unit's rows without storing them, for units whose data is dropped.
 */
public class StsLoaderTypeMemory extends StsLoaderType {
    public StsLoaderInternal produce(StsEntryProperties properties, String[] columns) throws PssInternalException {
        return new StsLoaderMemory();
    }
}
