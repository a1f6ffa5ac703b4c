/*
 * Prints one line of memory status to standard output: the current time in milliseconds and as a
 * date, then total and free heap in whole kilobytes.
 */
package com.sydalia.shared.util.memory;

import java.util.Date;

public class StatusReport implements Runnable{

	public static void main(String[] args){
		new StatusReport().run();
	}
	
	public void run(){
		Runtime runtime = Runtime.getRuntime();
		long time = System.currentTimeMillis();
		System.out.println("Memory Status: time(" + time + ", " + new Date(time) + ") total(" + 
				(runtime.totalMemory() / 1024) + "K) free(" + (runtime.freeMemory() / 1024) + "K)"); 
	}
	
	
	
}
