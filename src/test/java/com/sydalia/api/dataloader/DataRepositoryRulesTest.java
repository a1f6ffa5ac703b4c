/*
 * Tests the in-memory data repositories against ListEngine, a store engine that keeps its table in
 * a static list. Each test calls repository(), which clears that list, writes a repository XML
 * naming ListEngine, builds the repository through InstanceFactory and reloads it. Records written
 * through the repository land in ListEngine.rows, where the tests read them back to check
 * write-through, soft deletes and LRU eviction. row() builds each input record from the repository
 * itself, so it has the repository's field layout.
 */
package com.sydalia.api.dataloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sydalia.api.dataloader.infra.datarepository.DbDataRepository;
import com.sydalia.api.dataloader.infra.datarepository.LRUDataRepository;
import com.sydalia.api.dataloader.infra.datarepository.datastoreengine.TimedDataStoreEngine;
import com.sydalia.api.dataloader.infra.record.DefaultRecord;
import com.sydalia.api.dataloader.infra.record.ReadOnlyRecord;
import com.sydalia.api.dataloader.infra.record.Record;
import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.configuration.ConfFactory;
import com.sydalia.api.sharedutil.utilities.InstanceFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of the in-memory repositories over their data store: unique keys, write-through,
 * soft deletes, and least-recently-used eviction with misses served by the store.
 */
public class DataRepositoryRulesTest
{
	/**
	 * Gives each test a fresh directory, so repository.xml never holds a layout from an earlier
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A table in a list, standing for the database the engine would reach.
	 */
	public static class ListEngine implements TimedDataStoreEngine
	{
		/**
		 * Static so the engine instance that the repository creates by reflection and the test see
		 * the same table; it outlives each test until repository() clears it.
		 */
		static List<Record> rows = new ArrayList<Record>();
		/**
		 * Counts every call to update across all instances; repository() does not reset it.
		 */
		static int updates = 0;
		/**
		 * Null until startLoading runs, so getNextLoadedRecord must not be called before it.
		 */
		Iterator<Record> loading;

		public void init(Conf conf)
		{
		}

		public void startLoading()
		{
			// Iterates over a copy, so inserts made while loading cannot disturb the iterator.
			loading = new ArrayList<Record>(rows).iterator();
		}

		public Record getNextLoadedRecord()
		{
			// Returns null once the snapshot is exhausted.
			return loading.hasNext() ? loading.next() : null;
		}

		public void endLoading()
		{
		}

		public int insert(Record rec)
		{
			// Stores a clone, so later changes the caller makes to rec do not reach the stored
			// row.
			rows.add((Record) rec.clone());
			return 1;
		}

		public int update(Record rec)
		{
			updates++;
			for (int i = 0; i < rows.size(); i++)
			{
				// Replaces every row with the same ID; when no row matches, nothing changes and 1
				// is still returned.
				if (rows.get(i).getLongValue("ID") == rec.getLongValue("ID"))
					rows.set(i, (Record) rec.clone());
			}
			return 1;
		}

		public int delete(Record rec)
		{
			// Never removes a row; the keysAreUnique test expects deletes to arrive as updates
			// that mark the deleted field.
			return 0;
		}

		public Record find(ReadOnlyRecord rec, String[] byFields)
		{
			for (Record row : rows)
			{
				// Matches on the first of byFields only and returns a clone of the first matching
				// row, or null.
				if (row.getFieldValue(byFields[0]).equals(rec.getFieldValue(byFields[0])))
					return (Record) row.clone();
			}
			return null;
		}

		public void sync()
		{
		}

		public long getMaxUpdateTime(long prev)
		{
			// Returns the previous time unchanged.
			return prev;
		}
	}

	/**
	 * cls is a simple class name under infra.datarepository; extra is spliced inside the
	 * repository element, for example the LRU size settings. The record has ID, name, deleted,
	 * updated and created fields, with ID as the primary key and name as the constraint.
	 */
	DbDataRepository repository(String cls, String extra) throws Exception
	{
		// Cleared before the build so that reload does not pick up rows left by another test.
		ListEngine.rows.clear();
		File file = new File(tmp.getRoot(), "repository.xml");
		String pkg = "com.sydalia.api.dataloader.";
		Files.write(file.toPath(), ("<repository class='" + pkg + "infra.datarepository." + cls + "'>"
			+ "<record class='" + pkg + "infra.record.DefaultRecord'><fields>"
			+ "<field><name>ID</name><type>long</type></field><field><name>name</name><type>java.lang.String</type></field>"
			+ "<field><name>deleted</name><type>java.lang.String</type></field><field><name>updated</name><type>java.util.Date</type></field>"
			+ "<field><name>created</name><type>java.util.Date</type></field></fields></record>"
			+ "<data-store-engine class='" + DataRepositoryRulesTest.class.getName() + "$ListEngine'>"
			+ "<pk><name>ID</name></pk><constraint><name>name</name></constraint><pool>none</pool><table>T</table>"
			+ "<deleted-field-name>deleted</deleted-field-name><update-field-name>updated</update-field-name>"
			+ "<create-field-name>created</create-field-name></data-store-engine>"
			+ "<do-refresh>false</do-refresh>" + extra + "</repository>").getBytes(StandardCharsets.UTF_8));
		DbDataRepository repository = (DbDataRepository) InstanceFactory.newInstance(ConfFactory.createXMLConf(file.getPath()));
		repository.reload();
		return repository;
	}

