/*
 * Creates the installer for one update from its manifest. The update-class child gives a type,
 * which picks the installer class. It also gives a name, which is passed with the optional
 * parameters child and the update id to initialize the new instance. The type table is built
 * lazily once and shared by later calls.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.xml.XMLUtility;

import org.jdom.Element;

public class FactoryUpdateInstaller 
{
	private static ClassesTable<UpdateInstaller> m_table = null ;

	public static final String TYPE_PREDEFINED		= "predefined" ;
	public static final String TYPE_ATTACHED		= "attached" ;

	public static final String ELEMENT_CLASS        = "update-class" ;
	public static final String ELEMENT_CLASS_TYPE   = "type" ;
	public static final String ELEMENT_CLASS_NAME   = "name" ;

	public static UpdateInstaller produce(Element manifest, UpdateId id) throws PssInternalException
	{
		init() ;
		Element updateClass = XMLUtility.getChildMandatory(manifest, ELEMENT_CLASS) ;
		String type = XMLUtility.getAttributeMandatory(updateClass, ELEMENT_CLASS_TYPE) ;
		String name = XMLUtility.getAttributeMandatory(updateClass, ELEMENT_CLASS_NAME) ;
		// jdom getChild returns null when the manifest has no parameters element, so initalize can
		// receive null here.
		Element parameters = updateClass.getChild("parameters") ;
		UpdateInstaller installer = m_table.getClassInstance(type, true, false);
		installer.initalize(name, parameters, id) ;
		return installer ;
	}
	
	
	private static void init() throws PssInternalException 
	{
		if (m_table!=null)
		{
			return ;
		}
		ClassesTable<UpdateInstaller> table = new ClassesTable<UpdateInstaller>() ;
		table.addClassHandler(TYPE_ATTACHED, UpdateInstallerAttached.class) ;
		table.addClassHandler(TYPE_PREDEFINED, UpdateInstallerPredefined.class) ;
		
		// The table is filled in a local and assigned only after both types are registered, so the
		// null check in init skips only a complete table.
		m_table = table ;
	}
}
