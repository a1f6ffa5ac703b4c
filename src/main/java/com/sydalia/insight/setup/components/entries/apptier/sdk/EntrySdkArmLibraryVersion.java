/*
 * Supplies the list of detected SDK library versions for a setup collection entry. It builds that
 * list once by running the "is-sdk-detect" script against the server of the installed TYPE_FOCAL
 * database, then caches it. getList hands the cached list to the base detect-list logic, and
 * getRequiredField names the field it fills. isMandatory makes the entry required only for ARM SDK
 * technology.
 */
package com.sydalia.insight.setup.components.entries.apptier.sdk;

import com.sydalia.infra.db.DbServer;
import com.sydalia.infra.setup.core.collection.entries.predefined.detectors.CollectionEntryDetectList;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.scripts.ScriptCollection;
import com.sydalia.infra.setup.core.scripts.ScriptInput;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.infra.setup.core.types.TechnologyCode;
import com.sydalia.infra.setup.core.types.TechnologyCodeSdk;
import com.sydalia.insight.setup.components.RegisteredProductInsight;
import com.sydalia.shared.exception.PssInternalException;

import java.util.LinkedList;
import java.util.List;

public class EntrySdkArmLibraryVersion extends CollectionEntryDetectList
{
	private LinkedList<String> m_versions;
	private TechnologyCodeSdk m_sdkTechnologyCode;

	public EntrySdkArmLibraryVersion(SetupProcess i_setupProcess,
			TechnologyCode i_technologyCode) throws PssInternalException
	{
		super(i_setupProcess);
		// The cast throws ClassCastException unless the caller passes an SDK technology code.
		m_sdkTechnologyCode = (TechnologyCodeSdk)i_technologyCode;
	}

	@Override
	protected String getRequiredField() throws PssInternalException
	{
		return "sdk-library-version";
	}

	@Override
	protected List<String> getList() throws PssInternalException
	{
		return getVersions();
	}

	@Override
	protected boolean isMandatory() throws PssInternalException
	{
		return (m_sdkTechnologyCode.isArmTechnology());
	}

	public LinkedList<String> getVersions() throws PssInternalException
	{
		// The script runs only on the first call. Later calls return the cached list, even when it
		// is empty.
		if (null == m_versions)
		{
			fillVersionFromScript();
		}
		return m_versions;
	}

	private void fillVersionFromScript() throws PssInternalException
	{
		DbServer server = RegisteredProductInsight.TYPE_FOCAL.getInstalledDbInstallation(getSetupProcess().getProxy()).getServer();
		ScriptInput input = getScriptInput();
		ScriptCollection script = new ScriptCollection(getSetupProcess(),
													   "is-sdk-detect",
													   input,
													   server);
		script.setOldStdoutFormat(true, true);
		script.invoke();
		// The list is created only after invoke returns, so if invoke throws, m_versions stays
		// null and the next call retries the script.
		m_versions = new LinkedList<String>();

		for (ScriptResult scriptResult : script.getScriptResults())
		{
			// Results that are not detections are ignored.
			if (!(scriptResult instanceof ScriptResultDetect))
			{
				continue;
			}

			ScriptResultDetect resultDetect = (ScriptResultDetect)scriptResult;
			// Each entry joins the detected name and value with one space, so name "lib" and value
			// "2.1" give "lib 2.1".
			m_versions.add(resultDetect.getDetectedName() + " " + resultDetect.getDetectedValue());
		}
	}

	private ScriptInput getScriptInput() throws PssInternalException
	{
		ScriptInput scriptInput = new ScriptInput();
		String rootFolder = RegisteredProductInsight.TYPE_FOCAL.getInstalledDbInstallation(getSetupProcess().getProxy()).getServer().getInstallationFolder();
		// The script receives the same installation folder as two separate input lines.
		scriptInput.addLineWithoutValue(rootFolder);
		scriptInput.addLineWithoutValue(rootFolder);
		return scriptInput;
	}
}
