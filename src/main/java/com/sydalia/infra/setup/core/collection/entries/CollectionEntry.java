/*
 * Base class for one unit of setup work that reads a shared parameter collection and returns an
 * XML element. Before handle is called, initPerCurrentRun gives each entry the run's collection,
 * its defaults, its entry set and a set shared across the request. handle asks needToRun, calls
 * the subclass's invoke, marks the entry done, records it in the shared set and takes a snapshot
 * of its scoped parameters. On later calls, that snapshot and the done flags of the entry's
 * dependencies decide whether it runs again. Copies are made with deepClone followed by
 * fixReferences, and entries sort by priority first.
 */
package com.sydalia.infra.setup.core.collection.entries;

import com.sydalia.infra.parameters.Parameter;
import com.sydalia.infra.parameters.Parameters;
import com.sydalia.infra.setup.SetupLogger;
import com.sydalia.infra.setup.core.collection.ParametersCollection;
import com.sydalia.infra.setup.core.collection.defaults.Defaults;
import com.sydalia.infra.setup.core.parameter.SetupParameters;
import com.sydalia.infra.setup.core.process.SetupProcess;
import com.sydalia.infra.setup.core.registry.SetupRegistrySettings;
import com.sydalia.infra.setup.core.types.mode.SetupMode;
import com.sydalia.infra.setup.core.types.mode.SetupModeUninstall;
import com.sydalia.shared.util.collection.Code;
import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.requests.progress.GuiApiProgress;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.jdom.Element;

public abstract class CollectionEntry implements Cloneable, Comparable<CollectionEntry>
{
    private SetupProcess m_process;        
    /**
     * Names of the parameters this entry depends on; each needs a value in the collection before
     * the entry runs, and only these names survive in the snapshot.
     */
    private HashSet<String> m_scope = new HashSet<String>();
    /**
     * Copy of the scoped parameters taken after the last invoke; isScopeChange compares it with
     * the collection.
     */
    private Parameters m_scopeSnapshot = new Parameters();
    /**
     * Set after each successful invoke; entries that list this one as a dependency wait until it
     * is true.
     */
    private boolean m_done = false;
    /**
     * Entries that must be done before this one runs; after deepClone this still points at the
     * original's list until fixReferences replaces it.
     */
    private LinkedList<CollectionEntry> m_dependencies = new LinkedList<CollectionEntry>();
    /**
     * Owned by the caller and shared by the entries of one request; it is null until
     * initPerCurrentRun, and an entry found in it is skipped for the rest of that request.
     */
    private HashSet<Object> m_invokedInThisRequest;
    private ParametersCollection m_collection;
    private Defaults m_defaults;
    private CollectionEntries m_entries; // not clone!!!
    
    /**
     * Does the entry's work; handle calls it only after needToRun agrees and returns its element
     * unchanged.
     */
    public abstract Element invoke() throws PssInternalException;
    
    public void addDependency(CollectionEntry dependency)
    {
        m_dependencies.add(dependency);
    }
    
    /**
     * Subclasses can also add other objects through setInvokedInThisRequest, to mark other work as
     * done once per request.
     */
    protected boolean isInvokedInThisRequest(Object object)
    {
        return m_invokedInThisRequest.contains(object);
    }
    
    /**
     * When a subclass returns true, needToRun returns true right after the disabled and
     * already-invoked checks, skipping the mode, dependency and scope checks.
     */
    protected boolean isAlwaysRunOncePerRequest()
    {
        return false;
    }
    
    /**
     * When false, takeScopeSnapshot called with isEditScope true keeps the previous snapshot.
     */
    protected boolean isResetScopeInEditMode()
    {
        return true;
    }
    
    /**
     * Decides whether scope lookups may be mandatory; uninstall mode returns false and any other
     * mode returns true.
     */
    protected boolean isMandatory() throws PssInternalException
    {        
        SetupMode setupMode = getSetupProcess().getMode();
        
        if (setupMode == null)
        {
            getParameters().getParameter("setup-mode", true);       
        }
        
        if (setupMode instanceof SetupModeUninstall)
        {
            return false;
        }
        
        return true;
    }
    
    private boolean isDisabled() throws PssInternalException
    {
        // Putting bars around the full class name makes the match exact, so a class whose name is
        // a prefix of a listed one is not disabled by it.
        String myName = "|" + getClass().getName() + "|";
        
        String disabledCollection = SetupRegistrySettings.getInstance().getSetting("disabled-collection");
        
        if (disabledCollection.indexOf(myName) != -1)
        {
            return true;
        }
        
        return false;
    }
    
