package com.brabelia.server.query.service;

import com.brabelia.api.exception.server.InvalidRequestIDException;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.platform.security.api.SessionToken;
import com.brabelia.platform.service.api.exception.ServiceException;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the server's query service (host code, not part of this project): it keeps the
 * requests started on it, cancels, lists and caches them, and can be told to fail as a down,
 * closed or uninitialized service does.
 */
public class StandInQueryService implements QueryServiceInterface {

    private final Map requests = new LinkedHashMap();

    private final Set cache = new HashSet();

    private Exception failure;

    /**
     * Starts a request of the session; its plan goes into the cache.
     */
    public void start(RequestID requestID, SessionToken session) {
        this.requests.put(requestID, session);
        this.cache.add(requestID);
    }

    /**
     * Makes every later call throw failure, a RemoteException or a ServiceException; null heals.
     */
    public void fail(Exception failure) {
        this.failure = failure;
    }

    public int getCacheSize() {
        return this.cache.size();
    }

    private void check() throws RemoteException, ServiceException {
        if (this.failure instanceof RemoteException) {
            throw (RemoteException) this.failure;
        }
        if (this.failure != null) {
            throw (ServiceException) this.failure;
        }
    }

    public void clearCache(SessionToken userToken) throws RemoteException, ServiceException {
        check();
        this.cache.clear();
    }

    public void cancelQueries(SessionToken userToken, boolean rollBackTxn) throws RemoteException, ServiceException {
        check();
        this.requests.values().removeIf(userToken::equals);
    }

    public void cancelQuery(RequestID requestID, boolean rollBackTxn) throws RemoteException, InvalidRequestIDException, ServiceException {
        check();
        if (this.requests.remove(requestID) == null) {
            throw new InvalidRequestIDException("Unknown request " + requestID); //$NON-NLS-1$
        }
    }

    public void cancelQuery(RequestID requestID, int nodeID) throws RemoteException, InvalidRequestIDException, ServiceException {
        cancelQuery(requestID, false);
    }

    public List getQueriesForSession(SessionToken userToken) throws RemoteException, ServiceException {
        check();
        List found = new ArrayList();
        this.requests.forEach((id, session) -> {
            if (userToken.equals(session)) {
                found.add(id);
            }
        });
        return found;
    }

    public List getAllQueries() throws RemoteException, ServiceException {
        check();
        return new ArrayList(this.requests.keySet());
    }
}
