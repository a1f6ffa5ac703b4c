package com.sydalia.sap.setup.components.types;

import com.sydalia.shared.util.collection.Code;

/**
 * How the SAP collector connects: to one chosen application server, or through a logon group that
 * lets the message server pick the application server.
 */
public class SapConnectionType extends Code
{
	public static final SapConnectionType CUSTOM_APPLICATION = new SapConnectionType("CUSTOM_APPLICATION", false);
	public static final SapConnectionType GROUP_SELECTION = new SapConnectionType("GROUP_SELECTION", true);

	private static final SapConnectionType[] ALL_TYPES = {CUSTOM_APPLICATION, GROUP_SELECTION};

	private boolean m_useLogonGroup;

	private SapConnectionType(String code, boolean useLogonGroup)
	{
		super(code);
		m_useLogonGroup = useLogonGroup;
	}

	/**
	 * Only a connection through a logon group needs the "sap-logon-group" parameter.
	 */
	public boolean isUseLogonGroup()
	{
		return m_useLogonGroup;
	}

	public static SapConnectionType[] getAllTypes()
	{
		return ALL_TYPES.clone();
	}

	@Override
	protected String getResourceTextPrefix()
	{
		return "SP_CONNECTION_TYPE_";
	}
}
