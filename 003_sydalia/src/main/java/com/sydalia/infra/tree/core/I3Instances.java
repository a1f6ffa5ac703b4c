package com.sydalia.infra.tree.core;

/**
 * Typed collection of instance tree nodes; all behaviour comes from TreeObjects.
 */
public class I3Instances extends TreeObjects<I3Instance>
{
}
