/*
 * Moves sync configuration files between a tmp folder and an etc folder under the i3fp sync
 * directory so that etc matches what is installed, and writes per-proxy main sync files from
 * templates. handleSyncFiles clears the main-thread flag and places the events file. It then moves
 * DIM files in or out by installation, technology instances and grouping, and scans both folders
 * by the two product codes in each file name. Each move copies the file and then deletes the
 * source.
 */
package com.sydalia.shared.sync.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbInstances;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.db.DbTechnology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.sync.SyncLogger;
import com.sydalia.shared.util.dbms.I3DbQuery;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XmlAnswer;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

public class SyncFilesHandler
{
  // main sync
  private static final String SYNC_PREFIX_PATH = "./products/i3fp/sync" + File.separatorChar;
  public static final String FILES_TEMP_PATH = SYNC_PREFIX_PATH + "tmp" + File.separatorChar;
  public static final String FILES_ETC_PATH = SYNC_PREFIX_PATH + "etc" + File.separatorChar;

  private static final String DIM_FILE = "DIM";
  private static final String EVENTS_FILE = "1001_IN_IN_SYNC_DIFF.xml";
  public static final String MAIN_FILE_BASE_NAME = "MAIN_IN_SYNC_DIFF";
  public static final String MAIN_FILE = MAIN_FILE_BASE_NAME + ".xml";
  public static final String MAIN_FILE_PREFIX = "100_";
  /**
   * addProxyFile(int) selects this template postfix for focal installations older than 9.0.0 that
   * have no registry postfix.
   */
  public static final String MAIN_FILE_90_TO_87_POSTFIX = "9.0_to_8.7";

  public static void handleSyncFiles() throws PssInternalException
  {
    // Saved so the finally block restores the caller's flag even when a step fails.
    boolean originalThreadMain = MainThread.isMainThread();
    try
    {
      MainThread.setMainThread(false);
      handleEventsFile();
      // The DIM steps run before getSyncProducts and the scans, which consult only the installed
      // sync product set from the database.
      handleDimTablesForInstall(true);
      handleDimTablesForUninstall(true);

      HashSet<String> syncProductsTable = getSyncProducts();


      scanFiles(syncProductsTable, FILES_TEMP_PATH,  FILES_ETC_PATH, true);
      scanFiles(syncProductsTable, FILES_ETC_PATH,  FILES_TEMP_PATH, false);

    }
    catch (Exception e)
    {
      // Failures are logged, not rethrown, and the remaining steps are skipped.
      SyncLogger.getLogger().warning( "1001105", e );
    }
    finally
    {
      MainThread.setMainThread(originalThreadMain);
    }
  }


  /* ----- private methods section -----  */
  private static void handleEventsFile( ) throws PssInternalException
  {
    File events = new File( FILES_TEMP_PATH + EVENTS_FILE );
    String to = FILES_ETC_PATH;
    // With PW focal installed anywhere, the events file moves from etc back to tmp; otherwise it
    // moves from tmp to etc.
    if (RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb() )
    {
      events = new File( FILES_ETC_PATH + EVENTS_FILE );
      to = FILES_TEMP_PATH;
    }
    else
    {
      events = new File( FILES_TEMP_PATH + EVENTS_FILE );
      to = FILES_ETC_PATH;
    }
    if ( events.exists() )
    {
      handleSyncFile( events, to );
    }
  }

  /**
   * Characters from index 11 onward form the suffix, and a suffix starting with DIM has its
   * technology at suffix positions 4 and 5. For example, '1001_AB_CD_DIM_XY.xml' gives 'XY'. Any
   * other suffix gives null.
   */
  private static String getTechnology( String fileName )
  {
    String suffix = fileName.substring(11);
    if ( suffix.startsWith(DIM_FILE) == false )
    {
      return null;
    }
    String tech = suffix.substring(4,6);

    return tech;
  }

