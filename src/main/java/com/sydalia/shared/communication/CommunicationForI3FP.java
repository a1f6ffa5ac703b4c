package com.sydalia.shared.communication;

public class CommunicationForI3FP{
	/**
	 * Volatile so that a change made by one thread is seen by the others without locking.
	 */
	public static volatile boolean inI3FP=false;
	/**
	 * Set by the 9.0 upgrade when it runs on the main server; nothing reads it.
	 */
	public static volatile boolean inMain=false;
}
