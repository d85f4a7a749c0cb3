package com.brabelia.platform.service.proxy;

import com.brabelia.platform.service.api.exception.ServiceException;
import com.brabelia.platform.service.api.exception.ServiceStateException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the proxies that reach the instances of one service type started in this VM.
 */
public abstract class ServiceProxy {

    /**
     * Shared by every proxy in the VM and keyed by service type. The lists are copy-on-write, so
     * registering never disturbs a copy being taken.
     */
    private static final Map INSTANCES = new ConcurrentHashMap();

    /**
     * Null until connect(). After that it is the shared list itself, so instances registered later
     * are seen too.
     */
    private List instances;

    /**
     * Kept per proxy. An instance marked bad here is still reached by other proxies.
     */
    private final Set badInstances = new HashSet();

    /**
     * Counts calls, and the modulo picks the instance. For example, the fifth call over 2 good
     * instances takes index 4 % 2 = 0.
     */
    private int nextIndex;

    private int retryLimit;

    /**
     * Adds a started service instance to those that proxies of its service type reach.
     */
    public static void registerInstance(String serviceType, Object instance) {
        instancesOf(serviceType).add(instance);
    }

    private static List instancesOf(String serviceType) {
        // computeIfAbsent makes exactly one list per type, even when threads register at once.
        return (List) INSTANCES.computeIfAbsent(serviceType, type -> new CopyOnWriteArrayList());
    }

    public abstract String getServiceType();

    protected abstract String getLoggingContext();

    /**
     * Connects to the instances registered under getServiceType(), now and later.
     */
    public void connect() throws ServiceException {
        this.instances = instancesOf(getServiceType());
    }

    protected void checkConnection() throws ServiceStateException {
        if (this.instances == null) {
            throw new ServiceStateException("The proxy for " + getServiceType() + " is not connected"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * @return the instances that are not marked bad
     */
    protected synchronized List getInstances() {
        // The copy is taken under this proxy's lock. The shared list can still grow meanwhile.
        List good = new ArrayList(this.instances);
        good.removeAll(this.badInstances);
        return good;
    }

    /**
     * @return the next good instance, round robin
     */
    protected synchronized Object getNextInstance() throws ServiceException {
        checkConnection();
        List good = getInstances();
        if (good.isEmpty()) {
            throw new ServiceException("No instance of " + getServiceType() + " is available"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The good instances are recounted on every call, so marking one bad changes which
        // instance a given index reaches.
        return good.get(this.nextIndex++ % good.size());
    }

    protected synchronized void markInstanceAsBad(Object instance) {
        this.badInstances.add(instance);
    }

    protected void logException(Throwable e) {
        Logger.getLogger(getLoggingContext()).log(Level.WARNING, e.getMessage(), e);
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public int getRetryLimit() {
        return this.retryLimit;
    }
}
