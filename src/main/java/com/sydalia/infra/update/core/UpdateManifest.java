/*
 * Holds one update's manifest: versions, packages, filter, installer, prerequisites, three lists
 * of related update ids and a set of flags. It is built either by parsing a manifest element,
 * where any failure is wrapped in an InfraException naming the update, or from explicit values.
 * toXml writes everything back as a "manifest" element, and save prints that to manifest.xml and
 * clears the known-updates cache. deepClone round-trips through toXml and the parsing constructor,
 * and renameAll rewrites one update id across the id lists and prerequisites.
 */
package com.sydalia.infra.update.core;

import com.sydalia.infra.update.core.filter.FactoryUpdateFilter;
import com.sydalia.infra.update.core.filter.UpdateFilter;
import com.sydalia.infra.update.core.install.FactoryUpdateInstaller;
import com.sydalia.infra.update.core.install.UpdateInstaller;
import com.sydalia.infra.update.core.load.KnownUpdates;
import com.sydalia.infra.update.core.load.UpdatePackages;
import com.sydalia.infra.update.core.prerequisite.UpdatePrerequisites;
import com.sydalia.infra.update.core.version.UpdateVersions;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlPrinter;

import org.jdom.Element;

public class UpdateManifest {
	private static final String ELEMENT_CUMULATIVE_FOR = "cumulative-for";
	private static final String ELEMENT_CUMULATIVE_IN = "cumulative-in";
	private static final String ELEMENT_UPDATE = "update";
	private static final String ELEMENT_AUTO_SELECT = "auto-select";
	private static final String ELEMENT_HIDDEN = "hidden";
	private static final String ELEMENT_BLOCK_ATTACH = "block-attach";
	private static final String ELEMENT_BLOCK_ATTACH_ALL = "block-attach-all";
	private static final String ELEMENT_STAGING = "staging-packages";
	private static final String ELEMENT_COLLIDING = "colliding";
	private static final String ELEMENT_ROLLBACK_SUPPORT = "rollback-support";
	
	private static final String ELEMENT_I3FP_RESTART_TIMEOUT = "timeout";	
	private static final String ELEMENT_I3FP_RESTART = "i3fp-restart";
	
	private UpdateVersions m_versions;
	private UpdateFilter m_filter;
	private UpdateInstaller m_installer;
	private UpdatesIds m_cumulativeFor;
	private UpdatesIds m_cumulativeIn; //updates that contain this one
	private UpdatesIds m_colliding;
	private UpdatePrerequisites m_prerequisites;
	/**
	 * When false, m_i3fpRestartTimeout is not read from XML and keeps its default of 0.
	 */
	private boolean m_isI3fpRestart;
	private long m_i3fpRestartTimeout;
	private boolean m_isBlockAttach;
	/**
	 * Setting this also makes isBlockAttach return true.
	 */
	private boolean m_isBlockAttachAll;
	private boolean m_isRollbackSupport;
	private boolean m_isAutoStaging;
	private boolean m_isAutoSelect;
	private boolean m_isHidden;
	private UpdatePackages m_packages;
	
	private UpdateId m_updateId;

	/**
	 * Every exception thrown while parsing, runtime ones included, is rethrown as an
	 * InfraException carrying the update id.
	 */
	public UpdateManifest( UpdateId updateId, Element elemRoot ) throws PssInternalException{
		try {
			load(updateId, elemRoot);
		}catch(Exception e){
			
			throw new InfraException(e, "error loading update " +  updateId );
		}
	}
	
	/**
	 * Block-attach-all has no parameter here and stays false. Every object argument is
	 * dereferenced by toXml, so none may be null if the manifest is to be written or cloned.
	 */
	public UpdateManifest( UpdateId updateId, UpdateVersions updateVersions, UpdatePackages packages, UpdateFilter updateFilter, UpdateInstaller installer,UpdatePrerequisites prerequisites, UpdatesIds cumulativeFor,UpdatesIds cumulativeIn,UpdatesIds colliding, boolean isAutoStaging, boolean isBlockAttach,  boolean isi3fpRestart, long i3fpRestartTimout,  boolean isRollbackSupport, boolean isAutoSelect, boolean isHidden  ) throws PssInternalException{
		m_updateId = updateId;
		m_versions = updateVersions;
		m_packages = packages;
		m_filter = updateFilter;
		m_installer = installer;
		m_prerequisites = prerequisites;
		m_cumulativeFor = cumulativeFor;
		m_cumulativeIn = cumulativeIn;
		m_colliding = colliding;
		m_isAutoStaging=isAutoStaging;
		m_isBlockAttach=isBlockAttach;
		m_isI3fpRestart=isi3fpRestart;
		m_i3fpRestartTimeout = i3fpRestartTimout;
		m_isRollbackSupport=isRollbackSupport;
		m_isAutoSelect=isAutoSelect;
		m_isHidden=isHidden;

	}

