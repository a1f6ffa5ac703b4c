package com.sydalia.infra.supportfiles.core;

import com.sydalia.infra.db.DbInstallation;
import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.components.types.ComponentInstallationType;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.jdom.Element;

/**
 * a set of files like *.bat.
 * this set is created for later decision about what files to get
 */
public class DataFile
{
	private DbServer m_server;
	private String m_fileWildCard;
	private String m_fileWildCardPrefix;
	private String m_fileWildCardSuffix;

	/**
	 * Builds the pattern from the element text, then substitutes %server%, %hostname% and
	 * %instance%. With a "target" attribute, the set belongs to the server of that installation
	 * instead of the current one.
	 */
	public DataFile(Element settings, Server server,String instanceName)
		throws PssInternalException
	{
		m_fileWildCardPrefix = null;
		m_fileWildCardSuffix = null;
		m_fileWildCard = settings.getText();
		if (!m_fileWildCard.startsWith("./"))
		{
			m_fileWildCard = "./" + m_fileWildCard;
		}
		m_fileWildCard = SupportUtil.replaceText(m_fileWildCard,"%server%",server.getDbServer().getName());
		m_fileWildCard = SupportUtil.replaceText(m_fileWildCard,"%hostname%",server.getHostName());
		m_fileWildCard = SupportUtil.replaceText(m_fileWildCard,"%instance%",instanceName);
		
		String target = settings.getAttributeValue("target");
		if (target == null){
			m_server = null;
		}
		else { 
			// The target is read as "product/installation": the text before the first '/' is the
			// product and the rest is the installation.
			String product = target.substring(0, target.indexOf('/'));
			String installation = target.substring(target.indexOf('/') + 1);
			ComponentInstallationType type = RegisteredProducts.getInstance().getTypes().getType(product, installation, true);
			
			DbInstallation dbInstallation = DbInstallation.loadByComponentInstallationType(server.getDbServer().getProxy() ,type, false, false);
			// If no installation is found, m_server stays null and the set is collected on the
			// current server.
			if (dbInstallation != null) {
				m_server = dbInstallation.getServer();
			}
		}
	}

	/**
	 * this is the place to hold any files that should never be downloaded by support
	 * @param fileName
	 * @return
	 */
	private boolean omitFile(String fileName)
	{
		// Lower-cased so that ".BAT" and ".Exe" are dropped too.
		String lower = EnhancedString.lower(fileName);

		if (lower.endsWith(".bat") ||
			lower.endsWith(".exe"))
		{
			return true;
		}

		return false;
	}
	
	/**
	 * Matches the pattern against the server's file names, then drops .bat and .exe files.
	 */
	public HashSet<String> collect(HashSet<String> allFiles)
	{
		HashSet<String> filesSet = getFilesSet(allFiles);
		return omitBadFiles(filesSet);
	}
	/**
	 * skip files that aren't good for support
	 * @param filesSet - maybe we found bat and text file at the same dir (the maybe are in parent directory from wild card)
	 * @return
	 */
	private HashSet<String> omitBadFiles(HashSet<String> filesSet)
	{
		Iterator<String> gotFiles = filesSet.iterator();
		HashSet<String> returnSet = new HashSet<String>();

		while (gotFiles.hasNext())
		{
			String file = gotFiles.next();

			if (!omitFile(file))
			{
				returnSet.add(file);
			}
		}
		return returnSet;
	}

	private HashSet<String> getFilesSet(HashSet<String> allFiles)
	{
		SupportLogger.fine("searching files for (" +
				   m_fileWildCard + ")");

		// Three modes: no '*' is an exact lookup, '**' anywhere is a prefix/suffix match across
		// directories, and a single '*' matches within one path segment.
		if (m_fileWildCard.indexOf("*") == -1)
		{
			//if we wildcard doesn't have *, then its only one file
			//check for it's existence, and we'll put it.
			//else, wouldn't add.

			HashSet<String> foundFiles = new HashSet<String> ();
			if (allFiles.contains(m_fileWildCard))
			{
				SupportLogger.fine("file for (" + m_fileWildCard + ") found(" +
							   m_fileWildCard + ")");
				foundFiles.add(m_fileWildCard);
			}
			return foundFiles;
		}
		if (m_fileWildCard.indexOf("**") == -1)
		{
			return collectForAstrik(allFiles, false);
		}
		return collectForAstrik(allFiles, true);
	}

