package com.sydalia.shared.passwordEncryption;

@Deprecated
public interface IPasswordEncryption {

    /*
	 * This key used during the encrypt and dencrypt process; make sure not to
	 * change this.
	 */
    public final static int ENCRYPT1 = 0x95;
    public final static int ENCRYPT2 = 0x59;

}