	private void load( UpdateId updateId, Element elemRoot ) throws PssInternalException{
		m_updateId = updateId;
		m_versions = new UpdateVersions(elemRoot);
		m_packages = new UpdatePackages(elemRoot, updateId);
		m_filter = FactoryUpdateFilter.produceFromManifest(updateId, elemRoot );
		m_installer = FactoryUpdateInstaller.produce(elemRoot, updateId);
		m_prerequisites = new UpdatePrerequisites(elemRoot );
		m_cumulativeFor = new UpdatesIds(elemRoot, ELEMENT_CUMULATIVE_FOR );
		m_cumulativeIn = new UpdatesIds(elemRoot, ELEMENT_CUMULATIVE_IN );
		m_colliding = new UpdatesIds(elemRoot, ELEMENT_COLLIDING );
		
		// Defaults when an element is missing: staging true, block-attach false, block-attach-all
		// false, auto-select false, rollback true; hidden has no default and must be present.
		m_isAutoStaging = XMLUtility.getChildTextAsBooleanWithDefault(elemRoot, ELEMENT_STAGING, true);
		m_isBlockAttach = XMLUtility.getChildTextAsBooleanWithDefault(elemRoot, ELEMENT_BLOCK_ATTACH, false);
		m_isBlockAttachAll = XMLUtility.getChildTextAsBooleanWithDefault(elemRoot, ELEMENT_BLOCK_ATTACH_ALL, false);
		m_isAutoSelect = XMLUtility.getChildTextAsBooleanWithDefault(elemRoot, ELEMENT_AUTO_SELECT, false);
		m_isHidden = XMLUtility.getChildTextMandatoryAsBoolean(elemRoot, ELEMENT_HIDDEN);
		m_isRollbackSupport = XMLUtility.getChildTextAsBooleanWithDefault(elemRoot, ELEMENT_ROLLBACK_SUPPORT, true);
		// The restart element's presence alone turns restart on, and it must then hold a timeout.
		// Example: <i3fp-restart><timeout>300</timeout></i3fp-restart> gives true and 300, while
		// no element gives false and 0.
		Element elemI3Restart = elemRoot.getChild(ELEMENT_I3FP_RESTART);
		if ( elemI3Restart == null ) {
			m_isI3fpRestart = false;
		} else {
			m_isI3fpRestart = true;
			m_i3fpRestartTimeout = XMLUtility.getChildTextMandatoryAsLong(elemI3Restart, ELEMENT_I3FP_RESTART_TIMEOUT);
		}
	
	}
	

	public UpdatesIds getCumulativeFor(){
		return m_cumulativeFor; 
	}

	
	public void setCumulativeFor(UpdatesIds updatesIds){
		m_cumulativeFor=updatesIds;
	}
	public void setCumulativeIn(UpdatesIds updatesIds){
		m_cumulativeIn=updatesIds;
	}
	public void setColliding(UpdatesIds updatesIds){
		m_colliding=updatesIds;
	}
	public UpdatesIds getCumulativeIn() {
		return m_cumulativeIn;
	}

	public UpdatesIds getColliding() {
		return m_colliding;
	}

	
	public UpdatePrerequisites getPrerequisites(){
		return m_prerequisites;
	}
	
	public void setPrerequisites(UpdatePrerequisites prerequisites){
		m_prerequisites=prerequisites;
	}
	public UpdateFilter getFilter(){
		return m_filter;
	}
	
	public void setFilter(UpdateFilter filter){
		m_filter = filter;
	}
	
	
	public UpdateVersions getVersions(){
		return m_versions;
	}
	
	public void setVersions( UpdateVersions updateVersions){
		m_versions = updateVersions;
	}

	public boolean isAutoSelect() {
		return m_isAutoSelect;
	}

	public boolean isHidden() {
		return m_isHidden;
	}

	public boolean isAutoStaging() {
		return m_isAutoStaging;
	}

	public UpdateInstaller getInstaller() {
		return m_installer;
	}

	public boolean isBlockAttach(){
		// True if either flag is set, so block-attach-all implies block-attach.
		return (m_isBlockAttach || m_isBlockAttachAll);
	}

	public boolean isBlockAttachAll() {
		return m_isBlockAttachAll;
	}

