package com.sydalia.infra.communication.sdk;

/**
 * Hands out the one communication SDK handler of this JVM, so all requests write to the same
 * SDK file.
 */
public class FactoryCommunicationSdk {
	private static CommunicationSdk m_sdk = null;

	public CommunicationSdk produce() {
		synchronized (FactoryCommunicationSdk.class) {
			if (m_sdk == null)
				m_sdk = new CommunicationSdk();
			return m_sdk;
		}
	}
}
