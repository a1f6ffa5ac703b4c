package com.sydalia.autodiscovery.shared.util;

import com.sydalia.shared.logger.Level;
import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

public class ADLogger extends Thread
{

	public static String NO_RESOURCE = "-1";

	public static Logger focalLogger = null; 
	public static Logger sharedlogger = null;
	public static Logger performanceLogger = null;
	public static Logger ADTLogger = null;

	static
	{

		focalLogger = LogService.loadLogger(
			"com.sydalia.auto-discovery.focal", // logger name
			null, // resource
			"AD", // project
			"FP", // module
			null, // file name
			null, // file presentation
			false, // show GUI
			"auto-discovery.focal" ); // categories

		sharedlogger = LogService.loadLogger(
			"com.sydalia.auto-discovery.sharedTransport.engine", // logger name
			null, // resource
			"AD", // project
			"FP", // module
			null, // file name
			null, // file presentation
			false, // show GUI
			"auto-discovery.sharedTransport" ); // categories

		performanceLogger = LogService.loadLogger(
			"com.sydalia.auto-discovery.sharedTransport.performance", // logger name
			null, // resource
			"AD", // project
			"FP", // module
			null, // file name
			null, // file presentation
			false, // show GUI
			"auto-discovery.sharedTransport.performance" ); // categories
			
		ADTLogger = LogService.loadLogger(
			"com.sydalia.auto-discovery.standalone", // logger name
			null, // resource
			"AD", // project
			"FP", // module
			null, // file name
			null, // file presentation
			false, // show GUI
			"auto-discovery.standalone" ); // categories
					
	}

	public static Logger getSessionLoggerByName(String name)
	{
		return LogService.loadLogger(
			"com.sydalia.auto-discovery.sharedTransport.session."+name, // logger name
			null, // resource
			"AD", // project
			"FP", // module
			null, // file name
			null, // file presentation
			false, // show GUI
			"auto-discovery.sharedTransport."+name ); // categories

	}

  public static void main( String[] args ) 
  {
  	
  }
  
  public static boolean finerActive( Logger logger) {
  	if ( Level.FINER.intValue() >= logger.getLevel().intValue() ) {
  		return true;
  	}
  	else {
  		return false;
  	}
  }
  
  public static boolean finestActive( Logger logger) {
  	if ( Level.FINEST.intValue() >= logger.getLevel().intValue() ) {
  		return true;
  	}
  	else {
  		return false;
  	}
  }  
}
