package com.brabelia.metamodels.db.platform.service;

import com.brabelia.metamodels.db.platform.api.IndexingServiceModelActionRequest;
import com.brabelia.platform.service.api.exception.ServiceException;

/**
 * One instance of the indexing service, which indexes the models that it is sent.
 */
public interface IndexingServiceInterface {

    /**
     * replyTo and context reach the instance as the proxy received them.
     */
    void send(IndexingServiceModelActionRequest request, Object replyTo, Object context) throws ServiceException;
}
