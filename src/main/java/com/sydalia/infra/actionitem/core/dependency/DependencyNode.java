/*
 * Builds a tree of action items ordered by their requirements and flattens it into an ordered
 * list. A node's m_requireThis holds the nodes whose items require its item. The holder node's
 * m_item may be null, as in the grouping node IsolatedRoots builds. A caller keeps calling handle
 * on the holder node while draining toExpand, and each item is placed only once all its
 * requirements are already in the tree. An item requiring several others gets one node linked
 * under each of them, so the structure is a shared graph walked as a tree. getSortedList hands
 * each top-level node and its leaves to IsolatedRoots, which groups the top-level nodes and writes
 * each group out through addFlatTree.
 */
package com.sydalia.infra.actionitem.core.dependency;

import com.sydalia.infra.actionitem.ActionItemLogger;
import com.sydalia.infra.actionitem.core.ActionItem;
import com.sydalia.infra.actionitem.core.ActionItems;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.ui.UiLanguage;

import java.util.Collections;
import java.util.LinkedList;

public class DependencyNode implements Comparable<DependencyNode> {

    private ActionItem m_item;
    /**
     * Children here are dependents: an item placed under this node requires this node's item.
     */
    private LinkedList<DependencyNode> m_requireThis = new LinkedList<>();
    private UiLanguage m_language;

    public DependencyNode( ActionItem item, UiLanguage language ) throws PssInternalException {
        m_item = item;
        m_language = language;
    }

    // return true if item is resolved correctly
    public boolean handle( ActionItem currentForExpand, ActionItems toExpand, ActionItems allPending ) throws PssInternalException {
        // The item is taken off the queue first; on the failure path below it is queued again.
        toExpand.getItems().remove( currentForExpand );
        // An item already placed, for example through an earlier pass, is done and is not linked
        // again.
        if ( contains( currentForExpand ) ) {
            return true;
        }
        // Requirements are looked up only among allPending, so items outside that set never hold
        // an item back.
        ActionItems currentRequirements = currentForExpand.getRequiredActions( allPending );
        // An item with no requirements becomes a direct child of this node, that is, a top-level
        // node of the tree.
        if ( currentRequirements.getSize() == 0 ) {
            DependencyNode node = new DependencyNode( currentForExpand, m_language );
            m_requireThis.add( node );
            return true;
        }
        // At least one requirement has no node yet. All requirements, including ones already
        // placed, are marked as added by dependency and queued back with the item, and false tells
        // the caller the item is still pending.
        if ( ! containsAll( currentRequirements ) ) {
            // some requirements are missing
            for ( ActionItem item : currentRequirements.getItems() ) {
                item.setAddedByDependency( true );
            }
            toExpand.add( currentRequirements ); // add requirements back
            toExpand.add( currentForExpand ); // add current item also
            return false;
        }
        // One node object is linked under every requirement, so a later walk reaches it once per
        // path.
        DependencyNode node = new DependencyNode( currentForExpand, m_language );
        addLinkage( node, currentRequirements );
        return true;
    }

    /**
     * Precondition: every item already has a node, as handle checks with containsAll before
     * calling this.
     */
    private void addLinkage( DependencyNode node, ActionItems items ) throws PssInternalException {
        for ( ActionItem item : items.getItems() ) {
            addLinkage( node, item );
        }
    }

    private void addLinkage( DependencyNode node, ActionItem item ) throws PssInternalException {
        // getNode may return a deep node, so the link is made at the requirement's own place in
        // the tree.
        DependencyNode required = getNode( item );
        if ( required == null ) {
            throw new InfraException( null, "internal error. cannot find item " + item );
        }
        // required ==> node
        required.m_requireThis.add( node );
    }

    private boolean containsAll( ActionItems items ) {
        for ( ActionItem item : items.getItems() ) {
            if ( ! contains( item ) ) {
                return false;
            }
        }
        return true;
    }

    private boolean contains( ActionItem item ) {
        if ( getNode( item ) == null ) {
            return false;
        }
        return true;
    }

