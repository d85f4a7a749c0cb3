/*
 * Sends each query-service operation to every instance from getInstances, narrowing each remote
 * stub to QueryServiceInterface and calling the instances one after another. Each operation method
 * runs in the same order: checkConnection, then a check for an empty instance list, then a retry
 * loop for each instance. That loop is bounded by getRetryLimit (set to 2 in the constructor) and
 * pauses 250 ms between retries on connection-level RMI failures. An instance whose attempts end
 * without success, or that reports it is closed, is passed to markInstanceAsBad. The clear and
 * cancel methods throw when there are no instances, while the two listing methods return an empty
 * list and otherwise merge every instance's results into one list.
 */
package com.brabelia.server.query.service;

import com.brabelia.api.exception.ComponentNotFoundException;
import com.brabelia.api.exception.BrabeLiaComponentException;
import com.brabelia.api.exception.server.InvalidRequestIDException;
import com.brabelia.common.comm.exception.ApplicationException;
import com.brabelia.common.util.RemoteUtil;
import com.brabelia.dqp.message.RequestID;
import com.brabelia.platform.security.api.SessionToken;
import com.brabelia.platform.service.api.exception.ServiceClosedException;
import com.brabelia.platform.service.api.exception.ServiceException;
import com.brabelia.platform.service.api.exception.ServiceNotInitializedException;
import com.brabelia.platform.service.api.exception.ServiceStateException;
import com.brabelia.platform.service.proxy.ServiceProxy;
import com.brabelia.server.ServerPlugin;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.RemoteException;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;

/**
 * The instance list, the retry limit and the bad-instance marking come from ServiceProxy and are
 * shared by every operation here, so changing the limit in the constructor changes the retry
 * behaviour of all of them.
 */
public class QueryServiceProxy extends ServiceProxy implements IQueryServiceProxy {

    public QueryServiceProxy() {
        // Each instance gets two attempts: a ConnectException on the first call and again on the
        // second raises i to 2, ends the inner loop with success false, and the instance is marked
        // bad after two 250 ms pauses.
        setRetryLimit(2);
    }

	/** 
	 * @see com.brabelia.server.query.service.IQueryServiceProxy#clearCache(com.brabelia.platform.security.api.SessionToken)
	 */
	public void clearCache(SessionToken userToken)
		throws ComponentNotFoundException, ServiceException {

		// Runs before getInstances, so if it throws, no instance is contacted.
		checkConnection();

		Iterator it = getInstances().iterator();
		// With no instances, the failure is logged and thrown to the caller rather than ignored;
		// its message is built from the session token.
		if (! it.hasNext()) {
			ComponentNotFoundException e = new ComponentNotFoundException("ERR.018.005.0072", ServerPlugin.Util.getString("ERR.018.005.0072", userToken));
			logException(e);
			throw e;
		}
		QueryServiceInterface queryService = null;
		int retryLimit = getRetryLimit();
		while (it.hasNext()) {
			// Narrowing sits outside the try, so anything thrown here escapes the handlers for
			// each instance below and ends the whole method.
			queryService = (QueryServiceInterface) RemoteUtil.narrow(it.next(), QueryServiceInterface.class);
			try {          
				int i = 0;
				boolean success = false;
				// The loop ends on success, on a RemoteException that is not retried, or once i
				// reaches retryLimit; only ConnectException, ConnectIOException and
				// UnmarshalException are retried here.
				while (i != retryLimit && ! success) {
					try {
						queryService.clearCache(userToken);
						success = true;
						break;
					} catch (RemoteException r) {
						if (r instanceof ConnectException || r instanceof ConnectIOException	|| r instanceof UnmarshalException) {
							ServerPlugin.Util.log(IStatus.WARNING, r, ServerPlugin.Util.getString("QueryServiceProxy.RMI_error_with_QueryServiceProxy_communications_with_service")); //$NON-NLS-1$
							try {
								// If the sleep is interrupted, the thread's interrupt flag is
								// restored, but the attempt still counts and the retry continues.
								Thread.sleep(250);
							} catch (InterruptedException e) {Thread.currentThread().interrupt();}
							i++;
						} else {
							ServerPlugin.Util.log(IStatus.ERROR, r, ServerPlugin.Util.getString("QueryServiceProxy.RMI_error_with_QueryServiceProxy_communications_with_service")); //$NON-NLS-1$
							// Other RemoteExceptions are not retried: the loop ends with success
							// false, so the instance is marked bad after a single attempt.
							break;
						}
					} 
				}
                // Reached both when retries run out and after a RemoteException that is not
                // retried.
                if (! success) {
					markInstanceAsBad(queryService);
                }
            } catch (ComponentNotFoundException e) {
				// do nothing when the instance was not found on this service
            } catch (ServiceNotInitializedException e) {
				// An instance that is not initialized is only logged and is not passed to
				// markInstanceAsBad, unlike a closed one.
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_clear_cache_in_Query_Service,_service_is_not_initialized")); //$NON-NLS-1$
			} catch (ServiceClosedException e) {
				// queryService still refers to the instance that threw, because it is reassigned
				// at the top of each pass before the try.
				markInstanceAsBad(queryService);
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_clear_cache__in_Query_Service,_service_is_closed.")); //$NON-NLS-1$
			}
		}
	}

