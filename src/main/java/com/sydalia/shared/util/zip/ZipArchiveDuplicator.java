package com.sydalia.shared.util.zip;

import com.sydalia.shared.exception.PssInternalException;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public class ZipArchiveDuplicator
{
	String m_outZipFile;
	String m_inZipFile;
	
	/**
	 * An empty list by default, so nothing is excluded.
	 */
	String[] m_exludeList = new String[]{};

	public ZipArchiveDuplicator(String sourceZipFile, String destinationZipFile)
	{
		this.m_inZipFile = sourceZipFile;
		this.m_outZipFile = destinationZipFile;
	}

	public void setExcludeList(String[] excludeList)
	{
		this.m_exludeList = excludeList;
	}
	
	public void duplicate() throws PssInternalException
	{
		byte[] buffer = new byte[1024];
		 
		try
		{
			ZipArchiveInputStream zin = new ZipArchiveInputStream(new FileInputStream(m_inZipFile));
			ZipArchiveOutputStream zout = new ZipArchiveOutputStream(new FileOutputStream(m_outZipFile));
			// Names are written in Cp437 when encodable. Other names fall back to UTF-8 with the
			// language flag and get Unicode extra fields.
			zout.setEncoding("Cp437");
			zout.setFallbackToUTF8(true);
			zout.setUseLanguageEncodingFlag(true);
			zout.setCreateUnicodeExtraFields(ZipArchiveOutputStream.UnicodeExtraFieldPolicy.NOT_ENCODEABLE);
		
			ZipArchiveEntry zipEntry = zin.getNextZipEntry();
			while(zipEntry != null)
			{
				String name = zipEntry.getName();
				// An entry is skipped when its name contains any exclude string as a substring.
				if (!excludeInSqlStandard(name))
				{
					ZipArchiveEntry newZipEntry = new ZipArchiveEntry(zipEntry);
					zout.putArchiveEntry(newZipEntry);
					int len;
					// zin.read returns only the current entry's data and stops at its end.
					while ((len = zin.read(buffer)) > 0)
					{
						zout.write(buffer, 0, len);
					}
				}
				zipEntry = zin.getNextZipEntry();
			}
			
			zin.close();
			zout.closeArchiveEntry();
			zout.close();
		}
		catch(Exception e)
		{
			throw new PssInternalException("Unable to produce " + m_outZipFile , e); 
		}
	}

	private boolean excludeInSqlStandard(String name)
	{
		for(String exlude : m_exludeList)
		{
			if(name.indexOf(exlude)>-1)
			{
				return true;
			}
		}
		
		return false;
	}
}
