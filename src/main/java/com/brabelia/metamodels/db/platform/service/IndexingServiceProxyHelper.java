package com.brabelia.metamodels.db.platform.service;

/**
 * Makes the proxies of the indexing service.
 */
public class IndexingServiceProxyHelper {

    /**
     * @param policyName the selection policy; the one there is, round robin over the instances in
     * this VM, is the proxy's own
     * @return a proxy, not yet connected
     */
    public static IndexingServiceProxy getModelShredderServiceProxy(String policyName) {
        // Call connect() before send, or getNextInstance throws ServiceStateException.
        return new IndexingServiceProxy();
    }
}
