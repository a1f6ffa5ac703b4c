/*
 * A linked list of Update objects, kept in the order added.
 */
package com.sydalia.infra.update.core;

import java.util.LinkedList;

@SuppressWarnings("serial")
public class UpdatesList extends LinkedList<Update> {
}
