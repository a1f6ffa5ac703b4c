/*
 * Runs the named HSQL query "getI3ServersList", registers each returned row in the Topology as a
 * server with a listener installed, and stores the query's XML text as m_result. Before the query,
 * run marks the current thread through MainThread. A failure in the query itself reaches run,
 * which logs it and stores it in m_exception. A failure while reading the rows is only logged, and
 * the XML text is still returned.
 */
package com.sydalia.autodiscovery.engine.tasks;

import com.sydalia.autodiscovery.ADUtil;
import com.sydalia.autodiscovery.client.ADException;
import com.sydalia.autodiscovery.shared.util.ADLogger;
import com.sydalia.autodiscovery.topology.Topology;
import com.sydalia.infra.main.core.threads.MainThread;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class GetI3ServersTask extends ADTask
{
    
    
    
	public GetI3ServersTask()
    {
		
    }
	
	public void run()
	{
		    	 MainThread.setMainThread(true);
		        String i3ServersList = null;
		        try
		        {
		            i3ServersList = loadI3ServersList();
		            
		            
		          
		        }
		        catch(Throwable t)
		        {
		            ADLogger.focalLogger.log(Level.WARNING,"1005174", null,t);
		            // Stored so getResult rethrows it; m_result is set to null below.
		            m_exception = new ADException("1005158", null, 1,t);
		        }
		        m_result = i3ServersList;
		 }
	
	
	 /**
     * Loads servers that have i3 technology installed and registers them in the topology.
     * @return the xml response as a string
     */
    private String loadI3ServersList() throws ADException
    {
    	// rc stays empty if serialisation fails, so the warning below then logs empty text and the
    	// method returns it.
    	String rc = "";
        Document document = ADUtil.hsqlQuery("getI3ServersList");
        // This step sits outside the try, so a failure here goes to run's handler rather than to
        // the warning below.
        Element rootElement = document.getRootElement();
         try
         {
           
			XMLOutputter outputter = new XMLOutputter();
            rc = outputter.outputString(document);
            ADLogger.focalLogger.log(Level.CONFIG,"1005226",new Object[]{rc});
            List<Element> rowsList = XMLUtility.getChildren(rootElement.getChild("rowset"), "row");

            Topology topology = Topology.getInstance();


            for(int i =0 ; i < rowsList.size(); i++)
            {
                Element rowElement = rowsList.get(i);
                Element serverIdElement = rowElement.getChild("SERVER_ID");
                Element serverElement = rowElement.getChild("SERVER");
                Element portElement = rowElement.getChild("PORT");
                Element platformElement = rowElement.getChild("PLATFORM_FLAVOR");
                Element osElement = rowElement.getChild("PLATFORM_OS");
                Element bitsElement = rowElement.getChild("BITS");
                Element versionElement = rowElement.getChild("VERSION");
                String serverName = serverElement.getText();
                // A non-numeric SERVER_ID or PORT throws NumberFormatException, which ends the
                // loop at that row; rows handled before it stay registered.
                int serverId = Integer.parseInt(serverIdElement.getText());
                int port = Integer.parseInt(portElement.getText());
                String platformFlavor = platformElement.getText();
                String os = osElement.getText();
                String version = versionElement.getText();
                String bits = bitsElement.getText();
                // Any flavour equal to "unix" ignoring case, such as "UNIX", becomes "unix"; every
                // other value becomes "windows".
                if (platformFlavor.equalsIgnoreCase("unix"))
                {
                	platformFlavor = "unix";
                }
                else
                {
                	platformFlavor = "windows";
                }
                
				topology.i3ListenerInstalled(serverId,serverName, port,platformFlavor,os,version,bits);
            }

        }
        catch(java.lang.Exception e)
        {
        	
        	// Servers registered before the failure stay in the topology.
        	ADLogger.sharedlogger.log(Level.WARNING,"1005104", new Object[]{rc},e);
        }
        return rc;
    }

    public String toString()
    {
        return "GetI3ServersTask";
    }
   
}
