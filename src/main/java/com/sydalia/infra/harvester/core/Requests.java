/*
 * Collects Request objects in a Hashtable keyed by their getId, under a batch id made from the
 * clock, a random number and a caller-supplied name. toXml serializes the batch as "requests", and
 * localPerform runs each request in place. processResult reads a zip stream and routes each entry
 * to the copy request whose id matches the entry name. The checkAllDone flag controls both whether
 * localPerform stops at the first InfraException and whether processResult then requires every
 * request to report doneOK.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.streams.SizedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.jdom.Element;

public class Requests {

	private Hashtable<String, Request>	m_requests		=
		new Hashtable<String, Request> () ;
	private String						m_id			;
	private boolean						m_checkAllDone	;
	
	public Requests (String uniqueName, boolean checkAllDone)
	{
		super () ;
		
		// Random value in the range 0 to 999999, added so two batches created in the same
		// millisecond with the same name still differ.
		int randon		=	(int)(1E06 * Math.random ()) ;
		
		m_id		=	(new Long (System.currentTimeMillis ())).toString () ;
		
		int len		=	m_id.length () ;
		
		// Splits the millisecond string before its last three digits; for example "123456789", a
		// random value of 42 and the name "x" give "123456_789_42_x".
		m_id		=	m_id.substring (
		                   0, len - 3)			+
		                "_"
		                										+
		                m_id.substring (len - 3)	+
		                "_"											+
		                randon										+
		                "_"											+
		                uniqueName ;
		
		m_checkAllDone	=	checkAllDone ;

	}
	
	public void clear ()
	{
		m_requests.clear () ;
	}
	
	public String getId ()
	{
		return m_id ;
	}
	
	public void localPerform ()	throws PssInternalException
	{
		// Hashtable values come back in no defined order, so requests do not run in insertion
		// order.
		for (Request request : m_requests.values ()	)
		{
			
			try
			{
				request.localPerform () ;
			}
			catch (InfraException e)
			{
			    // Only InfraException is tolerated; any other PssInternalException or runtime
			    // exception always stops the loop.
			    if (m_checkAllDone)
			    {
			        // we do expect to all requests to be done
			        
			        throw e ;
			    }
			    // else, continue-on ...
			}
			
		}
	}
	
	public void append (Request request)
	{
		// put replaces any earlier request with the same id, so duplicates collapse to the last
		// one appended.
		m_requests.put (request.getId (), request) ;
		
		request.returnStream () ;
	}
	
	public Element toXml () throws PssInternalException
	{
		Element	main	=	new Element ("requests") ;
		
		main.setAttribute ("id", m_id) ;
		
		for (Request request : m_requests.values ()	)
		{
			main.addContent (request.toXml ()) ;
		}
		
		return main ;
	}

	public void processResult (InputStream in) throws PssInternalException
	{
		try
		{
			ZipInputStream zin = new ZipInputStream (in) ;
	
			// The flag tells the finally block whether processing failed, so that zin is closed
			// only on the failure path and a close error there cannot hide the original exception.
			boolean processed = false ;
			try
			{
				processZipEntries (zin) ;
				processed = true ;
			}
			finally
			{
				if (!processed)
				{
					try
					{
						zin.close () ;
					}
					catch (IOException ce)
					{
						// keep the original exception
					}
				}
			}
			
			// On success zin is closed here instead, so an IOException from this close becomes the
			// InfraException below.
			zin.close () ;
		}
		catch (IOException e)
		{
			throw new InfraException (
					  e,
					  "cannot close zip result stream from server"
					  ) ;
		}
		
		// Checked only after the whole stream is consumed, so a request with no matching entry is
		// caught here.
		if (m_checkAllDone)
		{
		    checkAllDone () ;
		}
	}
	
	private void checkAllDone () throws PssInternalException
	{
		for (Request request : m_requests.values ()	)
		{
			if (!request.doneOK ())
			{
				throw new InfraException (
					null,
					"not all request were performed (" +
					request.getId () + ")"
						) ;

			}
		}
	}
	
	private void processZipEntries (ZipInputStream zin)
	throws PssInternalException
	{
		ZipEntry entry	;
		
		while (true)
		{
			try
			{
				entry = zin.getNextEntry () ;
			}
			catch (IOException e)
			{
				throw new InfraException (
						  e,
						  "error getting entry from" +
						  " zip result stream from server"
						  ) ;		
			}
			
			// getNextEntry returns null at the end of the archive, which ends the loop.
			if (entry == null)
			{
				break ;
			}
			
			handleZipEntry (zin, entry) ;
		}
	}
	
	private void handleZipEntry (ZipInputStream zin, ZipEntry entry)
	throws PssInternalException
	{
		String fileName	=	entry.getName () ;
		
		EnhancedFile efile	=	new EnhancedFile (fileName) ;
		
		// Normalized the same way as request names so the lookup key matches what append stored.
		fileName		=	efile.getStandardName (true,
							                           false) ;

		String requestId	=
			"copy-remote-file"	+
			fileName ;
		
		// The cast throws ClassCastException if the id maps to a request of another type.
		RequestCopyRemoteFile request	=
			(RequestCopyRemoteFile) m_requests.get (requestId) ;
		
		if (request == null)
		{
			// An entry with no matching copy request aborts processing of the whole result stream.
			throw new InfraException (
				null,
                "cannot get request id (" + requestId + ")"
				) ;
		}
		
		// ZipEntry.getSize can be -1 when the archive does not record the size ahead of the data.
		SizedInputStream sized	=	new SizedInputStream (
		                                zin,
		                                entry.getSize ()
									) ;
		
		// The wrapper shares zin, which processZipEntries keeps reading for the following entries,
		// so it is set not to allow closing.
		sized.setAllowClose (false) ;
		
		request.processResult (sized, entry.getTime ()) ;
	}
}
