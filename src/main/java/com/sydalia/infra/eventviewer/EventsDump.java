package com.sydalia.infra.eventviewer;

import com.sydalia.pw.setup.components.RegisteredProductPw;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.util.xml.XmlAnswer;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * This class manages the dump of the events to a file.
 * The class is responsible for creation of the query, run it
 * and put it in the file.
 * 
 *
 */
public class EventsDump
{
	/**
	 * Since we are running only one thread - there is no new need for synchronization
	 */
	private boolean m_first = true;
	
	/**
	 * Ctor
	 */
	public EventsDump()
	{
	
	}
	
	/**
	 * Dump the data to a file with the given name
	 * @param fileName - the name of the file with the data. If the file exists 
	 * 		it will be overwritten.
	 * @param modeFull - if set to true - we dump all data, otherwise - only the delta - i.e.
	 * 		the events we have not dumped earlier.
	 */
	public void dump(String fileName, boolean modeFull)
		throws Exception
	{
		// An existing file is truncated.
		FileOutputStream out = new FileOutputStream(fileName);
		PrintStream print = new PrintStream(out);
		try
		{
			dump(print, modeFull);
			print.flush();
			out.flush();
		}
		finally
		{
			print.close();
			out.close();
		}
	}
	
	/**
	 * This method make sure that the PW is installed
	 * run the query 
	 * and prints the output to PrintStream (we will have FileOutputStream) 
	 * @param out
	 * @param modeFull
	 */
	private void dump(PrintStream out, boolean modeFull)
		throws Exception
	{
		//check if PW is installed
		if (!RegisteredProductPw.TYPE_FOCAL.isInstalledAnywhereInDb())
		{
			// The notice is written to the output rather than thrown, so the file is still
			// produced.
			out.println("PW is not installed - no events dump");
			return;
		}
		
		//get the query to get the data
		String queryName = "DumpEvents";
		// DumpEvents returns only the delta; DumpEventsFull returns all events.
		if (modeFull)
			queryName = "DumpEventsFull";
		
		QueriesBuilder query = new QueriesBuilder("pw", true);
		query.addPreDefinedRequest("1", queryName, null, null, 
				ParsEventFile.QUERY_FILE, null, null, null);
		
		//run the query
		
		Document doc = query.runRequestInFocal();
		
		//check for error
		Element result = doc.getRootElement();
		// An error at any level of the answer throws before any row is printed.
		XmlAnswer.checkNoErrorAllLevels(result);
		Iterator<?> rows = result.getChild("rowset").getChildren("row").iterator();
		while (rows.hasNext())
		{
			Element row = (Element)rows.next();
			
			//send the data to a file (a PrintStream)
			printRow(out, row);
		}
	}
	
	/**
	 * Printsa row to the PrintStream
	 * @param out
	 * @param row
	 */
    private void printRow(PrintStream out, Element row)
        throws Exception
    {
    	// The header is printed once per EventsDump instance, from the first row's column names. A
    	// later dump with the same instance gets no header, and an empty result gets none either.
    	if (m_first)
    	{
    		m_first = false;
    		Iterator<?> columns = row.getChildren().iterator();
    		while (columns.hasNext())
    		{
    			Element column = (Element)columns.next();
                out.print(column.getName() + "\t");
    		}
    		out.println();
    	}
		Iterator<?> columns = row.getChildren().iterator();
		
		while (columns.hasNext())
		{
			Element column = (Element)columns.next();
            // Values are tab-separated with a trailing tab. "$$$$$" marks the end of each row, so
            // rows stay separable even when a value contains newlines.
            out.print(column.getText() + "\t");
		}
		out.println("$$$$$");
    }
}
