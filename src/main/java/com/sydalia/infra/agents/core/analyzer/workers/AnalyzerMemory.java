/*
 * Checks that the machine has at least the configured amount of free physical memory. When it does
 * not, it adds a message with the server name and the free and required sizes. Free memory is read
 * in kilobytes from "wmic os get FreePhysicalMemory" on Windows or from vmstat output on other
 * systems, and the raw output is logged at fine level. m_retries limits repeated Windows attempts
 * and is reset at the start of each analysis.
 */
package com.sydalia.infra.agents.core.analyzer.workers;

import com.sydalia.infra.agents.AgentsLogger;
import com.sydalia.shared.util.command.CommandDynamicBufferStdHandles;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.os.LocalOsDetails;
import com.sydalia.shared.util.time.EnhancedTime;
import com.sydalia.shared.util.ui.UiByteSize;
import com.sydalia.shared.util.ui.UiMessage;

public class AnalyzerMemory extends AbstractRemoteIvpAnalyzer
{
	//---------------------------------------------------------------------------
	private static final String FREE_PHYSICAL_MEMORY = "FreePhysicalMemory";
	
	//---------------------------------------------------------------------------
	private int m_retries;
	
	//---------------------------------------------------------------------------
	@Override
	public void analyzeOnLocalMachine() throws PssInternalException
	{
        long freeMemoryKb = -1;
        
        m_retries = 0;
        
        if (new LocalOsDetails().isWindowsMachine())
		{
			freeMemoryKb = getFreeMemoryWindows();
		}
		else
		{
			freeMemoryKb = getFreeMemoryUnix();
		}
        
        long requiredMemoryMb = getSettings().getSettingLong("required-memory-mega", true);
        
        // Compared in kilobytes: required-memory-mega 512 means at least 524,288 KB must be free.
        if (freeMemoryKb >= requiredMemoryMb * 1024)
        {
        	return;
        }

        // Converted to bytes, the same unit as the required value passed to UiByteSize below.
        freeMemoryKb *= 1024;
        UiMessage uiMessage = new UiMessage(11553, "not enough memory");
    	uiMessage.setParameter("server", getAgent().getServer().getName());
        uiMessage.setParameter("free", UiByteSize.getText(freeMemoryKb));
        uiMessage.setParameter("required", UiByteSize.getText(requiredMemoryMb * 1024 * 1024));
        addMessage(uiMessage);
	}
	
	//---------------------------------------------------------------------------
	private long getFreeMemoryUnix() throws PssInternalException
	{
		String getFreeMemoryCommand = "vmstat";
		
		CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(getFreeMemoryCommand);
		command.run();
		
		String result = command.getAllResult();
		writeResultToLog(getFreeMemoryCommand,result);
		
		String indication = "fre";

		if (!result.contains(indication))
		{
			InfraException reason = new InfraException(null,"unable to find free incication in result: " + result);
			throw(reason);
		}

		int freIndex = result.indexOf(indication);
		String[] split = result.split("\n");
		for (int i=0;i<split.length;i++)
		{
			String line = split[i];
			// Finds the first line containing "fre", which is the vmstat header, and takes the
			// line after it as data, keeping the column where "fre" starts. If the header is the
			// last line there is no data line, and the method throws.
			freIndex = line.indexOf(indication);
			if (freIndex == -1)
			{
				continue;
			}
			
			if (i == split.length-1)
			{
				InfraException reason = new InfraException(null,"unable to find fre indication line in result " + result);
				throw(reason);
			}

			result = split[i+1];
			break;
		}
		
		// From that column on the data line, steps left to the space before the value, then takes
		// the text up to the next space and trims it. This relies on the value lining up under its
		// header column; a non-numeric token makes parseLong throw.
		while(result.charAt(freIndex) != ' ')
		{
			freIndex--;
		}
		result = result.substring(freIndex,result.indexOf(" ",freIndex+1)).trim();
		
		return (Long.parseLong(result));
	}

	//---------------------------------------------------------------------------
	private long getFreeMemoryWindows() throws PssInternalException
	{
		String windowsCommand = "wmic os get FreePhysicalMemory";
		
		CommandDynamicBufferStdHandles command = new CommandDynamicBufferStdHandles(windowsCommand);
		command.run();
		
		String result = command.getAllResult();
		writeResultToLog(windowsCommand,result);
		
		// wmic prints the header and then the value, so the value is whatever follows the header,
		// trimmed.
		int freeIndex = result.indexOf(FREE_PHYSICAL_MEMORY);
		if ((freeIndex == -1) || (freeIndex+FREE_PHYSICAL_MEMORY.length()>result.length()))
		{
			// When the header is missing, waits 5 seconds and calls itself again. After 5 retries
			// (6 attempts and about 25 seconds of waiting), it throws.
			if (m_retries < 5)
			{
				m_retries++;
				EnhancedTime.sleep(5000);
				
				return (getFreeMemoryWindows());
			}

			InfraException reason = new InfraException(null,"unable to analyze memory command result " + result);
			throw(reason);
		}
		
		result = result.substring(freeIndex+FREE_PHYSICAL_MEMORY.length()).trim();
		return (Long.parseLong(result));
	}

	//---------------------------------------------------------------------------
	private void writeResultToLog(String command, String result)
	{
		AgentsLogger.getLogger().fine("check memory with the following command: " + command + "\n" + "result: " + result);
	}
}
