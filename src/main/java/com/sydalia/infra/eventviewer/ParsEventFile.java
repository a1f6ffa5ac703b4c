/*
 * Reads one .evt file, splits its text into events delimited by "===EVENT===" and
 * "===ENDEVENT===", loads them into the database, and then deletes the file. The constructor
 * rejects a null file or a path without the .evt extension. perform holds both the file's monitor
 * and its SafeFile lock while it reads, loads and deletes. The pwInstalled flag chooses between
 * loadPW, which writes a load file and sends it through DirectoryUpdater, and load, which sends
 * one predefined insertEvent request per event. loadPW also reads and updates the static
 * DirectoryUpdater fields loadCounter, m_dbDown and silentLoad.
 */
package com.sydalia.infra.eventviewer;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.infraRequest.DBUtils;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.loader.LoadBuilder;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.retriever.BindVariable;
import com.sydalia.shared.retriever.MetaDataBuilder;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.xml.XMLAnswerException;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;

/**
 * handle an event file. Parse the events and insert them into database via PW loader
 *
 */
public class ParsEventFile {
	
	public static final  String QUERY_FILE	 		= "in_events.xml";
	public static final String POOL_NAME = "events";
	
	public static final String EVENT_FILE_EXT = ".evt";
	
	private static final String insertEvent = "insertEvent";
	private DbServer m_server;
	private SafeFile m_file;	
	private boolean m_pwInstalled;
	
	/**
	 * The fields are assigned before validation, and the server's name is read only for the log
	 * line, after both checks have passed.
	 */
	public ParsEventFile (SafeFile file, DbServer server, boolean pwInstalled)
	throws PssInternalException
	{
		m_file = file;
		m_server = server;
		m_pwInstalled = pwInstalled;
		
		if (m_file == null)
		{
			throw new InfraException(null, "null");
		}
		
		String fileAbsPath =  m_file.getAbsolutePath();
		if (!fileAbsPath.endsWith(EVENT_FILE_EXT))
		{
			throw new InfraException(null, fileAbsPath);
		}
		
		EventsLogger.getLogger().fine("parsing file " + fileAbsPath + " on  server " + server.getName());
	}
	
	
	
