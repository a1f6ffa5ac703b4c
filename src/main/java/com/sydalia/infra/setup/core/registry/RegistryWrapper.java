/*
 * Static pass-through to QuickRegistry for setup code, offering each operation for either a
 * SetupProcess or a DbProxy. Boolean values are written as "true" or "false" and read back by
 * parsing the trimmed text. delete does more than pass through: it finds the registry file that
 * holds the key, deletes the key, and then syncs that file's deletion to the proxy.
 */
package com.sydalia.infra.setup.core.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.registry.sync.QuickRegistryFileSync;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import org.jdom.Element;

public class RegistryWrapper
{
    public static void setValue(String path, String value, SetupProcess process) throws PssInternalException
    {
        QuickRegistry.setValue(path, value, process);
    }
    
    public static void setValue(String path, boolean value, SetupProcess process) throws PssInternalException
    {
        // Boolean.toString gives exactly the text that getValueBoolean reads back.
        QuickRegistry.setValue(path, Boolean.toString(value), process);
    }
    
    public static void setValue(String path, String value, DbProxy proxy) throws PssInternalException
    {
        QuickRegistry.setValue(path, value, proxy);
    }

    public static void setValue(String path, boolean value, DbProxy proxy) throws PssInternalException
    {
        QuickRegistry.setValue(path, Boolean.toString(value), proxy);
    }

    public static void setTree(String path, Element tree, DbProxy proxy) throws PssInternalException
    {
    	QuickRegistry.setTree(path, tree, proxy);
    }
    
    public static void setTreePartial(String path, Element tree, DbProxy proxy) throws PssInternalException
    {
    	QuickRegistry.setTreePartial(path, tree, proxy);
    }

    public static Element getTree(String path, DbProxy proxy) throws PssInternalException
    {
    	return QuickRegistry.getTree(path, proxy);
    }
    
    public static Element getTree(String path, SetupProcess process) throws PssInternalException
    {
        return QuickRegistry.getTree(path, process);
    }

    public static String getValue(String path, DbProxy proxy) throws PssInternalException
    {
        return QuickRegistry.getValue(path, proxy);
    }

    public static String getValue(String path, SetupProcess process) throws PssInternalException
    {
        return QuickRegistry.getValue(path, process);
    }

    public static boolean getValueBoolean(String path, SetupProcess process) throws PssInternalException
    {
        String result = getValue(path, process);
        // After trimming, only "true" in any letter case gives true: " TRUE " gives true, while
        // "yes" or "1" give false. The stored value must not be null, because it is trimmed.
        return new Boolean(result.trim()).booleanValue();
    }
    
    public static boolean getValueBoolean(String path, DbProxy proxy) throws PssInternalException
    {
        String result = getValue(path, proxy);
        return new Boolean(result.trim()).booleanValue();
    }

    public static void createDir(String path, SetupProcess process) throws PssInternalException
    {
        QuickRegistry.createDir(path, process);
    }

    public static void createDir(String path, DbProxy proxy) throws PssInternalException
    {
        QuickRegistry.createDir(path, proxy);
    }

    public static void delete(String path, SetupProcess process) throws PssInternalException
    {
        // Delegates to the proxy overload, so deleting by process also syncs the file.
        delete(path, process.getProxy());
    }

    public static void delete(String path, DbProxy proxy) throws PssInternalException
    {
        // get the file to sync (synced from there to the proxy) before deleting the key
        String registryFilePath = QuickRegistryFileSync.getRegistryFileFromPath(path, proxy.getId());
        
        QuickRegistry.delete(path, proxy);
        // Runs only after QuickRegistry.delete returns; if the delete throws, no sync is made.
        QuickRegistryFileSync.syncDeleteFileByPathAndFilePath(path, registryFilePath, proxy.getId(), true); 
    }    
}