    /**
     * A null mode counts as runnable and only uninstall mode stops the entry; the method is
     * protected so a subclass can choose other modes.
     */
    protected boolean runInMode(SetupMode setupMode) throws PssInternalException
    {
        if (setupMode == null)
        {
            return true;
        }
        
        if (setupMode instanceof SetupModeUninstall)
        {
            return false;
        }
        
        return true;
    }
    
    public CollectionEntry(SetupProcess process) throws PssInternalException
    {
        m_process = process;
    }
    
    public SetupProcess getSetupProcess() throws PssInternalException
    {
        return m_process;
    }

    public SetupParameters getParameters()
    {
        return m_process.getParameters();
    }

    /**
     * Scope names are kept in a set, so adding a name twice has no effect; null is refused.
     */
    public void addScope(String scope) throws PssInternalException
    {
        if (scope ==  null)
        {
            throw new InfraException(null, "parameter is null");    
        }
            
        m_scope.add(scope);
    }
    
    public void removeScope(String scope) throws PssInternalException
    {        
        m_scope.remove(scope);
    }

    /**
     * Returning true for an id makes needToRun run a done entry again whenever that id is passed,
     * even if its scope did not change.
     */
    protected boolean isPerRequestId(String requestId) throws PssInternalException
    {
        return false;
    }
    
    /**
     * Must be called before handle, because handle and the scope checks read the collection and
     * the shared set stored here.
     */
    public void initPerCurrentRun(CollectionEntries collectionEntries,
            ParametersCollection collection, Defaults defaults,
            HashSet<Object> invokedInThisRequest) throws PssInternalException
    {
        m_collection = collection;
        m_defaults = defaults;
        m_entries = collectionEntries;
        m_invokedInThisRequest = invokedInThisRequest;
    }

    /**
     * withProgress is the number of progress units this entry reports, 0 for none. Any exception,
     * including one from needToRun, is wrapped in an InfraException that names the entry.
     */
    public Element handle(        
            String requestId,
            boolean isSummary,
            boolean forceJobs,
            boolean forceDetectors,
            int withProgress) throws PssInternalException
    {
        try
        {
            if (!needToRun(requestId, isSummary, forceJobs, forceDetectors))
            {
                return null;
            }        
            
            logInvocation();
            
            updateProgress(withProgress, false);
            Element xml = invoke();
            // The done flag and the per-request mark are set only after invoke returns, so an
            // invoke that fails leaves the entry eligible to run again. The snapshot is taken from
            // the collection as invoke left it, so the entry's own writes to its scope are not
            // seen as a change next time.
            setDone(true, false);
            setInvokedInThisRequest(this);
            takeScopeSnapshot(m_collection, false);
            
            updateProgress(withProgress, true);
            
            return xml;
        }
        catch(Exception e)
        {
            throw new InfraException(e, "error in entry " + this);
        }
    }

    protected void setInvokedInThisRequest(Object object)
    {
        m_invokedInThisRequest.add(object);
    }

    /**
     * Builds one line per scope name showing its current parameter, or "(empty)" when none exists,
     * and traces the result.
     */
    private void logInvocation() throws PssInternalException
    {
        String scopeAsText = "";
        
        for (String scope: m_scope)
        {
            Parameter param = getParameters().getParameter(scope, false);
            if (param == null)
            {
                scopeAsText += "\n" + scope + " (empty)";
            }
            else
            {
                scopeAsText += "\n" + param.toString();
            }        
        }        
        
        SetupLogger.trace("running (" + this.toString() + ") with scope:" + scopeAsText);        
    }
    
    /**
     * The checks run in a fixed order and the first one that decides wins. A done entry with done
     * dependencies and all scope values present runs again only for a per-request id or when its
     * scoped values differ from the snapshot.
     */
    protected boolean needToRun(String requestId, boolean isSummary,
            boolean forceMandatory, boolean forceDetectors) throws PssInternalException
    {
        if (isDisabled())
        {
            return false;
        }
        
        if (isInvokedInThisRequest(this))
        {
            return false;
        }
        
        if (isAlwaysRunOncePerRequest())
        {
            return true;
        }
        
        if (!runInMode(getSetupProcess().getMode()))
        {
            SetupLogger.getLogger().fine("not invoked due to mode " + this);    
            return false;
        }
        
        if (!isDependenciesDone())
        {
            return false;
        }
                        
        if (!isScopeExist(forceMandatory))
        {
            return false;
        }
        
        // A null requestId skips the per-request check entirely.
        if ((requestId != null) && isPerRequestId(requestId))
        {
            SetupLogger.getLogger().fine("per request (" + requestId + ") " + this);    
            return true;
        }

        if (!m_done)
        {
            SetupLogger.getLogger().fine("invoked due to not done yet " + this);    
            return true;
        }

        if (isScopeChange())
        {
            SetupLogger.getLogger().fine("invoked due to scope change " + this);    
            return true;
        }
        
        SetupLogger.getLogger().fine("no need to invoke " + this);
        return false;
    }

