package com.sydalia.shared.lm;

import com.sydalia.shared.util.license.LC;
import com.sydalia.shared.util.license.LCCache;
import com.sydalia.shared.util.license.LCServerData;
import com.sydalia.shared.util.license.LCUtils;
import com.sydalia.shared.util.license.LM;

import com.sydalia.shared.communication.ClientData;
import com.sydalia.shared.communication.ClientRequestor;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Document;

/**
 * Checks a license using the local cache, falling back to the license
 * manager. Optional parameters: 1. unique key - used in installations with
 * different instances of same product on the same server; 2. server name or
 * server data - the server the license is checked for (if it is the local
 * server, the local host data is used)
 */
public class LCClient {
	private static final int NORMAL_CACHE_PERIOD = 4; // 4 days in work
	private static final int GRACE_CACHE_PERIOD = 7; // a week when the LM is unreachable

	private boolean valid = false;
	private LC checkedLicense;
	private String cacheKey = null; // for multi instances of same server &
									// products
	private long remoteTime = 0;

	/**
	 * This single cache is shared by every client. getFromCache sets this client's key before each
	 * use.
	 */
	private static LCCache cache = new LCCache();

	// local client - normal check, local server
	public LCClient(String product, String installation, String feature)
			throws PssInternalException {
		this.checkedLicense = new LC(product, installation, feature);
	}

	public LCClient(String product, String installation, String feature,
			String serverName) throws PssInternalException {
		// A named server that equals the local name, ignoring case, is checked with the local host
		// data.
		checkedLicense = localServerCheck(serverName, product, installation,
				feature);
		if (checkedLicense == null)
			checkedLicense = new LC(product, installation, feature, serverName);
	}

	public LCClient(String product, String installation, String feature,
			LCServerData server) throws PssInternalException {
		checkedLicense = localServerCheck(server.toString(), product,
				installation, feature);
		if (checkedLicense == null)
			checkedLicense = new LC(product, installation, feature, server);
	}

	private LC localServerCheck(String serverName, String product,
			String installation, String feature) throws PssInternalException {
		if (isLocal(serverName))
			return new LC(product, installation, feature);
		return null;
	}

	/**
	 * The name comparison ignores case.
	 */
	private boolean isLocal(String serverName) throws PssInternalException {
		String localServerName;
		try {
			localServerName = new SiteConfigParms().getLocalName();
		} catch (CommunicationException e) {
			throw new InfraException(e, "cannot get local server name");
		}
		if (serverName.equalsIgnoreCase(localServerName))
			return true;
		return false;
	}

	public void setUniqueKey(String key) {
		cacheKey = key;
	}

	/**
	 * Epoch milliseconds used for the date checks. 0 means the local clock.
	 */
	public void setRemoteTime(long milisecSince1970) {
		remoteTime = milisecSince1970;
	}

	public boolean isValid() throws PssInternalException {
		// The cache short-circuits only when an unexpired entry exists and validates. A missing or
		// invalid entry still goes to the LM.
		if (getFromCache(NORMAL_CACHE_PERIOD) && valid)
			return true;

		sendToLM();
		return valid;
	}

	private boolean getFromCache(int cacheTTL) throws PssInternalException {
		cache.setKey(cacheKey);
		if (cache.getData(checkedLicense, cacheTTL, remoteTime)) {
			valid = checkedLicense.isValid();
			return true;
		} else
			return false;
	}

	// asks the LM for the license and caches the answer; if the LM cannot be
	// reached, falls back to the cache with the grace period
	private void sendToLM() throws PssInternalException {
		try {
			ClientData data = new ClientData(checkedLicense.toDocument());
			ClientRequestor requestor = new ClientRequestor("in-lm", "/main");
			data = requestor.sendAndReceive(data);
			Document result = data.getReturnedXml();
			LCUtils.checkElementError(result.getRootElement());
			// The LM's answer replaces checkedLicense, so caching and validity use the returned
			// licenses.
			checkedLicense = new LC(result);
		} catch (CommunicationException e) {
			// Only a CommunicationException falls back to the cache, and it uses the longer grace
			// period.
			LCLogger.logWarning(e, "1001301");
			// if going to the lm is not working - keep on with the cache
			if (!getFromCache(GRACE_CACHE_PERIOD))
				throw new InfraException(e,
						"unable to get license from cache or from i3fp, see logs");
			return;
		}
		// lm returned something - enter to cache
		cache.addLicense(checkedLicense, remoteTime);
		// read the cache - from cache to get the correct caching time
		getFromCache(NORMAL_CACHE_PERIOD);
	}
}
