/*
 * Splits top-level dependency nodes into groups that are linked through shared leaves, then writes
 * each group's items in depth order. DependencyNode.getSortedList reports every top-level node and
 * leaf pair through reportLeaf and then calls getSortedList. Two maps, keyed by node sort string
 * through DependencyNode's equals and hashCode, give the group number of each root and each leaf,
 * and m_groupsAmount counts the numbers issued. When two groups turn out to share a leaf, one
 * group is renumbered into the other, and its old number is left empty.
 */
package com.sydalia.infra.actionitem.core.dependency;

import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class IsolatedRoots {
    private int m_groupsAmount = 0;
    private HashMap<DependencyNode, Integer> m_rootsGroups = new HashMap<>();
    private HashMap<DependencyNode, Integer> m_leafsGroups = new HashMap<>();

    public IsolatedRoots() {
    }

    /**
     * Example: R1 reports L1, which makes group 0. R2 reports L2, which makes group 1. R2 then
     * reports L1, which is in group 0, so R2 and L2 are moved from group 1 to group 0.
     */
    public void reportLeaf( DependencyNode root, DependencyNode leaf ) throws PssInternalException {
        Integer leafGroupNumber = m_leafsGroups.get( leaf );
        if ( leafGroupNumber == null ) { // is this the first time we encounter leaf ?
            // first time
            leafGroupNumber = m_rootsGroups.get( root );
            if ( leafGroupNumber == null ) {
                // first time
                leafGroupNumber = m_groupsAmount;
                m_groupsAmount ++;
                m_rootsGroups.put( root, leafGroupNumber );
            }
            // else we already reported group number
            m_leafsGroups.put( leaf, leafGroupNumber );
        } else {
            // this leaf is already belong to group, however we want to check if some roots need unification
            Integer rootGroupNumber = m_rootsGroups.get( root );
            // A new root meeting a known leaf joins that leaf's group, with no new number.
            if ( rootGroupNumber == null ) {
                // first time
                m_rootsGroups.put( root, leafGroupNumber );
            } else {
                // The root already has a group. It and every root and leaf of its old group are
                // renumbered to the leaf's group.
                updateRoots( rootGroupNumber, leafGroupNumber );
                updateLeafs( rootGroupNumber, leafGroupNumber );
            }
        }
    }

    private void updateRoots( int from, int to ) {
        for ( Map.Entry<DependencyNode, Integer> entry : m_rootsGroups.entrySet() ) {
            // The Integer value is unboxed, so this is a numeric comparison. setValue changes the
            // value only, so iterating the map stays valid.
            if ( entry.getValue() == from ) {
                entry.setValue( to );
            }
        }
    }

    private void updateLeafs( int from, int to ) {
        LinkedList<DependencyNode> needUpdate = new LinkedList<>();
        // The matching keys are gathered first and rewritten after the loop, so the map is not
        // written while its key set is being iterated.
        for ( DependencyNode leaf : m_leafsGroups.keySet() ) {
            int currentGroup = m_leafsGroups.get( leaf );
            if ( currentGroup == from ) {
                needUpdate.add( leaf );
            }
        }
        for ( DependencyNode updated : needUpdate ) {
            m_leafsGroups.put( updated, to );
        }
    }

    public ActionItems getSortedList() throws PssInternalException {
        ActionItems sorted = new ActionItems();
        // Numbers emptied by merging have no roots and add nothing, so gaps are harmless.
        for ( int group = 0; group < m_groupsAmount; group ++ ) {
            addGroupItems( sorted, group );
        }
        return sorted;
    }

    private void addGroupItems( ActionItems sorted, int group ) throws PssInternalException {
        // The grouping node has a null item, and addFlatTree skips depth 0, so only real items
        // reach the list.
        DependencyNode emptyRoot = new DependencyNode( null, UiLanguage.DEFAULT );
        for ( DependencyNode node : m_rootsGroups.keySet() ) {
            if ( m_rootsGroups.get( node ).intValue() == group ) {
                emptyRoot.add( node );
            }
        }
        emptyRoot.addFlatTree( sorted );
    }

    @Override
    public String toString() {
        return getMap( "roots", m_rootsGroups ) + "\n" + getMap( "leafs", m_leafsGroups );
    }

    private String getMap( String title, HashMap<DependencyNode, Integer> groups ) {
        StringBuilder result = new StringBuilder( title + "\n" );
        for ( DependencyNode node : groups.keySet() ) {
            Integer id = groups.get( node );
            result.append( id + " ==> " + node + "\n" );
        }
        return result.toString();
    }
}
