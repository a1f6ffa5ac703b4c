/*
 * Runs the controller end to end from an XML settings file written to a temporary folder. A
 * file-existence verifier watches a folder, a rule set named load fails with NO_FILES when that
 * verifier fails, and an IVP reporter writes the outcome to the writer held in the task
 * parameters. The controller gets its configuration through init before it is asked about the
 * task. The test first sees the failure report with its path parameter, then shows that a cached
 * failure hides a newly created file until reTest forces a fresh check.
 */
package com.sydalia.shared.util.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.shared.util.controller.verify.TaskParameters;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ControllerJobTest
{
	/**
	 * Expected report lines end with the platform separator, so the comparison holds on any
	 * operating system.
	 */
	private static final String NL = System.getProperty("line.separator");

	/**
	 * Each test gets a fresh temporary folder for the watched folder and the settings file,
	 * deleted afterwards.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * The controller settings as the main server reads them: a file verifier, a rule set guarding
	 * the task "load" with an IVP reporter, and the messages.
	 */
	@Test
	public void controllerRunsTheVerifierAndRuleSetFromItsConfiguration() throws Exception
	{
		// The folder starts empty, so the verifier's minimum of one in_ file is not met.
		File watched = m_folder.newFolder("incoming");
		File settings = m_folder.newFile("controller.xml");
		FileWriter writer = new FileWriter(settings);
		// The cached-result-period keeps the first verifier result for the rest of the test, and
		// the message's PATH parameter is filled with the watched path.
		writer.write("<settings>"
				+ "<verifiers><verifier class=\"com.sydalia.shared.util.controller.verify.verifyimpl.FileExistenceVerifier\">"
				+ "<name>incoming-files</name><cached-result-period>600000</cached-result-period>"
				+ "<path>" + watched.getPath() + "</path><prefix>in_</prefix><min-number-of-files>1</min-number-of-files>"
				+ "</verifier></verifiers>"
				+ "<rules><rule-set class=\"com.sydalia.shared.util.controller.verify.RuleSet\"><name>load</name>"
				+ "<rules><rule class=\"com.sydalia.shared.util.controller.verify.DefaultRule\"><message-id>NO_FILES</message-id>"
				+ "<condition class=\"com.sydalia.shared.util.controller.verify.conditions.VerifierFailedCondition\">"
				+ "<verifier-name>incoming-files</verifier-name></condition></rule></rules>"
				+ "<reporters><reporter class=\"com.sydalia.shared.util.controller.report.IVPReporter\"/></reporters>"
				+ "</rule-set></rules>"
				+ "<message-manager class=\"com.sydalia.shared.util.controller.report.message.MessageManagerImpl\"><messages>"
				+ "<message><message-id>NO_FILES</message-id><failure-message class=\"com.sydalia.shared.util.controller.report.message.LogMessageImpl\">"
				+ "<text>no input files</text><parameters><parameter>PATH</parameter></parameters></failure-message></message>"
				+ "</messages></message-manager>"
				+ "</settings>");
		// The file must be closed, and so flushed, before ConfFactory reads it.
		writer.close();
		Conf conf = ConfFactory.createXMLConf(settings.getPath());

		Controller controller = Controller.getInstance();
		controller.init(conf);

		StringWriter output = new StringWriter();
		// canRun returns false and the reporter writes +FAIL, then the message id with its text,
		// then each parameter with its value.
		assertFalse(controller.canRun("load", withOutput(output)));
		assertEquals("+FAIL" + NL + "+NO_FILES : no input files" + NL + "+PARAM PATH=" + watched.getPath() + NL, output.toString());

		// The failure is cached for the on-error period, so only a re-test sees the new file.
		new File(watched, "in_1.dat").createNewFile();
		assertFalse(controller.canRun("load", withOutput(new StringWriter())));
		output = new StringWriter();
		// reTest skips the cached result, finds in_1.dat and reports +SUCCESS with no message
		// lines.
		assertTrue(controller.reTest("load", withOutput(output)));
		assertEquals("+SUCCESS" + NL, output.toString());
		// The fresh passing result is now the one canRun reads.
		assertTrue(controller.canRun("load", withOutput(new StringWriter())));
	}

	/**
	 * Builds task parameters whose reporter output goes to the given writer; nothing else is set.
	 */
	private TaskParameters withOutput(StringWriter output)
	{
		TaskParameters parameters = new TaskParameters();
		parameters.setOutputWriter(output);
		return parameters;
	}
}
