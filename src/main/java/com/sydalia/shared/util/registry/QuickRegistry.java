/*
 * Static helpers that read and write the registry: each builds a one-operation
 * RegistryRequestBuilder request, sends it with sendRequestToFocal and checks every level of the
 * reply for errors. Reads go through the private getData, which returns the first child of the
 * reply's get element. The typed getters convert that element's text, and the WithDefault and
 * IgnoreNotFound variants turn selected error numbers into null or a fallback. Overloads taking a
 * proxy id, DbProxy or SetupProcess first rewrite the path with RegistryProxySpecificFiles. The
 * read overloads do this only when MainThread reports the main thread, while createDir, setTree,
 * setTreePartial, delete and setValue rewrite it on every thread.
 */
package com.sydalia.shared.util.registry;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.registry.sync.RegistryProxySpecificFiles;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.shared.util.exception.InfraException;
import com.sydalia.shared.util.exception.PssInternalException;
import com.sydalia.shared.util.xml.XmlAnswer;

import org.jdom.Element;

public class QuickRegistry {

    /**
     * get tree from registry
     * @param path - path to tree in registry
     * @return first element returned for the path
     */
    public static Element getTree(String path) throws PssInternalException {
        // Mandatory read with no backup file, so any failure throws instead of returning null.
        return getData(path,null,true);
    }

    public static Element getTree(String path, String fullPath, int timeout) throws PssInternalException {
        // fullPath becomes the request builder's backup file: a successful remote reply is saved
        // there and replayed if sending fails. A timeout of NO_TIMEOUT keeps the requestor's
        // default.
        return getData(path,fullPath,true,timeout);
    }

    public static Element getTree(String path, boolean mandatory) throws PssInternalException {
        // With mandatory false, a failure whose error number is 11182, 11183 or 11173 returns null
        // instead of throwing.
        return getData(path, null, mandatory);
    }

    public static Element getTree(String path, int proxyId, boolean mandatory) throws PssInternalException {
        // The proxy-specific path is used only on the main thread; on other threads the path is
        // sent as given.
        if (MainThread.isMainThread()) {
            path = RegistryProxySpecificFiles.changeToSpecificPath(path,proxyId);
        }
        return getTree(path, mandatory);
    }

    public static Element getTree(String path, SetupProcess process) throws PssInternalException {
        return getTree(path, process.getProxy());
    }

    public static Element getTree(String path, SetupProcess process, boolean mandatory) throws PssInternalException {
        return getTree(path, process.getProxy(), mandatory);
    }

    public static Element getTree(String path,DbProxy proxy) throws PssInternalException {
        return getTree(path, proxy.getId(), true);
    }

    public static Element getTree(String path,DbProxy proxy, boolean mandatory) throws PssInternalException {
        return getTree(path, proxy.getId(), mandatory);
    }


    /**
     * pathChanged is not a second registry path; it is the backup file handed to
     * RegistryRequestBuilder.
     */
    public static Element getTree(String pathRegular, String pathChanged) throws PssInternalException {
        return getData(pathRegular, pathChanged, true);
    }

    public static boolean getValueBoolean(String path) throws PssInternalException {
        String result = getValueMadatory(path);
        // Boolean's String constructor gives true only for "true" in any letter case, so " TRUE "
        // trims to true, while "yes" or "1" give false.
        return ( new Boolean( result.trim() ) ).booleanValue();
    }

    public static boolean getValueBoolean(String path,DbProxy dbProxy) throws PssInternalException {
        String result = getValueMadatory(path,dbProxy);
        return ( new Boolean( result.trim() ) ).booleanValue();
    }

    public static boolean getValueBooleanWithDefault(String path,int proxyId, boolean defVal) throws PssInternalException {
        String result = getValueWithDefault(path, proxyId, Boolean.toString(defVal));
        // There is no trim here, so " true" parses to false; a missing value yields defVal's text
        // and therefore defVal.
        return Boolean.parseBoolean(result);
    }


