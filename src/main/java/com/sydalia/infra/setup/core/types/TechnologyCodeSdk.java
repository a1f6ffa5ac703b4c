/*
 * Technology code for SDK-integrated technologies, whose agent type and network flag come from a
 * registry tree. The constructor upper-cases the code via EnhancedString.upper. It then either
 * reads the registry at once or, when delayLoad is set, leaves the read to loadIfNeeded. The
 * agent-type and network accessors call loadIfNeeded before reading the fields. The remaining
 * flags are fixed answers, and the focal product is always the registered Insight product.
 */
package com.sydalia.infra.setup.core.types;

import com.sydalia.infra.db.DbProxy;
import com.sydalia.infra.setup.components.types.TechnologyCodeSmartLink;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.string.EnhancedString;

import org.jdom.Element;

public class TechnologyCodeSdk extends TechnologyCode {
	
	
	public static final String REGISTRY_EXTERNAL_PATH = "registry/external/";
	private  static final String ETD_INTEGRATION_PATH = "/etd/application/integration";
	private static final String ARM_TYPE = "arm";
	public static final String TECHOLOGY_SDK_BASE = "SD";
	private String m_agentType;
	private boolean m_isNetworkDefined;
	/**
	 * Set only after a registry read, so loadIfNeeded skips later reads.
	 */
	private boolean m_was_loaded = false;
	
	public TechnologyCodeSdk(String p_code) throws PssInternalException {		
		this(p_code, false);
	}
	
	public TechnologyCodeSdk(String p_code, boolean p_delayLoad) throws PssInternalException {		
		super(EnhancedString.upper(p_code));

		if (!p_delayLoad) {
			init();
		}
	}
	
	private void init () throws PssInternalException {
		String techConfigPath;/* Technology info is read from
		registry/external/<technology>/etd/application/integration */
		if(getCode().equals("IN") || getCode().equals("ADDSDK") || new TechnologyCodeSmartLink().equals(this.getCode())) {
			return;
		}
		// For code XY this gives registry/external/XY/etd/application/integration.
		techConfigPath = REGISTRY_EXTERNAL_PATH +getCode()+ETD_INTEGRATION_PATH;

		Element integration = QuickRegistry.getTree(techConfigPath);
		m_agentType = integration.getAttributeValue("agent-type");
		// Only the exact value yes counts; a missing attribute yields null and so false.
		m_isNetworkDefined = "yes".equals(integration.getAttributeValue("network"));
		m_was_loaded = true;

		
	}

	public String getSdkTechnololgyType() throws PssInternalException {
		loadIfNeeded();
		return m_agentType;
	}
	

	private void loadIfNeeded() throws PssInternalException {
		if (m_was_loaded) { 
			return;
			}
		init();
	}
	
	public boolean isNetworkDefined() throws PssInternalException {
		loadIfNeeded();
		return m_isNetworkDefined;
	}
	public boolean isArmTechnology() throws PssInternalException{
		loadIfNeeded();
		return  m_agentType.equals(ARM_TYPE);
	}

	public ProductCode getFocalProductCode(DbProxy p_db) throws PssInternalException {
		// Same product for every proxy.
		return RegisteredProductInsight.PRODUCT_CODE;
	}

	public boolean isSupportForPwOracle() throws PssInternalException {
		return true;
	}

	public boolean isSupportForPwSqlServer() throws PssInternalException
	{
		return true;
	}
	
	public boolean isAutoAdded() throws PssInternalException 
	{
		return false;
	}

	public boolean isClusterSupport() throws PssInternalException 
	{
		return false;
	}
	
	public boolean isShowHistoricalDataSupported() throws PssInternalException {
		return false;
	}
}
