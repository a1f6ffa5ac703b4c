package com.sydalia.api.dataloader.stepsimp.ipdb;

import com.sydalia.api.sharedutil.configuration.Conf;
import com.sydalia.api.sharedutil.utilities.IPUtil;
import com.sydalia.api.sharedutil.utilities.Logger;

/**
 * Locale Repository combining the user repository and the IPSYM repository.
 * The user repository is consulted first.
 */
public class ComplexIPRepository extends AbsIPRepository {
	/**
	 * Both start as fresh instances; load() may replace either with null, after which lookups skip
	 * it.
	 */
	protected IPRepository theUserRepository = new IPUserRepository();
	protected IPRepository theIPSYMRepository = new IPSYMRepository();
	
	public ComplexIPRepository() {
	}

	
	@Override
	public void init(Conf conf) throws Exception {
		if (theIPSYMRepository != null) {
			theIPSYMRepository.init(conf);
		}
		if (theUserRepository != null) {
			theUserRepository.init(conf);
		}
	}

	/**
	   * Load the Locale Repository.
	   *
	   * @return Repository 
	   * null if neither underlying repository could be loaded
	*/
	
	@Override
	public IPRepository load() {
		if (!loaded) {
			// Runs once; a repository whose load returned null stays null, so later calls do not
			// retry it.
			theUserRepository = theUserRepository.load();
			theIPSYMRepository = theIPSYMRepository.load();
			loaded = true;
		}
		// Null only when both failed; one loaded repository is enough.
		if (theUserRepository == null && theIPSYMRepository == null) {
			return null;
		} 
		return this;
	}
	
	@Override
	public void setPersistent(Object obj) {
		ComplexIPRepository cipr = (ComplexIPRepository)obj;
		// State is copied pairwise only where both this and the source still hold that repository;
		// obj must be a ComplexIPRepository.
		if (cipr.theIPSYMRepository != null && theIPSYMRepository != null) {
			theIPSYMRepository.setPersistent(cipr.theIPSYMRepository);			
		}
		if (cipr.theUserRepository != null && theUserRepository != null) {
			theUserRepository.setPersistent(cipr.theUserRepository);
		}
	}	

	/**
	 *	@param ip - ip address in long
	 *  @return IPData    
	 *  if not found, return default with unknown states. never returns null;
	 */
	@Override
	public synchronized IPData findIPRange(long ip) {
		IPData ipdataTmp = null;
		// The user repository wins; IPSYM is asked only when it has no match.
		if (theUserRepository != null) {
			ipdataTmp = theUserRepository.findIPRange(ip);
		}
		if (ipdataTmp == null && theIPSYMRepository != null) {
			ipdataTmp = theIPSYMRepository.findIPRange(ip);
		}
		if (ipdataTmp == null) {		
			// A miss yields DATA_UNKNOWN for country, region and city, so callers never see null.
			return new IPDataImpl(ip, IPData.DATA_UNKNOWN, IPData.DATA_UNKNOWN, IPData.DATA_UNKNOWN);
		} else {
			return ipdataTmp;
		}
	}

	/**
	 *	@param ipstr - ip address in String
	 *  @return IPData    
	 *  if not found, return default with unknown states. never returns null;
	 */
	@Override
	public IPData findIPRange(String ipstr) {
		return findIPRange(IPUtil.getIpInLong(ipstr));
	}

	protected long getNextAddrClassC(long address) {
		return super.getNextAddr(address, CClassMask, CClassStep);
	}

	protected long getNextAddrClassB(long address) {
		return super.getNextAddr(address, BClassMask, BClassStep);
	}

	protected long getNextAddrClassA(long address) {
		return super.getNextAddr(address, AClassMask, AClassStep);		
	}

	public static void main(String[] args) {
		IPRepository cmp = null;
		try {
			Logger.init();
			cmp = new ComplexIPRepository().load();
			if (cmp == null) {
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
			
		long l = IPUtil.getIpInLong("166.98.16.11");
		System.out.println(l);
		IPData ipd = cmp.findIPRange(l);
		if (ipd != null) {
			String strTmp = "\n" + ipd.getStringIP() + "\t" + ipd.getLongIP() + "\n"
			+ ipd.getCountryID() + "\t" + ipd.getRegionID() + "\t" + ipd.getCityId();
			System.out.println(strTmp);
		}
	}

}
