/*
 * Replaces a matched element with a whole new branch and saves the file; with no parent, the
 * branch becomes the saved root.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.locking.SafeFile;

import org.jdom.Element;

public class RegistrySetBranch extends RegistrySetPartialBranch {

	public RegistrySetBranch(RegistryRequest regReq) {
		super(regReq);
	}


	protected Element updateBranch(Element currentElement, Element partualBranchElement, SafeFile file, Element rootElement) throws PssInternalException{
		Element elTmp = currentElement.getParentElement();
		if (elTmp != null){
			currentElement.detach();
			// The branch is appended as the parent's last child, not at the detached element's
			// position.
			if (pushNewElement(elTmp, partualBranchElement) == null){
				InfraException exception = new InfraException(Integer.valueOf ("11161"), "set branch failed " + file.getPath());
				exception.setParameter("path", file.getPath());
				throw exception;
			}
		}else{
			rootElement =partualBranchElement;
		}
		return saveToFile(file, rootElement);
	}


}
