package com.sydalia.infra.setup.core.types.os.flavors;

/**
 * Flavor of a server whose system is not known; it follows the Unix rules.
 */
public class OsFlavorOther extends OsFlavorUnix {

	public OsFlavorOther() {
		super("OTHER");
	}
}
