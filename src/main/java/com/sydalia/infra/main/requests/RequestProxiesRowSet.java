/*
 * Answers a proxy listing request. doWork stores the request, language and optional product code
 * in fields, asks getDbProxies for the proxies, and appends them as one "rowset" element to the
 * response. Subclasses override getDbProxies to pick another set, and addAdditionalColumns to add
 * columns to each row. Both hooks run after the fields are filled, so they can read m_language,
 * m_productCode and getRequest. The fields are overwritten on each doWork call.
 */
package com.sydalia.infra.main.requests;

import com.sydalia.infra.db.DbProxies;
import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.main.core.ProxiesCore;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.InterfaceRequestXml;
import com.sydalia.shared.util.ui.UiLanguage;
import com.sydalia.shared.util.xml.syntax.XmlSyntaxRowset;

import java.io.InputStream;

import org.jdom.Element;

/**
 * Finds the proxies <br>
 * and returns them as a rowset
 *
 */
public class RequestProxiesRowSet implements InterfaceRequestXml {

  public static final String REQUEST_TYPE = "get-proxies-rowset";

  private Element m_request;

  // some inheriting services will need these
  protected UiLanguage m_language;
  /**
   * Stays null when the request has no product-code child, and is passed to ProxiesCore that way.
   */
  protected ProductCode m_productCode = null;

  @Override
  public void doWork(Element request, Element response) throws Throwable {

    m_request = request;
    // Null when the login-user-id child is absent; it is passed on unchanged.
    String userId = m_request.getChildText("login-user-id");
    m_language = new UiLanguage(m_request);
    String productCodeString = m_request
        .getChildText("product-code");
    if (productCodeString != null) {
      m_productCode = RegisteredProducts.getInstance()
          .produceProduct(productCodeString);
    }

    // Overridable: RequestProxiesAnyResourceView returns the any-resource proxies here instead.
    DbProxies proxies = getDbProxies(userId);

    Element proxiesXML = buildProxiesElement(proxies);

    response.addContent(proxiesXML);

  }

  public DbProxies getDbProxies(String userId) throws PssInternalException {
    return new ProxiesCore(userId, m_language, m_productCode).getProxies();
  }

  private Element buildProxiesElement(DbProxies dbProxies)
      throws PssInternalException {
    Element proxiesXML = new Element("rowset");

    for (DbProxy dbProxy : dbProxies) {

      Element proxyXML = dbProxy.toXml(new XmlSyntaxRowset());

      // id -1 marks the default proxy
      if (dbProxy.getId() == -1) {
        // Only the proxy with id -1 gets default="true"; other rows carry no default attribute.
        proxyXML.setAttribute("default", Boolean.TRUE.toString());
      }

      // Runs after the base columns and the default flag are set, so a subclass sees both.
      addAdditionalColumns(proxyXML, dbProxy);

      proxiesXML.addContent(proxyXML);
    }

    return proxiesXML;

  }

  /**
   * Hook for inheriting instances that
   * "fatten" the proxy rowset with more columns
   *
   * @param proxyXML
   * @param dbProxy
   * @throws PssInternalException
   */
  public void addAdditionalColumns(Element proxyXML, DbProxy dbProxy)
      throws PssInternalException {

  }

  @Override
  public InputStream getReturnedStream() throws Throwable {
    return null;
  }

  protected Element getRequest() {
    return m_request;
  }

}