  /**
   * Returns the two characters after the first underscore, for example 'AB' for
   * '1001_AB_CD_DIM_XY.xml'; with no underscore it returns the first two characters.
   */
  private static String getProduct( String fileName )
  {
    int pos = fileName.indexOf("_");
    String product = fileName.substring(pos+1,pos+3);

    return product;
  }

  private static void handleDimTablesForInstall( boolean mustHaveGrouping )
  throws PssInternalException
  {
    // nothing to do unless PW focal is installed somewhere
    if (! RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb() )
    {
      return;
    }

    // Scans tmp for names containing DIM anywhere and moves each file whose product and technology
    // pass isDimEnabled into etc.
    File        fromFolder        = new File(FILES_TEMP_PATH);

    for (File file : fromFolder.listFiles())
    {
      String fileName = file.getName();
      if (fileName.indexOf( DIM_FILE ) != -1)
      {
        String product = getProduct( fileName );
        String technology = getTechnology( fileName );
        if (isDimEnabled(product, technology, mustHaveGrouping ))
        {
          handleSyncFile( file, FILES_ETC_PATH );
        }
      }
    }
  }

  private static void handleDimTablesForUninstall( boolean mustHaveGrouping )
  throws PssInternalException
  {
    // nothing to do unless PW focal is installed somewhere
    if (! RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb() )
    {
      return;
    }

    // Mirror of the install step: DIM files in etc that fail isDimEnabled move back to tmp.
    File        fromFolder        = new File(FILES_ETC_PATH);

    for (File file : fromFolder.listFiles())
    {
      String fileName = file.getName();
      if (fileName.indexOf( DIM_FILE ) != -1)
      {
        String product = getProduct( fileName );
        String technology = getTechnology( fileName );
        if (!isDimEnabled(product, technology, mustHaveGrouping ))
        {
          handleSyncFile( file, FILES_TEMP_PATH );
        }
      }
    }
  }

