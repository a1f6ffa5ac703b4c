/*
 * Captures which login module class a side uses and, when LDAP is used, its host and port, so that
 * two sides can be compared and the values carried as XML. The no-argument constructor reads the
 * local jaas.config file and LDAPServices. toXml and loadFromXml carry the same fields, and
 * updateToDefault rewrites jaas.config in the form the constructor parses.
 */
package com.sydalia.infra.main.core.attach;

import com.sydalia.infra.login.InfraDbLdapSupportLoginModule;
import com.sydalia.infra.login.InfraDbLoginModule;
import com.sydalia.infra.login.ldap.LDAPServices;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

/**
 * Represents the login method of the proxy's MAIN product.
 */
public class ProxyLoginMethod
    {
    private static final String LOGIN_METHOD_TAG = "login-method";
    private static final String CLASS_NAME_TAG = "class-name";
    private static final String LDAP_HOST_TAG = "ldap-host";
    private static final String LDAP_PORT_TAG = "ldap-port";

    private String m_loginModuleClassName;
    private String m_ldapHost;
    /**
     * LDAP fields, null when LDAP is not used; isUsingLdap treats only a non-null pair as LDAP.
     */
    private Integer m_ldapPort;

    public ProxyLoginMethod() throws PssInternalException
	{
	// first read the login module used
	EnhancedFile jaasFile = new EnhancedFile("./products/i3fp/login/jaas.config");
	EnhancedString jaasData = new EnhancedString(jaasFile.getAllData());
	jaasData = new EnhancedString(jaasData.replaceAll("StartPoint{", ""));
	// Example: a file holding "StartPoint{Foo required;};" becomes "Foo required;};", then "Foo ",
	// and trims to "Foo". This is the same format that updateToDefault writes.
	m_loginModuleClassName = jaasData.replaceAll("required;};", "").trim();

	// next, if LDAP authentication used, read the host and port.
	if(LDAPServices.isUsingLDAPAuthentication())
	    {
	    m_ldapHost = LDAPServices.getLdapHost();
	    m_ldapPort = LDAPServices.getLdapPort();
	    }
	}

    public ProxyLoginMethod(String loginModuleClassName, String ldapHost, Integer ldapPort)
	{
	m_loginModuleClassName = loginModuleClassName;
	m_ldapHost = ldapHost;
	m_ldapPort = ldapPort;
	}

    public boolean isUsingLdap()
	{
	// A host without a port, or a port without a host, counts as no LDAP. This keeps the equals
	// branches and toXml from reading a null field.
	return (m_ldapHost != null && m_ldapPort != null);
	}

    public boolean equals(ProxyLoginMethod other)
	{
	// both must have the same login module class name
	if (!m_loginModuleClassName.equals(other.m_loginModuleClassName))
	    return false;

	// now check the different ways to compare
	if (!other.isUsingLdap() && !isUsingLdap())
	    return true;

	// When both sides use LDAP, they are equal only if both the host strings and the port values
	// match.
	if (other.isUsingLdap() && isUsingLdap())
	    return m_ldapHost.equals(other.m_ldapHost) && m_ldapPort.equals(other.m_ldapPort);

	// if one is using ldap and one is not, the login method is different
	return false;
	}

    public Element toXml()
	{
	Element root = new Element(LOGIN_METHOD_TAG);

	root.addContent(new Element(CLASS_NAME_TAG).setText(m_loginModuleClassName));
	if (isUsingLdap())
	    {
	    root.addContent(new Element(LDAP_HOST_TAG).setText(m_ldapHost));
	    // Example for host "h" and port 1234: login-method holds class-name, ldap-host h and
	    // ldap-port 1234. Without LDAP, only class-name is written.
	    root.addContent(new Element(LDAP_PORT_TAG).setText(m_ldapPort.toString()));
	    }

	return root;
	}

    public static ProxyLoginMethod loadFromXml(Element xml)
	{
	// Accepts either the login-method element itself or a parent element that holds it.
	if(!xml.getName().equals(LOGIN_METHOD_TAG))
	    xml = xml.getChild(LOGIN_METHOD_TAG);

	// now extract the content
	String className = xml.getChildText(CLASS_NAME_TAG);
	String ldapHost = xml.getChildText(LDAP_HOST_TAG);
	String ldapPort = xml.getChildText(LDAP_PORT_TAG);
	// A missing port element means no LDAP, even when ldap-host is present, because isUsingLdap
	// needs both values.
	if (ldapPort == null)
	    return new ProxyLoginMethod(className, ldapHost, null);

	// else, we have both host and port
	return new ProxyLoginMethod(className, ldapHost, Integer.parseInt(ldapPort));
	}

    private String getDefaultClassName()
	{
	return InfraDbLdapSupportLoginModule.class.getName();
	}

    public boolean isDefault()
	{
	// Default means the InfraDbLdapSupportLoginModule class name, whereas isV80Default compares
	// against InfraDbLoginModule.
	return m_loginModuleClassName.equals(getDefaultClassName());
	}

    public boolean isV80Default()
	{
	return m_loginModuleClassName.equals(InfraDbLoginModule.class.getName());
	}

    public void updateToDefault() throws PssInternalException
	{
	// Only the class name changes; the LDAP host and port stay as they were.
	m_loginModuleClassName = getDefaultClassName();

	StringBuilder content = new StringBuilder();
	content.append("StartPoint{");
	content.append(m_loginModuleClassName);
	content.append(" required;};");

	EnhancedFile file = new EnhancedFile("./products/i3fp/login/jaas.config");
	file.createWithData(content.toString());
	}
    }
