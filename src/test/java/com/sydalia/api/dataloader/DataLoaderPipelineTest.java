/*
 * Tests the data loader from end to end. conf writes the XML configuration, setUp lays out the
 * signed input, the IP ranges and that configuration, and build creates and links the transaction,
 * topic, input and step managers. load drains the current transaction through the steps. Output
 * appears only when the two-phase commit topic is activated. The tests then check one output file
 * per site, rollback on a failed prepare, a restart from the state file, an empty CSV field, and
 * two date parsers.
 */
package com.sydalia.api.dataloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.dataloader.infra.transaction.TransactionManager;
import com.sydalia.api.dataloader.inputmanagement.CSVFileRecordProcessor;
import com.sydalia.api.dataloader.inputmanagement.FileInputManager;
import com.sydalia.api.dataloader.parser.DateToPrimitiveLongParser;
import com.sydalia.api.dataloader.parser.GMTDateToLongParser;
import com.sydalia.api.dataloader.parser.ParserInterface;
import com.sydalia.api.dataloader.steps.StepManager;
import com.sydalia.api.dataloader.topic.TopicException;
import com.sydalia.api.dataloader.topic.TopicMgr;
import com.sydalia.api.dataloader.topic.TwoPhaseCommitTopicInterface;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The loading job: a CSV input file is read by the file input manager, goes through a step flow
 * (locale by IP, then output by site) and is written, on the two-phase commit, to one signed
 * output file per site; the input files are then removed.
 */