	/** 
	 * @see com.brabelia.server.query.service.IQueryServiceProxy#cancelQueries(com.brabelia.platform.security.api.SessionToken, boolean, boolean)
	 */
	public void cancelQueries(SessionToken userToken, boolean isClient, boolean rollBackTxn)
		throws InvalidRequestIDException, BrabeLiaComponentException,
			ServiceStateException {

		checkConnection();

		Iterator it = getInstances().iterator();
		// As in clearCache, having no instances is an error here, and the message again uses the
		// session token.
		if (! it.hasNext()) {
			ComponentNotFoundException e = new ComponentNotFoundException("ERR.018.005.0065", ServerPlugin.Util.getString("ERR.018.005.0065", userToken)); //$NON-NLS-1$ //$NON-NLS-2$
			logException(e);
			throw e;
		}
		QueryServiceInterface queryService = null;
		int retryLimit = getRetryLimit();
		while (it.hasNext()) {
			queryService = (QueryServiceInterface) RemoteUtil.narrow(it.next(), QueryServiceInterface.class);
			try {          
				int i = 0;
				boolean success = false;
				// Same retry rule as clearCache, with one extra success case for component
				// exceptions below.
				while (i != retryLimit && ! success) {
					try {
						queryService.cancelQueries(userToken, rollBackTxn);
						success = true;
						break;
					} catch (RemoteException r) {
						if (r instanceof ConnectException || r instanceof ConnectIOException	|| r instanceof UnmarshalException) {
							ServerPlugin.Util.log(IStatus.WARNING, r, ServerPlugin.Util.getString("QueryServiceProxy.RMI_error_with_QueryServiceProxy_communications_with_service")); //$NON-NLS-1$
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {Thread.currentThread().interrupt();}
							i++;
						} else {
							ServerPlugin.Util.log(IStatus.ERROR, r, ServerPlugin.Util.getString("QueryServiceProxy.RMI_error_with_QueryServiceProxy_communications_with_service")); //$NON-NLS-1$
							break;
						}
					} catch (BrabeLiaComponentException e) {
						// A component exception that wraps an ApplicationException counts as an
						// answer from a live instance: the loop stops with success true and the
						// instance is not marked bad.
						if (e.getException() instanceof ApplicationException) {
							success = true;
							break;
						}
						// Any other component exception leaves the inner loop early; the outer
						// handler swallows it, and because the throw skips markInstanceAsBad, this
						// instance is not flagged.
						throw e;
					}
				}
				if (! success) {
					markInstanceAsBad(queryService);
				}
			} catch (ComponentNotFoundException e) {
				// do nothing when the instance was not found on this service
			} catch (ServiceNotInitializedException e) {
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_cancel_queries_with_Query_Service,_service_is_not_initialized.")); //$NON-NLS-1$
			} catch (ServiceClosedException e) {
				markInstanceAsBad(queryService);
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_cancel_queries_with_Query_Service,_service_is_closed.")); //$NON-NLS-1$
			} catch (BrabeLiaComponentException e) {
				// ignore component errors from this instance
			} 
		}
	}

