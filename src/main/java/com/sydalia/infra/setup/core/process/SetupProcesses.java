/*
 * Keeps a list of setup processes, with one list shared per session through load, and runs them as
 * a group. getOrCreate adds a process by name together with the processes it requires.
 * loadParameters and updateSummary pass work to each process in insertion order. invoke runs the
 * processes in sorted order under one progress bar and gathers each process's action items.
 */
package com.sydalia.infra.setup.core.process;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.infra.setup.core.collection.LoadPasswords;
import com.sydalia.infra.setup.core.collection.Summary;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.factory.ClassesTable;
import com.sydalia.shared.util.requests.progress.GuiApi;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;
import com.sydalia.shared.util.requests.progress.GuiApiProgressSubComponent;
import com.sydalia.shared.util.requests.progress.Progress;
import com.sydalia.shared.util.session.Session;

import java.util.Collections;
import java.util.LinkedList;

import org.jdom.Element;

public class SetupProcesses
{
	/**
	 * Progress units given to each process; the total announced by invoke is processes × this + 1
	 * + extra, for example 3 processes and no extra give 30001.
	 */
	private static final int PROCESS_PROGRESS = 10000;
	private LinkedList<SetupProcess> m_processes = new LinkedList<SetupProcess>();

	public SetupProcesses()
	{
	}
	
	/**
	 * The new list holds the same process objects, so changes to a process show through both
	 * lists.
	 */
	public SetupProcesses(SetupProcesses setupProcesses)
	{
		for (SetupProcess process : setupProcesses.m_processes)
		{
			addSetupProcess(process);
		}
	}

	public void addSetupProcess(SetupProcess setupProcess)
	{
		m_processes.add(setupProcess);
	}
	
	/**
	 * Duplicates are detected with isSameEntity rather than by name; a match leaves the list
	 * unchanged.
	 */
	public void addSetupProcessIfNotRegistered(SetupProcess newSetupProcess) throws PssInternalException 
	{
		for (SetupProcess setupProcess : m_processes)
		{
			if (setupProcess.isSameEntity(newSetupProcess))
			{
				return;
			}
		}
		m_processes.add(newSetupProcess);
	}

	public void setClassHandlers(ClassesTable<SetupProcess> classesTable)
	{
		for (SetupProcess setupProcess : m_processes)
		{
			String name = setupProcess.getName();
			{
				classesTable.addClassHandler(name, setupProcess.getClass());
			}
		}
	}

	/**
	 * Returns the internal list itself, so callers' changes alter this set.
	 */
	public LinkedList<SetupProcess> getProcesses()
	{
		return m_processes;
	}

	public static SetupProcesses load(GuiApi guiApi, boolean needEmpty) throws PssInternalException
	{
		Session session = guiApi.getSession();
		return load(session, needEmpty);
	}
	
	public static SetupProcesses load(Session session, boolean needEmpty) throws PssInternalException
	{
		// One set is kept per session, keyed by class; needEmpty replaces any existing set with a
		// new empty one stored in the session.
		SetupProcesses setupProcesses = (SetupProcesses) session.getSessionObject(SetupProcesses.class, false);
		if (needEmpty || (setupProcesses == null))
		{
			setupProcesses = new SetupProcesses();
			session.setSessionObjectByClass(setupProcesses);
		}

		return setupProcesses;
	}

	public ActionItems invoke(GuiApi guiApi, int additionalProgress) throws PssInternalException
	{
		ActionItems retval = new ActionItems();
		GuiApiProgress.updateProgress(guiApi, new Progress((m_processes.size() * PROCESS_PROGRESS) + 1 + additionalProgress, "processes progress"));
		LinkedList<SetupProcess> theOrderedProcesses = new LinkedList<SetupProcess>();
		theOrderedProcesses.addAll(m_processes);
		// Sorting a copy leaves m_processes in insertion order; the run order comes from the
		// natural ordering of SetupProcess.
		Collections.sort(theOrderedProcesses);
		for (SetupProcess process : theOrderedProcesses)
		{
			// Each process reports into its own sub-progress of PROCESS_PROGRESS units; the one
			// extra unit is reported after the loop.
			GuiApiProgressSubComponent subGuiApi = new GuiApiProgressSubComponent(guiApi, PROCESS_PROGRESS, "process sub progress"); 
			process.setGuiApi(subGuiApi);
			process.invoke();
			retval.add(process.getActionItems());
		}
		GuiApiProgress.updateProgress(guiApi, 1, "processes invocation");
		return retval;
	}

	public void sort() throws PssInternalException
	{
		Collections.sort(m_processes);
	}
	
	public void loadParameters(Element setupData, SetupMode mode) throws PssInternalException
	{
		for (SetupProcess setupProcess : getProcesses())
		{
			// A new parameter set is built from setupData for each process, so the processes never
			// share one parameters object.
			SetupParameters parameters = new SetupParameters(setupData, true);
			setupProcess.getParameters().setParameters(parameters);
			setupProcess.loadParameters(LoadPasswords.produce(mode), true);
		}
	}

	public void updateSummary(Summary summary) throws PssInternalException
	{
		for (SetupProcess process : getProcesses())
		{
			process.updateSummary(summary);
		}
	}

	public SetupProcess getOrCreate(String setupProcess, Element setupData, GuiApiProgress guiApi) throws PssInternalException
	{
		for (SetupProcess currentProcess : m_processes)
		{
			// Matching is by name only, so an existing process is returned without using
			// setupData.
			if (currentProcess.getName().equals(setupProcess))
			{
				return currentProcess;
			}
		}
		SetupProcess newProcess = new FactorySetupProcess().produce(setupData, guiApi, setupProcess);
		addSetupProcess(newProcess);
		// Required processes are created recursively after the new one is added, so a required
		// process that is already present, including the new one itself, is not created twice.
		SetupProcesses requiredProcesses = newProcess.getRequiredProcesses();
		if (requiredProcesses != null)
		{
			for (SetupProcess requiredProcess : requiredProcesses.m_processes)
			{
				getOrCreate(requiredProcess.getName(), setupData, guiApi);
			}
		}
		return newProcess;
	}
	
	public String toString()
	{
		String setupProcesses = "";
		for (SetupProcess process : m_processes)
		{
			// Each process's text ends with a newline; an empty set gives an empty string.
			setupProcesses += process.toString() + "\n";
		}
		return setupProcesses;
	}
}
