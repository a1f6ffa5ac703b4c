package com.sydalia.shared.util.scheduler;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every scheduler created in this JVM, in creation order.
 */
public class Schedulers {
	private static List<Scheduler> m_schedulers = new ArrayList<Scheduler>();

	public static synchronized void add(Scheduler scheduler) {
		m_schedulers.add(scheduler);
	}

	/**
	 * One section per scheduler: its thread name, then its tasks.
	 */
	public static synchronized void printStatus(PrintStream out) {
		for (Scheduler scheduler : m_schedulers) {
			out.println("scheduler (" + scheduler.getName() + ") alive (" + scheduler.isAlive() + ")");
			scheduler.printStatus(out);
		}
		out.flush();
	}
}
