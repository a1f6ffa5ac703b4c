/*
 * Parses the text of one event, a series of "KEY:value" lines, into a map of fields, then turns
 * that map into an ordered list of values for a bulk load. getParam normalizes the known keys: TM
 * and I3CT get a GMT-formatted copy, LSR and SR are turned into server ids through
 * DirectoryUpdater, LVL is remapped, and MSG takes in every line after it. getParamList calls
 * getParam, puts a new sequence number first, and passes most fields through
 * DirectoryUpdater.prepareString. A null result from either method means the event is skipped.
 */
package com.sydalia.infra.eventviewer;

import com.sydalia.infra.db.DbServer;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.jdom.Element;

/**
 * handle event 
 *
 */

public class EventItem {

	 
	
	  private static final String GMT = "GMT";
	  
	 public  static final SimpleDateFormat m_formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	 /**
	  * The static block below sets this formatter to GMT, so epoch-millisecond values format in
	  * GMT whatever the host zone is; for example 1000 becomes "1970-01-01 00:00:01.000".
	  */
	 public static final SimpleDateFormat m_formatterGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	 
	private String strData = null;
	private DbServer m_server = null;
	/**
	 * getParamList builds its list only while this is null.
	 */
	private Element row = null;
	

 static
	{
		m_formatterGmt.setTimeZone(TimeZone.getTimeZone(GMT));
	}



	/**
	 * consturc the EventItem
	 * @param EventText
	 */
	public EventItem(String EventText, DbServer server)
	{
		// The text between the event markers is kept unparsed until getParam is called, and each
		// call parses it again.
		strData = EventText;
		m_server = server;
	}
	
	
	/**
	 * Create the hash table 
	 * @return
	 */
	public Hashtable<String,String> getParam() throws PssInternalException
	{
		if (strData == null)
			throw new NullPointerException("The events string is empty.");
		
		BufferedReader bufferedreader = new BufferedReader (new StringReader(strData));
		Hashtable<String,String> ht = new Hashtable<String,String>();
		// getLocalDbServer is compared with m_server in the IT branch.
		SiteConfigParms siteConfig = new SiteConfigParms();
		DbServer i3fpServer = siteConfig.getLocalDbServer();
		
		StringBuffer sb = new StringBuffer();
		EventsLogger.getLogger().log(Level.FINE,"-1","Adding event %s ", new Object[]{strData});
		
		try
		{
			for (String line= bufferedreader.readLine() ; line != null; line = bufferedreader.readLine())
			{
				// The line is split at its first colon, so "MSG:a:b" gives the value "a:b". Lines
				// with no colon, or with a colon at index 0 (an empty key), are ignored.
				int ind = line.indexOf(':');
				if (ind > 0 )
				{
					String key = line.substring(0, ind);
					String value = line.substring(ind+1);  
					if (key.equals("TM"))
					{
						ht.put("TM", value);
						try
						{
							// For example, "TM:1000" stores TM="1000" and TM_GMT="1970-01-01
							// 00:00:01.000". A value that is not a number makes the whole event
							// return null rather than only dropping this field.
							ht.put("TM_GMT", m_formatterGmt.format( new Date(Long.parseLong(value) )));
						}
						catch (Exception exdate)
						{
							EventsLogger.getLogger().config("1000619", "Can't parse date.", new Object[]{strData}, exdate);
                            return null;
        
						}
					}
					else if (key.equals("I3CT"))
					{
						ht.put("I3CT", value);
						try 
						{
							ht.put("I3CT_GMT", m_formatterGmt.format( new Date(Long.parseLong(value)) ))	;
						}
						catch (Exception exdate)
						{
							EventsLogger.getLogger().config("1000619", "Can't parse date.", new Object[]{strData}, exdate);
                            return null;
						} 
						
					}
					else if (key.equals("LSR"))
					{
						// An empty value falls back to the name of the server this event came
						// from, and the name is then mapped to an id through that server's proxy.
						if (value == null || value.equals(""))
							value = m_server.getName(); 
						
						ht.put("LSR", DirectoryUpdater.getServerId(m_server.getProxy(), value)) ;
					}
					else if (key.equals("SR"))
					{
						if (value == null || value.equals(""))
							value = m_server.getName();
						
						ht.put("SR", DirectoryUpdater.getServerId(m_server.getProxy(), value) );
					}
					else if (key.equals("IT"))
					{
						
						// "INBA" becomes "FP" only when the event's server equals the local DB
						// server. All other values are stored unchanged.
						if (value != null && value.equals("INBA") && m_server.equals(i3fpServer))
							value = "FP";
						ht.put("IT", value );
					}
					else if(key.equals("MSG"))
					{
						// MSG takes every remaining line of the reader, including lines that look
						// like "KEY:value", and joins them with '\n'. For example, "MSG:hello"
						// followed by "world" gives "hello\nworld". Keys after MSG are therefore
						// never parsed separately, and the outer loop ends because the reader is
						// used up.
						do
						{
						   sb.append(value);
						   value = bufferedreader.readLine();
						   if (value != null)
						    sb.append('\n');
						}while (value != null);
					}
					else if (key.equals("LVL"))
					{
						
						int level = 0;
						try 
						{
							// Only two levels are kept: 900 maps to "202" and 1000 maps to "201".
							// Any other level, or a value that cannot be parsed, makes the event
							// return null, so it is not loaded.
							switch(Level.parseString(value).intValue())
							{
							case 900:
								level = 202;
								break;
							case 1000:
								level = 201;
								break;
							default:
								EventsLogger.getLogger().log(Level.FINE,"-1", "level will not be loaded", null, new Object[]{strData});
								return null;
							}
						}
						catch (Exception exdate)
						{
							EventsLogger.getLogger().config("1000620", "Can't parse level", new Object[]{strData}, exdate);
                                   
                            return null;
						}
						if (level == 0)
						{
							EventsLogger.getLogger().config("1000621", "invalid level", new Object[]{strData});
									
							return null;
						}
						ht.put("LVL",Integer.toString(level));
					}
					else if (key.equals("RES")) 
					{
						
						try
						{
							// A numeric value is normalized through Long, so "007" is stored as
							// "7". A value that is not a number is stored as "-1" and, unlike TM
							// or LVL, does not drop the event.
							ht.put("RES", new Long(value).toString());
						}
						catch (NumberFormatException exp)
						{
							EventsLogger.getLogger().log(Level.FINE,"-1","Can't parse log resource.", null, new Object[]{strData}, exp);
							ht.put("RES", "-1");
						}
						catch (Exception exdate)
						{
							EventsLogger.getLogger().config("1000622", "Can't parse log resource.", new Object[]{strData}, exdate);							
                            return null;
						}
					}
					else
					{
						// Other keys are stored as they are. Because Hashtable.put replaces, a
						// repeated key keeps its last value.
						ht.put(key, value);
					}
									
				}
			}
			
			// MSG is always present after a full read and is "" when the event had no MSG line.
			ht.put("MSG",sb.toString());
			
		}
		catch (IOException e)
		{
			// return what was parsed so far
		}
		 // On the IOException path, MSG is absent from the map because the put above was skipped.
		 return ht;
	}
	
