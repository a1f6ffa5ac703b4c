/*
 * Wraps a JDOM element as a configuration node and resolves attribute indirections when a node is
 * built: include loads another XML file and follows its ref path, ref follows an absolute path in
 * the same document, registry fetches content from the registry, and predquery or filterquery swap
 * in a database query result. Typed getters read leaf children and resolve each leaf the same way.
 * Child nodes are wrapped as new Conf objects that share the parent's context map. Included files
 * are parsed into a static cache that every instance shares, and nodes can be edited, printed and
 * written back as XML.
 */
package com.sydalia.api.sharedutil.configuration;

import com.sydalia.api.sharedutil.utilities.Logger;
import com.sydalia.api.sharedutil.utilities.XMLUtil;
import com.sydalia.shared.communication.CommunicationException;
import com.sydalia.shared.dbms.utils.InstanceParamsManager;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.exception.PssInternalRuntimeException;
import com.sydalia.shared.registry.RegistryRequestBuilder;
import com.sydalia.shared.registry.RegistryResponseHandler;
import com.sydalia.shared.retriever.QueriesBuilder;
import com.sydalia.shared.retriever.RetrieverException;
import com.sydalia.shared.util.streams.EnhancedInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.DataConversionException;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class Conf implements ConfKeys{
	
	/**
	 * File keys compare by path, so the same file named by two different paths is parsed twice.
	 * Entries stay until clearCacheOfIncludeFiles runs, so later edits to an included file are not
	 * seen.
	 */
	protected static Hashtable<File,Element> includes = new Hashtable<File,Element>();
		
	protected static final String ATT_REF       = "ref";
	protected static final String ATT_INCLUDE   = "include";
	protected static final String ATT_REGISTRY  = "registry";
	protected static final String ATT_BACKUP    = "backup-file";
	protected static final String ATT_PREDQUERY = "predquery";
	protected static final String ATT_FILTER    = "filterquery";
	
	protected static final String QUERY_FILE_NAME = "file-name";
	protected static final String QUERY_CONN_POOL = "conn-pool";
	protected static final String QUERY_SINGLE_CONN = "single-conn";	
	
	protected static final String DEFAULT_ENCODING = "UTF-8";
	
	protected Element m_elem;
	/**
	 * Raw registry response text when the node came from the registry; hashCode prefers it over
	 * the element.
	 */
	protected String registryElemStr = null;
	protected Map<Object, Configurable> confContext = null; 
	/**
	 * Clone of the element that carried the registry, predquery or filterquery attribute, kept
	 * after m_elem is replaced by the resolved content.
	 */
	protected Element confSignature = null;	
	protected int m_registryHash = 0;	
	
	protected Conf(Element e){
		this(e, (Map)null);
	}
	
	/**
	 * Element and signature are deep-cloned, but the context map reference is shared with the
	 * source.
	 */
	public Conf (Conf c){		
		m_elem = (Element)c.m_elem.clone();
		registryElemStr = c.registryElemStr;
		confContext = c.confContext;
		if(c.confSignature!=null)
			confSignature = (Element)c.confSignature.clone();
		m_registryHash = c.m_registryHash;		
	}
	
	/**
	 * The hash must be stored before resolving, because referenceConfCached reads it through
	 * isChanged. The context stays null here.
	 */
	protected Conf(Element e, int hashCodeValue){
		m_registryHash=hashCodeValue;
		referenceConfCached(e);
	}
	protected Conf (Element e,Map<Object, Configurable> context){
		m_elem = referenceConf(e);
		confContext = context;
	}
		
	protected Element referenceConf(Element e){
		return referenceConf(e, true);
	}
	
	protected void referenceConfCached(Element e){
		m_elem = referenceConf(e, false);
	}
	
	/**
	 * Include wins over ref, and ref wins over registry. Predquery and filterquery are checked
	 * afterwards and each overwrites the result, so an element with both ends up with the filter
	 * result. With no recognized attribute, e itself is returned.
	 */
	private Element referenceConf(Element e, boolean force) {
		
		Element resElem = e;
		if (e.getAttribute(ATT_INCLUDE) != null) {			
			resElem = includeFile(e);			
		}else if (e.getAttribute(ATT_REF) != null){
			resElem = drillInto(e,e.getAttribute(ATT_REF).getValue());			
		}else if (e.getAttribute(ATT_REGISTRY) != null) {
			confSignature = (Element) e.clone();
			
			Attribute backupAtt = e.getAttribute(ATT_BACKUP);
			String backupFileName = null;
			if (backupAtt != null)
				backupFileName = backupAtt.getValue();			
			
			try{
				registryElemStr = getRegistryString(e.getAttribute(ATT_REGISTRY).getValue() 
						, backupFileName);
				// Forced builds always parse the response. Cached builds parse only when the
				// response hash differs from m_registryHash: with a stored hash of 42 and a new
				// string hash of 42, resElem stays e.
				if (force || (registryElemStr != null && isChanged())){
					resElem = getRegistryElementFromString(registryElemStr);
				}
			}catch (PssInternalException ex) {
				// If reading the raw string fails, the registry is queried again through
				// getRegistry. Clearing registryElemStr makes hashCode fall back to the element
				// structure.
				registryElemStr = null;
				resElem = getRegistry(e
					.getAttribute(ATT_REGISTRY).getValue()
					,backupFileName);
			}
			
			
		}
		if (e.getAttribute(ATT_PREDQUERY) != null) {
			confSignature = (Element) e.clone();
			resElem = getPDQ(e);			
		}
		if (e.getAttribute(ATT_FILTER) != null) {
			confSignature = (Element) e.clone();	
			resElem = getFilterQuery (e);			
		}
		
		return resElem;
	}
	
	protected boolean isChanged(){
		return this.hashCode() != m_registryHash;
	}
	
	public String getHeader(){
		return m_elem.getName();
	}
	
	public List<String> getConfsHeader(){
		List list = m_elem.getChildren();
		int listSize = list.size();
		ArrayList<String> confsHeader = new ArrayList<String>(listSize);
		for(int i=0;i<listSize;i++){
			confsHeader.add(((Element)list.get(i)).getName());
		}
		return confsHeader;
	}
	
	public String getValue(){
		// Returns this node's own text trimmed, unlike getString, which returns the child's text
		// untrimmed.
		return m_elem.getText().trim();
	}
	
	public String getValue (String defaultValue){
		String val = m_elem.getText();
		return val==null?defaultValue:val.trim();
	}
	
	/**
	 * Returns one value per matching child, in document order. It returns null instead of throwing
	 * when name is absent, and a zero-length array when there are no matching children.
	 */
	public String[] getStringArray(String name,String nameEllement){
		String[] res=null;
		try{
			List<Conf> l = getConf(name).getConfsList(nameEllement);
			res = new String[l.size()];
			Iterator<Conf> it = l.iterator();
			int idx=0;
			while (it.hasNext()){
				String val = it.next().getValue(); 
				res[idx] = val;
				idx++;
			}			
		}catch (ConfigurationException ex){
			res = null;
		}
		return res;
	}
		
	/**
	 * For repeated names, getString reads the first child with that name, so the key maps to that
	 * child's text. A child that has its own children makes this method throw
	 * ConfigurationException.
	 */
	public HashMap<String,String> createHashMap(){		
		List list = m_elem.getChildren();
		int size = list.size();
		HashMap<String,String> hash = new HashMap<String,String>(size);
		String key=null, val=null;
		for (int i=0;i<size; i++){
			key = ((Element)list.get(i)).getName();
			val = getString(key);
			hash.put(key,val);
		}
		return hash;
	}

	public String getString (String name){
		return getValueWithException(name);
	}
	
	public long getLong(String name){
		// Text is not trimmed, so " 5" throws NumberFormatException, and that exception is not
		// caught here.
		return Long.parseLong(getValueWithException(name));
	}
	
	public boolean getBoolean (String name){
		// Only "true" in any letter case gives true; "yes" or "1" give false.
		return getValueWithException(name).equalsIgnoreCase("true");
	}
	
	public double getDouble (String name){
		return Double.parseDouble(getValueWithException(name));
	}
	public String getString(String name, String defaultValue) {
		String res = getValue0(name);
		return res==null?defaultValue:res;
	}
	
	/**
	 * The default applies only when the entry is missing or is not a leaf. Present but non-numeric
	 * text still throws NumberFormatException.
	 */
	public long getLong(String name, long defaultValue){
		String res = getValue0(name);
		return res==null?defaultValue:Long.parseLong(res);
	}
	
	public double getDouble(String name, double defaultValue){
		String res = getValue0(name);
		return res==null?defaultValue:Double.parseDouble(res);
	}
	
	public boolean getBoolean(String name, boolean defaultValue){
		String res = getValue0(name);
		return res==null?defaultValue:getValueWithException(name).equalsIgnoreCase("true");
	}
	
	public Conf getConf(String name){
		// The child is resolved once through a context-free Conf, then wrapped with this node's
		// context, which resolves the result a second time. A resolved element that itself carries
		// a ref is therefore followed one step further.
		Element child = m_elem.getChild(name);
		if (child == null) {
			throw new ConfigurationException("Entry \"" + name + "\" in element \"" + m_elem.getName() + "\" was not found");
		}
		child = new Conf(child).m_elem;
		return new Conf(child,this.confContext);
	}
	
	protected Element drillInto(Element drillFrom, String path){
		// Relative paths are rejected. Absolute paths start from the root of the document that
		// holds drillFrom.
		if (path.startsWith("/")){
			return drillIntoFromRoot(drillFrom.getDocument().getRootElement(), path);
		}
		throw new ConfigurationException("Specified reference path is unkonwn: "+path);
	}
	
	protected Element drillIntoFromRoot(Element root,String path){
		Element anElem = root;
		try{
			// Each token names a child, starting below the root, so "/a/b" gives
			// root.getChild("a").getChild("b") and "/" gives the root itself. A missing
			// intermediate child and a missing last child are both caught below and reported as
			// "Exception while creating reference".
			StringTokenizer tokenizer = new StringTokenizer(path,"/");	
			while (tokenizer.hasMoreTokens()){
				anElem = anElem.getChild(tokenizer.nextToken());
			}
			if (anElem==null){
				throw new ConfigurationException("Wrong reference path "+path);
			}
			return anElem;
		}catch (Exception ex){
			throw new ConfigurationException("Exception while creating reference: "+path+"( "+ ex.getMessage()+" )");
		}
	}
	
	protected Element includeFile(Element anElement){
		File file = new File(anElement.getAttribute(ATT_INCLUDE).getValue());
		if (!file.exists()){
			throw new ConfigurationException (
					"File \""+file.getAbsolutePath()+"\" in element \""+anElement.getName()+"\" for attribute:\""+ATT_INCLUDE+"\" was not found"
			);
		}
		
		if (anElement.getAttribute(ATT_REF)== null){							
			throw new ConfigurationException(
					"Element \""+anElement.getName()+"\" has an \""+ATT_INCLUDE+"\" attribute but \""+ATT_REF+"\" attribute was not found"
			);
		}
		String path= anElement.getAttribute(ATT_REF).getValue();
		Element root = null;		
		// A cached root is reused, so Conf objects that include the same file share, and can
		// modify, one element tree.
		if (includes.containsKey(file)){
			root = includes.get(file);			
		}else{
			SAXBuilder saxBuilder = new SAXBuilder();
			try{
				root = saxBuilder.build(file).getRootElement();
			}catch (Exception ex){
				throw new ConfigurationException(ex);
			}
			includes.put(file, root);			
		}
		return drillInto(root,path);
	}
	
	/**
	 * Sends a single get with request id 1 and returns the first child of the response. If the
	 * handler's last error is 11182, the "empty-element" placeholder is returned instead. Any
	 * other failure, including one before a handler exists, becomes ConfigurationException.
	 */
	protected Element getRegistry(String path){		
		RegistryRequestBuilder rb = new RegistryRequestBuilder(1);
		rb.addGet(1, path);
		RegistryResponseHandler rh = null;
		Element resultElem = new Element("empty-element");
		
		try{
			rh = rb.sendRequestToFocal();
			resultElem = rh.getResponse(1);
			Logger.trace(Logger.FINE, resultElem);
			return (Element)resultElem.getChildren().get(0);
		}catch (PssInternalException regex){			
			if (rh == null || rh.getLastError()!= 11182)
				throw new ConfigurationException(regex);
			else
				return resultElem;
		}
	}
	
	/**
	 * Works like the one-argument form but builds the request from the backup file name,
	 * delegating when there is none.
	 */
	protected Element getRegistry(String path, String bakFileName) {
		if (bakFileName == null){
			return getRegistry(path);
		}
		RegistryRequestBuilder rb = new RegistryRequestBuilder(bakFileName);
		rb.addGet(1, path);
		RegistryResponseHandler rh = null;
		Element resultElem = new Element("empty-element");
		
		try{
			rh = rb.sendRequestToFocal();
			resultElem = rh.getResponse(1);
			Logger.trace(Logger.FINE, resultElem);
			return (Element)resultElem.getChildren().get(0);
		}catch (PssInternalException regex){			
			if (rh == null || rh.getLastError()!= 11182)
				throw new ConfigurationException(regex);
			else
				return resultElem;
		}		
	}
	
	private InputStream getRegistryStream(
			RegistryRequestBuilder rb, String path) throws PssInternalException {		
		rb.addGet(1, path);
		return  rb.sendRequestToFocalGetStream();
	}	
	
	/**
	 * Any failure while sending or reading the stream is rethrown as InfraException.
	 */
	private String getRegistryString(String path,String bakFileName) throws PssInternalException {
		RegistryRequestBuilder rb;
		if (bakFileName == null)
			rb = new RegistryRequestBuilder(1);
		else
			rb = new RegistryRequestBuilder(bakFileName);
		try {
			String strTmp = 
				new EnhancedInputStream(getRegistryStream(rb, path)).loadToString();
			Logger.trace(Logger.FINE, strTmp);
			return strTmp;
		} catch (Exception ex) {
			throw new InfraException(ex,"Can't read registry request. ");
		}
	}

	private Element getRegistryElementFromString(String registryResponse) throws PssInternalException {
		Document doc = null;
		Element resultElem = null;
		RegistryResponseHandler rh = null;
		
		try {
			// Applies the same extraction as getRegistry to text that has already been received.
			// InfraException with last error 11182 yields the placeholder; any other exception is
			// logged and wrapped.
			doc = (new SAXBuilder()).build(new StringReader(registryResponse));
			rh = new RegistryResponseHandler(doc);
			resultElem = rh.getResponse(1);
			return(Element)(resultElem.getChildren().get(0));
		}
		catch (InfraException regex) {
			if (rh == null || rh.getLastError() != 11182)
				throw new ConfigurationException(regex);
			else
				return new Element("empty-element");
		}
		catch (Exception ex) {
			Logger.warning("9010030", null, new Object[] {ex});
			throw new InfraException(ex,"Can't perform registry transform from string.");
		}
	}	
	protected Element getPDQ(Element elem){		
		 // The predquery, file-name, conn-pool and single-conn attributes must all be present.
		 // single-conn is true only for "true" in any letter case.
		 String queryName = elem.getAttribute(ATT_PREDQUERY).getValue();
		 String fileName = elem.getAttribute(QUERY_FILE_NAME).getValue();
		 String connPool = elem.getAttribute(QUERY_CONN_POOL).getValue();
		 String singleConn = elem.getAttribute(QUERY_SINGLE_CONN).getValue();
		 Document dbResponse = null;		 		
			 QueriesBuilder queryBuilder = new QueriesBuilder(connPool,Boolean.parseBoolean(singleConn));
			 Hashtable parameterHash= null;
			 // Without a parameters child, the query gets a null parameter table.
			 if (elem.getChild("parameters") != null)
				 parameterHash = getParameters(elem.getChild("parameters"));
			 queryBuilder.addPreDefinedRequest(queryName,
					 queryName,
					 null,
					 null,
					 fileName,
					 null,
					 parameterHash,
					 null);
				try{
				 dbResponse = queryBuilder.sendRequestToFocal();
				 // A non-zero error code fails the build with the error's description as the
				 // message.
				 if(getQueryErrorCode(dbResponse)!=0){
					 Logger.severe("9010001");
					 throw new ConfigurationException(Conf.getQueryErrorMsg(dbResponse));
				 }
				}
				catch(RetrieverException e){			
					throw new PssInternalRuntimeException(e,"error executing query "+queryName+" file "+fileName);
				}

			return dbResponse.getRootElement();
	}	
	
	protected Element getFilterQuery(Element elem){			
		int alarmID;
		try {
			// The attribute must be an integer, which is passed as the instance id for the
			// process-parameter lookup.
			alarmID = elem.getAttribute(ATT_FILTER).getIntValue();
		}
		catch (DataConversionException e) {
			throw new ConfigurationException(e);
		}
		 Document dbResponse = null;
		 try{
			 dbResponse = InstanceParamsManager.getProcessParametersByInstance(alarmID);
			 if(getQueryErrorCode(dbResponse)!=0){
				 Logger.severe("9010002");
				 throw new ConfigurationException(Conf.getQueryErrorMsg(dbResponse));
			 }
			}
		catch(CommunicationException e){			
			throw new ConfigurationException(e);
		}
		catch(RetrieverException e){			
			throw new ConfigurationException(e);
		}
		
		return dbResponse.getRootElement();
	}
	
	protected Hashtable<String, String> getParameters (Element elem){
		Hashtable<String, String> parameterHash = null;
		List childList = elem.getChildren("parameter");
		Iterator childIter;
		if (childList != null){
			childIter = childList.iterator();
			parameterHash = new Hashtable<String, String>();
			while(childIter.hasNext()){
				Element paramElem = (Element) childIter.next();
				// Each parameter needs both a name and a val child, because Hashtable throws
				// NullPointerException on a null key or value. A repeated name keeps the last
				// value.
				parameterHash.put(paramElem.getChildText("name"),paramElem.getChildText("val"));
			}
		}
		return parameterHash;
	}	
	
	protected String getValueWithException(String name){
		Element child = m_elem.getChild(name);
		// Only a child with no element children counts as a value. It is resolved with forced
		// registry fetching, and its text is returned untrimmed.
		if (child!=null && child.getChildren().size()==0){
			child = referenceConf(child);		
			return child.getText();
		}		
		throw new ConfigurationException("Entry \"" + name + "\" in element \"" + m_elem.getName() + "\" was not found");
	}

	protected String getValue0(String name) {
		try{
			return getValueWithException(name);
		}catch (ConfigurationException ex){
			return null;
		}		
	}

	public Iterator<Conf> getConfs(String name){
		return getConfsList(name).iterator();
	}
	
	public Iterator<Conf> getConfs(){
		return getConfsList().iterator();
	}
	
	public List<Conf> getConfsList(){
		return getConfsList(null);
	}
	
	public List<Conf> getConfsList(String name){		
		// A null name selects every child. Each child is resolved and shares this node's context
		// map.
		List list = (name==null)?m_elem.getChildren():m_elem.getChildren(name);
		int listSize = list.size();
		ArrayList<Conf> confs = new ArrayList<Conf>(listSize);
		for(int i=0;i<listSize;i++){
			confs.add(new Conf ((Element)list.get(i),this.confContext));
		}
		return confs;
	}
	
	public boolean eqals(Object obj){		
		if (obj == null){
			return false;
		}
		return (obj instanceof Conf)?this.m_elem.equals(((Conf)obj).m_elem):false;
	}
		
	public int hashCode(){
		// isChanged relies on this value to detect a changed registry response.
		if(registryElemStr!=null){
			return registryElemStr.hashCode();
		}else if(m_elem!=null){
			String elemString = XMLUtil.XMLStructureToString(m_elem);
			return elemString.hashCode();
		}else{
			return -1;
		}
	}
	
	public RefreshableConf getRefreshableConf(){
		return new RefreshableConf(this);
	}
	
	public List<?> getAttributes(){
		return m_elem.getAttributes();
	}
	
	public String getAttributeValue(String attName){
		return m_elem.getAttributeValue(attName);
	}

	/**
	 * The response must have an error element with a numeric code child, even on success;
	 * otherwise ConfigurationException is thrown.
	 */
	public static int getQueryErrorCode(Document dbResponse) {
		int errorCode;
		try
		{
			Element error = dbResponse.getRootElement().getChild("error");
			errorCode = Integer.parseInt(error.getChildText("code"));
		}		
		catch(Exception e)
		{
			throw new ConfigurationException("xml error occured ");			
		}
		return errorCode;
	}

	/**
	 * A missing error element gives 0, but an error element without a numeric external-code child
	 * throws ConfigurationException.
	 */
	public static int getQueryDbErrorCode(Document dbResponse) {
		int errorCode;
		try
		{
			Element error = dbResponse.getRootElement().getChild("error");			
			errorCode = error==null?0:Integer.parseInt(error.getChildText("external-code"));
		}		
		catch(Exception e)
		{
			throw new ConfigurationException("xml error occured ");			
		}
		return errorCode;
	}

	public static String getQueryDbErrorMsg(Document dbResponse) {
		String errorMsg;
		try
		{
			Element error = dbResponse.getRootElement().getChild("error");
			errorMsg = error==null?"":error.getChildText("external-description");
		}		
		catch(Exception e)
		{
			throw new ConfigurationException("xml error occured ");			
		}
		return errorMsg;
	}

	/**
	 * A missing error element gives an empty string; a missing description child gives null.
	 */
	public static String getQueryErrorMsg(Document dbResponse) {
		String errorMsg;
		try
		{
			Element error = dbResponse.getRootElement().getChild("error");
			errorMsg = error==null?"":error.getChildText("description");
		}		
		catch(Exception e)
		{
			throw new ConfigurationException("xml error occured ");			
		}
		return errorMsg;
	}
	
	public void setContext(Map<Object,Configurable> context){
		confContext = context;
	}
	
	public Map<Object,Configurable> getContext(){
		return confContext;
	}
	
	public boolean hasContext(){
		return confContext!=null;
	}
	
	public boolean isEmpty() {
		return m_elem.getChildren().isEmpty();
	}	
	
	public void removeConfs(String name) {
		if (name == null) {
			// Without a name, all content is removed, text included.
			m_elem.removeContent();
		}
		else {
			m_elem.removeChildren(name);
		}
	}
	public void addConf(String name, String value) {
		Element child = new Element(name);
		child.setText(value);
		m_elem.addContent(child);
	}
	public void addConf(Conf childConf) {
		// Detaching moves the element rather than copying it, so later edits made through
		// childConf appear under this node.
		Element tempElem = (Element)childConf.m_elem.detach();
		m_elem.addContent(tempElem);
	}
	
	public String rename(String newName) {
		String oldName = m_elem.getName();
		m_elem.setName(newName);
		return oldName;
	}
	
	public String toString (){
		String xmlStr;
		
		try {
			XMLOutputter outputter  = new XMLOutputter();
			Format oldFormat = outputter.getFormat();
			// Whitespace-only text is dropped, empty elements are written with open and close
			// tags, and nesting is indented with tabs.
			Format format = oldFormat.setTextMode(Format.TextMode.TRIM_FULL_WHITE);
			format.setExpandEmptyElements(true);
			format.setIndent("\t");
			outputter.setFormat(format);
			xmlStr = outputter.outputString(m_elem);
		} 
		catch (Exception e) {
			// Errors are not rethrown; callers, including write, receive this text instead of the
			// XML.
			xmlStr = "Error while retrieving XML content of Conf Object"; 
		}
		return xmlStr;
	}	
	
	public void write(String xmlFileName){	
		FileOutputStream fos = null;
		try{
			fos = new FileOutputStream(xmlFileName);
			// The declaration names no encoding, which XML treats as UTF-8, matching the bytes
			// written.
			fos.write("<?xml version=\"1.0\" ?>".getBytes(DEFAULT_ENCODING));
			fos.write(this.toString().getBytes(DEFAULT_ENCODING));
			fos.close();
		}catch (IOException ioe){
			throw new ConfigurationException(ioe);
		}finally{
			if (fos != null){
				try{
					// Covers the paths where a write throws; closing an already closed stream
					// again is harmless.
					fos.close();
				}catch (IOException e){
				}
			}
		}
	}
	
	public static void clearCacheOfIncludeFiles(){
		// The next include of any file parses it again from disk.
		includes.clear();
	}

}
