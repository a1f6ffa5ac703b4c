/*
 * Base for the registry request handlers: holds the request they act on and supplies the plain
 * File checks that the subclasses' String overloads call.
 */
package com.sydalia.infra.registry.regService;

import java.io.File;

abstract class RegistryFileSystem implements FileSystem {

    protected RegistryRequest m_registryReq;

    public RegistryFileSystem(RegistryRequest regReq)
    {
        m_registryReq = regReq;
    }

    public RegistryFileSystem()
    {
        m_registryReq = null;
    }


    protected boolean isFile(File file)
    {
        return (file.isFile());
    }

    protected boolean isDir(File dir)
    {
        return (dir.isDirectory());
    }

}