	/**
	 * builds the list of String for load function 
	 * @return
	 */
	public List<Object> getParamList() throws PssInternalException
	{
		
		// The list is returned empty when row is set, and null when parsing or getting the
		// sequence fails.
		ArrayList<Object> lt = new ArrayList<Object>(); 
		
		if (row == null)
		{
		   Hashtable<String,String> ht = getParam();
		   if (ht == null)
			   return null;
		   
		   try 
		   {
		     // The sequence value goes first. If it cannot be obtained, the event is dropped by
		     // returning null.
		     lt.add(Long.toString(DirectoryUpdater.getNextSequence()));
		   }
		   catch (Exception ex)
		   {
			   EventsLogger.getLogger().fine("get sequence failed", ex);
			   return null;
		   }
		   
		   // The position of each value must line up with DirectoryUpdater.listOfColumns, which
		   // loadPW declares for the rowset. Missing keys reach prepareString as null.
		   lt.add(DirectoryUpdater.prepareString(ht.get("I3CT_GMT"),30));
		   lt.add(DirectoryUpdater.prepareString(ht.get("TM_GMT"),30));
		   lt.add(DirectoryUpdater.prepareString(ht.get("LGR"),50));
		   lt.add(DirectoryUpdater.prepareString(ht.get("I3CT"),15));
		   lt.add(DirectoryUpdater.prepareString(ht.get("LVL"),3));
		   lt.add(DirectoryUpdater.prepareString(ht.get("RES"),7));
		   lt.add(DirectoryUpdater.prepareString(ht.get("MSG"),1995));
		   lt.add(DirectoryUpdater.prepareString(ht.get("PR"),2));
		   lt.add(DirectoryUpdater.prepareString(ht.get("TE"),2));
		   // SR is added as getServerId returned it, without prepareString, and is null when the
		   // event had no SR line.
		   lt.add(ht.get("SR"));
		   lt.add(DirectoryUpdater.prepareString(ht.get("LSR"),9));
		   lt.add(DirectoryUpdater.prepareString(ht.get("IT"),5));
		   lt.add(DirectoryUpdater.prepareString(ht.get("IN"),50));
		   lt.add(DirectoryUpdater.prepareString(ht.get("LFILE"),254));
		   
		}
		
		return lt;
	}
	
	
	/**
	 * replace all the locations of the string from in the main string with the string to  
	 * @param text 
	 * @param from
	 * @param to
	 * @return
	 */
	public String replaceAll(String text, String from, String to) 
	{
       String curr  = text;
       
       int fromind =0;
       
       while (true) 
       {
           int start = curr.indexOf(from, fromind);         
           if (start == -1) 
           {
        	   break;
           } 
           else
           {
         	  // The search resumes just past the inserted text, so a replacement that contains the
         	  // search text is not scanned again. For example, replaceAll("aXbX", "X", "YY") finds
         	  // 1 and then 4 and returns "aYYbYY".
         	  fromind = start + to.length();
        	  String temp = curr.substring(0, start);
        	  temp += to + curr.substring(start + from.length());
        	  curr = temp;        	  
           }
       }
       return curr;
      }


}