public class DataLoaderPipelineTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The package prefix placed before every class name in the configuration.
	 */
	static final String PKG = "com.sydalia.api.dataloader.";

	/**
	 * maxRecords caps the records in one transaction. The input manager reads dat files signed by
	 * a tok file and keeps its progress in a state file. CSV columns are HostIP then Site.
	 * LocaleStep fills CountryID, RegionID and CityID from the IP ranges. The output step branches
	 * on Site and writes site_<Site>.dat files, each with a sig signature file.
	 */
	static String conf(File in, File out, File tran, File ipData, int maxRecords)
	{
		return "<loader>"
			+ "<transaction-manager class='" + PKG + "infra.transaction.transactionimp.FileTranMgr'>"
			+ "<prepare-ext>prep</prepare-ext><commit-ext>commit</commit-ext><directory>" + tran + "</directory></transaction-manager>"
			+ "<topic-manager class='" + PKG + "topic.TopicMgr'><topics><topic class='" + PKG + "topic.TwoPhaseCommitTopicHandler'/></topics></topic-manager>"
			+ "<input-manager class='" + PKG + "inputmanagement.FileInputManager'>"
			+ "<file-list-builder class='" + PKG + "inputmanagement.FileListBuilder'><file-dir-path>" + in + "</file-dir-path><signature-file-ext>tok</signature-file-ext></file-list-builder>"
			+ "<max-records-per-transaction>" + maxRecords + "</max-records-per-transaction>"
			+ "<file-state-wrapper class='" + PKG + "inputmanagement.FileStateWrapper'>"
			+ "<record-processor class='" + PKG + "inputmanagement.CSVFileRecordProcessor'>"
			+ "<column-order><column>HostIP</column><column>Site</column></column-order>"
			+ "<record-manager class='" + PKG + "infra.record.recordTypes.RecordTypeSettings'><record-type>access</record-type>"
			+ "<record class='" + PKG + "infra.record.DefaultRecord'><record-name>access</record-name><fields>"
			+ "<field><name>HostIP</name><type>long</type></field><field><name>Site</name><type>java.lang.String</type></field><field><name>CountryID</name><type>long</type></field>"
			+ "<field><name>RegionID</name><type>long</type></field><field><name>CityID</name><type>long</type></field></fields></record>"
			+ "<parser-manager class='" + PKG + "parser.ParserManager'>"
			+ "<parser class='" + PKG + "parser.DefaultParser'><field-name>HostIP</field-name></parser>"
			+ "<parser class='" + PKG + "parser.DefaultParser'><field-name>Site</field-name></parser></parser-manager>"
			+ "</record-manager></record-processor>"
			+ "<files><data-file-ext>dat</data-file-ext><signature-file-ext>tok</signature-file-ext><state-file-ext>state</state-file-ext>"
			+ "<error-file-ext>err</error-file-ext><old-file-ext>old</old-file-ext><input-encoding>UTF-8</input-encoding><file-dir-path>" + in + "</file-dir-path></files>"
			+ "</file-state-wrapper></input-manager>"
			+ "<step-manager class='" + PKG + "steps.StepManager'><step-flow>"
			+ "<step class='" + PKG + "stepsimp.LocaleStep'><fields>"
			+ "<field><name>fieldHostIP</name><bind-name>HostIP</bind-name></field><field><name>fieldCountryID</name><bind-name>CountryID</bind-name></field>"
			+ "<field><name>fieldStateID</name><bind-name>RegionID</bind-name></field><field><name>fieldCityID</name><bind-name>CityID</bind-name></field></fields>"
			+ "<locale-repository class='" + PKG + "stepsimp.ipdb.ComplexIPRepository'><user-data-path>" + ipData + "</user-data-path>"
			+ "<ipsym-data-path>" + new File(ipData.getParentFile(), "none.csv") + "</ipsym-data-path></locale-repository></step>"
			+ "<step class='" + PKG + "summarystep.OutputStep'>"
			+ "<branch-manager class='" + PKG + "outputmanager.BranchManager'>"
			+ "<comparator class='" + PKG + "infra.record.recordcomparator.RecordComparator'><fields><field>Site</field></fields></comparator>"
			+ "<branch class='" + PKG + "summarystep.OutputBranch'><output-manager class='" + PKG + "outputmanager.FileHandler'>"
			+ "<output-directory>" + out + "</output-directory><field-separator>,</field-separator>"
			+ "<fields><field>Site</field><field>HostIP</field><field>CountryID</field><field>RegionID</field><field>CityID</field></fields>"
			+ "<file-name-builder class='" + PKG + "outputmanager.DefaultFileNameBuilder'><signature-file-ext>sig</signature-file-ext>"
			+ "<data-file-ext>dat</data-file-ext><file-name-prefix>site</file-name-prefix><fields-order><name>Site</name></fields-order>"
			+ "<parser class='" + PKG + "outputmanager.outputparser.OutputParserManager'>"
			+ "<site class='" + PKG + "outputmanager.outputparser.PrefixSuffixStringOutputParser'><field-name>Site</field-name></site>"
			+ "</parser></file-name-builder></output-manager></branch></branch-manager>"
			+ "<default-record class='" + PKG + "infra.record.DefaultRecord'><fields/></default-record></step>"
			+ "</step-flow></step-manager></loader>";
	}

	static File write(File file, String text) throws Exception
	{
		// Missing parent folders are created first, so files can be written anywhere under the
		// temporary root.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	File in;
	File out;
	File tran;
	TopicMgr topics;
	FileInputManager input;
	StepManager steps;

	/**
	 * Lays out the input (a signed CSV file) and the IP ranges, and builds the loader's parts.
	 */
	void setUp(int maxRecords) throws Exception
	{
		in = tmp.newFolder("in");
		// out is only named here, not created, so making it is left to the loader's output.
		out = new File(tmp.getRoot(), "out");
		tran = tmp.newFolder("tran");
		File ipData = write(new File(tmp.getRoot(), "ipdata.xml"), "<ipdata>"
			+ "<ip-range-default><low-range>10.0.0.0</low-range><hi-range>10.255.255.255</hi-range>"
			+ "<country-id>972</country-id><region-id>3</region-id><city-id>5001</city-id></ip-range-default>"
			+ "<ip-range-default><low-range>192.168.0.0</low-range><hi-range>192.168.255.255</hi-range>"
			+ "<country-id>44</country-id><region-id>7</region-id><city-id>6002</city-id></ip-range-default></ipdata>");
		// 10.0.0.1, 192.168.1.1, 10.0.0.10 and 8.8.8.8, which no range holds
		write(new File(in, "batch1.dat"), "167772161\talpha\r\n3232235777\tbeta\r\n167772170\talpha\r\n134744072\tbeta\r\n");
		// The empty tok file next to batch1.dat marks that file as ready to be read.
		write(new File(in, "batch1.tok"), "");
		write(new File(tmp.getRoot(), "loader.xml"), conf(in, out, tran, ipData, maxRecords));
		build();
	}

	void build() throws Exception
	{
		// loader.xml is read again on every call, so calling build a second time acts as a
		// restart.
		Conf conf = ConfFactory.createXMLConf(new File(tmp.getRoot(), "loader.xml").getPath());
		// The transaction manager is set up before the parts that take part in transactions are
		// created.
		TransactionManager.init(conf.getConf("transaction-manager"));
		topics = (TopicMgr) InstanceFactory.newInstance(conf.getConf("topic-manager"));
		input = (FileInputManager) InstanceFactory.newInstance(conf.getConf("input-manager"));
		steps = (StepManager) InstanceFactory.newInstance(conf.getConf("step-manager"));
		// The input manager is subscribed to the topic manager, and the topic manager to the step
		// manager. The tests show that activating the commit topic then finishes both the output
		// and the input files.
		topics.subscribe(input);
		steps.subscribe(topics);
	}

	/**
	 * Passes the transaction's records through the step flow; returns their HostIP values.
	 */
	List<Long> load() throws Exception
	{
		List<Long> hosts = new ArrayList<Long>();
		Record record;
		// next returns null once the input is used up or the transaction has reached its record
		// limit.
		while ((record = input.next()) != null)
		{
			List<Record> passed = new ArrayList<Record>();
			// Every record has to pass each step and come out as exactly one record.
			assertTrue(steps.doStep(record, passed).isOK());
			assertEquals(1, passed.size());
			// HostIP is read after the steps, from the same record.
			hosts.add(Long.valueOf(record.getLongValue("HostIP")));
		}
		return hosts;
	}

	@Test
	public void csvInputThroughStepsIsWrittenToOneSignedFilePerSite() throws Exception
	{
		setUp(100);
		assertTrue(input.isToRun());
		// All four lines fit in one transaction of up to 100 records.
		assertEquals(4, load().size());
		// nothing is available before the commit
		assertFalse(new File(out, "site_alpha.sig").exists());

		// Activation prepares and commits. It writes the data and signature files for each site
		// and removes batch1.dat and its tok file.
		topics.activate("TwoPhaseCommitTopicInterface", null);

		assertEquals("alpha,167772161,972,3,5001\nalpha,167772170,972,3,5001\n", read(new File(out, "site_alpha.dat")));
		// 134744072 lies in no range and gets 1, 1, 1. Within a site, records keep their input
		// order.
		assertEquals("beta,3232235777,44,7,6002\nbeta,134744072,1,1,1\n", read(new File(out, "site_beta.dat")));
		assertTrue(new File(out, "site_alpha.sig").exists());
		assertTrue(new File(out, "site_beta.sig").exists());
		assertFalse(new File(in, "batch1.dat").exists());
		assertFalse(new File(in, "batch1.tok").exists());
		// After the commit there is nothing left to read.
		assertNull(input.next());
	}

	@Test
	public void failedPrepareRollsBackOutputAndKeepsInput() throws Exception
	{
		setUp(100);
		// This extra participant fails in prepare, so the whole transaction rolls back.
		topics.subscribe(new TwoPhaseCommitTopicInterface()
		{
			public void doPrepare() throws TopicException
			{
				throw new TopicException("disk full");
			}

			public void doCommit()
			{
			}

			public void doRollback()
			{
			}
		});
		load();
		topics.activate("TwoPhaseCommitTopicInterface", null);

		// After rollback there is no output, and both input files stay for a later run.
		assertFalse(new File(out, "site_alpha.dat").exists());
		assertFalse(new File(out, "site_alpha.sig").exists());
		assertTrue(new File(in, "batch1.dat").exists());
		assertTrue(new File(in, "batch1.tok").exists());
	}

	@Test
	public void restartResumesAfterTheCommittedRecords() throws Exception
	{
		// With a limit of 3, the four-line batch splits into two transactions.
		setUp(3);
		assertEquals(3, load().size());
		topics.activate("TwoPhaseCommitTopicInterface", null);
		// The state file holds the number of records committed so far, which is 3.
		assertEquals("3", read(new File(in, "batch1.state")).trim());

		// The restart resumes after the three committed records, so only the fourth line,
		// 134744072, is read.
		build();
		assertEquals(Arrays.asList(Long.valueOf(134744072L)), load());
		topics.activate("TwoPhaseCommitTopicInterface", null);
		assertFalse(new File(in, "batch1.dat").exists());
		// Once the whole file is committed, its state file is removed as well.
		assertFalse(new File(in, "batch1.state").exists());
		// the second transaction wrote only the record the first had not committed
		assertEquals("beta,134744072,1,1,1\n", read(new File(out, "site_beta.dat")));
		// site_alpha still holds what the first transaction wrote, because the second transaction
		// had no alpha record.
		assertEquals("alpha,167772161,972,3,5001\nalpha,167772170,972,3,5001\n", read(new File(out, "site_alpha.dat")));
	}

	@Test
	public void emptyCsvFieldLeavesLaterValuesInTheirColumns() throws Exception
	{
		setUp(100);
		Conf conf = ConfFactory.createXMLConf(new File(tmp.getRoot(), "loader.xml").getPath());
		// Only the record processor is built, from its own section of the same configuration.
		CSVFileRecordProcessor processor = (CSVFileRecordProcessor) InstanceFactory.newInstance(
			conf.getConf("input-manager").getConf("file-state-wrapper").getConf("record-processor"));

		// The line starts with the tab separator, so the HostIP column is empty.
		Record record = processor.process(new BufferedReader(new StringReader("\talpha\r\n")));

		// The empty long field reads as 0, and alpha still lands in Site, the second column.
		assertEquals(0L, record.getLongValue("HostIP"));
		assertEquals("alpha", record.getStringValue("Site"));
	}

	/**
	 * JDOM parses the string, and its root element becomes the input for
	 * ConfFactory.createXMLConf.
	 */
	static org.jdom.Element root(String xml) throws Exception
	{
		return new org.jdom.input.SAXBuilder().build(new StringReader(xml)).getRootElement();
	}

	/** A record with the long field T, and a parser of the given class that writes it. */
	static Record parse(Class<?> parserClass, String value) throws Exception
	{
		// The record and the parser are built from inline configuration through InstanceFactory,
		// the same way the loader builds its parts.
		Record record = (Record) InstanceFactory.newInstance(ConfFactory.createXMLConf(root(
			"<record class='" + PKG + "infra.record.DefaultRecord'><record-name>r</record-name>"
			+ "<fields><field><name>T</name><type>long</type></field></fields></record>")));
		ParserInterface parser = (ParserInterface)
			InstanceFactory.newInstance(ConfFactory.createXMLConf(root(
				"<parser class='" + parserClass.getName() + "'><field-name>T</field-name></parser>")));
		parser.parse(record, value);
		return record;
	}

	@Test
	public void gmtDateWithFractionIsStoredAsItsMilliseconds() throws Exception
	{
		// One second after the epoch in GMT, with fraction .5, gives 1500 ms, so .5 counts as 500
		// ms and not 5.
		assertEquals(1500L, parse(GMTDateToLongParser.class, "1970-01-01 00:00:01.5").getLongValue("T"));
	}

	@Test
	public void localDateWithFractionIsStoredAsItsMilliseconds() throws Exception
	{
		// The whole second is parsed in the default time zone, as the local-date parser does, so
		// the assertion holds in any zone.
		long second = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2020-03-04 05:06:07").getTime();
		// The fraction .25 adds 250 ms to that second.
		assertEquals(second + 250, parse(DateToPrimitiveLongParser.class, "2020-03-04 05:06:07.25").getLongValue("T"));
	}
}
