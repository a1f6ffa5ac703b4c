/*
 * Assigns and tracks numbered instance names for one cluster of one technology on the local
 * server, keeping their state in an instances.xml file under the communication root folder. Each
 * public operation takes lock() and calls release() in a finally block. lock() first serializes
 * threads of this process through a static SynchronizedAction, then takes an exclusive LockingFile
 * on a "locking" file in the same folder to exclude other processes. Inside the lock an operation
 * reads the XML, changes an instance element's free, pid, name or instance-id attributes, and
 * writes the file back with default permissions. Before a name is allocated, slots whose recorded
 * pid is no longer running are marked free, so their numbers are reused.
 */
package com.sydalia.infra.cluster.core.install;

import com.sydalia.shared.communication.CommunicationRootFolder;
import com.sydalia.shared.communication.SiteConfigParms;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.files.EnhancedFile;
import com.sydalia.shared.util.locking.SynchronizedAction;
import com.sydalia.shared.util.os.OsProcessesByInsight;
import com.sydalia.shared.util.xml.XMLUtility;
import com.sydalia.shared.util.xml.XmlBuilder;
import com.sydalia.shared.util.xml.XmlPrinter;

import java.io.File;
import java.util.Set;

import org.jdom.Element;

/**
 * provide synchronized management of processes on a cluster server
 * in order to decide on instance name to assign to new instance
 * and provide means of finding out which instances are running
 * and which were ended.
 *
 */
