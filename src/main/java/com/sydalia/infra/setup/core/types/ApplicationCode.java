/*
 * Fixed set of eight application codes, looked up by string through a lazily built table and
 * checked against what a technology accepts. produce fills the shared table on its first call and
 * resolves names through it. validate resolves the string with produce, then compares the result
 * with the technology's list of valid applications.
 */
package com.sydalia.infra.setup.core.types;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.util.collection.EnhancedSet;
import com.sydalia.shared.util.factory.ObjectsTable;

import java.util.LinkedList;

public class ApplicationCode extends Code {
	
	public static final ApplicationCode OAP = new ApplicationCode("OAP");
	public static final ApplicationCode ASP = new ApplicationCode("ASP");
	public static final ApplicationCode DNT = new ApplicationCode("DNT");
	public static final ApplicationCode CTX = new ApplicationCode("CTX");
	public static final ApplicationCode WEB = new ApplicationCode("WEB");
	public static final ApplicationCode SAP = new ApplicationCode("SAP");
	public static final ApplicationCode PST = new ApplicationCode("PST");
	public static final ApplicationCode SBL = new ApplicationCode("SBL");
		
	private static ObjectsTable<ApplicationCode> m_types = null;
	
	public static ApplicationCode produce(String p_value) throws PssInternalException 
	{
		// The table is built in a local and assigned only when complete, so m_types is either null
		// or holds all eight constants.
		if(m_types == null) {
			ObjectsTable<ApplicationCode> types = new ObjectsTable<ApplicationCode>();
			types.addType(ASP);
			types.addType(DNT);		
			types.addType(CTX);
			types.addType(WEB);
			types.addType(SAP);
			types.addType(PST);
			types.addType(SBL);
			types.addType(OAP);
			m_types = types;
		}		
		return m_types.get(p_value);
	}
	
	
	/**
	 * Private, so the static constants are the only instances.
	 */
	private ApplicationCode(String p_code) {
		super(p_code);
	}

	public static void validate(String p_applicationCodeString, TechnologyCode p_technologyCode) throws PssInternalException 
	{
		
		// A null string skips every check, including the technology's list.
		if (p_applicationCodeString == null) { // code should be allowed only for some technologies
			return;
		}
		
		ApplicationCode applicationCode = produce(p_applicationCodeString);
		LinkedList<ApplicationCode> valid = p_technologyCode.getValidApplications();
		// Technologies keep the base TechnologyCode default of an empty list unless they override
		// it, so for them any non-null code fails here.
		if (valid.size() == 0) {
			throw new InfraException(null, "application code cannot be specified for "+p_technologyCode.getResourceTextSafe());
		}
		if (!valid.contains(applicationCode)) {
			throw new InfraException(null, "application code for this technology can be only one of "+new EnhancedSet<ApplicationCode>(valid).toNiceString());
		}
	}


	
}
