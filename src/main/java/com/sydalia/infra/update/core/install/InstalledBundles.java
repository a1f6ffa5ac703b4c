/*
 * Reorganises a list of bundle trees before installation. join merges bundles that also appear
 * inside another bundle's tree. sortByDependencies reorders each level so that, where possible, a
 * bundle follows those it depends on, and verifyBundles rejects repeated update ids. invoke runs
 * each tree in list order.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.update.UpdateLogger;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

public class InstalledBundles extends LinkedList<InstalledBundle> 
{
	public String toString()
	{
		return toString("") ;
	}
	
	public String toString(String prefix)
	{
		String result="" ;
		for (InstalledBundle bundle : this)
		{
			result+=bundle.toString(prefix) + "\n" ;
		}
		
		return result ;
	}
	
	/**
	 * Alternates forward and backward passes until neither merges anything. Each merge drops one
	 * top-level entry, so the loop makes at most as many changing rounds as there were entries.
	 */
	public InstalledBundles join()
	{
		InstalledBundles lastResult = this ;
		while (true)
		{
			boolean updated = false ;
			
			InstalledBundles result = join(lastResult, true) ;
			if (result==null)
			{
				result = lastResult ;
			}
			else
			{
				lastResult = result ;
				updated = true ;
			}

			result = join(result, false) ;
			if (result==null)
			{
				result = lastResult ;
			}
			else
			{
				lastResult = result ;
				updated = true ;
			}
			
			if (!updated)
			{
				break ;
			}
		}
		
		UpdateLogger.finer("bundles after join:\n" + lastResult) ;
		return lastResult ;
	}
	
	/**
	 * Example: a forward scan of [A{B}, B{C}] places A{B}, then finds B inside A and swaps in
	 * B{C}, giving [A{B{C}}]. Returns null when nothing merged, so the caller keeps its previous
	 * list. A backward pass also reverses the order of unmerged entries.
	 */
	private InstalledBundles join(InstalledBundles toScan, boolean forward)
	{
		InstalledBundles toScanCopy = new InstalledBundles() ;
		toScanCopy.addAll(toScan) ;
		boolean updated = false ;
		InstalledBundles result = new InstalledBundles() ;
		
		InstalledBundle bundle ;
		while (toScanCopy.size()>0)
		{
			if (forward)
			{
				bundle = toScanCopy.pollFirst() ;
			}
			else
			{
				bundle = toScanCopy.pollLast() ;
			}
			
			if (!result.replaceAsPartOfAnotherBundle(bundle))
			{
				result.add(bundle) ;
			}
			else
			{
				updated = true ;
			}
		}
		
		if (!updated)
		{
			return null ;
		}
		
		return result ;
	}
	
	public boolean replaceAsPartOfAnotherBundle(InstalledBundle bundle) 
	{
		for (InstalledBundle sub : this)
		{
			if (sub.replaceAsPartOfAnotherBundle(bundle))
			{
				return true ;
			}
		}
		
		return false ;
	}

	public void sortByDependencies() throws PssInternalException 
	{
		sortByDependenciesCurrentLevel() ;
		
		for (InstalledBundle sub : this)
		{
			sub.sortByDependencies() ;
		}
	}
	

	private void sortByDependenciesCurrentLevel() throws PssInternalException 
	{
		InstalledBundles toResolve = new InstalledBundles() ;
		toResolve.addAll(this) ;
		clear() ;
		// With n bundles at this level, isBundleCircular lets a still-dependent bundle be moved to
		// the end at most n+1 times before it is added anyway, so the loop ends even with a cycle.
		int maxCircular = toResolve.size() ;
		HashMap<InstalledBundle, Integer> movedToEndCounter = new HashMap<InstalledBundle, Integer>() ;
		
		while (toResolve.size()>0)
		{
			InstalledBundle current = toResolve.pop() ;
			// isBundleCircular is reached only when current depends on a bundle still waiting, so
			// only deferred bundles are counted.
			if (!current.depends(toResolve) || isBundleCircular(movedToEndCounter, current, maxCircular))
			{
				add(current) ;
			}
			else
			{
				toResolve.addLast(current);
			}
		}
	}
	
	public static boolean isBundleCircular(HashMap<InstalledBundle, Integer> movedToEndCounter, InstalledBundle bundle, int max) throws PssInternalException 
	{
		Integer times = movedToEndCounter.get(bundle) ;
		if (times==null)
		{
			movedToEndCounter.put(bundle, 1) ;
			return false ;
		}

		if (times.intValue()>max)
		{
			UpdateLogger.warn("1002057", "circular dependecy detected",
						      new Object [] {bundle.getBundle().getId()}, null, null) ;
			return true ;
		}
		
		movedToEndCounter.put(bundle, times.intValue()+1) ;
		return false ;
	}

	public void invoke(ServerUpdatesInstaller serverInstaller, UpdatesApplyParameters parameters) throws PssInternalException 
	{
		for (InstalledBundle sub : this)
		{
			sub.invoke(serverInstaller, parameters) ;
		}
	}
	
	public void verifyBundles() throws PssInternalException 
	{
		// The id set spans every tree in this list, and any failure is rethrown with the whole
		// list's dump attached.
		try
		{
			HashSet<UpdateId> all = new HashSet<UpdateId>() ;
			for (InstalledBundle sub : this)
			{
				sub.verifyBundles(all) ;
			}
		}
		catch (Exception e)
		{
			throw new InfraException(e, "all bundles:\n" + toString()) ;
		}
	}
	
	public void verifyBundles(HashSet<UpdateId> all) throws PssInternalException 
	{
		for (InstalledBundle sub : this)
		{
			sub.verifyBundles(all) ;
		}
	}
}
