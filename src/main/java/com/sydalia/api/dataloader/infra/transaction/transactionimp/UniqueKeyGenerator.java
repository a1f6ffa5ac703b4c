package com.sydalia.api.dataloader.infra.transaction.transactionimp;

import java.util.HashMap;

/**
 * Class UniqueKeyGenerator gives each object a key that is a hex sequence
 * number, counted per class.
 */
public class UniqueKeyGenerator {

	/**
	 * last sequence number given per class name
	 */
	private HashMap<String, Integer> classSeq = null;
	/**
	 * key given per instance (class name + identity hash code)
	 */
	private HashMap<String, String> instanceSeq = null;

	public UniqueKeyGenerator() {
		super();
		classSeq = new HashMap<String, Integer>();
		instanceSeq = new HashMap<String, String>();
	}

	/**
	 * returns the key of the object, creating it if needed.
	 * 
	 * @param obj
	 *            the object
	 * @return the key.
	 */
	public synchronized Object getKey(Object obj) {
		return getSeqByHash(obj);
	}

	/**
	 * creates the key of the object if it has none yet.
	 * 
	 * @param obj
	 *            the object
	 */
	public synchronized void subscribe(Object obj) {
		getSeqByHash(obj);
	}

	/**
	 * returns the next sequence number for the class of the object.
	 * 
	 * @param obj
	 *            the object
	 * @return the sequence number.
	 */
	private int getClassSeq(Object obj) {
		// Sequences count from 1 separately for each class name. This method has no lock of its
		// own and is only called from the synchronized getSeqByHash.
		String theClass = obj.getClass().getName();
		if (!classSeq.containsKey(theClass)) {
			classSeq.put(theClass, new Integer(1));
			return 1;
		}
		int oldSeq = classSeq.get(theClass).intValue();
		int newSeq = oldSeq + 1;
		classSeq.put(theClass, new Integer(newSeq));
		return newSeq;
	}

	/**
	 * returns the key of the object, creating it if needed.
	 * 
	 * @param obj
	 *            the object
	 * @return the key.
	 */
	private synchronized Object getSeqByHash(Object obj) {
		// The instance key is the class name plus the identity hash code. Two objects of one class
		// with equal identity hashes share a key. Entries are never removed.
		Integer hashCode = new Integer(System.identityHashCode(obj));
		String key = obj.getClass().getName() + hashCode;
		if (!instanceSeq.containsKey(key)) {
			int seq = getClassSeq(obj);
			// The key is the sequence in hex: the 1st instance gets "1", the 10th "a", the 16th
			// "10".
			instanceSeq.put(key, Integer.toHexString(seq));
		}
		return instanceSeq.get(key);
	}

}
