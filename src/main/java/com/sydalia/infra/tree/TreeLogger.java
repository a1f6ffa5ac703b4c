/*
 * Gives the tree component a single logger, loaded through LogService on the first getLogger call
 * and returned unchanged afterwards.
 */
package com.sydalia.infra.tree;

import com.sydalia.shared.logger.LogService;
import com.sydalia.shared.logger.Logger;

/**
 * Logger of the tree component.
 */
public class TreeLogger
{
	private static Logger m_log = null;

	public static Logger getLogger()
	{
		if (m_log == null)
		{
			m_log = LogService.loadLogger("com.sydalia.infra.tree", null, "IN", "FP", null, null, false, null);
		}
		return m_log;
	}
}
