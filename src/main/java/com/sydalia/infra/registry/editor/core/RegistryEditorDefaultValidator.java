/*
 * Refuses edits under the infrastructure main registry or the JDBC pools area and accepts every
 * other path; the tree argument is not used. The appended slash lets the folder path itself match.
 */
package com.sydalia.infra.registry.editor.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.RegistryEditorValidateInterface;

import org.jdom.Element;

public class RegistryEditorDefaultValidator implements RegistryEditorValidateInterface
{
    @Override
    public boolean isValid(String path, Element tree) throws PssInternalException
    {
        path = path+"/";
        if(path.indexOf("/registry/products/infrastructure/main/") != -1 || path.indexOf("/registry/connection-pools/jdbc/pools/") != -1)
            return false;
        return true;
    }

}
