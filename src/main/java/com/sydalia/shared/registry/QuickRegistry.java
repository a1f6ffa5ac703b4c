/*
 * Offers static one-call operations on the registry. Each builds a RegistryRequestBuilder with a
 * single get, create-dir, set, partial-set or delete command, sends it to the focal registry and
 * checks the reply for errors at all levels. Reads go through getData, which returns the first
 * child of the reply's get element, and typed getters parse that element's text. Overloads taking
 * a DbProxy or SetupProcess rewrite the path for that proxy before delegating. Read overloads
 * taking a proxy id do so only on the main thread. Certain registry error numbers are treated as
 * not-found and turned into null or a silent return.
 */
package com.sydalia.shared.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;

import org.jdom.Element;

public class QuickRegistry
{
    /**
     * This is a mandatory read with no backup and no timeout, so a missing path throws.
     */
    public static Element getTree(String path) throws PssInternalException
    {
        return getData(path, null,  true);
    }
    
    public static Element getTree(String path, String backupPath, int timeoutMillis) throws PssInternalException
    {
        return getData(path, backupPath, true, timeoutMillis);
    }
    
    /**
     * With mandatory false, the not-found error numbers listed in getData make this return null
     * instead of throwing.
     */
    public static Element getTree(String path, boolean mandatory) throws PssInternalException
    {
        return getData(path, null, mandatory);
    }
    