	public void setBlockAttachAll( boolean isBlock ) {
		m_isBlockAttachAll = isBlock;
	}
	
	
	public boolean isRollbackSupport() {
		return m_isRollbackSupport;
	}

	
	public boolean isI3fpRestart() {
		return m_isI3fpRestart;
	}
	
	public long getI3fpRestartTimeout() {
		return m_i3fpRestartTimeout;
	}

	public void setAutoSelect(boolean value){
		m_isAutoSelect = value;
	}
	
	public void setHidden(boolean value){
		m_isHidden=value;
	}
	
	public void setAutoStaging(boolean value){
		m_isAutoStaging=value;
	}
	
	public void setBlockAttach(boolean value){
		m_isBlockAttach=value;
	}
	
	public void setRollbackSupport(boolean value){
		m_isRollbackSupport = value;
	}

	
	public void setInstaller(UpdateInstaller installer) {
		m_installer = installer;
	}

	
	public Element toXml() throws PssInternalException{
		Element manifest = new Element("manifest");
		manifest.addContent(m_filter.toXml());
		manifest.addContent(m_versions.toXml());
		manifest.addContent(m_packages.toXml());
		manifest.addContent(m_installer.toXml());
		manifest.addContent(m_prerequisites.toXml());
		manifest.addContent(m_cumulativeFor.toXml( ELEMENT_CUMULATIVE_FOR, ELEMENT_UPDATE));
		manifest.addContent(m_cumulativeIn.toXml( ELEMENT_CUMULATIVE_IN, ELEMENT_UPDATE));
		manifest.addContent(m_colliding.toXml( ELEMENT_COLLIDING, ELEMENT_UPDATE));
		// Every flag is written out explicitly, so reloading never falls back to load's defaults
		// and the mandatory hidden element is always present.
		manifest.addContent(new Element(ELEMENT_BLOCK_ATTACH).setText(Boolean.toString(m_isBlockAttach)));
		manifest.addContent(new Element(ELEMENT_BLOCK_ATTACH_ALL).setText(Boolean.toString(m_isBlockAttachAll)));
		manifest.addContent(new Element(ELEMENT_AUTO_SELECT).setText(Boolean.toString(m_isAutoSelect)));
		manifest.addContent(new Element(ELEMENT_HIDDEN).setText(Boolean.toString(m_isHidden)));
		manifest.addContent(new Element(ELEMENT_ROLLBACK_SUPPORT).setText(Boolean.toString(m_isRollbackSupport)));
		manifest.addContent(new Element(ELEMENT_STAGING).setText(Boolean.toString(m_isAutoStaging)));
		// Written only when restart is on, which matches load treating the element's presence as
		// the flag.
		if ( m_isI3fpRestart ) {
			Element e = new Element(ELEMENT_I3FP_RESTART);
			e.addContent( new Element(ELEMENT_I3FP_RESTART_TIMEOUT).setText(Long.toString(m_i3fpRestartTimeout)));
			manifest.addContent(e);
		}
		return manifest;
	}

	public UpdatePackages getPackages() {
		return m_packages;
	}

	public void setPackages(UpdatePackages packages) {
		m_packages = packages;
	}

	public void save(String packageFilePathTmp) throws PssInternalException {
		// The argument is a folder, so manifest.xml is written inside it.
		String filePath = packageFilePathTmp + "/" + "manifest.xml";
		new XmlPrinter(this.toXml()).print(filePath);
		// Without this the cached known updates would not see the manifest just saved.
		KnownUpdates.clearCache(); //known updates must be reloaded to see the saved manifest
	}

	public UpdateId getUpdateId() {
		return m_updateId;
	}

	public void setUpdateId(UpdateId updateId) {
		this.m_updateId = updateId;
	}

	/**
	 * Copies by writing to XML and parsing it back, so the clone's parts are rebuilt from XML; the
	 * update id is passed across directly.
	 */
	public UpdateManifest deepClone() throws PssInternalException {
		Element elemRoot = toXml( );
		UpdateManifest cloneManifest= new UpdateManifest( m_updateId, elemRoot );
		
		return cloneManifest;
	}


	/**
	 * Only the three id lists and the prerequisites are rewritten; this manifest's own id,
	 * versions, packages, filter and installer are left unchanged.
	 */
	public void renameAll(UpdateId srcUpdateId, UpdateId dstUpdateId) throws PssInternalException {
		m_cumulativeFor.renameAll(srcUpdateId, dstUpdateId);
		m_cumulativeIn.renameAll(srcUpdateId, dstUpdateId);
		m_colliding.renameAll(srcUpdateId, dstUpdateId);
		m_prerequisites.renameAll(srcUpdateId, dstUpdateId);
	}


}
