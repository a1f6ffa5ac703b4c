/*
 * Handles the GUI request that deletes the support file whose name was stored in the session by
 * RequestMakeSupport. A registry setting can disable deletion. Failed deletes are retried once per
 * second up to a registry-configured attempt count, and the last failure is rethrown.
 */
package com.sydalia.infra.supportfiles.requests;

import com.sydalia.infra.supportfiles.SupportLogger;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.files.FilesHandler;
import com.sydalia.shared.util.requests.progress.GuiApi;

import org.jdom.Element;

public class RequestRemoveSupportFile extends GuiApi
{
	@Override
	public void performRequest(Element requestElement, Element responseElement) throws Throwable
	{
		SupportLogger.fine("delete support file");
		// With this setting false, the request returns at once and the file is kept.
		if (!QuickRegistry.getValueBoolean("/registry/products/infrastructure/support/settings/delete-support-file"))
		{
			SupportLogger.fine("skipping delete support file due to settings");
			return;
		}
		String supportFileName = (String) getSessionObject("support-file-name");
		FilesHandler fh = new FilesHandler();
		int counter = 0;
		// Counts total attempts, not extra ones; zero or one means a single try.
		int numberOfRetries = QuickRegistry.getValueInt("/registry/products/infrastructure/support/settings/number-of-retries-to-delete-support-file");
		while (true)
		{
			try
			{
				fh.deleteFile(supportFileName);
				break;
			}
			catch (PssInternalException e)
			{
				// Example with a value of 3: attempts one and two fail, so counter becomes 1 and
				// then 2, and the loop sleeps and retries; attempt three fails, counter becomes 3,
				// which is not below 3, so the exception is rethrown.
				if (++counter < numberOfRetries)
				{
					SupportLogger.fine("try to delete file again retries " + counter);
					// The one-second pause between attempts lets a briefly held file be released.
					Thread.sleep(1000);
					continue;
				}
				throw e;
			}
		}
		SupportLogger.fine("finish deleting support file " + supportFileName);
	}
}