    public static Element getTree(String path, int proxyId, boolean mandatory) throws PssInternalException
    {
        // Off the main thread the path is used unchanged and the proxy id is ignored;
        // getValue(path, proxyId) follows the same rule.
        if(MainThread.isMainThread())
        {
            path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxyId);
        }
        return getTree(path, mandatory);
    }
    
    public static Element getTree(String path, SetupProcess process) throws PssInternalException
    {
        // Delegates to the DbProxy overload, which reads as mandatory.
        return getTree(path, process.getProxy());
    }
    
    public static Element getTree(String path, SetupProcess process, boolean mandatory) throws PssInternalException
    {
        return getTree(path, process.getProxy(), mandatory);
    }
    
    public static Element getTree(String path, DbProxy proxy) throws PssInternalException
    {
        return getTree(path, proxy.getId(), true);
    }
    
    public static Element getTree(String path, DbProxy proxy, boolean mandatory) throws PssInternalException
    {
        return getTree(path, proxy.getId(), mandatory);
    }
    
    public static Element getTree(String path, String backupPath) throws PssInternalException
    {
        return getData(path, backupPath, true);
    }
    
    public static boolean getValueBoolean(String path) throws PssInternalException
    {
        String result = getValueMadatory(path);
        // Trimming first lets " true " read as true; any text other than "true" in any case gives
        // false.
        return new Boolean(result.trim()).booleanValue();
    }
    
    public static boolean getValueBoolean(String path, DbProxy dbProxy) throws PssInternalException
    {
        String result = getValueMadatory(path,dbProxy);
        return new Boolean(result.trim()).booleanValue();
    }
    
    public static int getValueInt(String path) throws PssInternalException
    {
        String result = getValueMadatory(path);
        // Unlike getValueBoolean, the text is not trimmed, so padded numbers throw
        // NumberFormatException.
        return new Integer(result).intValue();
    }
    
    public static long getValueLong(String path) throws PssInternalException
    {
        String result = getValueMadatory(path);
        return new Long(result).longValue();
    }
    
    /**
     * Goes through getValue(path, proxy.getId()), so the proxy rewrite again depends on the
     * calling thread.
     */
    public static String getValueMadatory(String path, DbProxy dbProxy) throws PssInternalException
    {
        String value = getValue(path,dbProxy);
        
        if (null == value)
            throw new InfraException(null, "registry setting missing " + path);
        
        return value;
    }
    
    public static String getValueMadatory(String path) throws PssInternalException
    {
        String value = getValue(path);
        if (null == value)
        {
            throw new InfraException(null, "registry setting missing " + path);
        }
        return value;
    }
    
    public static String getValue(String path) throws PssInternalException
    {
        // getData is called as mandatory, so a missing path throws instead of returning null; the
        // found element's text is returned.
        return getData(path, null, true).getText();
    }
    
    public static String getValueIgnoreNotFound(String path, int proxyId) throws PssInternalException
    {
        try
        {
            return getValue(path, proxyId);
        }
        catch(PssInternalException e)
        {
            // Error numbers 11173 and 11183 yield null. 11182, which getData tolerates for
            // optional reads, is rethrown here.
            int error = e.getErrorNumber();
            switch(error)
            {
            case 11173:
            case 11183:
                return null;
            default:
                throw e;
            }
        }
    }
    
    public static String getValueIgnoreNotFound(String path) throws PssInternalException
    {
        try
        {
            return getValue(path);
        }
        catch(PssInternalException e)
        {
            int error = e.getErrorNumber();
            switch(error)
            {
            case 11173:
            case 11183:
                return null;
            default:
                throw e;
            }
        }
    }
    
    public static String getValueWithDefault(String path, int proxyId, String defaultValue) throws PssInternalException
    {
        // Only null, from a tolerated error number, falls back to defaultValue; any other error
        // propagates.
        String result = getValueIgnoreNotFound(path, proxyId);
        
        if(result == null)
        {
            return defaultValue;
        }
        
        return result;
    }
    
    public static String getValueWithDefault(String path, String defaultValue) throws PssInternalException
    {
        String result = getValueIgnoreNotFound(path);
        
        if(result == null)
        {
            return defaultValue;
        }
        
        return result;
    }
    
    public static int getValueIntWithDefault(String path, int defaultValue) throws PssInternalException
    {
        String result = getValueIgnoreNotFound(path);
        if(result == null)
        {
            return defaultValue;
        }
        // Only a missing value falls back; a present but non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(result);
    }
    
    public static boolean getValueBooleanWithDefault(String path, boolean defaultValue) throws PssInternalException
    {
        String defaultValueString = Boolean.toString(defaultValue);
        // The default goes through text and back. A stored value other than "true" in any case
        // reads as false, and a missing one gives defaultValue.
        String result = getValueWithDefault(path, defaultValueString);

        return Boolean.parseBoolean(result);
    }
    
    public static String getValue(String path, int proxyId) throws PssInternalException
    {
        if(MainThread.isMainThread())
        {
            path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxyId);
        }
        return getValue(path);
    }
    
    public static String getValue(String path, DbProxy proxy) throws PssInternalException
    {
        return getValue(path, proxy.getId());
    }
    
    public static String getValue(String path, SetupProcess process) throws PssInternalException
    {
        return getValue(path, process.getProxy());
    }
    
    public static String getValue(String path, String backupPath) throws PssInternalException
    {
        return getData(path, backupPath, true).getText();
    }
    
    private static Element getData(String path, String backupPath, boolean mandatory) throws PssInternalException
    {
        // Reads have no timeout unless a caller goes through the timed getTree overload.
        return getData(path, backupPath, mandatory, RegistryRequestBuilder.NO_TIMEOUT);
    }
    
    private static Element getData(String path, String backupPath, boolean mandatory, int timeout) throws PssInternalException
    {
        try
        {
            RegistryRequestBuilder rb;
            if(backupPath != null)
            {
                rb = new RegistryRequestBuilder(backupPath);
            }
            else
            {
                rb = new RegistryRequestBuilder();
            }
            
            rb.addGet(901, path);
            // sendRequestToFocal receives the timeout; NO_TIMEOUT comes from the three-argument
            // getData.
            RegistryResponseHandler registryResponseHandler = rb.sendRequestToFocal(timeout);
            Element result = registryResponseHandler.getResponse();
           
            // Errors are checked on the whole reply first and again on the get element, so an
            // error at either level surfaces before the value is read.
            checkError(result);
            Element get = result.getChild("get");
            if(get == null)
            {
                throw new InfraException(null, "get element is null");
            }
            checkError(get);
            // The value is the first child of get. An empty get makes get(0) throw, and the catch
            // below wraps that like any other failure.
            Element valueElement = (Element)get.getChildren().get(0);
            if(valueElement == null)
            {
                throw new InfraException(null, "no data exist in get registry response");
            }
            return valueElement;
        }
        catch(Exception e)
        {
            // Every failure, registry error or not, is wrapped in a new InfraException, and its
            // error number decides whether an optional read returns null.
            InfraException exception = new InfraException(e, "failed getting data from path " + path);
            // Only non-mandatory reads tolerate the three listed error numbers; mandatory reads
            // always throw.
            if(!mandatory && (exception.getErrorNumber() == 11182 || 
                              exception.getErrorNumber() == 11183 ||
                              exception.getErrorNumber() == 11173))
            {
                return null;
            }
            throw exception;
        }
    }
    
    public static void createDir(String path) throws PssInternalException
    {
        try
        {
            RegistryRequestBuilder rb = new RegistryRequestBuilder();
            rb.addCreateDir(901, path);
            RegistryResponseHandler registryResponseHandler = rb.sendRequestToFocal();
            Element result = registryResponseHandler.getResponse();
            
            checkError(result);

        }
        catch(Exception e)
        {
        	// an already existing directory is not an error
        	if(PssInternalException.getError(e).getCode() != Integer.valueOf("11179").intValue())
        	{
        		throw new InfraException(e, "cannot create dir for path(" + path + ")");
        	}
        }
    }
    
    public static void createDir(String path, SetupProcess process) throws PssInternalException
    {
        // Proxy variants of createDir, setTree, setTreePartial, delete and setValue rewrite the
        // path on every thread, unlike the read overloads taking a proxy id.
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, process);
        createDir(path);
    }
    
    public static void createDir(String path, DbProxy proxy) throws PssInternalException
    {
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
        createDir(path);
    }

    public static void setTree(String path, Element tree) throws PssInternalException
    {
        try
        {
            RegistryRequestBuilder rb = new RegistryRequestBuilder();
            rb.addSetBranch(901, path, tree);
            RegistryResponseHandler registryResponseHandler = rb.sendRequestToFocal();
            Element result = registryResponseHandler.getResponse();
 
            checkError(result);
        }
        catch(InfraException e)
        {
            // Only InfraException is wrapped here; any other exception from sending propagates
            // unchanged.
            throw new InfraException(e, "error trying to set tree to path (" + path + ")");
        }
      
    }
    
    public static void setTree(String path, Element tree, DbProxy proxy) throws PssInternalException
    {
        String treeName = "/" +tree.getName() ;
        // The tree name is appended so the proxy rewrite sees the full target path, then cut off
        // at its last occurrence. With path "/a" and tree "s", "/a/s" is rewritten and everything
        // from its last "/s" is dropped.
        path = RegistryProxySpecificFiles.changeToSpecificPath(path + treeName, proxy);
        path = path.substring(0, path.lastIndexOf(treeName));
        setTree(path, tree);
    }

    public static void setTreePartial(String path, Element tree) throws PssInternalException
    {
        try
        {
            RegistryRequestBuilder rb = new RegistryRequestBuilder();
            // Works like setTree but sends a partial-branch set command, and the reply is checked
            // the same way.
            rb.addSetPartialBranch(901, path, tree);
            RegistryResponseHandler registryResponseHandler = rb.sendRequestToFocal();
            Element result = registryResponseHandler.getResponse();
 
            checkError(result);
        }
        catch(InfraException e)
        {
            throw new InfraException(e, "error trying to set partial tree to path (" + path + ")");
        }
      
    }
    
    public static void setTreePartial(String path, Element tree, DbProxy proxy) throws PssInternalException
    {
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
        // The path is rewritten as given, without the tree-name handling that setTree(path, tree,
        // proxy) applies.
        setTreePartial(path, tree);
    }
    
    public static void delete(String path) throws PssInternalException
    {
        delete(path, true);
    }
    
    public static void delete(String path, boolean ignoreNotFound) throws PssInternalException
    {
        try
        {
            RegistryRequestBuilder rb = new RegistryRequestBuilder();
            rb.addDelete(901, path);
            RegistryResponseHandler registryResponseHandler = rb.sendRequestToFocal();
            Element result = registryResponseHandler.getResponse();
            checkError(result);

        }
        catch(InfraException e)
        {
            // With ignoreNotFound set, error numbers 11181, 11182 and 11183 end the call silently.
            // The single-argument delete passes true, so deleting a missing path does nothing
            // there.
            if(ignoreNotFound && (e.getErrorNumber() == 11181 || 
                                  e.getErrorNumber() == 11182 ||
                                  e.getErrorNumber() == 11183))
            {
                return;
            }
            
            throw e;
        }
    }
    
    public static void delete(String path, SetupProcess process) throws PssInternalException   
    {
        delete(path, true, process);
    }
    
    public static void delete(String path, boolean ignoreNotFound, SetupProcess process) throws PssInternalException
    {
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, process);
        delete(path, ignoreNotFound);
    }
    
    public static void delete(String path, DbProxy proxy) throws PssInternalException   
    {
        delete(path, true, proxy);
    }
    
    public static void delete(String path, boolean ignoreNotFound, DbProxy proxy) throws PssInternalException
    {
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
        delete(path, ignoreNotFound);
    }
    
    private static void checkError(Element element) throws PssInternalException
    {
        try
        {
            // Re-wrapping gives every error reported by checkNoErrorAllLevels the same message
            // while keeping the original as cause.
            XmlAnswer.checkNoErrorAllLevels(element);
        }
        catch(PssInternalException e)
        {
            throw new InfraException(e, "error returned from registry");
        }
    }
    
    public static void setValue(String path, String value) throws PssInternalException
    {
        RegistryRequestBuilder builder = new RegistryRequestBuilder();
        // The builder is created and the command added outside the try, so failures there are not
        // wrapped with the path and value.
        builder.addSet(543, path, value);
        try
        {
            RegistryResponseHandler handler = builder.sendRequestToFocal();
            Element result = handler.getResponse();
            // The reply is checked directly instead of through checkError, so the catch below
            // wraps any failure once, with the path and value in its message.
            XmlAnswer.checkNoErrorAllLevels(result);
        }
        catch (Exception e)
        {
            throw new InfraException(e, "error updating parameter in registry path(" + path + ") to (" + value + ")");
        }
    }
    
    public static void setValue(String path, boolean value) throws PssInternalException
    {
        setValue(path, Boolean.toString(value));
    }
    
    public static void setValue(String path, int value) throws PssInternalException
    {
    	setValue(path, Integer.toString(value));
    }
    
    public static void setValue(String path, String value, int proxyId) throws PssInternalException
    {
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxyId);
        setValue(path, value);
    }
    
    public static void setValue(String path, String value, DbProxy proxy) throws PssInternalException
    {
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
        setValue(path, value);
    }
    
    public static void setValue(String path, String value, SetupProcess process) throws PssInternalException
    {
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, process);
        setValue(path, value);
    }
}
