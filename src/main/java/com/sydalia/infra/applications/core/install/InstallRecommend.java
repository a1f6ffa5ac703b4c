/*
 * Represents one install recommendation for a technology on a server and instance. It is built
 * from a database row and then merged with later rows that share the same technology, server and
 * instance. Each row's reason is kept in a map keyed by the reason's resource id. Rows with the
 * same reason id fold their source instances into one Reason, while rows with different ids stay
 * as separate entries. Identity, equality and hashing all come from one key string, which is how
 * the list class finds an existing entry to merge into. getParameters exposes the fields as list
 * parameters and builds the source description twice, once as HTML and once as single-line text.
 */
package com.sydalia.infra.applications.core.install;

import com.sydalia.infra.db.DbAppTier;
import com.sydalia.infra.db.DbInstallRecommend;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.UserPermissionsManager;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

import java.util.HashMap;

public class InstallRecommend implements InterfaceObjectWithParameters
{
	// Parameters
	public static final String INSTANCE					= "INSTANCE";
	public static final String SERVER					= "SERVER";
	public static final String TECHNOLOGY				= "TECHNOLOGY";
	public static final String TECHNOLOGY_NAME			= "TECHNOLOGY_NAME";
	public static final String SOURCE_DESCRIPTION		= "SOURCE_DESCRIPTION";

	/**
	 * Read from the source instance of the first reason at construction; reasons appended later
	 * never change it.
	 */
	private DbProxy 					m_proxy;
	private int							m_recommedId;
	private TechnologyCode				m_technology;
	private String						m_instanceName;
	private String						m_serverName;
	private HashMap<Integer, Reason>	m_reasons;				// Key: reason-id, data: Reason

	/**
	 * The first Reason is built before the proxy is set, because the proxy is read from that
	 * reason's source instance.
	 */
	public InstallRecommend(DbInstallRecommend dbInstallRecommend) throws PssInternalException
	{
		m_reasons 		 = new HashMap<Integer, Reason>();
		m_recommedId 	 = dbInstallRecommend.getId();
		m_technology 	 = dbInstallRecommend.getTechnology();
		m_serverName 	 = dbInstallRecommend.getServerName();
		m_instanceName 	 = dbInstallRecommend.getInstanceName();
		Reason reason = new Reason(dbInstallRecommend);
		m_proxy = reason.getSourceInstance().getProxy();
		addReason(reason);
	}

	/**
	 * The configuration argument is cast to UiLanguage, so callers must pass the language;
	 * InstallRecommends.print supplies it as the list configuration.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Parameters getParameters(Object configuration) throws PssInternalException
	{
		UiLanguage lang = (UiLanguage)configuration;
		Parameters parameters = new Parameters();
		parameters.setParameter("RECOMMED_ID",			m_recommedId);
		parameters.setParameter(TECHNOLOGY, 			m_technology);
		parameters.setParameter(SERVER, 				m_serverName);
		parameters.setParameter(INSTANCE, 				m_instanceName);
		parameters.setParameter(TECHNOLOGY_NAME,		m_technology.getResourceText(lang));
		// The same description is produced twice: SOURCE_DESCRIPTION carries HTML, which print
		// marks as CDATA, and the _TEXT variant carries plain text.
		parameters.setParameter(SOURCE_DESCRIPTION,		getReason(lang, true));
		parameters.setParameter(SOURCE_DESCRIPTION+"_TEXT",		getReason(lang, false));
		return parameters;
	}

	/**
	 * Wraps the combined reason texts in one message together with the instance, server and
	 * technology; in plain-text mode, newlines become spaces so the value stays on one line.
	 */
	private String getReason(UiLanguage lang, boolean html) throws PssInternalException
	{
		UiMessage message = new UiMessage(17991, "source instance is...");
		message.setParameter("instance-name",				m_instanceName);
		message.setParameter("instance-server-name",		m_serverName);
		message.setParameter("instance-technology",			m_technology);
		message.setParameter("reasons",						getReasons(lang, html));
		String string = message.getText(lang, html);
		if (!html)
		{
			EnhancedString s = new EnhancedString(string);
			string = s.replaceAll("\n", " ");
		}
		return string;
	}

	/**
	 * Renders one text per reason and joins them with the separator for the chosen format; reasons
	 * are visited in HashMap order, so their order in the text does not follow the order in which
	 * they were added.
	 */
	private String getReasons(UiLanguage lang, boolean html) throws PssInternalException
	{
		EnhancedSet<String> texts = new EnhancedSet<String>();
		for (Reason reason : m_reasons.values())
			texts.add(reason.getText(lang, html));
		return texts.toNiceString(UiMessage.getSeparator(html));
	}

	/**
	 * Plain-text summary naming the proxy, server, instance and localised technology name.
	 */
	public String getDescription(UiLanguage lang) throws PssInternalException
	{
		UiMessage message = new UiMessage(17996, "item description");
		message.setParameter("proxy", 		m_proxy.getAlias());
		message.setParameter("server", 		m_serverName);
		message.setParameter("instance", 	m_instanceName);
		message.setParameter("technology",	m_technology.getResourceText(lang));
		return message.getText(lang, false);
	}

	@Override
	public String toString()
	{
		return getKey();
	}

	/**
	 * Example: technology X, server srv1 and instance inst1 give the key "X srv1 inst1".
	 */
	public String getKey()
	{
		return m_technology + " " + m_serverName + " " + m_instanceName;
	}

	/**
	 * Delegates to the typed overload; equals and hashCode both go through getKey via toString, so
	 * the two stay consistent.
	 */
	@Override
	public boolean equals(Object obj)
	{
		return equals((InstallRecommend)obj);
	}

	public boolean equals(InstallRecommend rec)
	{
		return this.toString().equals(rec.toString());
	}

	@Override
	public int hashCode()
	{
		return this.toString().hashCode();
	}

	public DbProxy getProxy()
	{
		return m_proxy;
	}

	/**
	 * A null apptier means no filter and accepts the recommendation; otherwise one matching reason
	 * is enough.
	 */
	public boolean isMatchBySourceApptier(DbAppTier apptier) throws PssInternalException
	{
		if (apptier == null)
			return true;
		for (Reason reason : m_reasons.values())
			if (reason.isMatchBySourceApptier(apptier))
				return true;
		return false;
	}

	public boolean isMatchByTechnology(TechnologyCode technology)
	{
		if (m_technology.equals(technology))
			return true;
		return false;
	}
	
	/**
	 * Only the first reason of newRecommend is taken; InstallRecommends passes a freshly built
	 * recommendation, whose constructor gives it exactly one reason.
	 */
	public void append(InstallRecommend newRecommend)
	{
		Reason newReason = newRecommend.m_reasons.values().iterator().next();
		addReason(newReason);
	}

	/**
	 * With the same reason id, the new reason's source instance joins the existing Reason. With a
	 * new id, the reason is stored as its own entry. For example, two rows with the same id from
	 * instances A and B give one Reason that lists A and B.
	 */
	private void addReason(Reason newReason)
	{
		Reason existingReason = m_reasons.get(newReason.getResourceId());
		if (existingReason == null)
			m_reasons.put(newReason.getResourceId(), newReason);
		else
			existingReason.append(newReason);
	}

	/**
	 * Granted when the user may administer installs on at least one source instance of any reason.
	 */
	public boolean hasPermission(UserPermissionsManager userPermissionsManager) throws PssInternalException
	{
		for (Reason reason : m_reasons.values())
			if (reason.hasPermission(userPermissionsManager))
				return true;
		return false;
	}
}
