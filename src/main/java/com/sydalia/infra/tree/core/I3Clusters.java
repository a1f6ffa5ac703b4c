package com.sydalia.infra.tree.core;

/**
 * Typed collection of cluster tree nodes; all behaviour comes from TreeObjects.
 */
public class I3Clusters extends TreeObjects<I3Cluster>
{
}
