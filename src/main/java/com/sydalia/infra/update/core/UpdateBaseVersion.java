/*
 * Wraps one UpdateVersion so it can be shown as a parameter-bearing item. getParameters returns an
 * update-id made of the _base_ prefix and the version text, plus a localized description.
 * Equality, hash code and string form all come from the wrapped version alone, so two instances
 * with equal versions count as the same key in hash collections.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.parameters.list.InterfaceObjectWithParameters;
import com.sydalia.infra.update.core.version.UpdateVersion;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * update base version
 */
public class UpdateBaseVersion implements InterfaceObjectWithParameters {

	/** Base version update index */
	public static final String BASE = "_base_";
	
	/** base version */
	private UpdateVersion m_version;
	
	/**
	 * constructor
	 * 
	 * @throws PssInternalException
	 */
	public UpdateBaseVersion(UpdateVersion version) throws PssInternalException {
		m_version = version;
	}
	
	@Override
	public Parameters getParameters(Object configuration) throws PssInternalException {
		// The configuration object must be a UiLanguage; the cast fails for any other type.
		UiLanguage language = (UiLanguage) configuration;
		Parameters parameters = new Parameters();
		// For a version whose text is 9.0.1, the id reads _base_9.0.1.
		parameters.setParameter("update-id", BASE + m_version);
		parameters.setParameter("description", getVersionDescription(language, m_version));
		return parameters;
	}

	public static String getVersionDescription(UiLanguage language, UpdateVersion version) throws PssInternalException {
		// The method is static, so a description can be built without an instance. The version
		// text fills the 'version' parameter of message 21339, rendered in the given language.
		UiMessage message = new UiMessage(21339, "base version");
		message.setParameter("version", version.toString());
		return message.getText(language, false);
	}
	
	public UpdateVersion getVersion() {
		return m_version;
	}
	
	@Override
	public boolean equals(Object object) {
		// Delegates to the typed overload through a cast.
		return equals((UpdateBaseVersion) object);
	}
	
	public boolean equals(UpdateBaseVersion other) {
		return m_version.equals(other.m_version);
	}
        
	@Override
	public int hashCode() {
		// Matches equals, since both rely only on m_version.
		return m_version.hashCode();
	}

	@Override
	public String toString() {
		// Gives the same text that follows BASE in the update-id.
		return m_version.toString();
	}
}
