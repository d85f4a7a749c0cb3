/*
 * Declares the query-service operations that server code reaches through the proxy: clearing
 * caches, cancelling queries by session or by request, and listing running requests. Unlike
 * QueryServiceInterface, the two-flag cancels also take isClient, and no method declares
 * RemoteException.
 */
package com.brabelia.server.query.service;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.ComponentNotFoundException;
import com.brabelia.api.exception.server.InvalidRequestIDException;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.platform.security.api.SessionToken;
import com.brabelia.platform.service.api.exception.ServiceException;
import com.brabelia.platform.service.api.exception.ServiceStateException;

import java.util.List;

/**
 * The query-service calls that server code makes through the proxy; each reaches every instance.
 */
public interface IQueryServiceProxy {

    void clearCache(SessionToken userToken) throws ComponentNotFoundException, ServiceException;

    void cancelQueries(SessionToken userToken, boolean isClient, boolean rollBackTxn)
        throws InvalidRequestIDException, BrabeLiaComponentException, ServiceStateException;

    void cancelQuery(RequestID requestID, boolean isClient, boolean rollBackTxn)
        throws InvalidRequestIDException, BrabeLiaComponentException, ServiceException;

    void cancelQuery(RequestID requestID, int nodeID)
        throws InvalidRequestIDException, BrabeLiaComponentException, ServiceException;

    /**
     * Returns the RequestIDs gathered from all instances; the tests expect an empty list, not an
     * error, when no instance is registered.
     */
    List getQueriesForSession(SessionToken userToken) throws ServiceException;

    List getAllQueries() throws ServiceException;
}