	private HashSet<String> collectForAstrik(HashSet<String> allFiles, boolean doubleAstrik)
	{
		HashSet<String> foundFiles = new HashSet<String>();
		Iterator<String> files = allFiles.iterator();
		while (files.hasNext())
		{
			String file = files.next();

			if (checkFileForAstrik(file, doubleAstrik))
			{
				SupportLogger.fine("file for (" + m_fileWildCard + ") found(" + file + ")");
				foundFiles.add(file);
			}
		}
		return foundFiles;

	}

	/**
	 * splits the wild card into the part before the first * and the part after the last *.
	 */
	private void divideFilter()
	{
		// Computed once and cached. The pattern never changes after construction, and substring
		// never returns null, so a non-null suffix means it is already done.
		if (m_fileWildCardSuffix != null)
		{
			return; //was already checked
		}
		// so * and ** would work too
		m_fileWildCardPrefix = m_fileWildCard.substring(0, m_fileWildCard.indexOf("*"));

		m_fileWildCardSuffix = m_fileWildCard.substring(m_fileWildCard.lastIndexOf("*") + 1);
	}

	private boolean checkFileForAstrik(String fileName, boolean doubleAstrik)
	{
		if (doubleAstrik)
		{
			return checkForDoubleAstrik(fileName);
		}
		else
		{
			return checkForOneAstrik(fileName);
		}
	}

	private boolean checkForDoubleAstrik(String fileName)
	{
		divideFilter();

		if (fileName.startsWith(m_fileWildCardPrefix) &&
			fileName.endsWith(m_fileWildCardSuffix))
		{
			return true;

		}
		return false;
	}

	private boolean checkForOneAstrik(String fileName)
	{
		// StringTokenizer skips empty tokens, so "a//b" is treated like "a/b".
		StringTokenizer fileTok = new StringTokenizer(fileName, "/");
		StringTokenizer patternTok = new StringTokenizer(m_fileWildCard, "/");

		while (fileTok.hasMoreTokens() && patternTok.hasMoreTokens())
		{
			String currentFileWord = fileTok.nextToken();
			String currentPatternWord = patternTok.nextToken();
			if (!wordMatch(currentFileWord, currentPatternWord))
			{
				return false;
			}
		}
		//they have the same amount of words and they match
		if (fileTok.hasMoreTokens() | patternTok.hasMoreTokens())
		{
			return false;
		}
		return true;
	}

	private boolean wordMatch(String file, String pattern)
	{
		if (file.equals(pattern))
		  return true;
		// Only the first '*' in a segment is a wildcard; any later '*' is part of the literal
		// suffix.
		int pos = pattern.indexOf("*");
		if (pos == -1)
		  return false;

		String prefix = pattern.substring(0, pos);
		String suffix = pattern.substring(pos + 1);

		if (!file.startsWith(prefix))
		  return false;
		// The suffix is checked only on the text after the prefix, so the two cannot overlap:
		// "ab*ba" does not match "aba".
		String fileEnd = file.substring(prefix.length());
		if (!fileEnd.endsWith(suffix))
		  return false;

		return true;
	}


	/**
	 * hands this file set over to the handler of its target server
	 * @param allServers
	 * @param myServer
	 * @return true if the file set was moved to another server
	 * @throws PssInternalException
	 */
	public boolean handleCrossServers(Collection<ServerHandler>allServers, DbServer myServer)
		throws PssInternalException
	{
		// Returns true only when the set was handed to another handler; the caller then removes it
		// from its own list.
		if (m_server == null)
		{
			return false;
		}

		if (myServer.equals(m_server))
		  {
		  return false;
		  }

		ServerHandler target = getServer(allServers, m_server);
		if (target == null)
		  {
		  return false;
		  }

		Data data = new Data();
		data.append(this);
		target.addCrossServerData(data);
		return true;
	}

	private ServerHandler getServer(Collection<ServerHandler> allServers, DbServer myDbServer)
	{
		Iterator<ServerHandler> iterator = allServers.iterator();
		ServerHandler handler;
		while (iterator.hasNext())
		{
			handler = iterator.next();
			// The first handler whose DbServer is equal wins.
			if (handler.getDbServer().equals(myDbServer))
			{
				return handler;
			}
		}
		return null;
	}


}
