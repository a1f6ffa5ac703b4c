/*
 * Caches one crypt configuration per folder and install mode, read from crypt.xml, and wraps
 * request and response streams in the matching crypt stream. getInstance looks up the cache. It
 * drops the whole cache when the shared expiration file reports expiry, and rebuilds a single
 * entry once that entry's own expiry time has passed. Loading reads the reload attribute and picks
 * either the install-crypt element or the last still-valid crypt element. It keeps a copy of that
 * element's type-named child as the configuration and, for type aes, loads the key file.
 * produceInputStream and produceOutputStream then choose none, simple or aes from the stored type.
 */
package com.sydalia.infra.communication.core.streams.crypt;

import com.sydalia.shared.util.time.I3Time;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.time.ExpirationFile;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

public class CryptStreamFactory
{
	public static final String CONFIG_FILE_NAME="crypt.xml";
	public static final String CONFIG_FILE=CommunicationRootFolder.getFullPath("./infra/listener/etc/crypt/crypt.xml");
	public static final String CRYPT_TYPE_NONE="none";
	public static final String CRYPT_TYPE_SIMPLE="simple";
	public static final String CRYPT_TYPE_AES="aes";
	private static final String KEY_FILE="key-file";
	/**
	 * Replaced rather than cleared by clearCacheMemory. Every access goes through synchronized
	 * static methods.
	 */
	private static volatile HashMap<String,CryptStreamFactory> m_instances=new HashMap<String,CryptStreamFactory>();
	private static volatile ExpirationFile m_expirationFile=new ExpirationFile(CommunicationRootFolder.getFullPath("./infra/listener/etc/crypt_expires.txt"));
	private String m_type=null;
	private Element m_configuration=null;
	private long m_expiresTime;
	private long m_reloadPeriod=0;
	private AESKey m_aesKey;
	
	private CryptStreamFactory(String folder,boolean installMode) throws CommunicationException
	{
		try
		{
			loadCrypt(folder,installMode);
		}
		catch (Exception e)
		{
			throw new CommunicationException("cannot load crypt config file ("+folder+")",e);
		}
	}
	
	public synchronized static CryptStreamFactory getInstance() throws CommunicationException
	{
		try
		{
			if (m_expirationFile.isExpired()) clearCacheMemory();
			return getInstance(null,false);
		}
		catch (Exception e)
		{
			throw new CommunicationException("error getting instance",e);
		}
	}
	
	public synchronized static CryptStreamFactory getInstance(String folder,boolean installMode) throws CommunicationException
	{
		try
		{
			if (m_expirationFile.isExpired()) clearCacheMemory();
		}
		catch (Exception e)
		{
			throw new CommunicationException("error getting instance",e);
		}
			
		// A null folder becomes "null" in the key, so getInstance() and getInstance(null,false)
		// share the entry "false - null".
		String key=new Boolean(installMode)+" - "+folder;
		
		CryptStreamFactory instance=m_instances.get(key);
		if (instance!=null &&instance.isExpired()) instance=null;
		
		if (instance==null)
		{
			instance=new CryptStreamFactory(folder,installMode);
			m_instances.put(key, instance);
		}
		
		return instance;
	}
	private boolean isExpired()
	{
		if (I3Time.getTime()>m_expiresTime) return true;
		return false;
	}
	
	public long getReloadTime() throws CommunicationException
	{
		return m_reloadPeriod;
	}
	
	private void loadCrypt(String folder, boolean installMode) throws PssInternalException
	{
		String file;
		if (folder==null)
		{
			file=CONFIG_FILE;
		}
		else
		{
			file=folder+"/"+CONFIG_FILE_NAME;
		}
		XmlBuilder builder=new XmlBuilder(file);
		Element main=builder.getRoot();
		
		m_reloadPeriod=XMLUtility.getAttributeMandatoryAsLong(main, "reload"); 
		
		// Must be set before the crypt element is chosen, because useCryptOK lowers it to the
		// earliest expires value of any valid element. For example, reload 600 at time 1000 gives
		// 1600, and an element expiring at 1200 brings it down to 1200.
		m_expiresTime=m_reloadPeriod+I3Time.getTime();
		if (installMode)
		{
			chooseCryptInstall(folder,main);
		}
		else
		{
			chooseCryptRegular(folder,main);
		}
	}
	
	private void chooseCryptInstall(String folder, Element main) throws PssInternalException
	{
		Element crypt=main.getChild("install-crypt");
		if (crypt==null) throw new CommunicationException("cannot find install-crypt element in folder" + folder);
		loadCryptElement(folder,crypt);
	}
	