	/**
	 * parse the file, load to PW, remove the file
	 */
	void perform() 
	{
		boolean eventFail = false;
		
		StringBuffer sb = new StringBuffer();
		Collection<EventItem> evtCol = new ArrayList<EventItem>();
		int beginPos = 0;
		int EndPos = 0;
		char[] buffer = new char[4096];
		int n;
		Reader in = null;
		String strTmp;
		EventItem evt;
		
		//lock the file
		
		synchronized(m_file)
		{
			try
			{
				// Other callers using the same SafeFile object are held off twice over, by the
				// monitor and by this lock, and finally releases the lock on every path.
				m_file.lock();		
				
				// The file is decoded as UTF-8.
				in= new BufferedReader( new InputStreamReader( new FileInputStream(m_file), StandardCharsets.UTF_8));
				
				//parse the file
				try
				{				
					// The file is read in 4096-character chunks and an event may span chunks, so text
					// accumulates in sb and is searched again after each chunk.
					while((n = in.read(buffer))!= -1)
					{
						//Append the buffer to the sb
						sb.append(buffer, 0 , n);
						strTmp = sb.toString();
					
						do
						{
							// EndPos carries over between passes. After a complete event, the next
							// search starts at that event's end marker.
							beginPos = strTmp.indexOf("===EVENT===", EndPos);
							if (beginPos != -1)
								EndPos = strTmp.indexOf("===ENDEVENT===", beginPos);
						
							if (beginPos != -1 && EndPos != -1)
							{ 
								// 11 is the length of "===EVENT===", so the event text excludes
								// both markers.
								evt = new EventItem(strTmp.substring(beginPos + 11, EndPos), m_server ); 
								evtCol.add(evt);
							}
							
						}while (beginPos != -1 && EndPos != -1);

						// When a start marker has no end marker yet, sb is cut to begin at that
						// start and both positions reset, so the next chunk searches the shortened
						// buffer from 0. When every event is complete, sb is kept whole and EndPos
						// skips the events already taken. A start marker without its end marker at
						// end of file produces no event.
						if (beginPos != -1 && EndPos == -1)
						{
							sb.delete(0, beginPos);
							beginPos = 0;
							EndPos = 0; 
						}
					}
				}
				catch (IOException ex)
				{
					// read errors are ignored; the events parsed so far are loaded
				}
				//load to PW
				try 
				{
					// A failed load is caught below, and the file is still closed and deleted
					// afterwards, so its events are not read again.
					if (m_pwInstalled)					
						loadPW(evtCol);
					else
						load(evtCol);
				}
				catch (PssInternalException e)
				{
					eventFail = true;
				    EventsLogger.getLogger().log(Level.FINE,"-1","Event loading filed for file (%s).",new Object[]{m_file.getAbsolutePath()}, e);
				}
				//close the stream and delete the file
				try
				{
					in.close();
				}
				catch (IOException ex1)
				{
					EventsLogger.getLogger().warning("1000609", "Can't close input stream.", null, ex1);
				}
			
				if (!m_file.delete())
				{
					EventsLogger.getLogger().warning("1000608", null, new Object []{ m_file.getAbsolutePath() });
				}
			}
			catch (FileNotFoundException ex2)
			{
				//no problem delete already deleted file
				EventsLogger.getLogger().fine("File not found ", ex2);
			}
			finally 
			{
			  // The extra warning is logged after the lock has been released.
			  m_file.unLock();
			  //extra warning
			  if (eventFail)
				  EventsLogger.getLogger().log(Level.WARNING,"1000607", null, new Object[]{ m_file.getAbsolutePath() });					
		    }
		}		
	}
	
	
	/**
	 * load the given collection to PW
	 * @param colitems
	 */
	private void load(Collection<EventItem> colitems)
		throws PssInternalException
	{
		// ind gives the requests the ids "1", "2", … and advances only for events whose getParam
		// is not null, so the ids have no gaps.
		int ind = 1;
		
		// An empty collection sends nothing.
		if (colitems.size() == 0)
			return;
		Hashtable<String,String>  hTmp;
		
		QueriesBuilder qb = new QueriesBuilder(POOL_NAME, true);
		MetaDataBuilder mtdb= new MetaDataBuilder(100,0,100);
		
		for(EventItem evt : colitems)
		{
			
			hTmp = evt.getParam();
			if (hTmp != null)
			{
				ArrayList<BindVariable> vars = new ArrayList<BindVariable>();
	            // MSG is bound as variable 1 through prepareString(…, 254), and the whole parsed
	            // map is also passed to the predefined insertEvent request.
	            vars.add(new BindVariable(1, DirectoryUpdater.prepareString(hTmp.get("MSG"), 254), "string"));
	            qb.addPreDefinedRequest(String.valueOf(ind++), insertEvent, null, null, QUERY_FILE,mtdb,hTmp, vars);
			}		
		}		
		
		EventsLogger.getLogger().log(Level.FINEST, "-1","Query builder is ", new Object[]{qb.toDocument().getRootElement()});
		try
		{
			// All the queued inserts go out in one runRequestInFocal call. A null response raises
			// error 11325, and a RetrieverException is rethrown as PssInternalException with
			// message 1000604.
			Document queryResponce = qb.runRequestInFocal();
			if(queryResponce != null)
			{
				EventsLogger.getLogger().log(Level.FINE, "-1","The responce is :", null, new Object[]{queryResponce.getRootElement()});
				checkError(queryResponce.getRootElement());
			}
			else
			{
				throw new PssInternalException(11325);
			}
		}
		catch (RetrieverException re)
		{
		  EventsLogger.getLogger().log(Level.FINE, "1000604", null, null, re);
          throw new PssInternalException(re, EventsLogger.getLogger().getMSGTranslation("1000604", null, null));  
		}
		
	}

	/**
	 * Load the given collection using PW data loader
	 * @param colitems
	 */
	
