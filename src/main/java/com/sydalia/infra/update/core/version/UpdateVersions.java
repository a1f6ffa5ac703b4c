/*
 * Holds the versions an update applies to, read from the manifest's versions element. It also
 * holds an optional target version, stored in that element's i3-version-upgrade attribute. An
 * update with a target counts as an upgrade. appliesTo treats an empty list as matching any
 * version, and toXml writes both the list and the target back in the shape the manifest
 * constructor reads.
 */
package com.sydalia.infra.update.core.version;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.EnhancedList;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.LinkedList;

import org.jdom.Element;

public class UpdateVersions extends LinkedList<UpdateVersion> {

	private static final String ELEMENT_VERSIONS = "versions";
	private static final String ELEMENT_I3_VERSION = "i3-version-upgrade";
	private UpdateVersion m_upgradeToVersion = null; //in case installation is an upgrade
	

	public UpdateVersions() {
	}
	
	public UpdateVersions(Element manifest) throws PssInternalException{
		 Element versions = XMLUtility.getChildMandatory(manifest, "versions");
		 
		String i3Version = versions.getAttributeValue(ELEMENT_I3_VERSION);
		if(i3Version != null){
			m_upgradeToVersion = new UpdateVersion(i3Version);
		}
		 
	     // Every child element is parsed as a version whatever its name, so any child whose text
	     // is not major.minor.release makes construction throw.
	     for (Object child : versions.getChildren()) {
		         Element childXml = (Element) child;
		         add(new UpdateVersion(childXml.getText()));
	     }
	}
	
	public void setI3UpgradeVersion(UpdateVersion i_version) {
		m_upgradeToVersion = i_version;
	}
	
	public UpdateVersion getI3UpgradeVersion() {
		return m_upgradeToVersion;
	}
	
	public boolean isUpgrade() {
		if(m_upgradeToVersion == null) return false;
		return true;
	}

	public Element toXml(){
		Element versions = new Element(ELEMENT_VERSIONS);

		if(m_upgradeToVersion != null){
			versions.setAttribute(ELEMENT_I3_VERSION,m_upgradeToVersion.toString());
		}
		
		for(UpdateVersion version:this){
			versions.addContent(version.toXml());
		}
		
		return versions;
	}

	/** returns true if this update applies to the provided version*/
	public boolean appliesTo(UpdateVersion i_version) {
		if(size() == 0) return true; //if no limit, then applies to all
		// Membership uses UpdateVersion.equals, which compares the text, so '5.01.0' does not
		// match '5.1.0'.
		if(contains(i_version)) return true; //if one of versions, then applies as well.
		return false;
	}
	
	@Override
	public String toString() {
		return new EnhancedList<UpdateVersion>(this).toNiceString();
	}

	
	/** returns complete version if specified */
	public String getCdVersion(){
		// Null when the update is not an upgrade.
		if(m_upgradeToVersion == null) return null;
		return m_upgradeToVersion.toString();
	}
}
