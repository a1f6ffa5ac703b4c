/*
 * Tracks, per GUI session, the sequence ids of action items that setup scripts report as added,
 * and later collects the pending items for those ids. addItems scans a script's detect results
 * named added-action-item, in any letter case, parses each value as an integer, and stores it in a
 * session object created on first use. fetchExecuteResults reads that session object and appends
 * the matching pending items to the given list. If addItems never ran in the session, it does
 * nothing.
 */
package com.sydalia.infra.actionitem.core;

import com.sydalia.infra.setup.core.scripts.Script;
import com.sydalia.infra.setup.core.scripts.result.ScriptResult;
import com.sydalia.infra.setup.core.scripts.result.ScriptResultDetect;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.session.Session;

import java.util.HashSet;

public class ExecuteAddedActionItems {

	public static final String DETECT_NAME = "added-action-item";
	
	/**
	 * Duplicate ids collapse in the set, so each sequence is fetched once per call.
	 */
	HashSet<Integer> m_results = new HashSet<Integer>();
	
	public static void fetchExecuteResults(ActionItems items, Session session) throws PssInternalException {
		ExecuteAddedActionItems addedItems = (ExecuteAddedActionItems) session.getSessionObject(ExecuteAddedActionItems.class, false);
		if (addedItems == null)
			return;

		addedItems.fetchItems(items);
	}

	private void fetchItems(ActionItems items) throws PssInternalException {
		ActionItems pendingItems = ActionItems.getPendingItems();
		
		for (Integer sequenceId : m_results) {
			// With ids {7, 9}, the pending items of sequence 7 and of sequence 9 are both added.
			// Their order follows the HashSet and is not fixed.
			ActionItems itemsForCurrentSequence = pendingItems.filterBySequenceId(sequenceId);
			items.add(itemsForCurrentSequence, true);
		}
	}

	public static void addItems(GuiApi api, Script syncScript) throws PssInternalException {
		// Outside GUI mode, nothing is recorded for this script.
		if (! GuiApi.isGuiMode(api))
			return;
		
		Session session = api.getSession();
		ExecuteAddedActionItems addedActionItems = (ExecuteAddedActionItems) session.getSessionObject(ExecuteAddedActionItems.class, false);
		if (addedActionItems == null) {
			addedActionItems = new ExecuteAddedActionItems();
			session.setSessionObjectByClass(addedActionItems);
		}
		
		addedActionItems.addItems(syncScript);
	}
	
	private void addItems(Script syncScript) throws PssInternalException {
		for (ScriptResult scriptResult : syncScript.getScriptResults()) {
			if (scriptResult instanceof ScriptResultDetect) {
				ScriptResultDetect detectResult = (ScriptResultDetect) scriptResult;
				if (detectResult.getDetectedName().equalsIgnoreCase(DETECT_NAME)) {
					String detectedValue = detectResult.getDetectedValue();
					// A value that is not a decimal integer makes Integer.parseInt throw
					// NumberFormatException, which ends the scan.
					m_results.add(Integer.parseInt(detectedValue));
				}
			}
		}
	}
}