  public static int getValueInt(String path) throws PssInternalException {

    String result = getValueMadatory(path);
    // There is no trim, so " 12" throws NumberFormatException, which is unchecked and escapes
    // without an InfraException wrapper.
    return ( new Integer( result ) ).intValue();

  }

    public static long getValueLong(String path) throws PssInternalException {
        // A null second path means no backup file.
        return getValueLong( path, null );
    }

    public static long getValueLong(String pathMain, String pathSecudary) throws PssInternalException {
        String result = getValueMadatory(pathMain, pathSecudary);
        return (new Long(result)).longValue();
    }




    public static String getValueMadatory(String path,DbProxy dbProxy) throws PssInternalException{
        String value = getValue(path, dbProxy);
        if ( value == null ) {
            throw new InfraException(null, "registry setting missing " + path);
        }
        return value;
    }

    public static String getValueMadatory(String path) throws PssInternalException{
        // The cast selects the String overload; a bare null would match both the String and
        // DbProxy overloads and would not compile.
        return getValueMadatory(path, (String) null);
    }

    public static String getValueMadatory(String pathMain,String pathSecondary) throws PssInternalException{
        String value = getValue(pathMain,pathSecondary);
        if ( value == null ) {
            throw new InfraException(null, "registry setting missing " + pathMain);
        }
        return value;
    }


    public static String getValue(String path) throws PssInternalException {

        return getData(path, null, true).getText();
    }

    /**
     * Only error numbers 11173 and 11183 become null; every other failure is rethrown unchanged.
     */
    public static String getValueIgnoreNotFound(String path, int proxyId) throws PssInternalException{
        try{
            return getValue(path, proxyId);
        } catch(PssInternalException e) {
            switch(e.getErrorNumber()) {
                case 11173:
                case 11183:
                    return null;
                default:
                    throw e;
            }
        }
    }

    public static String getValueIgnoreNotFound(String path) throws PssInternalException{
        try{
            return getValue(path);
        } catch(PssInternalException e) {
            switch(e.getErrorNumber()) {
                case 11173:
                case 11183:
                    return null;
                default:
                    throw e;
            }
        }
    }

    public static String getValueWithDefault(String path, int proxyId, String defVal) throws PssInternalException {
        String result = getValueIgnoreNotFound(path, proxyId);
        if (result == null) {
            return defVal;
        }
        return result;
    }

    public static int getValueIntWithDefault(String path, int proxyId, int defVal) throws PssInternalException {
        String result = getValueIgnoreNotFound(path, proxyId);
        if (result == null) {
            return defVal;
        }
        // A value that is present but not numeric throws NumberFormatException rather than falling
        // back to defVal.
        return Integer.parseInt(result);
    }

    public static String getValueWithDefault(String path, String defVal) throws PssInternalException {
        String result = getValueIgnoreNotFound(path);
        if (result == null) {
            return defVal;
        }
        return result;
    }

    public static int getValueIntWithDefault(String path, int defVal) throws PssInternalException {
        String result = getValueIgnoreNotFound(path);
        if (result == null) {
            return defVal;
        }
        return Integer.parseInt(result);
    }

    public static String getValue(String path,int proxyId) throws PssInternalException {

        if (MainThread.isMainThread()) {
            path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxyId);
        }

