/*
 * Produces sequential file names of the form prefix, underscore, then a zero-padded number and the
 * extension. The number is per-instance state: every getFileName call, including each
 * getDataFileName call, takes the next number. getSignFileName only swaps the extension of an
 * existing name, so a signature name pairs with its data file without taking a number.
 */
package com.sydalia.api.dataloader.outputmanager;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.Configurable;
import com.sydalia.shared.util.string.EnhancedString;

/**
 * Ignores the key record. Each name is the lowercased prefix plus a running number of at least five digits.
 */
public class DefaultUpgradeFileNameBuilder implements FileNameBuilder,Configurable
{
	protected final String FIELD_SEPARATOR = "_";
	
	protected String m_signatureFileExt;
	
	protected String m_dataFileExt;
	
	protected String m_fileNamePrefix;
	
	/**
	 * Starts at 0 (the field default in the no-arg constructor), so the first generated name uses
	 * 00001.
	 */
	protected int m_fileNameNumerator;

	public DefaultUpgradeFileNameBuilder()
	{
	}

	public DefaultUpgradeFileNameBuilder(String signatureFileExt, String dataFileExt)
	{
		m_signatureFileExt = signatureFileExt;
		m_dataFileExt = dataFileExt;
		m_fileNameNumerator = 0;
	}
	
	public void init(Conf conf)
	{
		m_signatureFileExt = conf.getString("signature-file-ext"); 
		m_dataFileExt = conf.getString("data-file-ext");
		m_fileNamePrefix  = EnhancedString.lower(conf.getString("file-name-prefix",""));
		m_fileNamePrefix  = EnhancedString.lower(conf.getString("file-name-prefix",""));
		if (!m_fileNamePrefix.equals("")) 
		{
			// The separator is added only when a prefix is configured, so an empty prefix gives
			// names such as "00001.dat".
			m_fileNamePrefix += FIELD_SEPARATOR;
		}
	}

	public String getFileName(Record keyRecord,String fileExt)
	{
		String fileName = m_fileNamePrefix;
		fileName += getStringNumber();
		fileName += "."+fileExt;
		return fileName;
	}

	public String getDataFileName(Record keyRecord)
	{
		return getFileName(keyRecord,m_dataFileExt);
	}

	/**
	 * Does not advance the counter; "in_00007.dat" with "dat" and "sig" becomes "in_00007.sig".
	 */
	public String getSignFileName(String fileName)
	{
		return fileName.substring(0,fileName.length()-m_dataFileExt.length())+m_signatureFileExt;
	}

	protected String getFileName(String fileName,String srcExt,String dstExt)
	{
		return fileName.substring(0,fileName.length()-srcExt.length())+dstExt;
	}

	public String getSignatureFileExt() {
		return m_signatureFileExt;
	}

	public String getDataFileExt() {
		return m_dataFileExt;
	}

	// next file number, zero-padded to five digits
	private String getStringNumber() 
	{
		m_fileNameNumerator++;
		char[] ret = String.valueOf("00000").toCharArray();
		char[] digits = String.valueOf(m_fileNameNumerator).toCharArray();
		// Numbers longer than five digits, from 100000 up, are returned as they are, with no
		// padding.
		if (digits.length > ret.length)
		{
			return new String(digits);
		}
		for (int i=0; i<digits.length; i++)
		{
			// Right-aligns the digits, so 42 gives "00042". Values above 99999 are returned
			// unpadded before this loop.
			ret[5-digits.length+i] = digits[i]; 
		}
		return new String(ret);
	}
}
