/*
 * Asks a product to run its plug script for one technology and checks what the script returns. The
 * constructor stores the technology code, product code, script suffix and server. doUnsafeProcess
 * overrides the inherited wrapper's hook: it shows a progress message, sends the request through
 * SdkCommunicationRequestor and hands the raw output to the subclass's analyzeResult. Any
 * PssInternalException thrown while sending or analysing is rethrown as an InfraException with
 * error number 17508.
 */
package com.sydalia.infra.sdk.core.technology;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.infra.sdk.core.SdkCommunicationRequestor;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.process.GuiInteractiveWrapperStandardLog;
import com.sydalia.shared.util.string.EnhancedString;
import com.sydalia.shared.util.ui.UiMessage;

/**
 * request either a plug-in or plug-out from a product
 */
public abstract class PlugRequest extends GuiInteractiveWrapperStandardLog {
	// request parameters
	public static final String TECH_CODE = "tech_code";

	// script suffix
	private String m_suffix;

	private TechnologyCode m_technologyCode;

	private String m_productCode;

	private DbServer m_server;

	protected abstract void analyzeResult(String result) throws PssInternalException;

	public PlugRequest(GuiApi guiApi, TechnologyCode techCode, String productCode, String suffix, DbServer server) throws PssInternalException {
		super(guiApi, SdkLogger.getLogger());
		// Whether the user may ignore a failure comes from the registry, while skipping is never
		// offered.
		setIncludeIgnore(QuickRegistry.getValueBoolean("/registry/products/infrastructure/sdk/settings/allow-ignore"));
		setIncludeSkip(false);
		m_technologyCode = techCode;
		m_productCode = productCode;
		m_suffix = suffix;
		m_server = server;
	}

	/**
	 * Lets subclasses reach the same server that the request was sent to.
	 */
	public DbServer getServer() {
		return m_server;
	}

	public void run() throws PssInternalException {
		invoke();
	}

	/*
	 * basically same as run but doesn't throw exact exception upstairs
	 */
	public void runSafe() throws PssInternalException {
		// Error handling is turned off before running, and any Throwable, including unchecked
		// ones, is only logged at fine level, so the caller gets no sign of failure.
		try {
			setHandleErrors(false);
			run();
		} catch (Throwable e) {
			//just log error, do not throw upstairs
			SdkLogger.getLogger().fine("Ignoring Error", e);
		}
	}

	@Override
	protected void doUnsafeProcess() throws PssInternalException {
		// update state for sending request to product
		UiMessage uiMessage = new UiMessage(17503);
		// The progress text names the script as the product code in lower case followed by the
		// suffix.
		uiMessage.setParameter("script", EnhancedString.lower(m_productCode) + m_suffix);
		GuiApiProgress.updateProgressMessage(getGuiApi(), uiMessage);

		// prepare message vars
		String[] vars = new String[] { PlugRequest.TECH_CODE + " " + m_technologyCode };

		// execute product script
		SdkCommunicationRequestor requestor = new SdkCommunicationRequestor(vars);

		String result;
		try {
			result = requestor.sendRequest(m_productCode, m_suffix, m_server);
			SdkLogger.fine("output from " + requestor.getTargetDescription() + ":\n" + result);
			// analyzeResult sits inside the try block, so a rejection from a subclass is wrapped
			// with error 17508 just like a failed send.
			analyzeResult(result);

		} catch (PssInternalException e) {
			String errorDetails = "error returned from " + requestor.getTargetDescription() + ": " + e.getMessage();

			// The original exception is kept as the cause, and its message is repeated in the
			// details.
			InfraException sdkException = new InfraException(e, errorDetails);

			sdkException.setErrorNumber(17508);
			sdkException.setParameter("product", EnhancedString.upper(m_productCode));
			sdkException.setParameter("internal", errorDetails);

			throw sdkException;
		}
	}

	/**
	 * No skip or ignore handling is done here.
	 */
	@Override
	protected void handleSkipIgnore(PssInternalException e) throws PssInternalException {
		// default with no handling
	}

	/**
	 * @return the productCode
	 */
	public String getProductCode() {
		return m_productCode;
	}

	/**
	 * @return the technologyCode
	 */
	public TechnologyCode getTechnologyCode() {
		return m_technologyCode;
	}
}
