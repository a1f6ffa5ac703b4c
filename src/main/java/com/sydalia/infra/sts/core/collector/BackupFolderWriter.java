/*
 * Writes byte arrays as files into one backup folder, gated by the shared DiskSpace check. When
 * space is reported as enough, the file is written and DiskSpace's free-space figure is lowered by
 * the data length. Otherwise a warning is logged and nothing is written.
 */
package com.sydalia.infra.sts.core.collector;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.sts.StsLogger;

import java.io.FileOutputStream;

public class BackupFolderWriter 
{
	private String m_backUpFolder;
	
  
	public BackupFolderWriter(String backUpFolder ) throws PssInternalException 
	{
		m_backUpFolder = backUpFolder;
		
	}
	
	public String getFolder () {
		return m_backUpFolder;
	}
	public void writeData(byte[] data, String fileName) throws PssInternalException 
	{
		if(isEnoughDiskSpace())
		{
			writeDataToFile(data, m_backUpFolder + "/" + fileName);
			updateDiskSpace(data.length);
		}
		else
		{
			StsLogger.getCollector().warning("1001323","Not enough disk space", new String[]{m_backUpFolder, DiskSpace.getRequiredDiskSpaceDescription(), DiskSpace.getFreeDiskSpaceDescription()});
		}
	}

	private void writeDataToFile(byte[] data,String fileName) throws PssInternalException 
	{
		try
		{
			// Write errors are logged, not thrown, so a caller such as a queue backup goes on to
			// its next unit.
			try (FileOutputStream fo = new FileOutputStream(fileName))
			{
		        fo.write(data);
			}
		}
		catch(Exception e)
		{
			 StsLogger.getCollector().warning("1001324", 
					 	"Unable to write file " + fileName + " to " + getFolder(), new String[]{fileName,getFolder()},e);
		}
	}
	
	 public boolean isEnoughDiskSpace() throws PssInternalException 
	 {
		return DiskSpace.isEnoughDiskSpace(m_backUpFolder);
	 }
	
	private void updateDiskSpace(long bytes) 
	 {
			DiskSpace.decreaseFreeDiskSpace(bytes);
	 }
	
}
