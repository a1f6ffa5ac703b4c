/*
 * Reads one SDK implementor's settings from the registry once, at construction, and exposes them
 * through read-only getters. The registry subtree is keyed by product code and SDK name, and each
 * pair has its own backup XML file under the communication root. Loading never throws. Any failure
 * is logged and leaves the affected fields at their Java defaults: disabled, zero limits and a
 * null folder.
 */
package com.sydalia.shared.util.sdk;

import com.sydalia.infra.sdk.SdkLogger;
import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;

import java.io.File;

import org.jdom.Element;

public class SdkConfiguration
	{
		private String m_productCode;

		private String m_sdkName;

		/**
		 * Stays false unless the registry loads and its enabled text parses as true, so a failed
		 * load turns the SDK off.
		 */
		private boolean m_enabled = false;

		private long m_fileCreatePeriod;

		private long m_fileErrorRetryPeriod;

		private int m_maxFilesAllowed;

		private int m_maxRecordsPerFile;

		private long m_requiredDiskSpaceKb;

		private String m_filesFolder;

		public SdkConfiguration(String productCode, String sdkName)
			{
				m_productCode = productCode;
				m_sdkName = sdkName;
				// Runs during construction, so every getter already reflects the registry when the
				// object is returned.
				load();
			}

		private void load()
			{
				String backup = CommunicationRootFolder.getFullPath("infra" + File.separator + "sdk" + File.separator + "registry_backup_" + m_productCode + "_" + m_sdkName + ".xml");

				Element settings;

				try
					{
						settings = QuickRegistry.getTree("/registry/products/infrastructure/sdk/implementor/" + m_productCode + "/" + m_sdkName, backup);
					}
				catch (PssInternalException e)
					{
						SdkLogger.getLogger().warning("1002100", "failed loading SDK", new Object[]
							{ m_sdkName, m_productCode }, e);
						return;
					}

				try
					{
						// Boolean's string constructor gives true only for "true" in any letter
						// case; a missing element (null) gives false.
						m_enabled = new Boolean(settings.getChildText("enabled")).booleanValue();
						// Fields are parsed in order and a missing or non-numeric element throws
						// here, so fields assigned before the failure keep their values and later
						// ones stay at zero or null.
						m_fileCreatePeriod = Long.parseLong(settings.getChildText("file-create-period-milliseconds"));
						m_fileErrorRetryPeriod = Long.parseLong(settings.getChildText("file-error-retry-milliseconds"));
						m_maxFilesAllowed = Integer.parseInt(settings.getChildText("max-files-allowed"));
						m_maxRecordsPerFile = Integer.parseInt(settings.getChildText("max-records-per-file"));
						m_requiredDiskSpaceKb = Long.parseLong(settings.getChildText("required-disk-space-kb"));
						// Left null when absent, in which case SdkHandler falls back to its
						// default folder.
						m_filesFolder = settings.getChildText("data-files-absolute-folder");
					}
				catch (Exception e)
					{
						SdkLogger.getLogger().warning("1002100", "failed loading SDK", new Object[]
							{ m_sdkName, m_productCode }, e);
					}
			}

		public boolean isEnabled()
			{
				return m_enabled;
			}

		public long getFileCreatePeriod()
			{
				return m_fileCreatePeriod;
			}

		public long getFileErrorRetryPeriod()
			{
				return m_fileErrorRetryPeriod;
			}

		public int getMaxFilesAllowed()
			{
				return m_maxFilesAllowed;
			}

		public int getMaxRecordsPerFile()
			{
				return m_maxRecordsPerFile;
			}

		public long getRequireDiskSpaceKb()
			{
				return m_requiredDiskSpaceKb;
			}

		public String getFilesFolder()
			{
				return m_filesFolder;
			}

	}