  /**
   * True only if the product has a focal installation, the infrastructure focal proxy holds at
   * least one instance of the technology, and, when mustHaveGrouping is set, a grouping is defined
   * for that technology.
   */
  private static boolean isDimEnabled( String productCode, String technology, boolean mustHaveGrouping )
  throws PssInternalException
  {
    ProductCode product = RegisteredProducts.getInstance().produceProduct(productCode);
    if ( DbInstallation.loadByProductAndTypeUnique( product, InstallationCode.FOCAL, false, false ) == null )
    {
      return false;
    }
    if ( DbInstances.loadByTechnology( RegisteredProductInfrastructure.TYPE_FOCAL.getProxyAnywhereInDb(),
                                       DbTechnology.loadByCode(technology, true), true ).size() > 0 )
    {
      if ( mustHaveGrouping == true )
      {
        return isGroupingDefinedForTechnology( technology );
      }
      else
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Runs the grouping-tech-list predefined query on the focal PW database and returns true at the
   * first row whose TECH equals the technology, or is OA when the technology is OR. Any exception
   * is rethrown as a PssInternalException with a database-down hint.
   */
  private static boolean isGroupingDefinedForTechnology( String technology ) throws PssInternalException
  {
    Iterator<?> rows = null;

    try
    {
      QueriesBuilder qb = new QueriesBuilder( "pw", false );

      qb.addPreDefinedRequest( "id1", "grouping-tech-list", "in_grouping_predefined_queries.xml", null, null, null );

      Document doc = qb.runRequestInFocal();

      XmlAnswer.checkNoErrorAllLevels( doc.getRootElement() );
      rows = doc.getRootElement().getChild( "rowset" ).getChildren( "row" ).iterator();

      while ( rows.hasNext() )
      {
        Element row = (Element)rows.next();

        String tech =  row.getChildText( "TECH" );

        if ( technology.equals( tech ) )
        {
          return true;
        }
        else
        {
          // grouping defined for OA also covers the OR technology
          if ( technology.equals( "OR" ) && tech.equals( "OA" ))
          {
            return true;
          }
        }
      }

      return false;
    }
    catch ( Exception e )
    {
      throw new PssInternalException( "Unable to update the grouping sync configuration files. " +
                                      "Please check that your Performance Wharehouse database is up.", e );
    }
  }

  /**
   * Collects the PRODUCT_CODE of every row from getInstalledSyncProduct into a set, so duplicates
   * collapse; a RetrieverException becomes a PssInternalException.
   */
  private static HashSet<String> getSyncProducts() throws PssInternalException
  {
    Element result;

    try
    {
      result = I3DbQuery.runAndCheck("getInstalledSyncProduct", "in_in_predefined_queries.xml");
    }
    catch ( RetrieverException e )
    {
      throw new PssInternalException(e, "cannot fetch installed products");
    }

    HashSet<String> syncProductsTable = new HashSet<String>();

    Iterator<?> rowListIter = result.getChild( "rowset" ).getChildren( "row" ).iterator();
    while( rowListIter.hasNext() )
    {
      Element row = (Element)rowListIter.next();

      String prodCode =  row.getChildText( "PRODUCT_CODE" );
      syncProductsTable.add(prodCode);
    }

    return syncProductsTable;
  }

  /**
   * Moves each file in fromPath that needToHandleFile accepts for the given mode into toPath;
   * handleSyncFiles calls it from tmp to etc in install mode, then from etc to tmp.
   */
  private static void scanFiles(HashSet<String> syncProductsTable, String fromPath, String toPath, boolean installMode ) throws PssInternalException
  {
    File fromFolder        = new File(fromPath);
    File[] syncListOfFiles = fromFolder.listFiles();

    for(int syncFilesCounter = 0; syncFilesCounter < syncListOfFiles.length; syncFilesCounter++)
    {
      File currentFile = syncListOfFiles[syncFilesCounter];
      if (needToHandleFile(syncProductsTable, currentFile.getName(), installMode))
      {
        handleSyncFile( currentFile, toPath );
      }
    }
  }

  private static boolean needToHandleFile(HashSet<String> syncProductsTable, String fileName, boolean installMode)
  {


    // handle the events file - ignore this file. it should be handled in a different place.
    if (fileName.equals(EVENTS_FILE))
    {
      return false;
    }

    // handle the main file - ignore this file. it should be handled in a different place.
    if (fileName.indexOf(MAIN_FILE_BASE_NAME) != -1)
    {
      return false;
    }

    // Rejects names under 12 characters with a warning, which keeps the fixed-position substrings
    // below in range.
    if (fileName.length() < 12)
    {
      SyncLogger.getLogger().warning("1001103", "invalid file name", new Object[] {fileName});
      return false;
    }
    // Names follow fixed positions: '1001_AB_CD_X.xml' yields products AB and CD and suffix
    // 'X.xml'. The events file name fits the same pattern but is excluded above.
    String product1 = fileName.substring(5,7);
    String product2 = fileName.substring(8,10);
    String suffix = fileName.substring(11);
    boolean bothProductsInstalled = (syncProductsTable.contains(product1) && syncProductsTable.contains(product2));

    // Install mode: If both are installed
    if (installMode && bothProductsInstalled && !suffix.startsWith(DIM_FILE))
    {
      return true;
    }

    // Uninstall mode: If not both are installed
    if (!installMode && !bothProductsInstalled)
    {
      return true;
    }

    return false;
  }

  /**
   * Copies first and deletes second, so if the copy throws, the source is kept.
   */
  private static void handleSyncFile( File currentFile, String toPath ) throws PssInternalException
  {
    new EnhancedFile(currentFile.getAbsolutePath()).copyToFile( toPath + "/" + currentFile.getName() );
    currentFile.delete();
  }

  /**
   * Exposes only the install direction of DIM handling; nothing moves from etc back to tmp.
   */
  public static void handleDimTables(boolean mustHaveGrouping) throws PssInternalException
  {
    handleDimTablesForInstall(mustHaveGrouping);
  }

  /**
   * The postfix is the registry value, empty by default, or MAIN_FILE_90_TO_87_POSTFIX when that
   * value is empty and the focal installation on this proxy is below 9.0.0. For example, 8.7.0
   * selects MAIN_IN_SYNC_DIFF_9.0_to_8.7.xml.
   */
  public static void addProxyFile(int proxyId) throws PssInternalException
  {
    // Same registry path as ProxySyncFiles.PROXY_TEMPLATE_POSTFIX_PATH.
    final String REG_PATH_PROXY_SYNC_SETTINGS_PROXY_TEMPLATE_POSTFIX = "/registry/products/infrastructure/sync/settings/proxy-template-postfix";
    DbProxy dbProxy = DbProxy.loadById( proxyId, true );
    DbInstallation dbInstallation =
      RegisteredProductInfrastructure.TYPE_FOCAL.getInstalledDbInstallation( dbProxy );
    String proxyTemplatePostfix =
      QuickRegistry.getValueWithDefault( REG_PATH_PROXY_SYNC_SETTINGS_PROXY_TEMPLATE_POSTFIX, proxyId, "" );

    UpdateVersion focalVersion = new UpdateVersion(dbInstallation.getVersion());
    UpdateVersion v9 = new UpdateVersion("9.0.0");
    if (focalVersion.isLowerThan(v9) && proxyTemplatePostfix.equals(""))
    {
      proxyTemplatePostfix = MAIN_FILE_90_TO_87_POSTFIX;
    }

    addProxyFile( proxyId, proxyTemplatePostfix );
  }

  /**
   * A null or empty postfix selects the plain MAIN_IN_SYNC_DIFF.xml template in tmp.
   */
  public static void addProxyFile(int proxyId, String postfix) throws PssInternalException
  {
    if (postfix != null && !postfix.equals(""))
    {
      postfix = "_" + postfix;
    }
    else
    {
      postfix = "";
    }
    StringBuffer sb = new StringBuffer(MAIN_FILE);
    // Inserts the postfix before the first dot, so 'abc' gives MAIN_IN_SYNC_DIFF_abc.xml.
    sb = sb.insert(MAIN_FILE.indexOf("."), postfix);

    File tempSyncFile = new File(FILES_TEMP_PATH + sb.toString());
    // The template is parsed on each call and the result goes to the etc proxy path, so the
    // template itself is not rewritten.
    Element root = new XmlBuilder( tempSyncFile ).getRoot();
    List<?> tables = root.getChildren( "table" );
    // Each table must have src and dst children. ~proxy-id~ in the source table name and in an
    // optional where clause becomes the id, and the destination alias becomes /proxy/<id>, for
    // example /proxy/7.
    for (Object child : tables)
    {
      Element table = (Element)child;
      Element source = table.getChild("src");
      String tableText = source.getAttributeValue("table_name");
      tableText = new EnhancedString(tableText).replaceAll( "~proxy-id~", String.valueOf( proxyId ) );
      source.setAttribute("table_name", tableText);

      Element destination = table.getChild("dst");
      destination.setAttribute("alias", "/proxy/" + proxyId);

      Element where = table.getChild("where");
      if (where != null)
      {
        String whereText = where.getText();
        whereText = new EnhancedString(whereText).replaceAll( "~proxy-id~", String.valueOf( proxyId ) );
        where.setText( whereText );
      }
    }

    // save the file
    new XmlPrinter( root ).print( getProxyFile( proxyId ) );

  }

  public static void createEmptyProxyFile(int proxyId) throws PssInternalException
  {
    new EnhancedFile( getProxyFile( proxyId) ).createWithData("<empty/>");
  }

  public static void removeProxyFile(int proxyId) throws PssInternalException
  {
    new File( getProxyFile( proxyId) ).delete();
  }

  public static String getProxyFile(int proxyId) throws PssInternalException
  {
    // For example, proxy 7 gives FILES_ETC_PATH plus '100_7_MAIN_IN_SYNC_DIFF.xml'. That name
    // contains MAIN_FILE_BASE_NAME, so needToHandleFile never moves it, and a SyncFileWorker given
    // it sets the main-thread flag.
    return FILES_ETC_PATH + MAIN_FILE_PREFIX + proxyId + "_" + MAIN_FILE;
  }
}
