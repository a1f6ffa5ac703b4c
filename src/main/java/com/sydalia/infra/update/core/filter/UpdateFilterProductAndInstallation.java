/*
 * Base for filters keyed on a product code and an optional installation code. init resolves the
 * mandatory product-code attribute and the optional installation-code attribute through
 * RegisteredProducts. A missing installation code leaves the field null, which subclasses read as
 * every installation of the product. toXml writes the same two attributes under an element name
 * chosen by the subclass.
 */
package com.sydalia.infra.update.core.filter;

import com.sydalia.infra.setup.components.RegisteredProductInfrastructure;
import com.sydalia.infra.setup.core.product.RegisteredProducts;
import com.sydalia.infra.setup.core.types.InstallationCode;
import com.sydalia.infra.setup.core.types.ProductCode;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

public abstract class UpdateFilterProductAndInstallation extends UpdateFilter {
	public static final String INSTALLATION_CODE = "installation-code";
	public static final String PRODUCT_CODE = "product-code";
	
	private ProductCode m_productCode;
	private InstallationCode m_installationCode;
	
	public UpdateFilterProductAndInstallation(ProductCode productCode, InstallationCode installationCode) {
		m_productCode = productCode;
		m_installationCode = installationCode;
	}
	
	public UpdateFilterProductAndInstallation() {
	}
	
	@Override
	public void init(UpdateId updateId, Element filterElement) throws PssInternalException {
		super.init(updateId, filterElement);
		RegisteredProducts products = RegisteredProducts.getInstance();
		// getFilterElementData throws when product-code is absent, so the product code is always
		// set after a successful init.
		String productCodeString = getFilterElementData(filterElement, PRODUCT_CODE, true);
		m_productCode = products.produceProduct(productCodeString);
		
		String installationCodeString = getFilterElementData(filterElement, INSTALLATION_CODE, false);
		if (installationCodeString != null) {
			RegisteredProducts registeredProducts = RegisteredProducts.getInstance();
			m_installationCode = registeredProducts.produceInstallationDynamic(installationCodeString);
		}
	}
	
	public Element toXml(String type) throws PssInternalException {
		Element result = new Element(type);
		// The product code must already be set, either by init or by the constructor, before this
		// call.
		result.setAttribute(PRODUCT_CODE, m_productCode.getCode());
		if (m_installationCode != null)
			result.setAttribute(INSTALLATION_CODE, m_installationCode.getCode());
		
		return result;
	}
	
	public ProductCode getProductCode() {
		return m_productCode;
	}
	
	public InstallationCode getInstallationCode() {
		return m_installationCode;
	}
	
	public String toString(String suffix) {
		// The infrastructure product with no installation code is shown as All servers. Otherwise
		// the text reads, for example, product P installation I, followed by the suffix.
		if (m_productCode.equals(RegisteredProductInfrastructure.PRODUCT_CODE) && m_installationCode == null)
			return "All servers";
		
		String result = "product " + m_productCode;
		if (m_installationCode != null)
			result += " installation " + m_installationCode;
		
		result += suffix;
		return result;
	}
	
}
