package com.sydalia.shared.util.taskpools;

import java.util.LinkedList;

/**
 * Tasks waiting for a worker of a TaskPool, oldest first. The pool guards it with its own lock.
 */
public class TasksQueue extends LinkedList<Runnable>
{
	private static final long serialVersionUID = 1L;
}