	/** 
	 * @see com.brabelia.server.query.service.IQueryServiceProxy#cancelQuery(com.brabelia.dqp.message.RequestID, boolean, boolean)
	 */
	public void cancelQuery(RequestID requestID, boolean isClient, boolean rollBackTxn)
		throws InvalidRequestIDException, BrabeLiaComponentException, ServiceException {

		checkConnection();

		Iterator it = getInstances().iterator();
		if (! it.hasNext()) {
			// The request ID, not a session token, is used to build this message.
			ComponentNotFoundException e = new ComponentNotFoundException("ERR.018.005.0061", ServerPlugin.Util.getString("ERR.018.005.0061", requestID)); //$NON-NLS-1$ //$NON-NLS-2$
			logException(e);
			throw e;
		}
		QueryServiceInterface queryService = null;
		int retryLimit = getRetryLimit();
		while (it.hasNext()) {
			queryService = (QueryServiceInterface) RemoteUtil.narrow(it.next(), QueryServiceInterface.class);
			try {          
				int i = 0;
				boolean success = false;
				while (i != retryLimit && ! success) {
					try {
						// The request ID goes to every instance in turn; nothing stops the walk
						// once one instance cancels it, so later instances are still called.
						queryService.cancelQuery(requestID, rollBackTxn);
						success = true;
						break;
					} catch (RemoteException r) {
						if (r instanceof ConnectException || r instanceof ConnectIOException	|| r instanceof UnmarshalException) {
							ServerPlugin.Util.log(IStatus.WARNING, r, ServerPlugin.Util.getString("QueryServiceProxy.RMI_error_with_QueryServiceProxy_communications_with_service")); //$NON-NLS-1$
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {Thread.currentThread().interrupt();}
							i++;
						} else {
							ServerPlugin.Util.log(IStatus.ERROR, r, ServerPlugin.Util.getString("QueryServiceProxy.RMI_error_with_QueryServiceProxy_communications_with_service")); //$NON-NLS-1$
							break;
						}
					} catch (BrabeLiaComponentException e) {
						if (e.getException() instanceof ApplicationException) {
							success = true;
							break;
						}
						// This rethrow is caught by the outer BrabeLiaComponentException handler
						// below. The loop therefore continues with the next instance, and the
						// method never throws this exception for a single instance.
						throw e;
					}
				}
				// Only retry exhaustion or a RemoteException that is not retried gets here with
				// success false; the ApplicationException case above already set success.
				if (! success) {
					markInstanceAsBad(queryService);
				}
			} catch (InvalidRequestIDException e) {
				// do nothing when the request ID was not found on this service
			} catch (ServiceNotInitializedException e) {
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_cancel_query_with_Query_Service,_service_is_not_initialized.")); //$NON-NLS-1$
			} catch (ServiceClosedException e) {
				markInstanceAsBad(queryService);
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_cancel_query_with_Query_Service,_service_is_closed.")); //$NON-NLS-1$
			} catch (BrabeLiaComponentException e) {
				// ignore component errors from this instance
			} 
		}
	}

