/*
 * Tests that a restarted OutputStep restores the summary branches that were still open at the last
 * commit. setUp writes one XML holding a file-based transaction manager, a topic manager with a
 * two-phase-commit handler, and an output step whose branches span one hour and write .dat and
 * .sig files into out. The test feeds records, activates the commit topic, then builds the
 * transaction manager, topic manager and step anew and calls doReload. It then checks which
 * records came back.
 */
package com.sydalia.api.dataloader.summarystep;

import static org.junit.Assert.assertEquals;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.TransactionManager;
import com.sydalia.api.dataloader.outputmanager.Branch;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A restarted loader takes back, from the last commit, the summary branches that were still open,
 * and drops those that were committed.
 */
public class OutputStepReloadTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	Conf conf;

	OutputStep newStep(TopicMgr topics) throws Exception
	{
		// Subscribing connects the step to the topics, so that activating the commit topic reaches
		// it.
		OutputStep step = (OutputStep) InstanceFactory.newInstance(conf.getConf("output-step"));
		step.subscribe(topics);
		return step;
	}

	void setUp() throws Exception
	{
		String pkg = "com.sydalia.api.dataloader.";
		String fields = "<fields><field><name>Site</name><type>java.lang.String</type></field>"
			+ "<field><name>StartTime</name><type>long</type></field></fields>";
		File file = new File(tmp.getRoot(), "conf.xml");
		// branch-period 3600000 ms is one hour; the branch manager's comparator orders by
		// StartTime and the branch's comparator by Site.
		Files.write(file.toPath(), ("<loader>"
			+ "<transaction-manager class='" + pkg + "infra.transaction.transactionimp.FileTranMgr'><prepare-ext>prep</prepare-ext>"
			+ "<commit-ext>commit</commit-ext><directory>" + tmp.newFolder("tran") + "</directory></transaction-manager>"
			+ "<topic-manager class='" + pkg + "topic.TopicMgr'><topics><topic class='" + pkg + "topic.TwoPhaseCommitTopicHandler'/></topics></topic-manager>"
			+ "<output-step class='" + pkg + "summarystep.OutputStep'>"
			+ "<branch-manager class='" + pkg + "outputmanager.BranchManager'>"
			+ "<comparator class='" + pkg + "infra.record.recordcomparator.RecordComparator'><fields><field>StartTime</field></fields></comparator>"
			+ "<branch class='" + pkg + "summarystep.SummaryBranch'><record-processor class='" + pkg + "summarystep.RecordProcessor'/>"
			+ "<comparator class='" + pkg + "infra.record.recordcomparator.RecordComparator'><fields><field>Site</field></fields></comparator>"
			+ "<branch-start-time>StartTime</branch-start-time><branch-period>3600000</branch-period>"
			// a branch opened after its period commits once it has not been updated for this delay
			+ "<summary-update-time-delay>-1</summary-update-time-delay>"
			+ "<output-manager class='" + pkg + "outputmanager.FileHandler'><output-directory>" + new File(tmp.getRoot(), "out") + "</output-directory>"
			+ "<fields><field>Site</field></fields><file-name-builder class='" + pkg + "outputmanager.DefaultUpgradeFileNameBuilder'>"
			+ "<signature-file-ext>sig</signature-file-ext><data-file-ext>dat</data-file-ext></file-name-builder></output-manager>"
			+ "</branch></branch-manager>"
			+ "<default-record class='" + pkg + "infra.record.DefaultRecord'>" + fields + "</default-record></output-step></loader>")
			.getBytes(StandardCharsets.UTF_8));
		conf = ConfFactory.createXMLConf(file.getPath());
		// The transaction manager is initialised statically and must be ready before any step is
		// built.
		TransactionManager.init(conf.getConf("transaction-manager"));
	}

	void add(OutputStep step, String site, long startTime) throws Exception
	{
		// createNew from the step's default record yields a record with the Site and StartTime
		// fields.
		Record rec = step.getDefaultRecord().createNew();
		rec.setStringValue("Site", site);
		rec.setLongValue("StartTime", startTime);
		step.doStep(rec, new ArrayList<Record>());
	}

	@Test
	public void openBranchesComeBackAndCommittedOnesDoNot() throws Exception
	{
		setUp();
		TopicMgr topics = (TopicMgr) InstanceFactory.newInstance(conf.getConf("topic-manager"));
		OutputStep step = newStep(topics);
		// Branch start times are derived from this one value, so the records added at now fall in
		// the current hour.
		long now = System.currentTimeMillis();
		// the current hour's branch stays open; the one of a day ago is late and commits at once
		add(step, "alpha", now);
		add(step, "beta", now);
		add(step, "alpha", now);
		// 86400000 ms is 24 hours, so gamma's branch is a day old.
		add(step, "gamma", now - 86400000L);
		topics.activate("TwoPhaseCommitTopicInterface", null);
		// Exactly one signature file is in out after the commit.
		assertEquals(1, new File(tmp.getRoot(), "out").list((dir, name) -> name.endsWith(".sig")).length);

		// a restart builds the transaction manager anew, so the new step gets the saved step's key
		TransactionManager.init(conf.getConf("transaction-manager"));
		// Uses a fresh topic manager, as after a real restart.
		OutputStep restarted = newStep((TopicMgr) InstanceFactory.newInstance(conf.getConf("topic-manager")));
		restarted.doReload();

		// One branch comes back, and gamma is not in it; the TreeSet collapses the two alpha adds
		// into one entry either way.
		assertEquals(1, restarted.branchManager.getNumberOfBranches());
		Iterator<Object> branches = restarted.branchManager.getBranchOrderedByTime();
		TreeSet<String> sites = new TreeSet<String>();
		for (Record rec : ((Branch) branches.next()).getAllRecords())
			sites.add(rec.getStringValue("Site") + "@" + rec.getLongValue("StartTime"));
		assertEquals("[alpha@" + now + ", beta@" + now + "]", sites.toString());
	}
}