    /**
     * Reads only each dependency's done flag, not whether it ran in this request; an empty list
     * counts as done.
     */
    protected boolean isDependenciesDone()
    {
        for (CollectionEntry dependency: m_dependencies)
        {
            if (!dependency.isDone())
            {
                return false;
            }
        }
        
        return true;
    }
    
    protected boolean isScopeExist(boolean forceMandatory) throws PssInternalException
    {
        return isScopeExistSuper(forceMandatory);
    }
    
    /**
     * Lookups are mandatory only when forceMandatory and isMandatory are both true, so in
     * uninstall mode they never are. Example: with scope {a, b} and b unset, a non-mandatory
     * lookup gives null for b and the method returns false.
     */
    public boolean isScopeExistSuper(boolean forceMandatory) throws PssInternalException
    {
        boolean mandatory = forceMandatory && isMandatory();
        
        for (String scopeName: m_scope)
        {
            String parameterValue = m_collection.getParameters().getParameterValue(scopeName, mandatory);                
            
            if (parameterValue == null)
            {
                SetupLogger.getLogger().finer("not invoked due to missing scope (" + scopeName + ") " + this);    
                return false;
            }
        }
                        
        return true;
    }
    
    /**
     * Compares the pruned snapshot with the whole current parameter set through Parameters.equals
     * with true as its second argument; a null snapshot never counts as changed.
     */
    public boolean isScopeChange() throws PssInternalException
    {
        if (m_scopeSnapshot == null)
        {
            return false;            
        }
        
        if (m_scopeSnapshot.equals(m_collection.getParameters(), true))
        {
            return false;
        }
        
        return true;
    }
    
