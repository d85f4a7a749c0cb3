package com.brabelia.server.query.service;

import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.ComponentNotFoundException;
import com.brabelia.api.exception.server.InvalidRequestIDException;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.platform.security.api.SessionToken;
import com.brabelia.platform.service.api.exception.ServiceException;

import java.rmi.RemoteException;
import java.util.List;

/**
 * One instance of the query service, as the proxy calls it.
 */
public interface QueryServiceInterface {

    void clearCache(SessionToken userToken) throws RemoteException, ComponentNotFoundException, ServiceException;

    /**
     * Instances get no isClient flag.
     */
    void cancelQueries(SessionToken userToken, boolean rollBackTxn) throws RemoteException, BrabeLiaComponentException;

    void cancelQuery(RequestID requestID, boolean rollBackTxn)
        throws RemoteException, InvalidRequestIDException, BrabeLiaComponentException;

    /**
     * The proxy sends this to every instance, whatever the node ID.
     */
    void cancelQuery(RequestID requestID, int nodeID)
        throws RemoteException, InvalidRequestIDException, BrabeLiaComponentException;

    /**
     * @return the RequestIDs of the session's running requests
     */
    List getQueriesForSession(SessionToken userToken) throws RemoteException, ServiceException;

    /**
     * @return the RequestIDs of all running requests
     */
    List getAllQueries() throws RemoteException, ServiceException;
}