public class ClusterServerInstancesPool
	{
	private static final String	NAME			="name";
	private static final String	PID				="pid";
	private static final String	INSTANCE_ID		="instance-id";
	private static final String	FREE			="free";
  
	/**
	 * Static, so pool objects for different clusters also wait for each other; it also keeps two
	 * threads of this JVM from asking for the same file lock, which FileChannel.lock would reject
	 * with OverlappingFileLockException.
	 */
	private static volatile SynchronizedAction m_sync=new SynchronizedAction();
	
	/**
	 * Holds the file lock from lock() until release(), which clears it.
	 */
	private LockingFile m_lockingFile;  
	private String m_technologyCode;
	private String m_clusterName;
	
	public ClusterServerInstancesPool(String technologyCode,String clusterName) throws PssInternalException 
		{
		m_clusterName=clusterName;
		m_technologyCode=technologyCode;
		}
	
	public String allocateInstanceName(Long pid) throws PssInternalException 
		{
		lock();
		try
			{
			// Freeing ended processes first lets the search below reuse their slot numbers.
			releaseByPids();
			return getInstanceNameLocked(pid);
			}
		finally
			{
			release();
			}
		}

	private void releaseByPids() throws PssInternalException 
		{
		File instancesFile=getInstancesFile();
		if (instancesFile.exists()==false)
			{
			return;
			}
		// The OS process list is fetched lazily, and once at most, only if some element records a
		// pid.
		Set<Long> processes=null;
		Element root=new XmlBuilder(instancesFile).getRoot();
		for (Element instance : XMLUtility.getChildren(root))
			{
			String currentId=instance.getAttributeValue(PID);
			if (currentId==null)
				{
				continue;
				}
			if (processes==null)
				{
				OsProcessesByInsight osProcesses=new OsProcessesByInsight();
				processes=osProcesses.getProcesses().keySet();
				}
			long currentIdLong=Long.parseLong(currentId);
			// Only the free flag changes; name and pid stay, and addInstance overwrites the pid
			// when the same name is allocated again.
			if (processes.contains(currentIdLong)==false)
				{
				instance.setAttribute(FREE,"true");
				}
			}
		// The file is rewritten even when nothing changed.
		saveInstancesFile(root,instancesFile);
		}

	private String getFolder()
		{
		String folder="./infra/cluster/"+m_technologyCode+"_"+m_clusterName;
		folder=CommunicationRootFolder.getFullPath(folder);
		return folder;
		}
	
	private File getInstancesFile()
		{
		String instancesFile=getFolder()+"/instances.xml";
		return new File(instancesFile);
		}

	private String getInstanceNameLocked(Long pid) throws PssInternalException
		{
		File instancesFile=getInstancesFile();
		// Slots are numbered from 1 and the first one whose element is missing or marked free is
		// taken; example: __1 busy and __2 free gives 2 even when __3 is free too.
		int currentInstance=1;
		Element root;
		if (instancesFile.exists())
			{
			root=new XmlBuilder(instancesFile).getRoot();
			while (isFree(root,currentInstance)==false)
				{
				currentInstance++;
				}
			}
		else
			{
			root=new Element("root");
			}
		String name=addInstance(root,currentInstance,pid,false,null);
		saveInstancesFile(root,instancesFile);
		return name;
		}
	
	/**
	 * This method goes through lock(), and it also makes sure the folder exists.
	 */
	public void addUniqueInstanceName(String fulllInstanceName) throws PssInternalException
		{
		lock();
		try
			{
			File instancesFile=getInstancesFile();
			Element root;
			if (instancesFile.exists())
				{
				root=new XmlBuilder(instancesFile).getRoot();
				}
			else
				{
				root=new Element("root");
				}
			// Caller-given names use slot 0, which the allocation scan starting at 1 never
			// examines; they are stored as not free and without a pid.
			addInstance(root,0,null,false,fulllInstanceName);
			new EnhancedFile(instancesFile).createFoldersForFile();
			saveInstancesFile(root,instancesFile);
			}
		finally
			{
			release();
			}
		}

	private void saveInstancesFile(Element root,File instancesFile) throws PssInternalException
		{
		new XmlPrinter(root).print(instancesFile);
		new EnhancedFile(instancesFile).chmodToDefault();
		}
	
	private String addInstance(Element root,int currentInstance,Long pid,boolean free,String fullInstanceName) throws PssInternalException
		{
		String elementName=getInstanceElementName(currentInstance);
		if (fullInstanceName==null)
			{
			String idFormatted="00"+currentInstance;
			// Pads the slot number by prefixing two zeros and keeping the last three characters: 7
			// gives 007 and 42 gives 042, so slot 7 becomes clusterName_localName_007.
			idFormatted=idFormatted.substring(idFormatted.length()-3);
			fullInstanceName=m_clusterName+"_"+new SiteConfigParms().getLocalName()+"_"+idFormatted;
			}
		// Lookup is by full name, so an existing element with that name is reused and only its
		// free and pid attributes change, keeping its element name.
		Element instance=locateInstanceElement(root,fullInstanceName,null);
		if (instance==null)
			{								
			instance=new Element(elementName);
			root.addContent(instance);
			instance.setAttribute(NAME,fullInstanceName);
			}
		instance.setAttribute(FREE,Boolean.toString(free));
		if (pid!=null)
			{
			// A null pid leaves any earlier pid attribute in place.
			instance.setAttribute(PID,pid.toString());
			}
		return fullInstanceName;
		}
	
	private boolean isFree(Element root, int currentInstance) throws PssInternalException
		{
		String elementName=getInstanceElementName(currentInstance);
		Element child=root.getChild(elementName);
		if (child==null)
			{
			return true;
			}
		// A slot counts as taken only when its element exists and its free attribute reads false.
		if (XMLUtility.getAttributeMandatoryAsBoolean(child,FREE))
			{
			return true;
			}
		return false;
		}

	private String getInstanceElementName(int currentInstance)
		{
		return "__"+currentInstance;
		}

	public void releaseInstance(int instanceId) throws PssInternalException 
		{
		releaseInstance(null,instanceId);
		}
	
	public void releaseInstance(String instanceName) throws PssInternalException 
		{
		releaseInstance(instanceName,null);
		}

	private void releaseInstance(String instanceName,Integer instanceId) throws PssInternalException 
		{
		lock();
		try
			{
			File instancesFile=getInstancesFile();
			if (instancesFile.exists()==false)
				{
				throwNotFoundError(instanceName,instanceId);
				return;
				}
			Element root=new XmlBuilder(instancesFile).getRoot();
			Element instance=locateInstanceElement(root,instanceName,instanceId);
			if (instance==null)
				{
				throwNotFoundError(instanceName,instanceId);
				return;
				}
			// Release only sets free to true; name, pid and instance-id stay, so
			// getInstanceIdCached can still return the id afterwards.
			instance.setAttribute(FREE,"true");
			saveInstancesFile(root,instancesFile);
			}
		finally
			{
			release();
			}
		}
	
	/**
	 * locate the instance in the XML by either instanceName or instanceId
	 * @param instanceName
	 * @param instanceId
	 */

	private Element locateInstanceElement(Element root,String instanceName,Integer instanceId) 
		{
		for (Element instance : XMLUtility.getChildren(root))
			{
			// A null name selects lookup by the instance-id attribute, skipping elements without
			// one; otherwise elements are matched on their name attribute.
			if (instanceName==null)
				{
				String currentId=instance.getAttributeValue(INSTANCE_ID);
				if (currentId==null)
					{
					continue;
					}
				int currentIdInt=Integer.parseInt(currentId);
				if (instanceId.intValue()==currentIdInt)
					{
					return instance;
					}
				continue;
				}
			if (instance.getAttributeValue(NAME).equals(instanceName))
				{
				return instance;
				}
			}
		return null;
		}

	private void throwNotFoundError(String instanceName,Integer instanceId) throws PssInternalException
		{
		String instanceDescription="instance ";
		if (instanceName!=null)
			{
			instanceDescription=instanceDescription+"name "+instanceName+" ";
			}
		if (instanceId!=null)
			{
			instanceDescription=instanceDescription+"id "+instanceId+" ";
			}
		instanceDescription=instanceDescription+"of cluster "+m_clusterName+" technology "+m_technologyCode;
		// Builds a message naming whichever of name and id were given, then throws in every case.
		throw new InfraException(null,instanceDescription+" not in use");
		}

	public void updateInstanceId(String instanceName, int instanceId) throws PssInternalException 
		{
		lock();
		try
			{
			File instancesFile=getInstancesFile();
			if (instancesFile.exists()==false)
				{
				throwNotFoundError(instanceName,instanceId);
				return;
				}
			Element root=new XmlBuilder(instancesFile).getRoot();
			// The element is found by name and the given id replaces any earlier instance-id on
			// it.
			Element instance=locateInstanceElement(root,instanceName,null);
			if (instance==null)
				{
				throwNotFoundError(instanceName,instanceId);
				return;
				}
			instance.setAttribute(INSTANCE_ID,Integer.toString(instanceId));
			saveInstancesFile(root,instancesFile);
			}
		finally
			{
			release();
			}
		}

	private void lock() throws PssInternalException 
		{
		m_sync.lock();
		try
			{
			String folder=getFolder();
			// The folder is created before the lock file so the first use of a cluster folder does
			// not fail.
			new File(folder).mkdirs();
			m_lockingFile=new LockingFile(folder+"/locking");
			// Blocks until no other process holds the file lock.
			m_lockingFile.lock(true);
			}
		catch (Exception e)
			{
			// The in-process lock is given back here because callers only call release() after
			// lock() returned normally.
			m_sync.release();
			throw new InfraException(e,"lock failed");
			}
		}

	private void release() throws PssInternalException
		{
		// The file lock is released before the in-process lock, so the next thread in this process
		// does not ask for a file lock this process still holds.
		m_lockingFile.release();
		m_lockingFile=null;
		m_sync.release();
		}

	/**
	 * Returns null when the file, the named element or its instance-id attribute is missing; the
	 * value is whatever updateInstanceId last wrote.
	 */
	public Integer getInstanceIdCached(String instanceName) throws PssInternalException 
		{
		lock();
		try
			{
			File instancesFile=getInstancesFile();
			if (instancesFile.exists()==false)
				{
				return null;
				}
			Element root=new XmlBuilder(instancesFile).getRoot();
			Element instance=locateInstanceElement(root,instanceName,null);
			if (instance==null)
				{
				return null;
				}
			String id=instance.getAttributeValue(INSTANCE_ID);
			if (id==null)
				{
				return null;
				}
			return Integer.parseInt(id);
			}
		finally
			{
			release();
			}
		}
	}
