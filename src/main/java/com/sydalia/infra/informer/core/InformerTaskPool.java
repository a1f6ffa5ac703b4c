package com.sydalia.infra.informer.core;

import com.sydalia.shared.exception.InfraException;
import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.util.taskpools.TaskPoolFactory;
import com.sydalia.shared.util.taskpools.TaskPoolInterface;

/**
 * Singleton class to load and prepare the Task pool that uses to invoke informer job in parallel. 
 */
public final class InformerTaskPool {

    /** singleton instance of informer task pool. */
    private static volatile InformerTaskPool m_instance;

    /** task pool to run the informer agents. */
    private TaskPoolInterface m_pool = null;

    /**
     * Constructor that loads, creates and starts the informer task pool.
     * @throws PssInternalException - exception in case of problematic task pool file
     */
    public InformerTaskPool() throws PssInternalException {

        try {
            // The pool is loaded from the registry and started inside the constructor. Any failure
            // is reported as an InfraException.
            m_pool = new TaskPoolFactory("IN").loadFromRegistry("informer");
            m_pool.start();
        } catch (Exception e) {
            throw new InfraException(e, "Failed to parse task pool configuration file.");
        }
    }

    /**
     * Static method to create instance of informer task pool.
     * @return the task pool singleton instance.
     * @throws PssInternalException - in case of failed to create the task pool.
     */
    public static synchronized InformerTaskPool getInstance() throws PssInternalException {
        // Creation is synchronized and retried after a failure. Because the constructor is public,
        // a direct call starts an extra, separate pool.
        if (m_instance == null) {
            m_instance = new InformerTaskPool();
        }
        return m_instance;
    }

    /**
     * @return informer singleton task pool.
     */
    public TaskPoolInterface getTaskPool() {
        return m_pool;
    }

}
