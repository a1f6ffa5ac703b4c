/*
 * Serves a list of log files. It discards the request body, then writes a text reply with a
 * success header and one "+LOG" line for each non-zip file in logs and logs/sts/statistics whose
 * name starts with a known prefix.
 */
package com.sydalia.infra.i3focalpoint;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.streams.EnhancedInputStream;
import com.sydalia.shared.util.streams.EnhancedOutputStream;
import com.sydalia.shared.util.string.EnhancedString;

import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;

public class ListLogs implements ServerClassInterface
{
	public static final String SERVICE_ID = "in-list-i3fp-logs";
	/**
	 * The map is per instance and filled on each request. Because put replaces existing keys,
	 * repeated requests do not add duplicates.
	 */
	private Hashtable<String, String> prefixes = new Hashtable<String, String>();
	public static final String LOG_FOLDER = "logs";
	public static final String STS_LOG_FOLDER = "logs" + File.separator + "sts" + File.separator + "statistics";
	
	public void serverClassFunction(ServerClassDataInterface data) throws PssInternalException
	{
		EnhancedInputStream enhancedInputStream = new EnhancedInputStream(data.getInputStream()); 
		// The request body is read to the end and ignored before the reply is written.
		enhancedInputStream.copyToNull();
		
		String list = doWork();
		
		EnhancedOutputStream fileSender = new EnhancedOutputStream(data.getOutputStream());
		fileSender.write(list);
	}

	private String doWork()
	{
		initPrefixes();
		String ret = makeOKResult();
		ret += getLogsList();
		return ret;
	}
	
	private void initPrefixes()
	{
		prefixes.put("in.i3fp",             "21221");
		prefixes.put("psin_i3",             "21221");
		prefixes.put("infra",               "21221");
		prefixes.put("psin_",               "21221");
		prefixes.put("gui",                 "21221");
	}
	
	private String makeOKResult()
	{
		return "+SUCCESS\n+ START\n";
	}
	
	private String getLogsList()
	{
		File logs = new File(LOG_FOLDER);
		// listFiles returns null when the folder is missing or is not a directory. That folder
		// then adds no lines, and the reply is still sent.
		File[] logFiles = logs.listFiles();
		
		String ret = "";
		if(logFiles != null)
		{
			for(int i=0; i<logFiles.length; i++)
			{
				ret += analyzeFile(logFiles[i].getName());
			}
		}
		
		logs = new File(STS_LOG_FOLDER);
		logFiles = logs.listFiles();
		
		if(logFiles != null) 
		{
			for(int i=0; i<logFiles.length; i++)
			{
				// This folder's path is passed explicitly, so each line shows the sts statistics
				// location rather than the plain logs folder.
				ret += analyzeFile(STS_LOG_FOLDER, logFiles[i].getName());
			}
		}
		
		return ret;
	}
	
	private String analyzeFile(String fileName)
	{
		return analyzeFile(LOG_FOLDER, fileName);
	}
	
	private String analyzeFile(String folderName, String fileName)
	{
		String prefix = getPrefix(fileName);
		
		if(prefix == null)
			return "";
		
		if(isZipFile(fileName))
			return "";
		
		String name = prefixes.get(prefix);
		
		// For a file "infra.log" in the logs folder, on a system whose separator is "/", the line
		// reads "+LOG 21221 : logs/infra.log".
		return "+LOG " + name + " : " + folderName + File.separator + fileName + "\n";
	}
	
	private boolean isZipFile(String name)
	{
		if(EnhancedString.lower(name).endsWith(".zip"))
			return true;
		
		return false;
	}
	
	private String getPrefix(String name)
	{
		// Hashtable iteration order is unspecified, so the first matching key can vary. For
		// "psin_i3fp.log", either "psin_i3" or "psin_" may match. Every key maps to the same
		// value, so the output line is the same either way.
		Iterator<String> it = prefixes.keySet().iterator();
		String key;
		
		while(it.hasNext())
		{
			key = it.next();
			if(name.startsWith(key))
				return key;
		}
		
		return null;		
	}
}
