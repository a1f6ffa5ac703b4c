package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.roles.core.resources.Resource;
import com.sydalia.shared.util.roles.core.resources.ResourceAll;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.util.HashSet;
import java.util.Iterator;

import org.jdom.Element;

/**
 * <p/>
 * <b> Allows easy maintenance of the permission components in a 
 * program centric way.</b> 
 * <p/>
 * <p/>
 * <br/>All <b>permission components</b> must extend from this
 * class in order to support hooking in to the features that
 * this class provides. 
 * <p/>
 * <p/>
 * <p/>
 * <br/><br/>
 * <b>ADDING A NEW PERMISSION COMPONENT</b>
 * <ul>
 * <li> 
 * Create the permission component by extending this class and 
 * providing the relevant information.
 * </li>
 * <li> 
 * Add the definition of the permission component to the permission
 * definitions in the registry.  
 * </li>
 * <li> 
 * Create a loader that extends the PermissionAbstractComponentsLoader class (if one doesn't
 * exist yet). In the new loader override the required abstract methods, so it would now serve
 * as the factory for the newly introduced permission component.   
 * </li>
 * <li> 
 * Use it by asking to load it from the PermissionAbstractComponentsLoader you've defined.
 * </li>
 * </ul>
 *
 */
public abstract class PermissionAbstractComponent {
	
	// the permission component identifier in the database (!)
	protected String m_dbId;
	
	// the permission component identifier (= name)
	protected String m_value;
	
	// the permission component 'human friendly' description UI resource id 
	protected String m_uiReousrceId;

	// where can be defined
	protected HashSet<String> m_sources;
	
	// should apply on all sources? 
	protected boolean m_appliesOnAll;
	
	/**
	 * A component built from a value alone gets the source "IN", which makes it apply on every
	 * resource.
	 */
	protected PermissionAbstractComponent(String value){
		init(value,null,"IN");
	}
	
	protected PermissionAbstractComponent(String value, String uiResourceIdSuffix){
		init(value,uiResourceIdSuffix,"IN");
	}
	
	protected PermissionAbstractComponent(Element componentDefinition, String source){		
		init(componentDefinition.getAttributeValue("name"),
			 componentDefinition.getAttributeValue("ui-resource"),
			 source);
	}
	
	/**
	 * The value is stored upper-cased, so equality and map lookups by value do not depend on the
	 * case used in the registry.
	 */
	private void init(String value, String uiResourceIdSuffix, String source){
		m_value = EnhancedString.upper(value);
		// With no explicit UI resource id, the id becomes prefix plus upper-cased value; prefix
		// "P_" and value "read" give "P_READ". The prefix is read during construction, before
		// subclass fields are set, so getUiResourcesPrefix must not depend on them.
		if(uiResourceIdSuffix != null){
			m_uiReousrceId = uiResourceIdSuffix;
		}else{
			m_uiReousrceId = getUiResourcesPrefix() + m_value;	
		}
		m_sources = new HashSet<String>();
		m_sources.add(source);
		// The source must not be null here.
		if(source.equals("IN")){
			m_appliesOnAll = true;	
		}else{
			m_appliesOnAll = false;
		}		
	}
	
	/**
	 * Once a component applies on all, extra sources are ignored; the set is only consulted when
	 * it does not.
	 */
	public void addSource(String source){
		if(m_appliesOnAll){
			return;
		}
		m_sources.add(source);
	}
	
	public boolean canBeDefinedOnResource(Resource<?> resource)throws PssInternalException{
		if(m_appliesOnAll){
			return true;	
		}
		// A match on any one of the resource's technology codes is enough.
		Iterator iter = resource.getResourceTechnologies().iterator();
		while(iter.hasNext()){
			TechnologyCode technology = (TechnologyCode)iter.next();
			if(m_sources.contains(technology.getCode())){
				return true;
			}
		}
		return false;
	}
	
	protected abstract String getUiResourcesPrefix();
	
	public boolean canBeDefinedOnContext(PermissionResourceContext context)throws PssInternalException{
		if(m_appliesOnAll){
			return true;	
		}
		Resource<?> resource = context.getResource();
		// A ResourceAll context accepts every component, even one limited to specific sources.
		if(resource instanceof ResourceAll){
			return true;
		}
		return canBeDefinedOnResource(resource);
	}	
	
	// persists the component and returns its database id
	protected abstract String loadToDb()throws PssInternalException;
	
	// merge between two definitions, for example in order to complete information
	// that was not supported by one definition but was supported by the other
	protected abstract void copyAdditionalData(PermissionAbstractComponent other)throws PssInternalException;
	
	// persist to the database, only if not already persisted
	protected void syncToDb()throws PssInternalException{
		// If loadToDb returns null, the next call to getDbId tries to persist again.
		if(m_dbId == null){
			m_dbId = loadToDb();	
		}
	}	
	
	// loosen comparison, allows comparison with strings
	public boolean equals(String value){
		value = EnhancedString.upper(value);
		return m_value.equals(value);
	}
	
	/**
	 * Hashing uses only the upper-cased value, matching what equals compares.
	 */
	public int hashCode(){
		return m_value.hashCode();
	}
	
	public boolean equals(Object object){
		if(!(object instanceof PermissionAbstractComponent)){
			return false;
		}
		return equals((PermissionAbstractComponent)object);
	}
	
	public boolean equals(PermissionAbstractComponent other){
		return m_value.equals(other.m_value);
	}
	
	public String getValue(){
		return m_value;
	}
	
	public String getDbId()throws PssInternalException{
		syncToDb();
		return m_dbId;
	}
	
	public String toString(){
		return m_value;
	}
	
	public String getDescription()throws PssInternalException{
		return new UiMessageConstants().getConstantSafe(m_uiReousrceId);
	}
}