        return getValue(path);
    }

    public static String getValue(String path, DbProxy proxy) throws PssInternalException {
        return getValue(path, proxy.getId());
    }

    public static String getValue(String path, SetupProcess process) throws PssInternalException {
        return getValue(path, process.getProxy());
    }

    public static String getValue(String pathRegular, String pathChanged) throws PssInternalException {

        return getData(pathRegular,pathChanged,true).getText();
    }

    private static Element getData(String path, String fullPath, boolean mandatory) throws PssInternalException {
        return getData(path, fullPath, mandatory, RegistryRequestBuilder.NO_TIMEOUT);
    }
    
    private static Element getData(String path, String fullPath, boolean mandatory,int timeout) throws PssInternalException {
    	RegistryRequestBuilder rb;
    	
    	try
        {
    		// A non-null fullPath gives the builder a backup file, used to save the reply and to
    		// replay it when the remote send fails.
    		if ( fullPath != null )
    		{
    			rb = new RegistryRequestBuilder(fullPath);
    		}
    		else
    		{
    			rb = new RegistryRequestBuilder();
    		}
            // The request carries a single get with id 901; the reply is expected to hold a get
            // element that wraps the value element.
            rb.addGet(901, path);
            RegistryResponseHandler rh = rb.sendRequestToFocal(timeout);
            Element response = rh.getResponse();
            // Errors are checked on the whole reply first and again on the get element, and each
            // check is wrapped by checkError.
            checkError(response);

            Element get = response.getChild("get");

            if ( get == null )
            {
                throw new InfraException(null,"get element is null");
            }

            checkError(get);


            // The first child of get is the result: getTree returns it whole and getValue takes
            // its text.
            Element value_element = (Element)get.getChildren().get(0);
            if( value_element != null)
            {
                return value_element;
            }
            else
            {
                throw new InfraException(null,"no data exist in get registry response");
            }
        }
        catch (Exception e)
        {
            // Every exception, including those thrown above, is wrapped again with the path. Null
            // is returned only for a non-mandatory read whose error number is 11182, 11183 or
            // 11173.
            InfraException exception = new InfraException(e, "failed getting data from path " + path);
            if (!mandatory && (exception.getErrorNumber() == 11182 || exception.getErrorNumber() == 11183 || exception.getErrorNumber() == 11173))
                return null;
            else
                throw exception;

        }
    }


  public static void createDir(String path) throws PssInternalException{

      // This catches every Exception, so transport failures and registry errors both go through
      // the 11179 test.
      try {
          RegistryRequestBuilder rb = new RegistryRequestBuilder();
          rb.addCreateDir(901, path);
          RegistryResponseHandler rh = rb.sendRequestToFocal();
          Element response = rh.getResponse();
          checkError(response);
      } catch (Exception e ) {
          // error 11179 is tolerated, every other error is rethrown
          if (PssInternalException.getError(e).getCode() != Integer.valueOf("11179").intValue()){
              throw new InfraException(e,"cannot create dir for path(" + path +")");
          }
      }


  }

    public static void createDir(String path,SetupProcess process) throws PssInternalException{
        // The path is rewritten for the process on every thread, unlike the read overloads.
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, process);
        createDir(path);
    }

    public static void createDir(String path,DbProxy proxy) throws PssInternalException{
        path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
        createDir(path);
    }


  public static void setTree(String path, Element tree) throws PssInternalException{

    try{
      RegistryRequestBuilder rb = new RegistryRequestBuilder();
      // addSetBranch clones the tree, so the caller's element stays attached where it was.
      rb.addSetBranch(901, path, tree);
      RegistryResponseHandler rh = rb.sendRequestToFocal();
      Element response = rh.getResponse();
      checkError(response);
    } catch (InfraException e) {
      throw new InfraException(e, "error trying to set tree to path (" + path + ")");
    }

  }

  public static void setTree(String path, Element tree,DbProxy proxy) throws PssInternalException{
      // The tree's name is appended so the rewrite sees the full file path, then cut off again at
      // its last occurrence. For path a/b and tree cfg, a rewrite of a/b/cfg to P/cfg leaves P. If
      // the rewritten path no longer contains /cfg, lastIndexOf gives -1 and substring throws.
      String treeFileName =  "/" + tree.getName();
    path = RegistryProxySpecificFiles.changeToSpecificPath(path + treeFileName, proxy);
      path=path.substring(0,path.lastIndexOf(treeFileName));
    setTree(path,tree);
  }

  public static void setTreePartial(String path, Element tree) throws PssInternalException{

    try{
      RegistryRequestBuilder rb = new RegistryRequestBuilder();
      // addSetPartialBranch detaches the caller's tree and moves it into the request, so after
      // this call it is no longer in its former parent.
      rb.addSetPartialBranch(901, path, tree);
      RegistryResponseHandler rh = rb.sendRequestToFocal();
      Element response = rh.getResponse();
      checkError(response);
    } catch (InfraException e) {
      throw new InfraException(e, "error trying to set partial tree to path (" + path + ")");
    }

  }

  public static void setTreePartial(String path, Element tree,DbProxy proxy) throws PssInternalException{
    path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
    setTreePartial(path,tree);
  }

  public static void delete(String path) throws PssInternalException{
      // The one-argument form ignores the error numbers listed in the two-argument form.
      delete(path, true);
  }

  public static void delete(String path, boolean ignoreErrorNotFound) throws PssInternalException{

    try{
      RegistryRequestBuilder rb = new RegistryRequestBuilder();
      rb.addDelete(901, path);
      RegistryResponseHandler rh = rb.sendRequestToFocal();
      Element response = rh.getResponse();
      checkError(response);
    } catch (InfraException e) {
        // With ignoreErrorNotFound set, error numbers 11181, 11182 and 11183 end the call quietly;
        // any other InfraException is rethrown as is.
        if (ignoreErrorNotFound &&
                (e.getErrorNumber() == 11181 || e.getErrorNumber() == 11182 || e.getErrorNumber() == 11183))
        {
                return;
        }
        else
        {
            throw e;
        }
    }

  }

  public static void delete(String path,SetupProcess process) throws PssInternalException {
      delete(path, true, process);
  }

  public static void delete(String path, boolean ignoreErrorNotFound, SetupProcess process) throws PssInternalException{
    path = RegistryProxySpecificFiles.changeToSpecificPath(path,process);
    delete(path,ignoreErrorNotFound);
  }

  public static void delete(String path,DbProxy proxy) throws PssInternalException{
      delete(path, true, proxy);
  }

  public static void delete(String path, boolean ignoreErrorNotFound, DbProxy proxy) throws PssInternalException{
    path = RegistryProxySpecificFiles.changeToSpecificPath(path, proxy);
    delete(path, ignoreErrorNotFound);
  }

  private static void checkError(Element response) throws PssInternalException{
    try{
      // Checks every nesting level of the reply and rewraps any reported error as an
      // InfraException.
      XmlAnswer.checkNoErrorAllLevels(response);
    }

    catch(PssInternalException e){
      throw new InfraException(e, "error returned from registry");
    }
  }

    static public void setValue( String path , String text )
    throws PssInternalException
    {
        // The builder is created outside the try, so only the send and the error check are wrapped
        // with the path and text.
        RegistryRequestBuilder rb = new RegistryRequestBuilder();
        // Uses request id 543, unlike the 901 of the other operations, and carries the value as an
        // attribute rather than as child content.
        rb.addSet( 543 , path , text );

        try
        {
            RegistryResponseHandler rh = rb.sendRequestToFocal();
            Element response = rh.getResponse();
            XmlAnswer.checkNoErrorAllLevels( response );
            }
        catch ( Exception e )
        {
            throw new InfraException( e , "error updating parameter in registry path(" + path + ") to (" + text + ")");
        }

    }//setValue

    static public void setValue( String path , boolean val )
    throws PssInternalException
    {
        // The value is stored as "true" or "false", which getValueBoolean reads back.
        setValue( path , Boolean.toString(val) );

    }//setValue

    static public void setValue( String path , int val )
            throws PssInternalException
    {
        // The value is stored as decimal text, which getValueInt can read.
        setValue( path , Integer.toString(val) );

    }//setValue


    static public void setValue( String path , String text, int proxyId)
    throws PssInternalException
    {

            // Unlike getValue with a proxy id, this rewrites the path on every thread.
            path = RegistryProxySpecificFiles.changeToSpecificPath(path,proxyId);
            setValue(path,text);

    }//setValue

    static public void setValue( String path , String text, DbProxy proxy)
    throws PssInternalException
    {
            path = RegistryProxySpecificFiles.changeToSpecificPath(path,proxy);
            setValue(path,text);

    }//setValue

    static public void setValue( String path , String text, SetupProcess process)
    throws PssInternalException
    {
            path = RegistryProxySpecificFiles.changeToSpecificPath(path,process);
            setValue(path,text);

    }//setValue

}
