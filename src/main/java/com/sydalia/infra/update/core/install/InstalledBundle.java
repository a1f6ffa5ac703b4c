/*
 * Holds one update with the updates grouped under it, as a tree of nodes that each keep an ordered
 * child list. Equality rests on the update alone, so a list can find and swap a node by its update
 * when bundles are merged. Dependency checks, invocation and duplicate detection all recurse
 * through the children.
 */
package com.sydalia.infra.update.core.install;

import com.sydalia.infra.update.core.Update;
import com.sydalia.infra.update.core.UpdateId;
import com.sydalia.infra.update.core.UpdatesList;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;

import java.util.HashSet;

public class InstalledBundle 
{
	private Update m_bundle ;
	private InstalledBundles m_sub ;
	
	public InstalledBundle(Update bundle)
	{
		m_bundle = bundle ; 
		m_sub = new InstalledBundles() ;		
	}
	
	public Update getBundle()
	{
		return m_bundle ;
	}
	
	public void addSubUpdate(Update update)
	{
		InstalledBundle bundle = new InstalledBundle(update) ;
		addBundle(bundle) ;
	}
	
	public void addBundle(InstalledBundle bundle)
	{
		if (m_sub.contains(bundle))
		{
			return ;
		}
		m_sub.add(bundle) ;
	}
	
	public boolean depends(InstalledBundles toResolve) throws PssInternalException 
	{
		for (InstalledBundle bundle : toResolve)
		{
			if (depends(bundle))
			{
				return true ;
			}
		}
		
		return false ;
	}
	
	
	/**
	 * True when this node's update depends on any update anywhere in other's tree, or when any
	 * child subtree does, so every update here is compared with every update there.
	 */
	private boolean depends(InstalledBundle other) throws PssInternalException 
	{
		for (Update otherUpdates : other.getAllUpdates())
		{
			if (m_bundle.depends(otherUpdates))
			{
				return true ;
			}
		}
		
		for (InstalledBundle sub : m_sub)
		{
			if (sub.depends(other))
			{
				return true ;
			}
		}
		
		return false ;
	}
	
	private UpdatesList getAllUpdates() 
	{
		UpdatesList all = new UpdatesList() ;
		all.add(m_bundle) ;
		for (InstalledBundle sub : m_sub)
		{
			all.addAll(sub.getAllUpdates()) ;
		}
		
		return all ;
	}
	
	public boolean equals(Object object)
	{
		return equals((InstalledBundle)object) ;
	}
	
	public boolean equals(InstalledBundle other)
	{
		return m_bundle.equals(other.m_bundle) ;
	}
	
	public int hashCode()
	{
		return m_bundle.hashCode() ;
	}
	
	public String toString()
	{
		return toString("") ;
	}
	
	public String toString(String prefix)
	{
		String result = prefix + m_bundle.getId() ;
		if (m_sub.size()>0) result+="\n" + prefix + "{\n" + m_sub.toString(prefix+"   ") + prefix + "}" ;
		
		return result ;
	}

	
	/**
	 * Swaps the given instance, with its own children, in place of an equal direct child and moves
	 * it to the end of the list. Otherwise it searches deeper, and returns false when no equal
	 * node exists.
	 */
	public boolean replaceAsPartOfAnotherBundle(InstalledBundle bundle) 
	{
		if (m_sub.remove(bundle)) // remove() must run before add(), so the bundle moves to the end
		{
			m_sub.add(bundle) ;
			return true ;
		}
		
		return m_sub.replaceAsPartOfAnotherBundle(bundle) ;
	}
	
	/**
	 * Children are invoked before handleUpdate runs for this node's update, so nested updates are
	 * handled first, depth first.
	 */
	public void invoke(ServerUpdatesInstaller serverUpdatesInstaller, UpdatesApplyParameters parameters) throws PssInternalException 
	{
		if (parameters.getMode().isDbUpdateStart())
		{
			m_bundle.updateInstallStart(serverUpdatesInstaller.getServer()) ;
		}
		
		m_sub.invoke(serverUpdatesInstaller, parameters) ;
		
		serverUpdatesInstaller.handleUpdate(m_bundle) ;
	}
	
	public void sortByDependencies() throws PssInternalException 
	{
		m_sub.sortByDependencies() ;
	}
	
	
	/**
	 * Walks the tree in preorder into one shared set, so an id may appear only once across the
	 * whole tree, not just per level.
	 */
	public void verifyBundles(HashSet<UpdateId> all) throws PssInternalException 
	{
		if (all.contains(m_bundle.getId()))
		{
			throw new InfraException(null, "internal error duplicate update id " + m_bundle.toString()) ;
		}
		all.add(m_bundle.getId()) ;
		m_sub.verifyBundles(all) ;		
	}
}