	private void chooseCryptRegular(String folder, Element main) throws PssInternalException
	{
		Element crypt=null;
		Iterator<?> crypts=main.getChildren("crypt").iterator();
		// Every element is checked, and a later valid one replaces an earlier one, so the last
		// valid crypt element in document order is used.
		while(crypts.hasNext())
		{
			Element xml=(Element)crypts.next();
			if (useCryptOK(xml))
			{
				crypt=(Element)xml.clone();
			}
		}
		if (crypt==null) throw new CommunicationException("no valid crypt found in folder "+folder);
		loadCryptElement(folder,crypt);
	}
	
	private boolean useCryptOK(Element crypt)
	{
		String expires=crypt.getAttributeValue("expires");
		// An element without expires is always valid and does not shorten the cache expiry.
		if (expires==null) return true;
		long expiresLong=new Long(expires).longValue();
		if (I3Time.getTime()<expiresLong)
		{
			if (expiresLong<m_expiresTime) m_expiresTime=expiresLong;
			return true;
		}
		return false;
	}
	
	private void loadCryptElement(String folder, Element main) throws PssInternalException
	{
		
		String cryptType=main.getAttributeValue("type");
		if (cryptType==null) throw new CommunicationException("missing crypt type in folder "+folder);
		Element cryptConf=main.getChild(cryptType);
		// The type attribute names the child that holds the settings; for example, type aes reads
		// the aes child. A missing child leaves m_configuration null.
		if (cryptConf!=null) cryptConf=(Element)cryptConf.clone();
		m_type=cryptType;
		m_configuration=cryptConf;
		if (m_type.equals(CRYPT_TYPE_AES)) loadAesKey(folder);
	}
	
	private void loadAesKey(String folder) throws PssInternalException
	{
		String fileName=m_configuration.getChildText(KEY_FILE);
		if (fileName==null) throw new CommunicationException("missing ("+KEY_FILE+") in crypt config file");
		
		// Without a folder, the key path resolves against the communication root. With a folder,
		// only the last path segment is kept, so "etc/crypt/k1.key" under folder "/inst" becomes
		// "/inst/k1.key".
		if (folder==null)
		{
			fileName=CommunicationRootFolder.getFullPath(fileName);
		}
		else
		{
			fileName=fileName.substring(fileName.lastIndexOf("/")+1);
			fileName=folder+"/"+fileName;
		}
		m_aesKey=new AESKey(fileName);			
	}
	
	public InputStream produceInputStream(InputStream in,String msgCode) throws CommunicationException
	{
		if (m_type.equals(CRYPT_TYPE_NONE)) return in;
		if (m_type.equals(CRYPT_TYPE_SIMPLE)) return new SimpleCryptInputStream(in,msgCode);
		if (m_type.equals(CRYPT_TYPE_AES)) return new AESInputStream(in,m_aesKey);
		throw new CommunicationException("uknown crypt type ("+m_type+")");
	}

	public OutputStream produceOutputStream(OutputStream out,String msgCode) throws CommunicationException
	{
		if (m_type.equals(CRYPT_TYPE_NONE)) return out;
		if (m_type.equals(CRYPT_TYPE_SIMPLE)) return new SimpleCryptOutputStream(out,msgCode);
		if (m_type.equals(CRYPT_TYPE_AES)) return new AESOutputStream(out,m_aesKey);
		throw new CommunicationException("uknown crypt type ("+m_type+")");
	}
	
	/**
	 * Drops every cached factory but leaves the expiration file untouched, unlike clearCache.
	 */
	private synchronized static void clearCacheMemory()
	{
		m_instances=new HashMap<String,CryptStreamFactory>();
	}
	
	public static synchronized void clearCache() throws PssInternalException
	{
		clearCacheMemory();
		m_expirationFile.clearCache(); 
	}
	
	public String getCryptId() throws CommunicationException
	{
		if (m_type.equals(CRYPT_TYPE_AES))
		{
			String id=m_configuration.getChildText(KEY_FILE);
			// Strips the directory and the last four characters, so "etc/crypt/k1.key" gives "k1".
			// Every type other than aes, including none, reports "simple".
			id=id.substring(id.lastIndexOf("/")+1,id.length()-4);
			return id;
		}
		return CRYPT_TYPE_SIMPLE;
	}
	
	public Element getCryptConfiguration() throws CommunicationException
	{
		return m_configuration;
	}

	public String getType()
	{
		return m_type;
	}
}