	private void loadPW(Collection<EventItem>colitems)
		throws PssInternalException
	{
		
		List<Object> ltmp = null; 
		// The shared counter gives each batch its own name, for example load5.cmp inside
		// EVT_PWLOAD_RELATIVE_PATH.
		int loadcounter = ++DirectoryUpdater.loadCounter;
		File FileBK = new File(DirectoryUpdater.EVT_PWLOAD_RELATIVE_PATH+ File.separatorChar +"load" + loadcounter +".cmp");
		
		   Element rootErrorEl = null;
		   try
		   {
			   // The try-with-resources closes the load file once it is completely written, before
			   // the file is reopened below to send it.
			   try (FileOutputStream dataout = new FileOutputStream(FileBK))
			   {
		   //build the load file
		   LoadBuilder lb = new LoadBuilder(dataout,"pw");
		   lb.addRowset("PW_INED_EVENT_DETAILS_T", DirectoryUpdater.listOfColumns, false, false, true, false);
		   for (EventItem evt : colitems)
		   {
				ltmp = evt.getParamList();
				if (ltmp != null)
				{
					lb.addRowToRowset(ltmp);
				}
		   
		   }
			  lb.flushStream();		   
			  EventsLogger.getLogger().log(Level.FINE,"-1","Parsing ended for %s file.",new Object[]{FileBK.getAbsolutePath()});
			   }
			  
			  Document returnedDoc;
			  //send to the load. 
			  try (FileInputStream datain = new FileInputStream(FileBK))
			  {
				  returnedDoc = DirectoryUpdater.sendLoadToPW(datain);
			  }
			  
			  // A response with an error at any level raises XMLAnswerException. Otherwise the
			  // success clears the shared database-down flag.
			  rootErrorEl = returnedDoc.getRootElement();
			  XmlAnswer.checkNoErrorAllLevels(rootErrorEl);
			  DirectoryUpdater.m_dbDown = false;
			  EventsLogger.getLogger().log(Level.FINE,"-1","Loading finished successfully %s file.",new Object[]{FileBK.getAbsolutePath()});
		   }
		   catch (InfraException ex1)
		   {
			  // The batch is kept under a name without ".cmp" and silentLoad is set. The warning
			  // is logged only when m_dbDown changes from false to true, and the return skips the
			  // deletion at the end.
			  FileBK.renameTo(new File(DirectoryUpdater.EVT_PWLOAD_RELATIVE_PATH + File.separatorChar +"load" + loadcounter));
			  DirectoryUpdater.silentLoad = true;
			  if (!DirectoryUpdater.m_dbDown)
			  {
				  EventsLogger.getLogger().warning("1000610", "PW data loader failed.Response send failed.Can't load events into PW.", null, ex1);
				  DirectoryUpdater.m_dbDown = true;
			  }
			  return;
		   } 
		   catch (IOException ex)
		   {
			   EventsLogger.getLogger().warning("1000611","can't load event .", null, ex);
		   }
		   catch (XMLAnswerException ex2)
		   {
              String strTmp = null;			    	  
		      try 
		      {
			    // Reads the code from the response's error element. Any failure to read it leaves
			    // strTmp null.
			    strTmp = DBUtils.getSubElementText(DBUtils.getSubElement(rootErrorEl, "error"), "code");
		      }
		      catch (Exception exp)
		      {
		    	  	 //no action
		      }
		      
		      // Code "9200" is treated like the InfraException path: the batch is renamed and
		      // kept, and the method returns.
		      if (strTmp != null && strTmp.equals("9200") && !strTmp.equals("9100"))
		      {
			     	  FileBK.renameTo(new File(DirectoryUpdater.EVT_PWLOAD_RELATIVE_PATH + File.separatorChar + "load" + loadcounter));
				      DirectoryUpdater.silentLoad = true;
				      if (!DirectoryUpdater.m_dbDown)
				      {
				    	  	 EventsLogger.getLogger().warning("1000612", "can't load events .Database is unreachable", null, new Object[]{rootErrorEl, ex2 });
				    	 	 DirectoryUpdater.m_dbDown = true;
				      }
				      return;
		      }
		      else
		      {
		    	  	try
		    	  	{
		    	  		 // For any other error code, the warning is logged with an open stream on
		    	  		 // the load file, then the stream is closed and the code falls through to
		    	  		 // the deletion below.
		    	  		 FileInputStream logIn = new FileInputStream(FileBK);
		    	  		 EventsLogger.getLogger().warning("1000613","can't load events .File will be removed." , null, new Object []{rootErrorEl, ex2, logIn});
		    	  		 try
		    	  		 {
		    	  		 	 logIn.close();
		    	  		 }
		    	  		 catch (IOException ex4)
		    	  		 {
		    	  		 	 //no action
		    	  		 }
				    }
				    catch (FileNotFoundException ex3)
			        {
					   EventsLogger.getLogger().warning("1000613","can't load events .File will be removed." , null, new Object []{rootErrorEl, ex2, ex3}); 
				    }
		      }
		   }
		 catch (Exception ex)
		    {
		     EventsLogger.getLogger().warning("1000613","can't load event .File will be deleted.", null, ex);
		    }
		    // Success and every failure that did not return above end here. If deletion fails, the
		    // file is scheduled for deletion on exit and the exception is thrown, and perform
		    // catches it as a failed load.
		    if (!FileBK.delete())
		    {
			    FileBK.deleteOnExit();
			    throw new PssInternalException("can not remove file :" + FileBK.getAbsolutePath());	}
	}

	
	protected boolean checkError(Element answer)
   	throws PssInternalException
   	{
   		// The answer is expected to have an error child whose code is "0" on success. Any other
   		// code is logged and thrown together with its description.
   		Element error = answer.getChild("error");
   		if(!error.getChildText("code").equals("0"))
   		{
            EventsLogger.getLogger().log(Level.FINE, "1000603", null, null, new Object []{answer});
            throw new PssInternalException("Error in query "+error.getChildText("code")+" "+error.getChildText("description"));
   		}
   		return true;
   	}
    

}
