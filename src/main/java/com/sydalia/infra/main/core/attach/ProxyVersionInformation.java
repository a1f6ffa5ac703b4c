/*
 * Holds the version data exchanged during attach: a main server version, the updates that block
 * attach, and whether any server is below 9.0.0. The no-argument constructor gathers these from
 * the local ServersVersions and KnownUpdates so they can be sent with toXml. The Element
 * constructor parses a received record and checks it against the local side. It throws an
 * InfraException with an error number and parameters when the version is below 8.7.0 or compares
 * equal to 9.0.0, is newer than the local main server, or lists updates that are unknown or not
 * installed on all of the proxy's servers.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesIds;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.version.ServerVersion;
import com.sydalia.infra.update.core.version.ServersVersions;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class ProxyVersionInformation
    {
    private static final String ROOT = "version-info";
    private static final String I3_VERSION = "i3-version";
    private static final String HAS_LOWER_THAN_V9 = "has-lower-than-v9";

    private UpdateVersion m_version;
    private UpdatesIds m_proxyUpdates = new UpdatesIds();
    private boolean m_hasLowerThanV9;

    public ProxyVersionInformation() throws PssInternalException
	{
	ServersVersions version = new ServersVersions();

	m_version = version.getMainServerVersion();
	m_proxyUpdates = KnownUpdates.getInstance().getBlockAttachUpdates();
	m_hasLowerThanV9 = false;
	// The loop stops at the first server below 9.0.0; a server at exactly 9.0.0 does not set the
	// flag.
	UpdateVersion v9 = new UpdateVersion("9.0.0");
	for (ServerVersion server : version.getServers())
	    {
	    if (server.getVersion().isLowerThan(v9))
		{
		m_hasLowerThanV9 = true;
		break;
		}
	    }
	}

    public ProxyVersionInformation(Element xml) throws PssInternalException
	{
	if (!xml.getName().equals(ROOT))
	    xml = xml.getChild(ROOT);

	// get version string and store as a version
	String versionString = XMLUtility.getChildTextMandatory(xml, I3_VERSION);
	// Example: "8.7.2" skips reading the flag element and sets the flag to true, then passes the
	// version checks. "8.6.0" is rejected by validateNotTooLow with error 11757.
	m_version = new UpdateVersion(versionString);

	// the flag is read only from version 9.0 on; older versions are lower than 9 themselves
	UpdateVersion v9 = new UpdateVersion("9.0.0");
	// The checks run in order: version floor, then main-server ceiling, then the update list. A
	// record with a rejected version therefore throws before its update list is parsed.
	if (m_version.isHigherOrEqualThan(v9))
	    m_hasLowerThanV9 = XMLUtility.getChildTextMandatoryAsBoolean(xml, HAS_LOWER_THAN_V9);
	else
	    m_hasLowerThanV9 = true;

	// validate we got a high enough version
	validateNotTooLow();

	// validate we got a version not higher than the main server
	validateNotHigher();

	// now load the updates data
	m_proxyUpdates = new UpdatesIds(xml);

	// validate the updates are properly installed
	validateUpdates();
	}

    public Element toXml() throws PssInternalException
	{
	Element root = new Element(ROOT);

	root.addContent(new Element(I3_VERSION).setText(m_version.toString()));
	// The flag is always written, so any record built here satisfies the parser's mandatory read
	// for versions 9.0.0 and later.
	root.addContent(new Element(HAS_LOWER_THAN_V9).setText(Boolean.toString(m_hasLowerThanV9)));
	root.addContent(m_proxyUpdates.toXml());

	return root;
	}

    private void validateUpdates() throws PssInternalException
	{
	// find all updates associated with attach that are not yet installed
	KnownUpdates knownUpdates = KnownUpdates.getInstance();
	UpdatesIds notInstalled = new UpdatesIds();
	for (UpdateId proxyUpdateId : m_proxyUpdates)
	    {
	    Update update = knownUpdates.getUpdate(proxyUpdateId, false);
	    // An update id that KnownUpdates does not recognize counts as not installed, so it also
	    // blocks attach.
	    if(update == null || !update.isInstalledOnAllProxysServers())
		notInstalled.add(proxyUpdateId);
	    }

	// nothing to do
	if (notInstalled.size() == 0)
	    return;

	InfraException e = new InfraException(null, "cannot attach since update installation is required");
	e.setErrorNumber(11723);
	// All missing ids go into one exception rather than failing on the first one.
	e.setParameter("updates", new EnhancedSet(notInstalled).toNiceString());
	throw e;
	}

    private void validateNotHigher() throws PssInternalException
	{
	UpdateVersion mainServerVersion = new ServersVersions().getMainServerVersion();
	// Equal versions pass; only a proxy version strictly above the local main server's version is
	// rejected.
	if (mainServerVersion.isLowerThan(m_version))
	    {
	    InfraException e = new InfraException(null, "cannot attach to higher version");
	    e.setErrorNumber(11722);
	    e.setParameter("main-version", mainServerVersion.toString());
	    e.setParameter("proxy-version", m_version.toString());
	    throw e;
	    }
	}

    private void validateNotTooLow() throws PssInternalException
	{
	UpdateVersion lowestSupportedVersion = new UpdateVersion("8.7.0");
	UpdateVersion unsupportedVersion = new UpdateVersion("9.0.0");

	// Example: 8.6.9 fails the first test and 9.0.0 fails the second, while 8.7.0 and 9.0.1 pass.
	// The exception reports 8.7.0 as the required version.
	if (m_version.isLowerThan(lowestSupportedVersion) || m_version.equals(unsupportedVersion))
	    {
	    InfraException e = new InfraException(null, "not supported for attach to this version");
	    e.setErrorNumber(11757);
	    e.setParameter("proxy-version", m_version.toString());
	    e.setParameter("required-version", lowestSupportedVersion.toString());
	    throw e;
	    }
	}

    public boolean hasLowerThanV9()
	{
	return m_hasLowerThanV9;
	}

    public UpdateVersion getVersion()
	{
	return m_version;
	}
    }