    /**
     * Cancel the query on each service instance.
     */
	public void cancelQuery(RequestID requestID, int nodeID)
			throws InvalidRequestIDException, BrabeLiaComponentException,
				ServiceException {
		// Same flow as the other cancelQuery, except that nodeID rather than rollBackTxn is sent
		// to each instance; the same error key is used when there are no instances.
		checkConnection();

		Iterator it = getInstances().iterator();
		if (! it.hasNext()) {
			ComponentNotFoundException e = new ComponentNotFoundException("ERR.018.005.0061", ServerPlugin.Util.getString("ERR.018.005.0061", requestID)); //$NON-NLS-1$ //$NON-NLS-2$
			logException(e);
			throw e;
		}
		QueryServiceInterface queryService = null;
		int retryLimit = getRetryLimit();
		while (it.hasNext()) {
			queryService = (QueryServiceInterface) RemoteUtil.narrow(it.next(), QueryServiceInterface.class);
			try {          
				int i = 0;
				boolean success = false;
				while (i != retryLimit && ! success) {
					try {
						queryService.cancelQuery(requestID, nodeID);
						success = true;
						break;
					} catch (RemoteException r) {
						if (r instanceof ConnectException || r instanceof ConnectIOException	|| r instanceof UnmarshalException) {
							ServerPlugin.Util.log(IStatus.WARNING, r, ServerPlugin.Util.getString("QueryServiceProxy.RMI_error_with_QueryServiceProxy_communications_with_service")); //$NON-NLS-1$
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {Thread.currentThread().interrupt();}
							i++;
						} else {
							ServerPlugin.Util.log(IStatus.ERROR, r, ServerPlugin.Util.getString("QueryServiceProxy.RMI_error_with_QueryServiceProxy_communications_with_service")); //$NON-NLS-1$
							break;
						}
					} catch (BrabeLiaComponentException e) {
						if (e.getException() instanceof ApplicationException) {
							success = true;
							break;
						}
						// The outer handler below receives this, ignores it and moves on to the
						// next instance without marking this one bad.
						throw e;
					}
				}
				if (! success) {
					markInstanceAsBad(queryService);
                }
            } catch (InvalidRequestIDException e) {
				// do nothing when the request ID was not found on this service
			} catch (ServiceNotInitializedException e) {
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_cancel_query_with_Query_Service,_service_is_not_initialized.")); //$NON-NLS-1$
			} catch (ServiceClosedException e) {
				markInstanceAsBad(queryService);
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_cancel_query_with_Query_Service,_service_is_closed.")); //$NON-NLS-1$
			} catch (BrabeLiaComponentException e) {
				// ignore component errors from this instance
			} 
		}
	}

	/** 
	 * @see com.brabelia.server.query.service.IQueryServiceProxy#getQueriesForSession(com.brabelia.platform.security.api.SessionToken)
	 */
	public List getQueriesForSession(SessionToken userToken)
		throws ServiceException {

		checkConnection();

		Iterator it = getInstances().iterator();
        // Created before the empty check, so a proxy without instances returns an empty ArrayList
        // instead of throwing.
        List requests = new ArrayList();
		if (! it.hasNext()) {
            return requests;
		}
		QueryServiceInterface queryService = null;
		int retryLimit = getRetryLimit();
		RemoteException re = null;
		while (it.hasNext()) {
			queryService = (QueryServiceInterface) RemoteUtil.narrow(it.next(), QueryServiceInterface.class);
			// success and re are reset for each instance, so one instance's outcome never carries
			// into the next.
			boolean success = false;
			re = null;
			try {
				int i = 0;
				while (i != retryLimit && ! success) {
					try {
						// Results from each instance are appended in iteration order with no
						// duplicate check; addAll runs only after the call returns, so an instance
						// that fails adds nothing.
						requests.addAll(queryService.getQueriesForSession(userToken));
						success = true;
						break;
					} catch (RemoteException r) {
                        re = r;
						// Unlike the clear and cancel methods, UnmarshalException is not retried
						// here; it ends the attempts at once.
						if (r instanceof ConnectException || r instanceof ConnectIOException) {
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {Thread.currentThread().interrupt();}
							i++;
                        } else {
							break;
						}
					}
				}
				// re is reset for each instance, so only this instance's last failure is logged.
				if (re != null) {
					// Logged once per instance after the loop rather than on every attempt; since
					// re is not cleared on success, a ConnectException on the first attempt
					// followed by a successful second one still logs that ConnectException while
					// keeping the results.
					ServerPlugin.Util.log(IStatus.ERROR, re, ServerPlugin.Util.getString("QueryServiceProxy.RMI_error_with_QueryServiceProxy_communications_with_service.")); //$NON-NLS-1$
				}
                // The list keeps whatever other instances have already added; only this instance
                // is flagged.
                if (! success) {
					markInstanceAsBad(queryService);
                }
            } catch (ServiceNotInitializedException e) {
				// Only these two service-state cases are handled for each instance; any other
				// exception from the call leaves the method, and the results gathered so far are
				// not returned.
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_get_queries_for_session_from_Query_Service,_service_is_not_initialized.")); //$NON-NLS-1$
			} catch (ServiceClosedException e) {
				markInstanceAsBad(queryService);
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_get_queries_for_session_from_Query_Service,_service_is_closed.")); //$NON-NLS-1$
            } 
		}
		return requests;

	}

