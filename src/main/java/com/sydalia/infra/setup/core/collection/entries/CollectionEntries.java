/*
 * Keeps an ordered set of collection entries tied to one parameters collection and runs repeated
 * scan passes over them, gathering each entry's XML into one "entries" element. scan repeats
 * scanOnce while some entry newly becomes done, then escalates: a summary scan makes one final
 * force-mandatory pass, and any other scan turns on force-detectors and stops after the next pass
 * that changes nothing. deepClone copies entries in two phases so references between entries point
 * at the copies.
 */
package com.sydalia.infra.setup.core.collection.entries;

import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.ParametersCollection;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.process.SetupProcessIndepthFocal;
import com.sydalia.shared.exception.PssInternalException;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeSet;

import org.jdom.Element;

public class CollectionEntries
{
	private ParametersCollection m_parametersCollection;
	/**
	 * Iteration order of this TreeSet is the scan order, and entries that compare as equal are
	 * kept only once.
	 */
	private TreeSet<CollectionEntry> m_entries = new TreeSet<CollectionEntry>();

	public void setParametersCollection(ParametersCollection parametersCollection)
	{
		m_parametersCollection = parametersCollection;
	}

	public void addEntry(CollectionEntry collectionEntry)
	{
		m_entries.add(collectionEntry);
	}

	public void addEntries(CollectionEntries entries)
	{
		m_entries.addAll(entries.m_entries);
	}

	/**
	 * Two phases are needed because an entry may refer to one not yet cloned. The map from
	 * originals to copies lets fixReferences redirect each copy. The parameters collection is not
	 * carried over to the clone.
	 */
	public CollectionEntries deepClone() throws PssInternalException
	{
		HashMap<CollectionEntry, CollectionEntry> entriesReference = new HashMap<CollectionEntry, CollectionEntry>();
		CollectionEntries clonedEntries = new CollectionEntries();

		// 1. clone entries without references
		for (CollectionEntry entry : m_entries)
		{
			CollectionEntry clonedEntry = entry.deepClone();
			clonedEntries.addEntry(clonedEntry);
			entriesReference.put(entry, clonedEntry);
		}

		// 2. fix references
		for (CollectionEntry entry : clonedEntries.m_entries)
		{
			entry.fixReferences(entriesReference);
		}

		return clonedEntries;
	}

	public Element scan(String requestId, boolean isSummary, Defaults existingDefualts, boolean resetScopeSnapshot, int weight)
			throws PssInternalException
	{
		SetupLogger.getLogger().fine("entries are:\n" + this);

		Element entriesXml = new Element("entries");
		HashSet<Object> invokedInThisRequest = new HashSet<Object>();
		boolean forceMandatory = false;
		boolean forceDetectors = false;

		for (;;)
		{
			if (isSummary)
			{
				existingDefualts.applyDefaultsToParameters(m_parametersCollection.getParameters());
				SetupProcessIndepthFocal.revertMode(m_parametersCollection.getSetupProcess());
			}
			boolean doneRun = scanOnce(requestId, isSummary, forceMandatory, forceDetectors, existingDefualts, entriesXml, resetScopeSnapshot,
					weight, invokedInThisRequest);
			// A force-mandatory pass is always the last: defaults are reapplied and the loop ends
			// whatever the pass returned.
			if (forceMandatory)
			{
				existingDefualts.applyDefaultsToParameters(m_parametersCollection.getParameters());
				break;
			}

			if (doneRun)
				continue;

			if (isSummary)
			{
				SetupLogger.trace("no entry was updated, change mode to force-mandatory");
				forceMandatory = true;
			}
			else
			{
				// The first pass that changes nothing turns on force-detectors, and a second
				// unchanged pass ends the scan.
				if (forceDetectors)
					break;
				forceDetectors = true;
			}
		}

		return entriesXml;
	}

	private boolean scanOnce(String requestId, boolean isSummary, boolean forceMandatory, boolean forceDetectors,
			Defaults existingDefualts, Element entriesXml, boolean resetScopeSnapshot, int weight, HashSet<Object> invokedInThisRequest) throws PssInternalException
	{
		boolean changed = false;
		int totalWeight = 0;
		// 1. init entries for this run
		for (CollectionEntry entry: m_entries)
		{
			entry.initPerCurrentRun(this, m_parametersCollection, existingDefualts, invokedInThisRequest);
			totalWeight += entry.getExpectedTime();
		}
		
		// 2. calculate entries weight
		float ratio = (float) weight / (float) totalWeight;

		// 3. scan entries
		for (CollectionEntry entry: m_entries) 
		{
			if (resetScopeSnapshot) // snapshot the current parameters for every entry and mark it done
			{
				entry.takeScopeSnapshot(m_parametersCollection, true);
				// Because every entry is marked done before it is handled, wasDone is true for
				// each one, so such a pass never reports a change.
				entry.setDone(true, true);
			}

			boolean wasDone = entry.isDone();
			// The int cast truncates, so the shares can add up to less than the weight.
			int currentWeight = (int) (entry.getExpectedTime() * ratio);

			Element entryXml = entry.handle(requestId, isSummary, forceMandatory, forceDetectors, currentWeight);
			if (entryXml != null)
				entriesXml.addContent(entryXml);

			// Only the move from not done to done counts; entries already done, or left undone, do
			// not cause another pass.
			if (!wasDone && entry.isDone()) // entry became done, so another run is needed
				changed = true;
		}

		return changed;
	}

	public <T extends CollectionEntry> T getFirstEntryByClass(Class<T> entryClass) throws PssInternalException
	{
		for (CollectionEntry collectionEntry : m_entries)
		{
			// Only an exact class match counts, so subclasses of entryClass are not returned.
			if (collectionEntry.getClass().equals(entryClass))
				return entryClass.cast(collectionEntry);
		}
		return null;
	}

	public Collection<CollectionEntry> getAllEntriesByClass(Class<? extends CollectionEntry> entryClass) throws PssInternalException
	{
		Collection<CollectionEntry> entries = new LinkedList<CollectionEntry>();
		for (CollectionEntry collectionEntry : m_entries)
		{
			if (collectionEntry.getClass().equals(entryClass))
				entries.add(collectionEntry);
		}
		return entries;
	}

	@Override
	public String toString()
	{
		String str = "";
		for (CollectionEntry e: m_entries)
			str += e + "\n";
		return str;
	}
}
