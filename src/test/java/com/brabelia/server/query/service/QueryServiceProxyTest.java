/*
 * Tests QueryServiceProxy against StandInQueryService instances. Each connect registers its
 * instances under a fresh service type, so registrations in ServiceProxy's static map do not carry
 * over between tests. connectWithRequests gives two instances two running requests each, one per
 * session. The tests check that queries are gathered from every instance, that cancels and cache
 * clears reach all of them, how failing instances are retried, marked bad or kept, and that a
 * proxy refuses calls before connect.
 */
package com.brabelia.server.query.service;

import static org.junit.Assert.*;

import com.brabelia.api.exception.ComponentNotFoundException;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.platform.security.api.SessionToken;
import com.brabelia.platform.service.api.exception.ServiceClosedException;
import com.brabelia.platform.service.api.exception.ServiceException;
import com.brabelia.platform.service.api.exception.ServiceNotInitializedException;
import com.brabelia.platform.service.api.exception.ServiceStateException;
import com.brabelia.platform.service.proxy.ServiceProxy;
import com.brabelia.server.ServerPlugin;

import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class QueryServiceProxyTest {

    /**
     * Static counter that makes each service type unique, because the registry is static and
     * shared across the JVM.
     */
    private static int registries;

    private final SessionToken alice = new SessionToken("s1", "alice");

    private final SessionToken bob = new SessionToken("s2", "bob");

    /**
     * a marks alice's requests and b marks bob's; the number is 1 on the first instance and 2 on
     * the second.
     */
    private final RequestID a1 = new RequestID("c1", 1), b1 = new RequestID("c2", 1), a2 = new RequestID("c1", 2), b2 = new RequestID("c2", 2);

    /** A query service that counts the calls to getAllQueries. */
    static class CountingQueryService extends StandInQueryService {
        /**
         * Counts getAllQueries calls so tests can see retries and instances dropped as bad.
         */
        int calls;

        public List getAllQueries() throws RemoteException, ServiceException {
            this.calls++;
            return super.getAllQueries();
        }
    }

    private final CountingQueryService first = new CountingQueryService(), second = new CountingQueryService();

    /** A connected proxy over the instances, registered under a service type of this test's own. */
    private QueryServiceProxy connect(StandInQueryService... instances) throws ServiceException {
        // Pre-increment, so the first type is "QueryService-1".
        final String type = "QueryService-" + ++registries;
        for (StandInQueryService instance : instances) {
            ServiceProxy.registerInstance(type, instance);
        }
        // Overrides only getServiceType, so connect picks up this test's instances.
        QueryServiceProxy proxy = new QueryServiceProxy() {
            public String getServiceType() {
                return type;
            }
        };
        proxy.connect();
        return proxy;
    }

    private QueryServiceProxy connectWithRequests() throws ServiceException {
        this.first.start(this.a1, this.alice);
        this.first.start(this.b1, this.bob);
        this.second.start(this.a2, this.alice);
        this.second.start(this.b2, this.bob);
        return connect(this.first, this.second);
    }

    private static <T> HashSet<T> set(T... items) {
        return new HashSet<>(Arrays.asList(items));
    }

    @Test
    public void gathersTheQueriesOfEveryInstance() throws Exception {
        QueryServiceProxy proxy = connectWithRequests();
        // Results from both instances are merged; they are compared as sets because the order
        // across instances is not checked.
        assertEquals(set(this.a1, this.b1, this.a2, this.b2), new HashSet(proxy.getAllQueries()));
        assertEquals(set(this.a1, this.a2), new HashSet(proxy.getQueriesForSession(this.alice)));
        // A proxy with no instances answers with empty lists, not an error.
        QueryServiceProxy none = connect();
        assertEquals(Collections.emptyList(), none.getAllQueries());
        assertEquals(Collections.emptyList(), none.getQueriesForSession(this.alice));
    }

    @Test
    public void cancelQueryReachesEveryInstance() throws Exception {
        QueryServiceProxy proxy = connectWithRequests();
        proxy.cancelQuery(this.a2, false, false);
        proxy.cancelQuery(this.b1, 7);
        // An ID that no instance knows is ignored without an exception.
        proxy.cancelQuery(new RequestID("c9", 9), false, false);
        // a2 lived on the second instance and b1 on the first, so the cancels reached both.
        assertEquals(set(this.a1, this.b2), new HashSet(proxy.getAllQueries()));
    }

    @Test
    public void cancelQueriesGoesOnPastAComponentError() throws Exception {
        QueryServiceProxy proxy = connectWithRequests();
        this.first.fail(new ServiceException("broken"));
        // The first instance throws, yet the call must not fail and the second must still cancel
        // bob's b2.
        proxy.cancelQueries(this.bob, false, false);
        this.first.fail(null);
        // b1 survives because the first instance failed before cancelling it.
        assertEquals(set(this.a1, this.b1, this.a2), new HashSet(proxy.getAllQueries()));
    }

    @Test
    public void clearCacheClearsEveryInstance() throws Exception {
        connectWithRequests().clearCache(this.alice);
        assertEquals(0, this.first.getCacheSize() + this.second.getCacheSize());
        // With no instances, clearCache throws ComponentNotFoundException, whose message is the
        // bundle string for that code formatted with the token.
        ComponentNotFoundException e = assertThrows(ComponentNotFoundException.class, () -> connect().clearCache(this.alice));
        assertEquals("ERR.018.005.0072", e.getCode());
        assertEquals(ServerPlugin.Util.getString("ERR.018.005.0072", this.alice), e.getMessage());
    }

    @Test
    public void failingInstancesAreRetriedMarkedBadOrKept() throws Exception {
        CountingQueryService closed = new CountingQueryService(), uninitialized = new CountingQueryService();
        QueryServiceProxy proxy = connectWithRequests();
        QueryServiceProxy other = connect(closed, uninitialized);
        // ConnectException is a RemoteException, the case that is retried and then marked bad.
        this.second.fail(new ConnectException("down"));
        closed.fail(new ServiceClosedException("closed"));
        uninitialized.fail(new ServiceNotInitializedException("starting"));
        assertEquals(set(this.a1, this.b1), new HashSet(proxy.getAllQueries()));
        other.getAllQueries();
        // For one gather each, second was called twice and the closed and uninitialized instances
        // once.
        assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(this.second.calls, closed.calls, uninitialized.calls));
        this.second.fail(null);
        closed.fail(null);
        uninitialized.fail(null);
        uninitialized.start(this.a2, this.alice);
        assertEquals(set(this.a1, this.b1), new HashSet(proxy.getAllQueries()));
        assertEquals(Arrays.asList(this.a2), other.getAllQueries());
        // After the failures are cleared, second and closed are not called again because they were
        // marked bad, while the uninitialized one was kept and now answers a2.
        assertEquals(Arrays.asList(2, 1, 2), Arrays.asList(this.second.calls, closed.calls, uninitialized.calls));
    }

    @Test
    public void callsBeforeConnectAreRefused() {
        // The proxy was never connected, so checkConnection refuses the call.
        assertThrows(ServiceStateException.class, () -> new QueryServiceProxy().getAllQueries());
    }
}
