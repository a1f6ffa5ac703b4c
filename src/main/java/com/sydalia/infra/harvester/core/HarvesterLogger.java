/*
 * Routes messages at fine, finer, config, info, warning and severe levels to one shared Logger
 * held in a static field. Every public method calls init before touching the field, so whichever
 * method runs first triggers the load. The field is checked once without locking and again under
 * the class lock, so concurrent first calls load it once. Id-based overloads forward the caller's
 * id, parameters and throwable unchanged.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Static facade over one shared logger, loaded on the first log call of any method.
 */
public class HarvesterLogger 
{
  
  /**
   * Volatile so a thread that sees it non-null in init's unlocked check also sees the fully loaded
   * logger.
   */
  private static volatile Logger logger = null;

  private static synchronized void getLogger()
  {
    String id = "com.sydalia.shared.util.harvester";

    // Second check under the lock: a thread that waited while another loaded the logger finds it
    // set and skips reloading.
    if( logger == null )
      logger = LogService.loadLogger( id, null, "IN", "INBA", null, null, false );
  }

  private static void init()
  {
    // Once loaded, this check lets calls skip the synchronized method.
    if( logger == null )
      getLogger();

  }

  public static void logFine( String msg )
  {
    init();
    logger.fine( msg );
  };

  /**
   * Plain-text messages use "-1" as the message id. The data goes in as the single parameter.
   */
  public static void logFine(String msg, Object data) 
  {
    init();
    logger.log( Level.FINE, "-1", msg, null, new Object[]{data} );
  }

  public static void logFine( String msgId, String[] params, Throwable e )
  {
    init();
    logger.log( Level.FINE, msgId, params, e );
  }
  
  public static void logConfig( String msg )
  {
    init();
    logger.config( "-1", msg, null );
  };
  
  public static void logConfig(String msgId, String[] params)
  {
    init();
    logger.log( Level.CONFIG, msgId, params );
  }
  
  public static void logInfo(String msgId, String[] params)
  {
    init();
    logger.log( Level.INFO, msgId, params );
  }

  public static void logFiner( String msg )
  {
    init();
    logger.finer( "-1", msg, null );
  };
  
  /**
   * The numeric id is passed as its decimal string; for example, 1001350 becomes "1001350".
   */
  public static void logWarning( int id, String msg, Object[] parms, Throwable e )
  {
    init();
    logger.log( Level.WARNING, (new Integer( id )).toString(), msg, parms, e );
  }

  public static void logWarning( String msgId, String[] params, Throwable e )
  {
    init();
    logger.log( Level.WARNING, msgId, params, e );
  }
  
  public static void logWarning( String msg )
  {
    init();
    // The null fills the parameter slot, so no substitution values are supplied.
    logger.log( Level.WARNING, "-1", msg, null );
  }
  
  public static void logWarning( String msgId, String[] params )
  {
    init();
    logger.log( Level.WARNING, msgId, params );
  }

  public static void logSevere( String msgId, String[] params )
  {
    init();
    logger.log( Level.SEVERE, msgId, params );
  }

  public static void logSevere( String msgId, String[] params, Throwable e )
  {
    init();
    logger.log( Level.SEVERE, msgId, params, e );
  }

}
