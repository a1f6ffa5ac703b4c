/*
 * Builds the description of one CLI action from its registry element. The name comes from the
 * element's tag and the product code from its grandparent's tag. The constructor first sets
 * defaults from these names and then lets optional child elements override them. For main actions
 * the product path and proxy identifier keep their defaults.
 */
package com.sydalia.infra.cli.drivers.externals;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.HashSet;

import org.jdom.Element;

/**
 * Description of a CLI action handled by a product, read from its registry element.
 */
public class ExternalDriver
{

	private static final String REQUEST_ID = "request-id";
	private static final String SERVICE_ID = "service-id";
	private static final String PROXY_IDENTIFIER = "proxy-identifier";
	private static final String PROXY_IDENTIFIER_TYPE = "type";
	private static final String PROXY_IDENTIFIER_PARAMETER = "parameter";
	private static final String PRODUCT_AND_CODE = "product-and-code";
	private static final String MAIN = "main";
	private static final String VALID_PARAMETERS = "valid-parameters";
	/**
	 * Appended to the lower-cased product code to form the default service id.
	 */
	private static final String INFRA_HANDLER = "-infra-handler";
	private String m_name;
	private String m_requestId;
	private String m_serviceId;
	private String m_productAndCode;
	private ProxyIdentifier m_proxyIdentifier;
	/**
	 * A set, so a parameter listed twice is kept once.
	 */
	private HashSet<String> m_validParameters = new HashSet<String>();
	private boolean m_isMain;

	/**
	 * @param actionElement
	 *            the action element, located under the product's actions element
	 * @throws PssInternalException
	 *             exception
	 */
	public ExternalDriver(Element actionElement) throws PssInternalException
	{
		m_name = actionElement.getName();
		// The action element sits under the product's actions element, so its grandparent's name
		// is the product code.
		String productCode = actionElement.getParentElement().getParentElement().getName();
		// For example, action "status" under product "ABC" defaults to request "status", service
		// "abc-infra-handler" and path "/product_n_code/ABC/FP".
		m_requestId = m_name;
		m_serviceId = EnhancedString.lower(productCode) + INFRA_HANDLER;
		m_productAndCode = "/product_n_code/" + productCode + "/FP";
		m_proxyIdentifier = ProxyIdentifier.PROXY_IDENTIFIER_LOCAL;
		setRequestId(actionElement);
		setServiceId(actionElement);
		setValidParameters(actionElement);

		m_isMain = XMLUtility.getChildTextAsBooleanWithDefault(actionElement, MAIN, false);
		if (!m_isMain)
		{
			// Skipped for main actions, since ProductGenericDriver sends main requests to "/main"
			// without a proxy or product path.
			setProductAndCode(actionElement);
			setProxyIdentifier(actionElement);
		}
	}

	public String getName()
	{
		return m_name;
	}

	public String getRequestId()
	{
		return m_requestId;
	}

	public String getServiceId()
	{
		return m_serviceId;
	}

	public String getProductAndCode()
	{
		return m_productAndCode;
	}

	public ProxyIdentifier getProxyIdentifier()
	{
		return m_proxyIdentifier;
	}

	public HashSet<String> getValidParameters()
	{
		return m_validParameters;
	}

	private void setRequestId(Element actionElement) throws PssInternalException
	{
		if (actionElement.getChild(REQUEST_ID) != null)
		{
			m_requestId = XMLUtility.getChildTextMandatory(actionElement, REQUEST_ID);
		}
	}

	private void setServiceId(Element actionElement) throws PssInternalException
	{
		if (actionElement.getChild(SERVICE_ID) != null)
		{
			m_serviceId = XMLUtility.getChildTextMandatory(actionElement, SERVICE_ID);
		}
	}

	private void setProductAndCode(Element actionElement) throws PssInternalException
	{
		if (actionElement.getChild(PRODUCT_AND_CODE) != null)
		{
			m_productAndCode = XMLUtility.getChildTextMandatory(actionElement, PRODUCT_AND_CODE);
			// A non-empty value gets the prefix but no "/FP" suffix. An empty value leaves an
			// empty path, so nothing is appended to the proxy alias.
			if (!m_productAndCode.equals(""))
			{
				m_productAndCode = "/product_n_code/" + m_productAndCode;
			}
			else
			{
				m_productAndCode = "";
			}
		}
	}

	private void setProxyIdentifier(Element actionElement) throws PssInternalException
	{
		Element proxyIdentifier = actionElement.getChild(PROXY_IDENTIFIER);
		if (proxyIdentifier != null)
		{
			String type = XMLUtility.getChildTextMandatory(proxyIdentifier, PROXY_IDENTIFIER_TYPE);
			// An empty type keeps the local identifier set in the constructor.
			if (type.equals(""))
			{
				return;
			}

			String parameter = proxyIdentifier.getChildText(PROXY_IDENTIFIER_PARAMETER);

			// A missing or empty parameter selects the type-only constructor.
			if ((parameter != null) && (!parameter.equals("")))
			{
				m_proxyIdentifier = new ProxyIdentifier(type, parameter);

			}
			else
			{
				m_proxyIdentifier = new ProxyIdentifier(type);
			}
		}
	}

	private void setValidParameters(Element actionElement) throws PssInternalException
	{
		Element validParameters = actionElement.getChild(VALID_PARAMETERS);
		if (validParameters != null)
		{
			for (Element parameter : XMLUtility.getChildren(validParameters))
			{
				m_validParameters.add(parameter.getText());
				// A server parameter may be resolved through the proxy alias
				if (parameter.getText().equals("server"))
				{
					// Accepting proxy-alias lets ProductGenericDriver fall back to it when the
					// server name does not resolve to a single server.
					m_validParameters.add("proxy-alias");
				}
			}
		}
	}

	public boolean isMain()
	{
		return m_isMain;
	}
}
