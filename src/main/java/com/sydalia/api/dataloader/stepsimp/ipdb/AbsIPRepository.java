/*
 * Base for IP repositories: it holds the loaded flag and the locale file path, and offers helpers
 * that round a 32-bit address down to its class A, B or C block and step to the next block.
 */
package com.sydalia.api.dataloader.stepsimp.ipdb;

/**
 * Locale Repository 
 */
public abstract class AbsIPRepository implements IPRepository {
	public static final long AClassMask =       0xFF000000L;
	public static final long BClassMask =       0xFFFF0000L;
	public static final long CClassMask =       0xFFFFFF00L;
	public static final long AClassStep = 		0x01000000L;
	public static final long BClassStep =       0x00010000L;
	public static final long CClassStep =       0x00000100L;

	protected boolean loaded;
	protected String m_localeFilePath = null;
	
	{
		loaded = false;
	}
	
	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public void setPersistent(Object obj) {
		// obj must be an AbsIPRepository, or the cast throws ClassCastException.
		m_localeFilePath = ((AbsIPRepository)obj).m_localeFilePath;		
	}
	
	/**
	 *	returns the masked address advanced by step, or 0 when it passes 0xFFFFFFFF
	*/
	protected long getNextAddr (long address, long ClassMask, long step) {
		// Example with the C mask: 0xC0A80105 becomes 0xC0A80100, plus 0x100 gives 0xC0A80200;
		// from 0xFFFFFF05 the sum is 0x100000000, which wraps to 0.
		address = getCurrentAddr(address, ClassMask) + step;
		if (address > 0xFFFFFFFFL) {
			address = 0;
		}
		return address;		
	}

	protected long getCurrentAddr (long address, long ClassMask) {
		return address &= ClassMask;		
	}
	

}
