/*
 * Shares one Logger for the communication layer among all instances, creating it on the first log
 * call. Each instance holds only a product name. The logFinest and logFine methods build a single
 * line from an optional product, message code, client address and text. The config, info, warning
 * and severe methods pass an id, message and params through unchanged, so they carry no product
 * prefix.
 */
package com.sydalia.infra.communication;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Logger of the communication layer. One logger serves every product; the product given to the
 * constructor prefixes the free text messages.
 */
public class CommunicationLogger
{
	private static final String LOGGER_NAME = "com.sydalia.shared.communication";
	/**
	 * Static and shared by every instance. It stays null until loadLogger first runs.
	 */
	private static Logger m_logger = null;
	private String m_product;

	public CommunicationLogger(String product)
	{
		m_product = product;
	}

	private static synchronized Logger loadLogger()
	{
		// The method is synchronized, so concurrent first calls create a single logger.
		if (m_logger == null)
			m_logger = LogService.loadLogger(LOGGER_NAME, null, "IN", "FP", null, null, false, null);
		return m_logger;
	}

	public Logger getLogger()
	{
		return loadLogger();
	}

	private String format(String msgCode, String clientAddress, String msg)
	{
		StringBuilder text = new StringBuilder();
		// Each null part is skipped. For example, product "infra", code "X1", no client and msg
		// "hi" give "product(infra) msgcode(X1) hi".
		if (m_product != null)
			text.append("product(").append(m_product).append(") ");
		if (msgCode != null)
			text.append("msgcode(").append(msgCode).append(") ");
		if (clientAddress != null)
			text.append("client(").append(clientAddress).append(") ");
		if (msg != null)
			text.append(msg);
		// trim drops the trailing space left when msg is null. With all four parts null the result
		// is an empty string.
		return text.toString().trim();
	}

	public void logFinest(String msg)
	{
		getLogger().finest(format(null, null, msg));
	}

	public void logFine(String msg)
	{
		getLogger().fine(format(null, null, msg));
	}

	public void logFine(String msg, Throwable e)
	{
		getLogger().fine(format(null, null, msg), e);
	}

	public void logFine(String msgCode, String clientAddress, String msg)
	{
		getLogger().fine(format(msgCode, clientAddress, msg));
	}

	public void logFine(String msgCode, String clientAddress, String msg, Throwable e)
	{
		getLogger().fine(format(msgCode, clientAddress, msg), e);
	}

	public void logConfig(String id, String msg, Object[] params, Throwable e)
	{
		getLogger().config(id, msg, params, e);
	}

	public void logInfo(String id, String msg, Object[] params)
	{
		getLogger().info(id, msg, params);
	}

	public void logWarning(String id, String msg, Object[] params, Throwable e)
	{
		getLogger().warning(id, msg, params, e);
	}

	public void logSevere(String id, String msg, Object[] params, Throwable e)
	{
		getLogger().severe(id, msg, params, e);
	}
}
