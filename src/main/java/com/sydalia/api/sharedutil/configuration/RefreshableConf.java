package com.sydalia.api.sharedutil.configuration;

/**
 * A configuration that can be read again from its registry source. refresh replaces the content
 * only when the registry text changed since the last read.
 */
public class RefreshableConf extends Conf {
	public RefreshableConf(Conf c) {
		super(c);
		m_registryHash = hashCode();
	}

	/**
	 * Returns true when the content was replaced. A configuration that was not read from the
	 * registry never changes.
	 */
	public synchronized boolean refresh() {
		if (confSignature == null || confSignature.getAttribute(ATT_REGISTRY) == null) {
			return false;
		}
		Conf fresh = new Conf((org.jdom.Element)confSignature.clone(), m_registryHash);
		if (fresh.registryElemStr == null || !fresh.isChanged()) {
			return false;
		}
		m_elem = fresh.m_elem;
		registryElemStr = fresh.registryElemStr;
		m_registryHash = hashCode();
		return true;
	}
}
