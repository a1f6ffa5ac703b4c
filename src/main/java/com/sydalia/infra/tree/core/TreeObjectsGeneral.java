package com.sydalia.infra.tree.core;

/**
 * A list of tree objects of any kind, as a node holds them.
 */
public class TreeObjectsGeneral extends TreeObjects<InterfaceTreeObject>
{
}
