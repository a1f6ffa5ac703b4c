/*
 * Merges a partial XML branch into a registry file reached by a slash-separated path, then saves
 * the file. execute tokenises the path once. RequestChecker consumes tokens while they name
 * directories, until one names an .xml file. addpartualBranch keeps reading the same tokenizer to
 * walk or create elements inside that file. The branch is then inserted whole if it is absent
 * there, or merged into the existing node.
 */
package com.sydalia.infra.registry.regService;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.logger.Level;
import com.sydalia.shared.registry.RegistryElement;
import com.sydalia.shared.registry.RegistryUtils;
import com.sydalia.shared.registry.ReqParameters;
import com.sydalia.shared.util.locking.LockingEngine;
import com.sydalia.shared.util.locking.SafeFile;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.jdom.Comment;
import org.jdom.Element;

public class RegistrySetPartialBranch extends RegistrySetOperation {

	
	public RegistrySetPartialBranch(RegistryRequest regReq) {
		super(regReq);
	}
	
	/**
	 * An empty path is rejected first, then backslashes become slashes so that the later
	 * tokenising on '/' also splits Windows-style paths.
	 */
	protected void prepareRegistryProccess() throws PssInternalException {
		if(m_registryReq.getPath().equals("")) {
			m_logger.warning("1000308", null, null);
			throw new InfraException(ReqParameters.REQUEST_SET_PATH_VLAUE_IS_NULL,"Registry set request parameter path is empty !");
		}
		m_registryReq.setPath(m_registryReq.getPath().replace('\\','/'));
	}
	
	/**
	 * The request must be a RegistryBranchType for the casts below. Any PssInternalException is
	 * returned as an error element, so callers receive an Element either way.
	 */
	@Override
	public synchronized Element execute() {
		try{
			prepareRegistryProccess();
			m_registryReq.setPath(RegistryUtils.convertToValidRegistryPath(m_registryReq.getPath()));
			StringTokenizer strToken = new StringTokenizer(m_registryReq.getPath(),"/",false);
			RequestChecker rch = new RequestChecker(CommunicationRootFolder.getFullPath(ReqParameters.REGISTRY_ROOT_PATH),strToken,((RegistryBranchType)m_registryReq).getBranchData());
			return addpartualBranch(rch, strToken,((RegistryBranchType)m_registryReq).getBranchData());
		}
		catch (PssInternalException ex) {
			return ReqParameters.getErrorElement(ex);
		}
	}
	
	/**
	 * Example: for path a/b/c where a is a directory and a/b.xml exists, the checker consumes a
	 * and b and leaves only c. c is found or created under the file's root, and the branch is then
	 * looked up by name under c.
	 */
	private Element addpartualBranch(RequestChecker rch, StringTokenizer path, Element partualBranchElement) throws PssInternalException {
		Element NextElement = null;
		Element rootElement;
		Element currentElement;
		
		try {
			rootElement = getRootElement(rch.getFile());
			currentElement = rootElement;
		} catch (PssInternalException e) {
			m_logger.log(Level.WARNING,"1000315",null,null,e);
			InfraException exception = new InfraException(e , "Unable to set the registry " + rch.getFile().getPath());
			exception.setErrorNumber(ReqParameters.REQUEST_SET_FAILED);
			exception.setParameter("path", rch.getFile().getPath());
			throw exception;
		}
		m_logger.fine("The branch is :" + new XmlPrinter(partualBranchElement).toString());
		
		while (path.hasMoreTokens()) {
			String currentElementToken = path.nextToken();
			// An illegal name stops the request before anything is changed or saved.
			if(!isValid(currentElementToken, true)) {
				m_logger.fine("Illegal name: cant set registry !! !!");
				InfraException exception = new InfraException(ReqParameters.INVALID_PARAMETER_NAME,"Illegal name: "+  currentElementToken+ " cant set registry " + rch.getFile().getPath());
				exception.setParameter("path", rch.getFile().getPath());
				exception.setParameter("name", currentElementToken);
				throw exception;
			}
			
			NextElement = currentElement.getChild(currentElementToken);
			
			// Once a token is missing, all deeper ones are missing too, so buildEmptyNodes drains
			// the tokenizer and the loop ends after this step.
			if (NextElement == null) {
				currentElement = buildEmptyNodes(currentElement, currentElementToken, path);
				if(currentElement == null) {
					InfraException exception = new InfraException(Integer.valueOf(ReqParameters.REQUEST_SET_PARTIAL_BRANCH_FAIL_ON_INSERT_PARTIAL_BRANCH_IN_FILE).intValue(),"set partial branch failed "+ rch.getFile().getPath());
					exception.setParameter("path", rch.getFile().getPath());
					throw exception;				
				}	
			} else {
				currentElement = NextElement;
			}
		} // end while (path.hasMoreTokens())
		
		// When the path held only directories, the file is named after the branch, so its root is
		// merged directly. Otherwise the branch is looked up as a child, by its XML-valid name if
		// it is a RegistryElement.
		if (rch.isPathComplited()) {
			String requiredName = partualBranchElement.getName();
			if(partualBranchElement instanceof RegistryElement){
				RegistryElement element = (RegistryElement)partualBranchElement;
				requiredName = element.getNameValidForXml();
			}
			NextElement = currentElement.getChild(requiredName);
			if (NextElement == null) {
				return setBranch(currentElement, partualBranchElement, rch.getFile(), rootElement);				
			} else {
				currentElement = NextElement;
			}
		} // end if (rch.isPathComplited())
		
		return updateBranch(currentElement, partualBranchElement, rch.getFile(), rootElement);
	}
	