	/** 
	 * @see com.brabelia.server.query.service.IQueryServiceProxy#getAllQueries()
	 */
	public List getAllQueries()
		throws ServiceException {

		// Same flow as getQueriesForSession, but each instance's whole query list is concatenated
		// with no session filter.
		checkConnection();

		Iterator it = getInstances().iterator();
        List requests = new ArrayList();
		if (! it.hasNext()) {
            return requests;
		}
		QueryServiceInterface queryService = null;
		int retryLimit = getRetryLimit();
		RemoteException re = null;
		while (it.hasNext()) {
			queryService = (QueryServiceInterface) RemoteUtil.narrow(it.next(), QueryServiceInterface.class);
			boolean success = false;
			re = null;
			try {
				int i = 0;
				while (i != retryLimit && ! success) {
					try {
						// Each instance contributes its full list; the combined list has one block
						// per instance that answered.
						requests.addAll(queryService.getAllQueries());
						success = true;
						break;
					} catch (RemoteException r) {
                        re = r;
						if (r instanceof ConnectException || r instanceof ConnectIOException) {
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {Thread.currentThread().interrupt();}
							i++;
                        } else {
							break;
						}
					}
				}
				// Same once-per-instance logging as getQueriesForSession, including a retryable
				// failure that was followed by success.
				if (re != null) {
					ServerPlugin.Util.log(IStatus.ERROR, re, ServerPlugin.Util.getString("QueryServiceProxy.RMI_error_with_QueryServiceProxy_communications_with_service.")); //$NON-NLS-1$
				}
                if (! success) {
					markInstanceAsBad(queryService);
                }
            } catch (ServiceNotInitializedException e) {
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_get_all_queries_from_Query_Service,_service_is_not_initialized.")); //$NON-NLS-1$
			} catch (ServiceClosedException e) {
				markInstanceAsBad(queryService);
				ServerPlugin.Util.log(IStatus.WARNING, e, ServerPlugin.Util.getString("QueryServiceProxy.Error__Could_not_get_all_queries_from_Query_Service,_service_is_closed.")); //$NON-NLS-1$
            } 
		}
		return requests;

	}

	/** 
	 * @see com.brabelia.platform.service.proxy.ServiceProxy#getServiceType()
	 */
	public String getServiceType() {
		// Same literal as getServiceNameForProxy below.
		return "QueryService"; //$NON-NLS-1$
	}

	protected String getServiceNameForProxy() {
		return "QueryService"; //$NON-NLS-1$
	}

	protected QueryServiceInterface getCurrentService() throws ServiceException{
		// Returns a single instance picked by getNextInstance, unlike the operation methods, which
		// walk every instance; it does no retry and marks nothing bad.
		return (QueryServiceInterface) RemoteUtil.narrow(getNextInstance(), QueryServiceInterface.class);
	}

	/** 
	 * @see com.brabelia.platform.service.proxy.ServiceProxy#getLoggingContext()
	 */
	protected String getLoggingContext() {
		// The logging context is a separate constant from the service type name returned above.
		return "QUERY_SERVICE"; //$NON-NLS-1$
	}
}
