package com.brabelia.metamodels.db.platform.service;

import com.brabelia.common.util.RemoteUtil;
import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;
import com.brabelia.platform.service.api.exception.ServiceException;
import com.brabelia.platform.service.proxy.ServiceProxy;

/**
 * Sends indexing requests to the instances of the indexing service, round robin.
 */
public class IndexingServiceProxy extends ServiceProxy {

    /**
     * Sends the request, with replyTo and context as they are, to the next instance.
     */
    public void send(IndexingServiceModelActionRequest request, Object replyTo, Object context) throws ServiceException {
        // Before connect() this throws ServiceStateException. It throws ServiceException when no
        // good instance is registered. Each call moves the round robin on by one.
        IndexingServiceInterface service = (IndexingServiceInterface) RemoteUtil.narrow(getNextInstance(), IndexingServiceInterface.class);
        service.send(request, replyTo, context);
    }

    public String getServiceType() {
        // Instances must be registered with ServiceProxy.registerInstance under this key for the
        // proxy to reach them.
        return "IndexingService"; //$NON-NLS-1$
    }

    protected String getLoggingContext() {
        return "INDEXING_SERVICE"; //$NON-NLS-1$
    }
}