    /**
     * Depth-first search that matches items with equals. It visits a shared node once per path, so
     * its cost grows with path count, not node count.
     */
    private DependencyNode getNode( ActionItem item ) {
        if ( m_item != null ) {
            if ( item.equals( m_item ) ) {
                return this;
            }
        }
        for ( DependencyNode node : m_requireThis ) {
            DependencyNode found = node.getNode( item );
            if ( found != null ) {
                return found;
            }
        }
        return null;
    }

    public ActionItems getSortedList() throws PssInternalException {
        // Sorting the top-level nodes by sort string fixes the order in which IsolatedRoots hands
        // out group numbers.
        Collections.sort( m_requireThis );
        IsolatedRoots roots = new IsolatedRoots();
        for ( DependencyNode root : m_requireThis ) {
            // notice that we iterate on roots here and not leafs
            root.locateLeafs( roots, root );
        }
        return roots.getSortedList();
    }


    /**
     * A leaf is a node with no dependents. A leaf reachable by several paths is reported once per
     * path, and reportLeaf accepts such repeats.
     */
    private void locateLeafs( IsolatedRoots roots, DependencyNode root ) throws PssInternalException {
        boolean isLeaf = true;
        for ( DependencyNode child : m_requireThis ) {
            child.locateLeafs( roots, root );
            isLeaf = false;
        }
        if ( ! isLeaf ) {
            return;
        }
        roots.reportLeaf( root, this );
    }

    /**
     * Depth 0 is this node itself and is skipped, so the null item of a grouping node is never
     * added. With holder→A→B, depth 1 adds A, depth 2 adds B, and depth 3 finds nothing and ends
     * the loop.
     */
    public void addFlatTree( ActionItems sorted ) throws PssInternalException {
        int depth = 1;
        while ( true ) {
            boolean found = addFlatTree( sorted, depth );
            if ( ! found ) {
                break;
            }
            depth ++;
        }
    }

    private boolean addFlatTree( ActionItems sorted, int depth ) throws PssInternalException {
        // A node linked under several requirements is reached once per path. Each visit moves its
        // item to the end, so it ends up placed at its deepest depth.
        if ( depth == 0 ) {
            sorted.getItems().remove( m_item );
            sorted.add( m_item, true, false );
            return true;
        }

        boolean found = false;
        for ( DependencyNode node : m_requireThis ) {
            // Every child is visited even after a hit, so all nodes at this depth are written in
            // one pass.
            if ( node.addFlatTree( sorted, depth - 1 ) ) {
                found = true;
            }
        }
        return found;
    }

    @Override
    public int compareTo( DependencyNode other ) {
        return getSortString().compareTo( other.getSortString() );
    }

    private String getSortString() {
        try {
            return m_item.getSortString( m_language );
        } catch ( Exception e ) {
            ActionItemLogger.getLogger().fine( "cannot load sort string, ignoring", e );
            // Falls back to Object's identity hash, so a node whose sort string fails still
            // compares consistently, but only equals itself.
            return Integer.toString( super.hashCode() );
        }
    }

    @Override
    public boolean equals( Object object ) {
        DependencyNode other = ( DependencyNode ) object;
        return getSortString().equals( other.getSortString() );
    }

    @Override
    public int hashCode() {
        return getSortString().hashCode();
    }

    @Override
    public String toString() {
        return toString( "" );
    }

    /**
     * Adds one tab per level. A shared node is printed again under each of its requirements.
     */
    public String toString( String prefix ) {
        String result = prefix;
        if ( m_item == null ) {
            result += "null";
        } else {
            result += m_item.toString();
        }
        result += "\n";
        for ( DependencyNode node : m_requireThis ) {
            result += node.toString( prefix + "\t" ) + "\n";
        }
        return result;
    }

    /**
     * Used by IsolatedRoots to hang a group's top-level nodes under a grouping node with a null
     * item.
     */
    public void add( DependencyNode child ) {
        m_requireThis.add( child );
    }
}
