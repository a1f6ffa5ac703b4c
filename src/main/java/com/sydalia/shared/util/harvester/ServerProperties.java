package com.sydalia.shared.util.harvester;

import java.util.Comparator;

/**
 * One server and one set of harvest properties for it. A server with several source folders comes
 * as several entries; equality and the order (as a Comparator) go by server name only, so sorting
 * brings a server's entries together.
 */
public class ServerProperties implements Comparator<Object> {
	private String            m_serverName;
	private int               m_retriesNum;
	private HarvestProperties m_properties;

	/**
	 * Only for use as a Comparator.
	 */
	public ServerProperties() {
	}

	/**
	 * @param nonUpgradedServerDeleteOnly non-zero for a server that was not upgraded
	 */
	public ServerProperties(String serverName, int nonUpgradedServerDeleteOnly, int retriesNum, String sourcePath,
			String destinationPath, String dataPostfix, String stampPostfix, int maxFilesInFolder) {
		m_serverName = serverName;
		m_retriesNum = retriesNum;
		m_properties = new HarvestProperties(sourcePath, destinationPath, dataPostfix, stampPostfix, maxFilesInFolder,
				nonUpgradedServerDeleteOnly != 0);
	}

	public String getServerName() {
		return m_serverName;
	}

	public int getRetriesNum() {
		return m_retriesNum;
	}

	public HarvestProperties getProperties() {
		return m_properties;
	}

	@Override
	public int compare(Object first, Object second) {
		return ((ServerProperties)first).m_serverName.compareTo(((ServerProperties)second).m_serverName);
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ServerProperties)) {
			return false;
		}
		String otherName = ((ServerProperties)other).m_serverName;
		return m_serverName == null ? otherName == null : m_serverName.equals(otherName);
	}

	@Override
	public int hashCode() {
		return m_serverName == null ? 0 : m_serverName.hashCode();
	}
}
