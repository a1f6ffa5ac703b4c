/*
 * Produces a text report of the JVM's threads, either as the answer to a server request or into a
 * file. The "short print" walks the thread group tree from the root group down and prints one line
 * per thread, indented by group depth. The "full print" lists every live thread from
 * Thread.getAllStackTraces with its stack frames. On the request path the full print is added only
 * when JreVersion reports 1.5 or higher; dump(String) always writes both.
 */
package com.sydalia.shared.util.memory;

import com.sydalia.shared.communication.ServerClassDataInterface;
import com.sydalia.shared.communication.ServerClassInterface;
import com.sydalia.shared.util.jre.JreVersion;
import com.sydalia.shared.util.streams.EnhancedOutputStream;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;

public class ThreadsReporter  implements ServerClassInterface {

	public static final String SERVICE_ID = "in-list-threads";
	
	public void serverClassFunction(ServerClassDataInterface serverClassDataInterface) throws Exception {
		// The request body is read to its end and discarded. The report is then written as UTF-8
		// to the response stream.
		InputStream in = serverClassDataInterface.getInputStream();
		while(in.read() != -1);
		doWork(new EnhancedOutputStream(serverClassDataInterface.getOutputStream()).getUtf8PrintStream());
	}

	private void doWork(PrintStream out) {
		threadsPrint(out);
		if (new JreVersion().is15OrHigher()){
			dump(out);
		}
	}
	
	/**
	 * Writes both prints to the named file, replacing any existing content.
	 */
	public void dump(String fileName) throws Exception { 
		FileOutputStream out = new FileOutputStream(fileName);
		PrintStream print = new PrintStream(out);
		threadsPrint(print);
		dump(print);
		print.flush();
		out.flush();
		print.close();
		out.close();
	}
	
	public static void dump(PrintStream out){ 
		out.println("===========");
		out.println("full print");
		out.println("===========");
		Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
		for(Iterator<Thread> it = threads.keySet().iterator(); it.hasNext();) {
			Thread thread = it.next();
			stackPrint(out, thread, threads.get(thread));
		}
	}
	
	private static void stackPrint(PrintStream out, Thread thread,	StackTraceElement[] stackTrace) {
		printThreadData(thread, 0, out);
		for (int i = 0; i < stackTrace.length; i++) {
			out.println("   " + stackTrace[i]);
		}
	}

	/**
	 * Counts the live threads that getAllStackTraces returns, not the threads seen by the group
	 * walk.
	 */
	public int threadsAmount(){
		return Thread.getAllStackTraces().size();
	}

	private int threadsPrint(PrintStream out) {
		out.println("===========");
		out.println("short print");
		out.println("===========");
		// Starts from the parent of the current group and climbs until it reaches the group with
		// no parent, which is the root.
		ThreadGroup  root = Thread.currentThread().getThreadGroup().getParent();
		// Get the root thread group
		while (root.getParent() != null) {
			root = root.getParent();
		}
		return visit(root, 0, out);
	}

	private int visit(ThreadGroup group, int level, PrintStream out) {
		int totalThreads = 0;

		// Get threads in `group'
		int numThreads = group.activeCount();
		// activeCount is only an estimate and threads can start before enumerate runs, so the
		// array is made twice as large. enumerate returns how many entries it actually filled, and
		// that number replaces numThreads.
		Thread[] threads = new Thread[numThreads * 2];
		// Passing false keeps enumerate to this group only. The recursion below handles subgroups
		// itself, so each group's threads are printed at that group's own depth.
		numThreads = group.enumerate(threads, false);

		totalThreads += numThreads;

		// Enumerate each thread in `group'
		for (int i = 0; out != null && i < numThreads; i++) {
			Thread thread = threads[i];
			printThreadData(thread, level, out);
		}

		// Get thread subgroups of `group'
		int numGroups = group.activeGroupCount();
		ThreadGroup[] groups = new ThreadGroup[numGroups * 2];
		numGroups = group.enumerate(groups, false);

		// Recursively visit each subgroup
		for (int i = 0; i < numGroups; i++) {
			// The total returned is this group's threads plus those of every nested subgroup.
			totalThreads += visit(groups[i], level + 1, out);
		}

		return totalThreads;
	}

	private static void printThreadData(Thread thread, int level, PrintStream out){
		String daemon="worker";
		if (thread.isDaemon()){
			daemon = "daemon";
		}
		// Fixed-width columns: thread description 70 characters, worker or daemon 10, class name
		// 70, and hash code 100, each padded or cut by strFormat.
		String data = strFormat(thread.toString(), 70) + strFormat(daemon, 10) + strFormat(thread.getClass().getName(), 70) + strFormat(thread.hashCode(), 100);
		tabbedPrint(level, data, out);
	}
	
	private static void tabbedPrint(int tabs, String s, PrintStream out) {
		for (int t = 0; t < tabs; t++) {
			out.print("\t");
		}
		out.println(s);
	}
	
	private static String strFormat(int n, int len){
		return strFormat(new Integer(n).toString(), len);
	}
	
	/**
	 * Pads with spaces up to len, or cuts down to len. For len 4, "ab" becomes "ab  " and "abcdef"
	 * becomes "abcd". A null string is first replaced by a single space, so it comes out as len
	 * spaces.
	 */
	private static String strFormat(String s, int len){
		if (s == null){
			s = " ";
		}

		int sl = s.length();
		
		if (sl < len){
			for (int i = 0; i < (len - sl); i++){
				s = s + " " ;
			}
		}
		else {
			if(s.length() > len){
				s = s.substring(0, len);	
			}
		}
		
		return s;
	} 

}