	Record row(DbDataRepository repository, long id, String name)
	{
		Record rec = repository.newRecord();
		rec.setLongValue("ID", id);
		rec.setStringValue("name", name);
		return rec;
	}

	@Test
	public void keysAreUniqueAndWritesGoThrough() throws Exception
	{
		// Basic repository with no extra settings.
		DbDataRepository repository = repository("DbBasicDataRepository", "");
		Record ann = row(repository, 1, "ann");
		assertEquals(1, repository.insert(ann));
		ann.setStringValue("name", "changed");
		// the repository keeps its own copy
		assertEquals("ann", repository.findByPK(row(repository, 1, "")).getStringValue("name"));
		// ID 1 is taken, so this insert returns 0; the next line is refused for reusing the name
		// ann under ID 2.
		assertEquals(0, repository.insert(row(repository, 1, "bob")));
		assertEquals(0, repository.insert(row(repository, 2, "ann")));
		// Updating an unknown ID returns 0. store then inserts ID 3, and the second store replaces
		// its name, so size is 2 (IDs 1 and 3) and the old name carl is no longer found.
		assertEquals(0, repository.update(row(repository, 3, "carl")));
		repository.store(row(repository, 3, "carl"));
		repository.store(row(repository, 3, "carla"));
		assertEquals(2, repository.size());
		assertEquals(3, repository.findByConstraint(row(repository, 0, "carla")).getLongValue("ID"));
		assertNull(repository.findByConstraint(row(repository, 0, "carl")));

		// a delete is an update that marks the row
		assertEquals(1, repository.delete(row(repository, 1, "ann")));
		// ann was inserted first, so she is row 0; her deleted field is set to "T" and the row
		// count stays 2.
		assertEquals("T", ListEngine.rows.get(0).getStringValue("deleted"));
		assertEquals(2, ListEngine.rows.size());
	}

	@Test
	public void leastRecentlyUsedRecordsLeaveMemoryAndComeBackFromTheStore() throws Exception
	{
		// At most 2 records in memory, and 1 is dropped when that limit is passed.
		DbDataRepository repository = repository("LRUDataRepository", "<maximum-size>2</maximum-size><drop-amount>1</drop-amount>");
		repository.insert(row(repository, 1, "ann"));
		repository.insert(row(repository, 2, "bob"));
		// using ann makes bob the least recently used
		assertNotNull(repository.findByPK(row(repository, 1, "")));
		// A third record passes the limit of 2, so one record is dropped: bob, the least recently
		// used.
		repository.insert(row(repository, 3, "carl"));

		List<Long> held = new ArrayList<Long>();
		for (ReadOnlyRecord rec : repository.getAllDataRecords())
			held.add(Long.valueOf(rec.getLongValue("ID")));
		// Memory holds IDs 1 and 3 only.
		assertEquals(2, held.size());
		assertEquals(false, held.contains(Long.valueOf(2)));
		// bob is no longer in memory, but ListEngine still has him, so the lookup is served from
		// the store.
		assertEquals("bob", repository.findByPK(row(repository, 2, "")).getStringValue("name"));
		// The name bob is still refused under ID 9, even though bob was dropped from memory.
		assertEquals(0, repository.insert(row(repository, 9, "bob")));
	}

	@Test
	public void recordsOfTheSameNamesUnderOtherTypesKeepTheirOwnTypes() throws Exception
	{
		String[] none = new String[0];
		// Built and discarded: it declares code in its first array, under the type texts.
		new DefaultRecord(new String[] {"code"}, none, none, none, none, "texts");
		// Declares code in its second array, under the type numbers; the long read and write below
		// must use this record's own layout.
		DefaultRecord numbers = new DefaultRecord(none, new String[] {"code"}, none, none, none, "numbers");
		numbers.setLongValue("code", 5);
		assertEquals(5, numbers.getLongValue("code"));
	}
}
