package com.sydalia.shared.util.roles.core.permissions;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.permissions.operations.PermissionOperations;
import com.sydalia.shared.util.roles.core.permissions.types.PermissionTypes;
import com.sydalia.shared.util.string.EnhancedString;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

/**
 * <br/>Supports easy maintenance of the permission components in a 
 * program centric way.
 * <p/>
 * <p/>
 * <br/><br/>
 * <b>ADDING A NEW PERMISSION COMPONENT TO THE DEFINITION</b>
 * <ul>
 * <li> 
 * Create the permission component by extending the PermissionAbstractComponent class
 * and providing the relevant information.
 * </li>
 * <li> 
 * Add the definition of the permission component to the permission definitions
 * in the registry.  
 * </li>
 * <li> 
 * Create a loader that extends this PermissionAbstractComponentsLoader class (if one 
 * doesn't exist yet). In the new created loader, override the required abstract methods, so
 * it would now serve as the factory for the newly introduced permission component.   
 * </li>
 * <li> 
 * Use it by asking to load it from the PermissionAbstractComponentsLoader you've created.
 * </li>
 * </ul>
 *
 */
public abstract class PermissionAbstractComponentsLoader {

	private static final String IMPORT = "import";
	protected static final String PERMISSIONS_DEFINITIONS_PATH = 
		"/registry/products/infrastructure/roles/permissions/definitions/";
	
	private HashMap<String, PermissionAbstractComponent> m_permissionAbstractComponents;
	
	/**
	 * Loading runs inside this constructor, before the subclass constructor body. The abstract
	 * methods called while loading must not rely on subclass fields.
	 */
	protected PermissionAbstractComponentsLoader()throws PssInternalException{
		load();		
	}
	
	protected abstract String getComponentsLoadPathSuffix();

	protected abstract Class<?> getAbstractComponentClass();
	
	protected abstract PermissionAbstractComponent getAny();
	
	protected abstract String getComponentName();
	
	protected PermissionAbstractComponent get(String key){
		// "ANY", in any case, is answered by getAny() and never by the map. Unknown keys return
		// null.
		if(EnhancedString.upper(key).equals("ANY")){
			return getAny();
		}
		return m_permissionAbstractComponents.get(EnhancedString.upper(key));				
	}
	
	private void load()throws PssInternalException{
		m_permissionAbstractComponents = new HashMap<String, PermissionAbstractComponent>();
		Element technologiesDefinitions = 
			QuickRegistry.getTree(PERMISSIONS_DEFINITIONS_PATH + getComponentsLoadPathSuffix());
		// Each child element is one technology, and its element name is used as the source of the
		// components under it.
		Iterator iter = technologiesDefinitions.getChildren().iterator();
		while(iter.hasNext()){
			Element technologyDefinitions = (Element)iter.next();
			addTechnologyDefinitions(technologyDefinitions);
		}	
	}
	
	private void addTechnologyDefinitions(Element technologyDefinitions)throws PssInternalException{
		String source = technologyDefinitions.getName();
		// Imports are resolved first, so imported components are then added under this
		// technology's source, like its own.
		addImports(technologyDefinitions);		
		Iterator iter = technologyDefinitions.getChildren(getComponentName()).iterator();
		while(iter.hasNext()){
			Element technologyDefinition = (Element)iter.next();
			add(technologyDefinition, source);
		}			
	}
	
	private void addImports(Element technologyDefinitions)throws PssInternalException{
		LinkedList<Element> importedComponents = new LinkedList<Element>();
		Iterator iter = technologyDefinitions.getChildren(IMPORT).iterator();
		while(iter.hasNext()){
			Element importDecleration = (Element)iter.next();
			String source = importDecleration.getAttributeValue("technology-code");
			String importedComponent = importDecleration.getAttributeValue(getComponentName());
			addImportedComponent(source,importedComponent,importedComponents);
		}
		// The import declarations are replaced by the imported elements themselves, appended after
		// the technology's own components.
		technologyDefinitions.removeChildren(IMPORT);
		technologyDefinitions.addContent(importedComponents);
	}
	
	private void addImportedComponent(String source,
									  String importedComponentName,									  
									  LinkedList<Element> importedComponents)throws PssInternalException{
		// The imported name is matched exactly and is case-sensitive, unlike the upper-cased
		// lookup in get. Only the first match is taken.
		Element sourceTechnology = QuickRegistry.getTree(
				PERMISSIONS_DEFINITIONS_PATH + getComponentsLoadPathSuffix() + "/" + source);
		Element importedComponent = null;
		Iterator iter = sourceTechnology.getChildren(getComponentName()).iterator();
		while(iter.hasNext()){
			Element component = (Element)iter.next();
			String componentName = component.getAttributeValue("name");
			if(componentName.equals(importedComponentName)){
				importedComponent = component;
				break;
			}
		}
		if(importedComponent == null){
			throw new InfraException(null,
				"failed importing '" + importedComponentName + "' from '" + source + "', value not found");
		}
		// detach moves the element out of the tree it was found in and into this technology's
		// definitions.
		importedComponents.add((Element)importedComponent.detach());
	}

	private void add(Element component,String source)throws PssInternalException{
		try{
			Object o = createInstance(component,source);
			// An instance of any other class is skipped without error.
			if(!(o instanceof PermissionAbstractComponent)){
				return;
			}
			PermissionAbstractComponent permissionAbstractComponentInstance = (PermissionAbstractComponent)o;
			String value = permissionAbstractComponentInstance.getValue();
			PermissionAbstractComponent alreadyDefined = m_permissionAbstractComponents.get(value);
			// Only the first definition of a value is persisted and cached. Later definitions with
			// the same upper-cased value only add their source and merge their data into it.
			if(alreadyDefined == null){
				// first persist to database
				permissionAbstractComponentInstance.syncToDb();
				m_permissionAbstractComponents.put(permissionAbstractComponentInstance.getValue(),
												   permissionAbstractComponentInstance);
			}else{
				// otherwise, extend already loaded/cached definition
				alreadyDefined.addSource(source);
				alreadyDefined.copyAdditionalData(permissionAbstractComponentInstance);
			}
		}catch(Exception e){
			// Every failure is rethrown as InfraException, including a failed database write or a
			// missing import.
			throw new InfraException(e,
				"failed loading '" + component.getName() + "' class.");	
		}
	}
	
	private Object createInstance(Element component, String source)throws Exception{		
		Class<?> permissionAbstractComponent = getAbstractComponentClass(); 
		Object newInstance = 
			permissionAbstractComponent.getConstructor(
					new Class[]{Element.class, String.class}).newInstance(new Object[]{component, source});
		return newInstance;
		
	}
	
	protected Collection<PermissionAbstractComponent> getComponents(){
		// This returns a view of the map's values, not a copy.
		return m_permissionAbstractComponents.values();	
	}
	
	public static void main(String[] args)throws PssInternalException{
		PermissionTypes.getPermissionByValue("administrate", true);
		PermissionOperations.getOperationByValue("explain", true);
	}
	
}