    /**
     * Clones every parameter and then drops each one whose name is not in the scope; with an empty
     * scope the snapshot ends up empty.
     */
    public void takeScopeSnapshot(ParametersCollection collection, boolean isEditScope) throws PssInternalException
    {
        if (isEditScope && !isResetScopeInEditMode())
        {
            return;            
        }
        
        m_scopeSnapshot = collection.getParameters().deepClone();
        
        // keep only the parameters that belong to this entry's scope
        Iterator<Parameter> it = m_scopeSnapshot.getParameters().values().iterator();
        
        while (it.hasNext())
        {
            Parameter parameter = it.next();
            
            if (!m_scope.contains(parameter.getName()))
            {
                // Removing through the iterator changes the map while it is being walked without a
                // ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /**
     * clone() is shallow, so the copy shares the scope set, dependency list, collection, defaults,
     * entries and per-request set with the original; only the snapshot is copied deeply. Call
     * fixReferences on the copy afterwards.
     */
    public CollectionEntry deepClone() throws PssInternalException
    {
        CollectionEntry result;

        try
        {
            result = (CollectionEntry) clone();
        }
        catch (Exception e)
        {
            throw new InfraException(e, "failed to clone");
        }
        
        result.m_scopeSnapshot = m_scopeSnapshot.deepClone();
        result.m_done = m_done; 
        
        return result;
    }

    /**
     * Maps each dependency to its counterpart, keeping the order, and assigns a new list so the
     * original entry's list is left unchanged.
     */
    public void fixReferences(HashMap<CollectionEntry, CollectionEntry> currentNewMap)
    {
        LinkedList<CollectionEntry> newDependencies = new LinkedList<CollectionEntry>();
        
        for (Iterator<CollectionEntry> it = m_dependencies.iterator(); it.hasNext(); )
        {
            CollectionEntry originalDependency = it.next();
            CollectionEntry newDependency = currentNewMap.get(originalDependency);       
            newDependencies.add(newDependency);
        }            
        
        m_dependencies = newDependencies;
    }

    public Defaults getDefaults()
    {
        return m_defaults;
    }
    
    public void setDefaults(Defaults defaults)
    {
        m_defaults = defaults;
    }

    public CollectionEntries getEntries()
    {
        return m_entries;
    }
    
    public String toString()
    {
        return "done:" + m_done + " " + getClass().toString();
    }

    /**
     * Lower-priority order comes from CollectionEntryPriority.compareTo. Any exception while
     * comparing is traced and treated as 0, meaning equal.
     */
    public int compareTo(CollectionEntry other)
    {
        try
        {
            CollectionEntryPriority priority = getPriority();
            CollectionEntryPriority otherPriority = other.getPriority();
                       
            int compareTo = priority.compareTo(otherPriority);
            
            if (compareTo != 0)
            {
                return compareTo;
            }
            
            // Object.toString of both (class and identity), not the overridden toString: it does
            // not change with the done flag, and two entries of one class stay apart in the
            // TreeSet of CollectionEntries.
            CollectionEntry otherCollectionEntry = other;
            String stringRepresentation = getClass().getName() + "@" + Integer.toHexString(hashCode());
            String otherStringRepresentation = otherCollectionEntry.getClass().getName() + "@" + Integer.toHexString(otherCollectionEntry.hashCode());
            
            return stringRepresentation.compareTo(otherStringRepresentation);
        }
        catch(Exception e)
        {
            SetupLogger.trace(e, "error sorting");
            return 0;
        }
    }

    public boolean isDone()
    {
        return m_done;
    }
    
    public void setDone(boolean value, boolean alsoPersistToConfigFile)
    {
        m_done = value;
    }

    protected CollectionEntryPriority getPriority() throws PssInternalException
    {
        return CollectionEntryPriority.NORMAL;
    }

    protected ParametersCollection getParametersCollection()
    {
        return m_collection;
    }

    /**
     * A default always wins over a parameter of the same name; mandatory applies only to the
     * parameter lookup.
     */
    public String getFromDefaultsOrParameters(String name, boolean mandatory) throws PssInternalException
    {
        Parameter defaultParameter = getDefaults().getParameter(name);
        
        if (defaultParameter != null)
        {
            return defaultParameter.getValue();
        }
        
        return getParameters().getParameterValue(name, mandatory);
    }
    
    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" becomes false;
     * an absent value gives null.
     */
    public Boolean getFromDefaultsOrParametersAsBoolean(String name, boolean mandatory) throws PssInternalException
    {
        String value = getFromDefaultsOrParameters(name, mandatory);
        
        if (value == null)
        {
            return null;
        }
        
        return Boolean.parseBoolean(value);
    }
    
    /**
     * The lookup is never mandatory. Example: an absent name with defaultValue true returns true,
     * and a stored "false" returns false.
     */
    public boolean getFromDefaultsOrParametersAsBooleanWithDefault(String name, boolean defaultValue) throws PssInternalException
    {
        Boolean value = getFromDefaultsOrParametersAsBoolean(name, false);
        
        if (value == null)
        {
            return defaultValue;
        }
        
        return value.booleanValue();
    }
    
    /**
     * Spreads withProgress units over start and end: 1 at start and withProgress - 1 at end, so 5
     * gives 1 and then 4.
     */
    protected void updateProgress(        
            int withProgress, boolean done) throws PssInternalException
    {        
        if (withProgress == 0)
        {
            return;
        }

        if ((withProgress == 1) && done)
        {
            GuiApiProgress.updateProgress(m_process.getGuiApi(), 1, "entry end " + this.toString());            
        }
        
        if (done)
        {
            GuiApiProgress.updateProgress(m_process.getGuiApi(), (withProgress - 1), "entry end " + this.toString());
        }
        else
        {
            GuiApiProgress.updateProgress(m_process.getGuiApi(), 1, "entry start " + this.toString());
        }
    }
    
    public int getExpectedTime()
    {
        return 2;
    }
    
    public void setParameterAndForceDefaults(Parameter parameter)  throws PssInternalException
    {
        setParameterAndDefaults(parameter, true);
    }
    
    public void setParameterAndForceDefaults(String key, String value) throws PssInternalException
    {
        Parameter parameter = new Parameter(key, value);
        setParameterAndDefaults(parameter, true);
    }
    public void setParameterAndForceDefaults(String key, Code value) throws PssInternalException
    {
        Parameter parameter = new Parameter(key, value);
        setParameterAndDefaults(parameter, true);
    }
    public void setParameterAndForceDefaults(String key, boolean value) throws PssInternalException
    {
        Parameter parameter = new Parameter(key, value);
        setParameterAndDefaults(parameter, true);
    }
    public void setParameterAndForceDefaults(String key, int value) throws PssInternalException
    {
        Parameter parameter = new Parameter(key, value);
        setParameterAndDefaults(parameter, true);
    }    
    
    public void setParameterAndDefaults(Parameter parameter)  throws PssInternalException
    {
        setParameterAndDefaults(parameter, false);
    }
    
    /**
     * Writes the parameter to the process parameters first and then to the defaults, passing force
     * on. Each ForceDefaults overload builds a Parameter and passes force as true.
     */
    public void setParameterAndDefaults(Parameter parameter, boolean force)  throws PssInternalException
    {
        getParameters().setParameter(parameter);
        getDefaults().setDefaultValue(parameter, force);
    }

    /**
     * Removes both the default and the parameter, so getFromDefaultsOrParameters no longer finds
     * the name in either.
     */
    public void removeDefaultsAndParameter(String parameterName) throws PssInternalException
    {
        getDefaults().removeDefaultValue(parameterName);
        getParameters().removeParameter(parameterName);
    }
}
