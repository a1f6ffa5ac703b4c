/*
 * Represents a request to delete one file, whose name is normalized once in the constructor and
 * reused by every method. localPerform deletes the file and, if it still exists afterwards,
 * handleTacBypass decides the outcome. A leftover file whose name matches the isTacFile patterns
 * is tolerated by writing a marker file beside it; any other leftover raises InfraException. getId
 * combines ID_PREFIX with the normalized name, and Requests uses that id as its map key.
 */
package com.sydalia.infra.harvester.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.io.FileOutputStream;

import org.jdom.Element;

public class RequestDeleteRemoteFile extends Request {

	public final static String	ID_PREFIX		=	"delete-remote-file";
	private String				m_fileName		=	null		;
	
	public RequestDeleteRemoteFile (String fileName) throws PssInternalException
	{
		super();
		
		EnhancedFile efile	=	new EnhancedFile (fileName) ;
		
		m_fileName		=	efile.getStandardName (true,
							                           false) ;
		
	}
	
	@Override
	public void localPerform() throws PssInternalException
	{
		File f	=	new File (m_fileName) ;
		
		f.delete () ;
		
		// The result of delete() is ignored and only existence afterwards is checked, so a file
		// that was already absent counts as deleted.
		if (f.exists ())
		{
			handleTacBypass () ;
		}
	}
	
	private boolean isTacFile ()
	{
		// Case-insensitive match: a name containing "/je-jdbc" anywhere, or ending in ".tac",
		// qualifies.
		if (
	    EnhancedString.lower(m_fileName).
	    indexOf ("/je-jdbc")
		!=
		-1
			)
		{
			return true ;
		}
		else if (
			EnhancedString.lower (
			   m_fileName).endsWith (".tac")
		)	
		{
			return true ;	
		}
		else
		{
			return false ;	
		}
		
	}
	
	private boolean createIndicationFile () throws PssInternalException
	{
		// A name with no dot yields false, which makes handleTacBypass throw; the dot position
		// itself is not used further.
		int pos	=	m_fileName.lastIndexOf (".") ;
		
		if (pos	==	-1)
		{
			return false ;
		}
		else
		{
			// The suffix is appended to the full name, so "/a/b.tac" gives
			// "/a/b.tac.harvester_failure".
			String indicationFile	=	
				m_fileName						+
				".harvester_failure" ;
			
			try
			{   
				new FileOutputStream (
					indicationFile
					).close () ;
			}
			catch (Exception e)
			{
				return false ;
			}
			
			HarvesterLogger.logConfig (

		        "tac bypass invoked" +
		        " for file (" + m_fileName + ")"	
			);
			
			return true ;
		}
	}
	
	private void handleTacBypass () throws PssInternalException
	{
		// Short-circuit order matters: the marker file is only created for names isTacFile
		// accepts.
		if (isTacFile () &&
			createIndicationFile ()	
			)
		{
			return ;
		}
		else
		{
			throw new InfraException (
				null,
                "failed to delete file(" + m_fileName + ")"
				) ;
		}
	}
	
	@Override
	public Element toXml ()
	{
		Element request	=	new Element ("request") ;
								   
		request.setAttribute ("type", ID_PREFIX);
		
		request.addContent (
			new Element ("file-name").
				setText (m_fileName)
				);

		return request ;
	}
	
	@Override
	public boolean returnStream ()
	{
		return false ;
	}
	
	@Override
	public String getId ()
	{
		// Two requests for the same normalized name get equal ids, so the later one replaces the
		// earlier in Requests.
		return ID_PREFIX + m_fileName ;
	}
	
	@Override
	public boolean doneOK ()
	{
		return true ;
	}
}