	/**
	 * Creates the missing path elements below currentElement.
	 * @return the deepest created element, or null if an element could not be created
	 */
	private Element buildEmptyNodes(Element currentElement,String currentElementToken, StringTokenizer path) throws PssInternalException {

		// Stops as soon as pushNewElement returns null, passing that null to the caller to report.
		currentElement = pushNewElement(currentElement,currentElementToken);
		while (currentElement != null && path.hasMoreTokens()) {
			currentElement = pushNewElement(currentElement, path.nextToken());
		}
		
		return currentElement;
	}

	protected Element setBranch(Element currentElement,Element partualBranchElement,SafeFile file,Element rootElement) throws PssInternalException {
		// On a null result nothing is saved and the insert error is thrown instead.
		if (pushNewElement(currentElement,partualBranchElement) == null) {
			InfraException exception = new InfraException(Integer.valueOf(ReqParameters.REQUEST_SET_PARTIAL_BRANCH_FAIL_ON_INSERT_PARTIAL_BRANCH_IN_FILE).intValue(),"set partial branch failed "+ file.getPath());
			exception.setParameter("path", file.getPath());
			throw exception;				
		}
		return saveToFile(file,rootElement);
	}
	
	protected Element updateBranch(Element currentElement, Element partualBranchElement, SafeFile file, Element rootElement) throws PssInternalException {
		if(iterateStep(currentElement, partualBranchElement)){
			m_logger.fine(new XmlPrinter(rootElement).toString());
			return saveToFile(file,rootElement);
		}else{	// iterate step - fail
			InfraException exception = new InfraException(Integer.valueOf(ReqParameters.REQUEST_SET_PARTIAL_BRANCH_FAIL_ON_INSERT_PARTIAL_BRANCH_IN_FILE).intValue(),"set partial branch failed "+ file.getPath());
			exception.setParameter("path", file.getPath());
			throw exception;
		}
	}
	
	/**
	 * Non-empty trimmed text replaces the target's text, while empty or whitespace-only text keeps
	 * the old text. Each element child is merged into the first target child of the same name, or
	 * moved over whole if none exists. A comment is added only if no comment with identical text
	 * sits directly in the target.
	 */
	@SuppressWarnings("unchecked")
	private boolean iterateStep(Element currentElement, Element partualBranchElement){
		if(partualBranchElement == null)
			return false;
		
		String text = partualBranchElement.getTextTrim();
		if((text != null) && (!text.equals("")))
			currentElement.setText(text);
		List<Object> lst = partualBranchElement.getContent();
		if(lst!=null){
			Iterator<Object> i = lst.iterator();
			while(i.hasNext()){
				Object objTmp = i.next();
				if(objTmp instanceof Element){
					Element partualBranchChild = (Element)objTmp;
					Element elTmp = currentElement.getChild(partualBranchChild.getName());
					if(elTmp == null){
						// Removing through the iterator detaches the child, which JDOM requires
						// before giving it a new parent, without disturbing the iteration. As a
						// result, the request's branch data loses each moved node.
						i.remove();
						currentElement.addContent(partualBranchChild);
					}
					else
						iterateStep(elTmp, partualBranchChild);
				}else if(objTmp instanceof Comment){
					Comment partualBranchComment = (Comment)objTmp;
					if(commentFound(currentElement, partualBranchComment) == false){
						i.remove();
						currentElement.addContent(partualBranchComment);
					}
				}
			}
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private boolean commentFound(Element e, Comment c){
		Iterator<Object> content = e.getContent().iterator();
		while(content.hasNext()){
			Object o = content.next();
			if(o instanceof Comment){
				Comment existing = (Comment)o;
				if(existing.getText().equals(c.getText()) == true)
					return true;
			}
		}
		return false;
	}
	
	class RequestChecker {
		
		private SafeFile fileTmp = null;
		/**
		 * Stays 0 when a token partway along the path names the file. Becomes 1 when all tokens
		 * were directories and the file is named after the branch. Read through isPathComplited.
		 */
		private int FileCondition = 0;
		
		RequestChecker(String currentPath,StringTokenizer strToken, Element elTmp) throws PssInternalException {
					
			fileTmp = null;	
			
			// A directory gets a trailing slash and the walk goes on. Otherwise the token must
			// name an .xml file, and returning leaves the remaining tokens for the in-file walk. A
			// token that is neither a directory nor an .xml file throws through react.
			while (strToken.hasMoreTokens()) {
				currentPath = currentPath.concat(strToken.nextToken());
				fileTmp = LockingEngine.get(currentPath);
				if(fileTmp.isDirectory()){
					currentPath = currentPath.concat("/");
				} 
				else {
					fileTmp = LockingEngine.get(currentPath.concat(".xml"));
					if(fileTmp.isFile()){
						return;
					}
					react();
				}
			} // end while

			// Reached only when every token was a directory; the file is then looked for in the
			// last directory under the branch's XML-valid name.
			RegistryElement element = new RegistryElement(elTmp);
			String name = element.getNameValidForXml();
			
			fileTmp = LockingEngine.get(currentPath.concat(name+ ".xml"));

			if(fileTmp.isFile()) {
				FileCondition = 1;
				return;
			}
			
			react();
			
		}
		private void react() throws PssInternalException {
			m_logger.fine("File "+fileTmp.getPath()+ "doesn't exist in registry !! existing registry set ... process.");
			InfraException exception = new InfraException(ReqParameters.FAILED_ON_FILE_OR_DIRECTORY_DOESNT_EXIST_IN_REGISTRY, "File "+ fileTmp.getPath() + "doesn't exist in registry");
			exception.setParameter("path", fileTmp.getPath());
			throw exception;
		}
		public SafeFile getFile(){
			return fileTmp;
		}
		public boolean isPathComplited(){
			return (FileCondition==0); 
		}
	} // end class RequestChecker
}
