package com.sydalia.infra.license.core.actions;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.lm.LCClient;
import com.sydalia.shared.util.ui.UiMessage;
import com.sydalia.shared.util.ui.UiMessageConstants;

import java.io.PrintStream;

import org.jdom.Element;

/**
 * This validates product license.
 * You use it by calling validateByRequest() and then
 * listValidationResult().
 */
public class ProductLicenseValidator
{
    private String            m_productCode;
    private String            m_installationCode;
    private String            m_featureCode;
    private boolean           m_isValid;
    private final String      FEATURE_TYPE      = "feature-type";
    private final String      PRODUCT_TYPE      = "product-type";
    private final String      INSTALLATION_TYPE = "installation-type";
    private static int        ERROR_REQUEST_MISSING          = 11269;

    private static int        ERROR_FIELD_MISSING            = 11270;

    private static int        ERROR_VALIDATION_FAILED        = 11271;

    private static int        ERROR_INVALID_LICENSE          = 11272;

    /**
     * c'tor
     * 
     * @param request
     * @throws PssInternalException
     */
    public ProductLicenseValidator(Element request) throws PssInternalException
    {
        setData(request);
    }

    /**
     * keeps the validation relevant data
     * 
     * @param request
     * @throws PssInternalException
     */
    private void setData(Element request) throws PssInternalException
    {
        if (request == null)
        {
            UiMessage message = new UiMessage(ERROR_REQUEST_MISSING);
            throw new InfraException(message);
        }
        m_productCode        = getChildText(request,PRODUCT_TYPE);
        m_installationCode = getChildText(request, INSTALLATION_TYPE);
        m_featureCode       = getChildText(request, FEATURE_TYPE);
    }

    /**
     * extracts the text of the child
     * 
     * @param request
     * @param childName
     * @return
     * @throws PssInternalException
     */
    private String getChildText(Element request, String childName) throws PssInternalException
    {
        String childText = request.getChildText(childName);
        if (childText == null || childText.equals(""))
        {
            UiMessage message = new UiMessage(ERROR_FIELD_MISSING);
            message.setParameter("field", childName);
            throw new InfraException(message);
        }
        return childText;
    }

    /**
     * creating am instance and then perform validation by request and returns the instance
     * 
     * @param request
     * @return
     * @throws PssInternalException
     */
    public static ProductLicenseValidator validateByRequest(Element request) throws PssInternalException
    {
        ProductLicenseValidator productLicenseValidator = new ProductLicenseValidator(request);
        productLicenseValidator.validate();
        return productLicenseValidator;
    }

    /**
     * validates the license, after validation done by the LCClient m_isValid is set accordingly
     * 
     * @throws PssInternalException
     */
    private void validate() throws PssInternalException
    {
        try
        {
            m_isValid = new LCClient(
                                     m_productCode, 
                                     m_installationCode, 
                                     m_featureCode).isValid();
        }
            catch (InfraException e)
            {
                    String productLicense = getProductLicense();
                    InfraException licensesException = new InfraException(
                                                                              e, 
                                                                              "failed validating product license '" + productLicense + "'");
                    licensesException.setErrorNumber(ERROR_VALIDATION_FAILED);
                    licensesException.setParameter(
                                                        "license", 
                                                        productLicense);
                    throw licensesException;
            }
    }

    /**
     * writes according to the valdation result
     * 
     * @param out
     * @throws PssInternalException
     */
    public void listValidationResult(PrintStream out) throws PssInternalException
    {
        if (!m_isValid)
        {
            String productLicense = getProductLicense();
            UiMessage message = new UiMessage(ERROR_INVALID_LICENSE);
            message.setParameter(
                                    "license", 
                                    productLicense);
            throw new InfraException(message);
        }
    }

    /**
     * builds the display name of the product license from the message constants
     * 
     * @return the product license display name
     * @throws PssInternalException
     */
    private String getProductLicense() throws PssInternalException
    {
        UiMessageConstants constants = new UiMessageConstants();
        String productLicense = constants.getConstant(m_productCode)
                                    + " " + constants.getConstant(m_installationCode) 
                                    + " " + constants.getConstant("IN_LICENSE_FEATURE_CODE_" + m_featureCode);
        return productLicense;
    }
}
